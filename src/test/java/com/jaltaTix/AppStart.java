package com.jaltaTix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** Test helper: starts the server stand-in and the app's launcher, as a user starts the app. */
public class AppStart {
    public static final String BIZ = "120698";
    public final StandInServer server;

    public AppStart(String layoutType, String home) throws Exception {
        server = StandInServer.start();
        server.change(BIZ, "layoutType", layoutType);
        server.change(BIZ, "defaultViewType", home);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("paptapUrl", server.url()).putString("themeUrl", server.url()).commit();
    }

    /** Runs the launcher and then the activity it opens; null when the launcher opened nothing. */
    public Activity launch() throws Exception {
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            idle(50);
            next = shadowOf(splash).getNextStartedActivity();
            if (splash.isFinishing()) break;
        }
        if (next == null) next = shadowOf(splash).getNextStartedActivity();
        if (next == null) return null;
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        Activity layout = Robolectric.buildActivity(type, next).setup().visible().get();
        idle(500);
        return layout;
    }

    /** Lets the main looper and the app's threads run for about ms milliseconds. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
