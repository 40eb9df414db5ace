/*
 * Starts one app run for a test. The constructor starts a StandInServer, writes the layout type
 * and home view into the business data, fixes the device id and points every server URL preference
 * at the server. launch then runs Splash and builds the activity it starts. The static helpers
 * read and tap views and advance time, and idle is what all waiting in the tests goes through.
 */
package com.jaltaTix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Test helper: starts the server stand-in and the app's launcher, as a user starts the app. */
public class AppStart {
    /**
     * The business id that the server data and the local tables are keyed by.
     */
    public static final String BIZ = "120698";
    public final StandInServer server;
    public Activity splash;

    public AppStart(String layoutType, String home) throws Exception {
        ShadowChoreographer.setPaused(true); // frames follow the looper's clock, so endless animations end an idle()
        server = StandInServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f"); // as a device has
        server.change(BIZ, "layoutType", layoutType);
        server.change(BIZ, "defaultViewType", home);
        // commit writes synchronously, so the URLs are in place before any launch; only the
        // payment URL and the ip check path add a suffix.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("paptapUrl", server.url()).putString("themeUrl", server.url())
                .putString("paymentUrl", server.url() + "/").putString("partnerUrl", server.url()).putString("ipUrl", server.url() + "/checkip").commit();
    }

    /** Runs the launcher and then the activity it opens; null when the launcher opened nothing. */
    public Activity launch() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
    }

    /** As launch(), the launcher started by the given intent (e.g. a push notification's). */
    public Activity launch(Intent start) throws Exception {
        splash = Robolectric.buildActivity(Splash.class, start).setup().get();
        Intent next = null;
        // Polls up to 100 times, about 60 ms each, for the activity Splash starts; a finishing
        // Splash ends the wait early.
        for (int i = 0; i < 100 && next == null; i++) {
            idle(50);
            next = shadowOf(splash).getNextStartedActivity();
            if (splash.isFinishing()) break;
        }
        // After a break on finishing, the started intent may have been queued in that same step,
        // so it is checked once more.
        if (next == null) next = shadowOf(splash).getNextStartedActivity();
        if (next == null) return null;
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
        // visible() also makes the window visible, so the isShown checks in the tests hold.
        Activity layout = Robolectric.buildActivity(type, next).setup().visible().get();
        ViewGroup main = layout.findViewById(R.id.mainLayout);
        // Waits at most 200 rounds until the main layout has content or the activity finishes; a
        // layout without mainLayout waits the full time.
        for (int i = 0; i < 200 && !layout.isFinishing() && (main == null || main.getChildCount() == 0); i++) idle(50);
        idle(500);
        return layout;
    }

    /** The texts of the TextViews under v (only those on screen when shownOnly). */
    public static List<String> texts(View v, boolean shownOnly) {
        List<String> out = new ArrayList<>();
        // A hidden view drops its whole subtree, since the children of a hidden parent are not
        // shown either.
        if (shownOnly && !v.isShown()) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), shownOnly));
        return out;
    }

    /** The view under v showing text. */
    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // Searches depth first, so the first match in tree order wins; only an exact text match
        // counts.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps v as a finger does: the tap goes to v or the nearest parent that takes taps. */
    public static void tap(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        // v is now the first clickable view found by climbing from the original, and such a view
        // must exist.
        v.performClick();
    }

    /** Lets the main looper (its clock too) and the app's threads run for about ms milliseconds. */
    public static void idle(long ms) throws InterruptedException {
        // Runs ms/10 + 1 slices, so idle(50) gives six slices of 10 ms. Each slice advances the
        // looper clock and also sleeps, so background threads move on in real time.
        for (long t = 0; t <= ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
