// Stand-in for model.PolygonOptions of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon: its outline and holes are added, its look keeps the API's defaults; each xxxValue() reads one option. */
public final class PolygonOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private final List<List<LatLng>> holes = new ArrayList<List<LatLng>>();
    private int fillColor, strokeColor = 0xff000000;
    private float strokeWidth = 10f, zIndex;
    private boolean geodesic, visible = true;

    public PolygonOptions add(LatLng... more) { for (LatLng p : more) points.add(p); return this; }
    public PolygonOptions addHole(Iterable<LatLng> hole) {
        List<LatLng> copy = new ArrayList<LatLng>();
        for (LatLng p : hole) copy.add(p);
        holes.add(copy);
        return this;
    }

    public List<LatLng> pointsValue() { return points; }
    public List<List<LatLng>> holesValue() { return holes; }
    public int fillColorValue() { return fillColor; }
    public int strokeColorValue() { return strokeColor; }
    public float strokeWidthValue() { return strokeWidth; }
    public float zIndexValue() { return zIndex; }
    public boolean geodesicValue() { return geodesic; }
    public boolean visibleValue() { return visible; }
}
