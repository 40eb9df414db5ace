// Stand-in for internal.ICameraUpdateDelegate of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.internal;

/** A camera move, as the map's renderer takes it. */
public interface ICameraUpdateDelegate {
}
