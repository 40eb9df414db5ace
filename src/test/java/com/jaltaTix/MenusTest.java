/*
 * Exercises the menus of the launched layouts against an AppStart server. It covers the side menus
 * of layout types 2, 3 and 4 opening and closing, the tab bar popups of type 1 listing modules and
 * actions and starting what is tapped, an empty actions popup, a booking date per country, and the
 * cart badge. Animations run on real Choreographer frames, so each step advances the main looper
 * in slices through run while the app's own threads get real time to work. start stops the
 * previous server before making a new one, and tearDown stops the last.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.device.DeviceInfo;
import com.c.CartDatabase;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.paptap.pt120698a.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    private BaseActivity start(String layoutType) throws Exception {
        if (app != null) app.server.stop();
        app = new AppStart(layoutType, "Menu");
        return launch();
    }

    private BaseActivity launch() throws Exception {
        ShadowChoreographer.setPaused(false); // the menus' animations run on real frames
        BaseActivity a = (BaseActivity) app.launch();
        // Waits up to 100 rounds of run(100) for a fragment in mainLayout; on timeout it still
        // returns the activity and the test's own assertions fail.
        for (int i = 0; i < 100 && a.getSupportFragmentManager().findFragmentById(R.id.mainLayout) == null; i++) run(100);
        return a;
    }

    /** Runs the main looper's clock forward (animations) while the app's threads work. */
    private static void run(long ms) throws InterruptedException {
        // Steps of 50 ms of looper time, each followed by 5 ms of real sleep: run(600) makes 12
        // steps, about 60 ms of wall time. A value that is not a multiple of 50 rounds up, so
        // run(601) makes 13 steps.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static boolean menuShown(BaseActivity a) {
        // Each layout shows an open menu differently: a visible menuLayout2; a visible first child
        // of slideHolder with the second slid right; otherwise a main container scaled below full
        // size with the shadow showing.
        if (a instanceof Layout2) return a.findViewById(R.id.menuLayout2).getVisibility() == View.VISIBLE;
        if (a instanceof Layout3) {
            ViewGroup holder = a.findViewById(R.id.slideHolder);
            return holder.getChildAt(0).getVisibility() == View.VISIBLE && holder.getChildAt(1).getTranslationX() > 0;
        }
        return a.mainContainer.getScaleX() < 1f && a.findViewById(R.id.shadow).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sideMenusOpenAndClose() throws Exception {
        for (String type : new String[]{"2", "3", "4"}) {
            BaseActivity a = start(type);
            View button = a.findViewById(R.id.imgButtonList);
            button.performClick();
            run(600);
            assertTrue("open " + type, menuShown(a));
            // Only Layout2 closes through its own close image; the other layouts toggle with the
            // same list button.
            if (a instanceof Layout2) a.findViewById(R.id.closeImage).performClick();
            else button.performClick();
            run(600);
            assertTrue("closed " + type, !menuShown(a));
        }
    }

    private static List<Object> labels(ListView list) {
        List<Object> shown = new ArrayList<Object>();
        // Reads items from the adapter rather than the child views, so entries scrolled out of
        // view are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(list.getAdapter().getItem(i));
        return shown;
    }

    @Test
    public void tabBarPopupsListAndOpenTheirEntries() throws Exception {
        BaseActivity a = start("1");
        ViewGroup cells = a.findViewById(R.id.actionsContainer);
        ListView list = a.findViewById(R.id.pack_menu_list);
        cells.getChildAt(0).performClick();
        run(600);
        List<Object> modules = labels(list);
        // The module popup of tab cell 0 lists 16 entries for the sample business.
        assertEquals(16, modules.size());
        assertEquals(Arrays.asList("Our Menu", "Dishes"), modules.subList(0, 2));
        // closing by the tab again opens nothing
        cells.getChildAt(0).performClick();
        run(3000);
        // The main fragment is still Menu_Fragment, so the second tap on the tab only closed the
        // popup.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof Menu_Fragment);
        cells.getChildAt(0).performClick();
        run(600);
        // Row 1, "Dishes", must replace the main fragment with a MenuGrid_Fragment.
        list.performItemClick(list.getChildAt(1), 1, 1);
        run(3000);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof MenuGrid_Fragment);

        // Granted before the actions popup opens, so the "Call us" entry can start its view intent
        // for the business's tel: URI.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        cells.getChildAt(3).performClick();
        run(600);
        assertEquals(Arrays.asList("Call us", "Find us", "Share", "Book"), labels(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(3000);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:5550100", call.getDataString());
    }

    @Test
    public void anEmptyActionsPopupClosesAgain() throws Exception {
        app = new AppStart("1", "Menu");
        app.server.change(AppStart.BIZ, "functions", new JSONArray()); // a business with no actions
        BaseActivity a = launch();
        ViewGroup cells = a.findViewById(R.id.actionsContainer);
        ListView list = a.findViewById(R.id.pack_menu_list);
        cells.getChildAt(3).performClick();
        run(600);
        // An empty list still opens; the second tap on the same cell must hide it again.
        assertEquals(0, list.getAdapter().getCount());
        cells.getChildAt(3).performClick();
        run(3000);
        assertFalse(list.isShown());
    }

    @Test
    public void dateFieldWritesThePickedDateInTheCountrysOrder() throws Exception {
        start("1");
        Intent booking = new Intent(RuntimeEnvironment.getApplication(), ActionPopUp.class)
                .putExtra("Label", "Book").putExtra("Layout", "addevent");
        FragmentActivity popup = Robolectric.buildActivity(ActionPopUp.class, booking).setup().visible().get();
        TextView date = popup.findViewById(R.id.btn_dates);
        // The picker takes a zero-based month, so (2024, 0, 5) is 5 January 2024. Country "1"
        // writes the month first, "01/05/2024"; country "2" writes the day first, "05/01/2024".
        String[] expected = {"01/05/2024", "05/01/2024"};
        String[] countries = {"1", "2"};
        for (int i = 0; i < 2; i++) {
            // Set before each tap, so the same popup formats the next picked date for that country
            // without being reopened.
            DeviceInfo.countryId = countries[i];
            date.performClick();
            run(300);
            // The picker is found by its fragment tag after the tap, and the day is selected on it
            // directly instead of through its views.
            DatePickerDialog picker = (DatePickerDialog) popup.getSupportFragmentManager().findFragmentByTag("datepicker");
            picker.onDayOfMonthSelected(2024, 0, 5);
            run(300);
            assertEquals(expected[i], date.getText().toString());
        }
    }

    @Test
    public void cartBadgeCountsTheCartRows() throws Exception {
        BaseActivity a = start("1");
        TextView badge = a.findViewById(R.id.num_txt);
        assertTrue(badge.getVisibility() != View.VISIBLE);
        // Constructed once before the static CartDatabase calls below; the instance itself is not
        // kept.
        new CartDatabase(a);
        HashMap<String, Object> item = new HashMap<String, Object>();
        for (String key : new String[]{"md_icon", "md_head", "md_row_id", "item_type", "item_sku", "md_bool2"}) item.put(key, "1");
        for (int i = 0; i < 2; i++) {
            // Each round stages a map with every key set to "1" and a price of 4.5, then inserts
            // it as a cart row, giving two rows.
            CartDatabase.addItemFromMap(item, null, 4.5f);
            CartDatabase.insertCurrentItem();
            item.remove("md_icon"); // the second has no picture: it gets the default one
        }
        ((BizMenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.mainLayout)).refreshMainView();
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }
}
