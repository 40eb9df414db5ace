/*
 * Runs AppConfig against a local server under Robolectric. setUp points the stored server URL at
 * that server, and each test loads or syncs a sample business, then reads the parsed results back
 * from the static ThemeSettings. The server's change call edits a business value between requests,
 * which is how the sync test shows new values arriving. tearDown stops the server after every
 * test.
 */
package com.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.c.AppConfig.ThemeSettings;

import devTools.ServerApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppConfigLoadTest {
    private StandInServer server;
    private Activity act;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes synchronously, so the first request already sees the URL.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("paptapUrl", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sampleBusinessLoadsIntoThemeSettings() throws Exception {
        ProgressDialog progress = new ProgressDialog(act);
        progress.setMax(100);
        new AppConfig("120698", act).loadBizWithProgress(act, true, progress);
        // Drains the main looper, so anything the load posted there has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, progress.getProgress());
        assertEquals("1", ThemeSettings.getLayoutType());
        assertEquals("#222222", ThemeSettings.getTextColor());
        assertEquals("1", ThemeSettings.getLoadState());
        HashSet<String> views = new HashSet<String>();
        for (HashMap<String, Object> module : ThemeSettings.getModules(true)) views.add(module.get("ms_view_type").toString());
        // Counts distinct ms_view_type values rather than modules, so repeated view types count
        // once.
        assertEquals(16, views.size());
        // Menu items carry the entry title in price and the action in quantity, as these asserts
        // read them.
        assertEquals("Our Menu", ThemeSettings.getMenuItems().get(0).getPrice());
        assertEquals("openModule", ThemeSettings.getMenuItems().get(0).getQuantity());
    }

    @Test
    public void changedLayoutTypeShowsAfterSync() throws Exception {
        AppConfig config = new AppConfig("120698", act);
        config.loadBiz(act, true);
        // Marking the device as updated makes the next check answer "0" until the server changes.
        ServerApi.setIsUpdated("120698", "dev-1", act);
        assertEquals("0", ServerApi.checkNeedUpdate("120698", "dev-1", act));
        server.change("120698", "layoutType", "3");
        assertEquals("1", ServerApi.checkNeedUpdate("120698", "dev-1", act));
        config.syncData(act, true);
        assertEquals("3", ThemeSettings.getLayoutType());
        assertEquals("1", ThemeSettings.getLoadState());
        server.change("120698", "layoutType", "2");
        // loadItems takes the fetched row directly, so the item-mode path picks up the change
        // without any need-update check.
        config.loadItems(ServerApi.getJaltaTix("120698", act), act);
        assertEquals("2", ThemeSettings.getLayoutType());
    }

    @Test
    public void unknownBusinessIsRefused() throws Exception {
        try {
            new AppConfig("999", act).loadBiz(act, false);
            fail();
        } catch (IOException e) {
            // The server's error text reaches the caller as the IOException message.
            assertEquals("unknown business", e.getMessage());
        }
    }
}
