// Stand-in for model.MarkerOptions of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model;

/** Where a marker goes and what it shows; each setter returns this for chaining, each xxxValue() reads one option (the others keep the API's defaults). */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float alpha = 1f, anchorU = 0.5f, anchorV = 1f, infoWindowAnchorU = 0.5f, infoWindowAnchorV = 0f, rotation;
    private boolean draggable, flat, visible = true;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public LatLng positionValue() { return position; }
    public String titleValue() { return title; }
    public String snippetValue() { return snippet; }
    public BitmapDescriptor iconValue() { return icon; }
    public float alphaValue() { return alpha; }
    public float anchorUValue() { return anchorU; }
    public float anchorVValue() { return anchorV; }
    public float infoWindowAnchorUValue() { return infoWindowAnchorU; }
    public float infoWindowAnchorVValue() { return infoWindowAnchorV; }
    public float rotationValue() { return rotation; }
    public boolean draggableValue() { return draggable; }
    public boolean flatValue() { return flat; }
    public boolean visibleValue() { return visible; }
}
