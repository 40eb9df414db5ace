// Stand-in for model.BitmapDescriptor of Google Play services maps (com.google.android.gms.maps), which cannot be had here: a plain map surface.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image a marker is drawn with. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
