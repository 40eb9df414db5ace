// Stand-in for model.internal.ILatLngPrimitive of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model.internal;

/** A point: its latitude and longitude. */
public interface ILatLngPrimitive {
    double getLatitude();
    double getLongitude();
}
