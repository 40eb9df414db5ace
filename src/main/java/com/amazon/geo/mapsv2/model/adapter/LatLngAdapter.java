/*
 * Exposes a LatLng as an ILatLngPrimitive, reading latitude and longitude through getModel() on
 * each call rather than copying them.
 */
package com.amazon.geo.mapsv2.model.adapter;

import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.internal.ILatLngPrimitive;
import com.amazon.geo.mapsv2.pvt.ModelWrapper;

public class LatLngAdapter extends ModelWrapper<LatLng> implements ILatLngPrimitive {

    /**
     * PrimitiveAdapters.toLatLngPrimitive skips this constructor for a null LatLng.
     */
    public LatLngAdapter(final LatLng latLng) {
        super(latLng);
    }

    /**
     * @return the latitude
     */
    @Override
    public double getLatitude() {
        return getModel().latitude;
    }

    /**
     * @return the longitude
     */
    @Override
    public double getLongitude() {
        return getModel().longitude;
    }
}
