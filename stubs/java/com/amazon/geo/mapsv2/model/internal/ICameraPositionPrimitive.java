// Stand-in for model.internal.ICameraPositionPrimitive of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** A camera position. */
public interface ICameraPositionPrimitive {
    float getBearing();
    ILatLngPrimitive getTarget();
    float getTilt();
    float getZoom();
}
