/*
 * Exposes a VisibleRegion as an IVisibleRegionPrimitive. The constructor converts the four corner
 * points and the bounds once through PrimitiveAdapters, and every getter returns those cached
 * adapters, so repeated calls give the same objects. The bounds conversion in turn converts its
 * own southwest and northeast corners eagerly, so construction creates up to seven adapters beyond
 * this one.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.VisibleRegion;
import com.amazon.geo.mapsv2.model.internal.ILatLngBoundsPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.model.internal.IVisibleRegionPrimitive;
import com.amazon.geo.mapsv2.pvt.ModelWrapper;

public class VisibleRegionAdapter extends ModelWrapper<VisibleRegion> implements IVisibleRegionPrimitive {

    private final ILatLngPrimitive nearLeft;
    private final ILatLngPrimitive nearRight;
    private final ILatLngPrimitive farLeft;
    private final ILatLngPrimitive farRight;
    private final ILatLngBoundsPrimitive latLngBounds;

    /**
     * The region must not be null, because its fields are read right after super; any null field
     * becomes a null getter result rather than an error.
     */
    public VisibleRegionAdapter(final VisibleRegion visibleRegion) {
        super(visibleRegion);
        nearLeft = PrimitiveAdapters.toLatLngPrimitive(visibleRegion.nearLeft);
        nearRight = PrimitiveAdapters.toLatLngPrimitive(visibleRegion.nearRight);
        farLeft = PrimitiveAdapters.toLatLngPrimitive(visibleRegion.farLeft);
        farRight = PrimitiveAdapters.toLatLngPrimitive(visibleRegion.farRight);
        latLngBounds = PrimitiveAdapters.toLatLngBoundsPrimitive(visibleRegion.latLngBounds);
    }

    /**
     * @return the farLeft
     */
    @Override
    public ILatLngPrimitive getFarLeft() {
        return farLeft;
    }

    /**
     * @return the farRight
     */
    @Override
    public ILatLngPrimitive getFarRight() {
        return farRight;
    }

    /**
     * @return the latLngBounds
     */
    @Override
    public ILatLngBoundsPrimitive getLatLngBounds() {
        return latLngBounds;
    }

    /**
     * @return the nearLeft
     */
    @Override
    public ILatLngPrimitive getNearLeft() {
        return nearLeft;
    }

    /**
     * @return the nearRight
     */
    @Override
    public ILatLngPrimitive getNearRight() {
        return nearRight;
    }
}
