// Stand-in for model.Marker of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model;

/** A marker placed on the map, as its options gave it. */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() { return options.titleValue(); }
    public String getSnippet() { return options.snippetValue(); }
}
