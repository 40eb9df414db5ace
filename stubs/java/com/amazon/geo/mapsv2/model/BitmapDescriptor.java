// Stand-in for model.BitmapDescriptor of Amazon Maps API v2 (com.amazon.geo.mapsv2), which cannot be had here: a plain map surface.
package com.amazon.geo.mapsv2.model;

import android.graphics.Bitmap;

import com.amazon.geo.mapsv2.model.internal.IBitmapDescriptorDelegate;

/** The image a marker is drawn with. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final IBitmapDescriptorDelegate delegate = new IBitmapDescriptorDelegate() {};

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Object getDelegate() { return delegate; }
}
