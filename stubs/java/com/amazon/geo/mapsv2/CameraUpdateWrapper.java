// Stand-in for CameraUpdateWrapper of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2;

/** A camera move as the API hands it out: a wrapper of the renderer's delegate. */
public abstract class CameraUpdateWrapper {
    public abstract Object getDelegate();
}
