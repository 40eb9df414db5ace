/*
 * Exposes a LatLngBounds as an ILatLngBoundsPrimitive by converting its southwest and northeast
 * corners to ILatLngPrimitive adapters once, at construction, and returning those cached adapters.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.internal.ILatLngBoundsPrimitive;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.pvt.ModelWrapper;

public class LatLngBoundsAdapter extends ModelWrapper<LatLngBounds> implements ILatLngBoundsPrimitive {

    private final ILatLngPrimitive southwest;
    private final ILatLngPrimitive northeast;

    /**
     * The bounds must not be null, since its corner fields are read right after super; a null
     * corner just makes the matching getter return null.
     */
    public LatLngBoundsAdapter(final LatLngBounds bounds) {
        super(bounds);
        southwest = PrimitiveAdapters.toLatLngPrimitive(bounds.southwest);
        northeast = PrimitiveAdapters.toLatLngPrimitive(bounds.northeast);
    }

    /**
     * @return the northeast
     */
    @Override
    public ILatLngPrimitive getNortheast() {
        return northeast;
    }

    /**
     * @return the southwest
     */
    @Override
    public ILatLngPrimitive getSouthwest() {
        return southwest;
    }
}
