/*
 * Exposes a PolygonOptions as an IPolygonOptionsPrimitive, forwarding colors, stroke width,
 * z-index and flags to the model's ...Value() accessors and converting the outline points and
 * holes into lists of ILatLngPrimitive on every call.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.PolygonOptions;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IPolygonOptionsPrimitive;
import com.amazon.geo.mapsv2.pvt.ModelWrapper;

import java.util.List;

public class PolygonOptionsAdapter extends ModelWrapper<PolygonOptions> implements IPolygonOptionsPrimitive {

    public PolygonOptionsAdapter(final PolygonOptions polygonOptions) {
        super(polygonOptions);
    }

    /**
     * @return the fillColor
     */
    @Override
    public int getFillColor() {
        return getModel().fillColorValue();
    }

    /**
     * @return the holes
     */
    @Override
    public List<List<ILatLngPrimitive>> getHoles() {
        // Builds a fresh nested list on each call, one inner list per hole in the same order; for
        // example holes [[a, b], [c]] give two lists of sizes 2 and 1. A null holes value gives
        // null, not an empty list.
        return PrimitiveAdapters.toLatLngPrimitiveLists(getModel().holesValue());
    }

    /**
     * @return the points
     */
    @Override
    public List<ILatLngPrimitive> getPoints() {
        // Returns a fresh list per call in point order, so edits to it do not reach the model.
        return PrimitiveAdapters.toLatLngPrimitives(getModel().pointsValue());
    }

    /**
     * @return the strokeColor
     */
    @Override
    public int getStrokeColor() {
        return getModel().strokeColorValue();
    }

    /**
     * @return the strokeWidth
     */
    @Override
    public float getStrokeWidth() {
        return getModel().strokeWidthValue();
    }

    /**
     * @return the zIndex
     */
    @Override
    public float getZIndex() {
        return getModel().zIndexValue();
    }

    /**
     * @return the geodesic
     */
    @Override
    public boolean isGeodesic() {
        return getModel().geodesicValue();
    }

    /**
     * @return the visible
     */
    @Override
    public boolean isVisible() {
        return getModel().visibleValue();
    }
}
