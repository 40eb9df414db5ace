/*
 * Launches the app through AppStart under Robolectric and checks what each layout and home screen
 * shows, how module screens and the back stack behave, how a layout change on the server is picked
 * up, and what happens when the server is down. Each test builds an AppStart from a layout number
 * and a home screen name, launches it, then inspects fragments, the back stack or the next started
 * activity. AppStart.idle advances time so asynchronous loads finish before assertions, and
 * tearDown stops whichever AppStart the field holds last.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.GridView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Holds the current AppStart so tearDown can stop its server; the server-down test keeps its
     * own local one, already stopped.
     */
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    @Test
    public void eachLayoutShowsItsMenuAndHomeScreen() throws Exception {
        // Each row holds the layout number, the home screen, the simple class name of the menu
        // fragment and a text the home screen must show; for example row two expects activity
        // Layout2, a ButtonsMenuTwoFragment and a MenuGrid_Fragment showing "Specials".
        String[][] cases = {{"1", "Menu", "ButtonsMenuOneFragment", "Our Menu"}, {"2", "MenuGrid", "ButtonsMenuTwoFragment", "Specials"},
                {"3", "OneButton", "ButtonsMenu3Fragment", "Book a table"}, {"4", "Bubbles", "ButtonsMenu4Fragment", "Book Now"}};
        for (String[] c : cases) {
            // Only the last AppStart is stopped by tearDown, so the previous case's server is
            // stopped here before a new one is made.
            if (app != null) app.server.stop();
            app = new AppStart(c[0], c[1]);
            FragmentActivity layout = (FragmentActivity) app.launch();
            assertEquals("Layout" + c[0], layout.getClass().getSimpleName());
            // The home fragment is looked up by the tag "Menu" whatever the home type; the menu is
            // found by scanning class names, and if none matches it stays null and the next
            // assertion throws a NullPointerException.
            Fragment menu = null, home = layout.getSupportFragmentManager().findFragmentByTag("Menu");
            for (Fragment f : layout.getSupportFragmentManager().getFragments())
                if (f.getClass().getSimpleName().equals(c[2])) menu = f;
            assertTrue(c[2], AppStart.texts(menu.getView(), false).containsAll(Arrays.asList("Our Menu", "Call us", "Coupons")));
            assertEquals(c[1] + "_Fragment", home.getClass().getSimpleName());
            assertTrue(c[1], AppStart.texts(home.getView(), true).contains(c[3]));
        }
    }

    @Test
    public void moduleOpensThenHomeAndBackReturnOneScreen() throws Exception {
        app = new AppStart("1", "MenuGrid");
        FragmentActivity layout = (FragmentActivity) app.launch();
        FragmentManager fm = layout.getSupportFragmentManager();
        // Two passes return from the same module in two ways: the first through the menu button,
        // the second through the Back key. Both must leave exactly one back stack entry.
        for (int i = 0; i < 2; i++) {
            GridView grid = layout.findViewById(R.id.gridList);
            grid.performItemClick(grid.getChildAt(2), 2, 2); // "Book Now", module 11: OneButton
            AppStart.idle(300);
            assertTrue(fm.findFragmentById(R.id.mainLayout) instanceof OneButton_Fragment);
            // Two entries: the home screen plus the module opened on top of it.
            assertEquals(2, fm.getBackStackEntryCount());
            if (i == 0) {
                layout.findViewById(R.id.imgButtonMenu).performClick();
            } else {
                // A full key press is sent, down then up.
                layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            AppStart.idle(300);
            assertTrue(fm.findFragmentById(R.id.mainLayout) instanceof MenuGrid_Fragment);
            assertEquals(1, fm.getBackStackEntryCount());
        }
        // Backing out to the home screen must pop the module, not close the activity.
        assertFalse(layout.isFinishing());
    }

    @Test
    public void layoutTypeChangedOnTheServerOpensTheNewLayoutAfterSync() throws Exception {
        app = new AppStart("1", "Menu");
        FragmentActivity layout = (FragmentActivity) app.launch();
        // The business's layoutType changes on the server only after the first launch has already
        // stored layout 1.
        app.server.change(AppStart.BIZ, "layoutType", "2");
        // A second Layout1 started with the same intent must notice the change during its sync and
        // start Layout2 in its place.
        FragmentActivity again = Robolectric.buildActivity(Layout1.class, layout.getIntent()).setup().get();
        Intent next = null;
        // Polls up to 100 times 50 ms; if nothing is started, next stays null and the assertion
        // below throws.
        for (int i = 0; i < 100 && next == null; i++) {
            AppStart.idle(50);
            next = shadowOf(again).getNextStartedActivity();
        }
        assertEquals(Layout2.class.getName(), next.getComponent().getClassName());
        assertEquals("2", AppConfig.ThemeSettings.getLayoutType());
    }

    @Test
    public void startWithTheServerDownShowsTheErrorAndCloses() throws Exception {
        AppStart down = new AppStart("1", "Menu");
        // Stopped before launch so the very first request fails.
        down.server.stop();
        assertNull(down.launch());
        assertTrue(down.splash.isFinishing());
        assertEquals("Could not reach the server. Please try again.", ShadowToast.getTextOfLatestToast());
    }
}
