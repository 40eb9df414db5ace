// Stand-in for model.internal.IMarkerOptionsPrimitive of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** A marker's options. */
public interface IMarkerOptionsPrimitive {
    float getAlpha();
    float getAnchorU();
    float getAnchorV();
    IBitmapDescriptorDelegate getIcon();
    float getInfoWindowAnchorU();
    float getInfoWindowAnchorV();
    ILatLngPrimitive getPosition();
    float getRotation();
    String getSnippet();
    String getTitle();
    boolean isDraggable();
    boolean isFlat();
    boolean isVisible();
}
