// Stand-in for model.BitmapDescriptorFactory of Google Play services maps (com.google.android.gms.maps), which cannot be had here: a plain map surface.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // This works without MapsInitializer, unlike Play services, which throws while the factory
        // is uninitialized.
        return new BitmapDescriptor(image);
    }
}
