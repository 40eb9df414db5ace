// Stand-in for OnMapReadyCallback of Google Play services maps (com.google.android.gms.maps), which cannot be had here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
