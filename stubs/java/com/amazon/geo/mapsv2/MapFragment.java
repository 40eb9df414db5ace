// Stand-in for MapFragment of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment whose view is a plain View, holding one AmazonMap. */
public class MapFragment extends android.app.Fragment {

    private final AmazonMap map = new AmazonMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is an empty View that draws nothing, unlike the Amazon MapFragment, which shows
        // the map.
        return new View(inflater.getContext());
    }

    public AmazonMap getMap() {
        return map;
    }
}
