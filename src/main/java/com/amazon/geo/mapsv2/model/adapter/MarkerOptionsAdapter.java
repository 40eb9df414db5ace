/*
 * Exposes a MarkerOptions as an IMarkerOptionsPrimitive by forwarding each getter to the matching
 * ...Value() accessor of the wrapped model. Nothing is cached: scalars and strings are read on
 * every call, and the icon and position are converted on every call, so each result reflects the
 * model's values at the time of that call. The class is package-private, so it can only be built
 * from within this package, as PrimitiveAdapters.toMarkerOptionsPrimitive does.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.internal.IBitmapDescriptorDelegate;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IMarkerOptionsPrimitive;
import com.amazon.geo.mapsv2.pvt.ModelWrapper;

class MarkerOptionsAdapter extends ModelWrapper<MarkerOptions> implements IMarkerOptionsPrimitive {

    public MarkerOptionsAdapter(final MarkerOptions markerOptions) {
        super(markerOptions);
    }

    /**
     * @return the alpha
     */
    @Override
    public float getAlpha() {
        return getModel().alphaValue();
    }

    /**
     * @return the anchorU
     */
    @Override
    public float getAnchorU() {
        return getModel().anchorUValue();
    }

    /**
     * @return the anchorV
     */
    @Override
    public float getAnchorV() {
        return getModel().anchorVValue();
    }

    /**
     * @return the icon
     */
    @Override
    public IBitmapDescriptorDelegate getIcon() {
        // Casts the icon's delegate to IBitmapDescriptorDelegate; a null icon gives null, and a
        // delegate of another type makes Class.cast throw ClassCastException.
        return PrimitiveAdapters.toBitmapDescriptorDelegate(getModel().iconValue());
    }

    /**
     * @return the infoWindowAnchorU
     */
    @Override
    public float getInfoWindowAnchorU() {
        return getModel().infoWindowAnchorUValue();
    }

    /**
     * @return the infoWindowAnchorV
     */
    @Override
    public float getInfoWindowAnchorV() {
        return getModel().infoWindowAnchorVValue();
    }

    /**
     * @return the position
     */
    @Override
    public ILatLngPrimitive getPosition() {
        // Wraps the position anew on each call, so two calls return distinct adapter objects;
        // compare their coordinates, not their identity. A null position gives null.
        return PrimitiveAdapters.toLatLngPrimitive(getModel().positionValue());
    }

    /**
     * @return the rotation
     */
    @Override
    public float getRotation() {
        return getModel().rotationValue();
    }

    /**
     * @return the snippet
     */
    @Override
    public String getSnippet() {
        return getModel().snippetValue();
    }

    /**
     * @return the title
     */
    @Override
    public String getTitle() {
        return getModel().titleValue();
    }

    /**
     * @return the draggable
     */
    @Override
    public boolean isDraggable() {
        return getModel().draggableValue();
    }

    /**
     * @return the flat
     */
    @Override
    public boolean isFlat() {
        return getModel().flatValue();
    }

    /**
     * @return the visible
     */
    @Override
    public boolean isVisible() {
        return getModel().visibleValue();
    }
}
