/*
 * Stand-in for com.sromku.simple.fb.SimpleFacebook, the Facebook sign-in library (not served by
 * Maven Central). Plain: there is no Facebook here, so no login ever succeeds and no result
 * belongs to it. Only the members the app calls.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

public class SimpleFacebook {

    private static SimpleFacebook instance;

    public static synchronized SimpleFacebook getInstance(Activity activity) {
        // The activity is ignored here, whereas Simple Facebook records each call's activity as
        // the current one.
        if (instance == null) instance = new SimpleFacebook();
        return instance;
    }

    /** Hands on an activity result; none is a sign-in result, since no sign-in is ever started. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
