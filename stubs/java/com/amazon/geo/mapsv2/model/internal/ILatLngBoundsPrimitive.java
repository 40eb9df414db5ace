// Stand-in for model.internal.ILatLngBoundsPrimitive of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** A bounding box by its corners. */
public interface ILatLngBoundsPrimitive {
    ILatLngPrimitive getNortheast();
    ILatLngPrimitive getSouthwest();
}
