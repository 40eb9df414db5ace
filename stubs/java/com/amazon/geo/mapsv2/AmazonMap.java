// Stand-in for AmazonMap of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2;

import android.view.View;

import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers, camera, info window adapter and my-location flag it is given; draws nothing. */
public final class AmazonMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private boolean myLocationEnabled;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) { camera = update; }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
}
