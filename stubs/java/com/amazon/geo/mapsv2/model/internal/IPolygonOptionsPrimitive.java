// Stand-in for model.internal.IPolygonOptionsPrimitive of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** A polygon's options. */
public interface IPolygonOptionsPrimitive {
    int getFillColor();
    java.util.List<java.util.List<ILatLngPrimitive>> getHoles();
    java.util.List<ILatLngPrimitive> getPoints();
    int getStrokeColor();
    float getStrokeWidth();
    float getZIndex();
    boolean isGeodesic();
    boolean isVisible();
}
