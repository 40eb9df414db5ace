/*
 * Stand-in for com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil of the Amazon Maps v2 SDK (not
 * served by Maven Central): tells whether the Amazon maps runtime is installed on the device.
 * Only the member the app calls.
 */
package com.amazon.geo.mapsv2.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AmazonMapsRuntimeUtil {

    /** The package of the maps runtime that Amazon devices carry. */
    private static final String RUNTIME_PACKAGE = "com.amazon.geo.mapsv2.services";

    /** 0 (success) when the runtime is installed, 1 (service missing) otherwise. */
    public static int isAmazonMapsRuntimeAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(RUNTIME_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
