// Stand-in for model.LatLng of Google Play services maps (com.google.android.gms.maps), which cannot be had here: a plain map surface.
package com.google.android.gms.maps.model;

/** A point in degrees. */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // The values are stored as given, unlike Play services, which clamps latitude and wraps
        // longitude.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
