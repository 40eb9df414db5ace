// Stand-in for SupportMapFragment of Google Play services maps (com.google.android.gms.maps), which cannot be had here: a plain map surface.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment whose view is a plain View, holding one GoogleMap. */
public class SupportMapFragment extends android.support.v4.app.Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is an empty View, unlike Play services, whose fragment shows the map.
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        return map;
    }

    /** Hands the map to the callback at once: the surface is ready as soon as the fragment exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
