/*
 * Drives PackList through Robolectric: each test builds an AppStart, starts the activity, waits in
 * bounded AppStart.idle loops for the screen to fill, then checks what is shown and which Intent
 * the shadow recorded for a tap. Tapped intents are read with getNextStartedActivity, which
 * removes them from the shadow's queue, so each check sees only the activity started by the latest
 * tap. Screens opened by those intents are built from the captured Intent itself, so they receive
 * its extras. The app field is shared with tearDown, which stops AppStart's server after every
 * test.
 */
package com.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltaTix.AppStart;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    private AppStart app;

    @After
    public void tearDown() {
        // app stays null when AppStart's constructor throws; the guard keeps tearDown from hiding
        // that failure behind a NullPointerException.
        if (app != null) app.server.stop();
    }

    /** Starts PackList as the launcher does (no extras: the pack of the settings) and waits for its grid. */
    private PackList startPack() throws Exception {
        app = new AppStart("1", "Menu");
        PackList pack = Robolectric.buildActivity(PackList.class).setup().visible().get();
        GridView grid = pack.findViewById(R.id.gridList);
        // At most 200 rounds of idle(50), so a grid that never fills ends the wait instead of
        // hanging; the callers assert on its content afterwards.
        for (int i = 0; i < 200 && grid.getChildCount() == 0; i++) AppStart.idle(50);
        return pack;
    }

    @Test
    public void packShowsItsLabelAndAppsAndAnAppOpensItsLayout() throws Exception {
        PackList pack = startPack();
        TextView header = pack.findViewById(R.id.textAboutUsHeader);
        assertEquals("Springfield Eats", header.getText().toString());
        // Colors are compared as packed ARGB ints, so the header color must match the parsed value
        // exactly.
        assertEquals(Color.parseColor("#1565C0"), header.getCurrentTextColor());
        GridView grid = pack.findViewById(R.id.gridList);
        assertEquals(Arrays.asList("Sample Bistro"), AppStart.texts(grid, true));
        // The click goes to the button inside the first cell, not to the grid's own item click.
        grid.getChildAt(0).findViewById(R.id.layoutGridbtn).performClick();
        Intent open = shadowOf(pack).getNextStartedActivity();
        assertEquals("com.jaltaTix.Layout1", open.getComponent().getClassName());
        assertEquals("120698", open.getStringExtra("biz_id"));
        @SuppressWarnings("unchecked")
        Activity layout = Robolectric.buildActivity((Class<Activity>) Class.forName("com.jaltaTix.Layout1"), open).setup().visible().get();
        ViewGroup main = layout.findViewById(R.id.mainLayout);
        for (int i = 0; i < 200 && !AppStart.texts(main, true).contains("Our Menu"); i++) AppStart.idle(50);
        // The list of texts is the failure message, so a timeout shows what the layout held
        // instead.
        assertTrue(AppStart.texts(main, true).toString(), AppStart.texts(main, true).contains("Our Menu"));
    }

    /** Opens the menu with the header's menu button, then taps row (or the close button when row < 0). */
    private Intent pickMenuRow(PackList pack, int row) throws Exception {
        // Called directly with a null view rather than by clicking the header button.
        pack.btn_menu_click(null);
        AppStart.idle(800);
        ListView list = pack.findViewById(R.id.pack_menu_list);
        assertEquals(Arrays.asList("About", "Share", "Rate", "Mail us", "Create an app"), AppStart.texts(list, true));
        if (row < 0) pack.findViewById(R.id.btnCloseMenu).performClick();
        else list.performItemClick(list.getChildAt(row), row, row);
        AppStart.idle(1200);
        // Both closing and picking a row must leave the list's parent hidden again.
        assertEquals(View.INVISIBLE, ((View) list.getParent()).getVisibility());
        // Null when the close button was tapped, since nothing is started then.
        return shadowOf(pack).getNextStartedActivity();
    }

    @Test
    public void menuClosesAndEachRowActs() throws Exception {
        PackList pack = startPack();
        // Closing first also shows that the menu can be reopened afterwards for each row.
        assertNull(pickMenuRow(pack, -1));

        Intent about = pickMenuRow(pack, 0);
        assertEquals("pack_about", about.getStringExtra("layout"));
        // The About row reopens PackList with layout pack_about, whose HTML is loaded into the
        // WebView.
        PackList aboutPage = Robolectric.buildActivity(PackList.class, about).setup().get();
        WebView web = aboutPage.findViewById(R.id.webViewInfo);
        assertEquals("<p>Local food apps.</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("About", ((TextView) aboutPage.findViewById(R.id.textAboutUsHeader)).getText().toString());

        // Share is wrapped in a chooser, so the SEND intent is the chooser's EXTRA_INTENT.
        Intent share = pickMenuRow(pack, 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("All local food apps\nhttps://play.google.com/"));

        // Rate opens the market URI built from the running package name.
        assertEquals("market://details?id=" + pack.getPackageName(), pickMenuRow(pack, 2).getDataString());

        Intent mail = pickMenuRow(pack, 3);
        assertEquals("pack@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent create = pickMenuRow(pack, 4);
        assertEquals("com.market.Main", create.getComponent().getClassName());
        assertEquals("create_app_1", create.getStringExtra("layout"));
    }

    @Test
    public void unknownPackShowsTheErrorLabel() throws Exception {
        app = new AppStart("1", "Menu");
        AppUtils.loadLabelsFromAsset("eng", RuntimeEnvironment.getApplication()); // as the launcher does
        Intent intent = new Intent().putExtra("layout", "applist").putExtra("packid", "999");
        PackList pack = Robolectric.buildActivity(PackList.class, intent).setup().get();
        // Polls until any toast appears, at most 100 rounds of idle(50).
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.idle(50);
        assertEquals("Could not reach the server. Please try again.", ShadowToast.getTextOfLatestToast());
        // The failed load leaves the grid with no cells.
        assertEquals(0, ((GridView) pack.findViewById(R.id.gridList)).getChildCount());
    }
}
