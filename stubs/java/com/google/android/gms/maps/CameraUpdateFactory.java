// Stand-in for CameraUpdateFactory of Google Play services maps (com.google.android.gms.maps), which cannot be had here: a plain map surface.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // This works without MapsInitializer, unlike Play services, which throws while the factory
        // is uninitialized.
        return new CameraUpdate(latLng, zoom);
    }
}
