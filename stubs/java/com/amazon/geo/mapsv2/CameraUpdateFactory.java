// Stand-in for CameraUpdateFactory of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
