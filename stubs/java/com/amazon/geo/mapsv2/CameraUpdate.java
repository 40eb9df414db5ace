// Stand-in for CameraUpdate of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.internal.ICameraUpdateDelegate;
import com.amazon.geo.mapsv2.model.LatLng;

/** A camera move: the point to centre on and the zoom level; it is its own delegate. */
public final class CameraUpdate extends CameraUpdateWrapper implements ICameraUpdateDelegate {
    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public Object getDelegate() { return this; }
}
