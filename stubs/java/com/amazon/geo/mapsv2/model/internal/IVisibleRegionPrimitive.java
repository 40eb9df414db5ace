// Stand-in for model.internal.IVisibleRegionPrimitive of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** The visible region: its four corners and its bounds. */
public interface IVisibleRegionPrimitive {
    ILatLngPrimitive getFarLeft();
    ILatLngPrimitive getFarRight();
    ILatLngPrimitive getNearLeft();
    ILatLngPrimitive getNearRight();
    ILatLngBoundsPrimitive getLatLngBounds();
}
