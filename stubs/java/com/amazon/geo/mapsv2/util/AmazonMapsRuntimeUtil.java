// Stand-in for Amazon Maps API v2's AmazonMapsRuntimeUtil (com.amazon.geo.mapsv2.util), which cannot be had here.
package com.amazon.geo.mapsv2.util;

import android.content.Context;

public final class AmazonMapsRuntimeUtil {
    /** ConnectionResult code for a usable maps runtime. */
    public static final int SUCCESS = 0;

    private AmazonMapsRuntimeUtil() {}

    /** The stand-in's map surface ships with the app, so its runtime is always there. */
    public static int isAmazonMapsRuntimeAvailable(Context context) {
        return SUCCESS;
    }
}
