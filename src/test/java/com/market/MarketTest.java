package com.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jaltaTix.AppStart;
import com.paptap.pt120698a.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    private AppStart app;

    @Before
    public void setUp() throws Exception {
        app = new AppStart("1", "Menu");
    }

    @After
    public void tearDown() {
        app.server.stop();
    }

    /** Starts Main as the launcher or a market screen does and waits for its rows. */
    static Activity open(Intent intent) throws Exception {
        Activity a = Robolectric.buildActivity(Main.class, intent).setup().visible().get();
        View loading = a.findViewById(R.id.loadingOverLayout);
        for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) AppStart.idle(20);
        AppStart.idle(100);
        return a;
    }

    /** The screen the last tap opened, started. */
    static Activity next(Activity from) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(Main.class.getName(), i.getComponent().getClassName());
        return open(i);
    }

    static List<String> texts(Activity a) {
        return AppStart.texts(a.findViewById(R.id.root), true);
    }

    static View row(Activity a, int index, int id) {
        return ((ListView) a.findViewById(R.id.marketList)).getChildAt(index).findViewById(id);
    }

    @Test
    public void categorySubCategoryBusinessListAndInfoOpenTheBusiness() throws Exception {
        Activity featured = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(texts(featured).containsAll(List.of("Featured", "Sample Bistro", "Feed", "Near me", "Coupons", "Menu")));

        Activity categories = open(new Intent().putExtra("layout", "category"));
        assertTrue(texts(categories).containsAll(List.of("FOOD", "SHOPS")));
        row(categories, 0, R.id.frameButton).performClick();
        Activity subs = next(categories);
        assertTrue(texts(subs).containsAll(List.of("Food", "Restaurants", "Bakeries")));
        row(subs, 1, R.id.frameButton).performClick();
        assertEquals("There are no businesses in this category yet.", ShadowToast.getTextOfLatestToast());
        row(subs, 0, R.id.frameButton).performClick();
        Activity bizlist = next(subs);
        assertTrue(texts(bizlist).containsAll(List.of("Restaurants", "Sample Bistro", "Food", "Go", "Call", "SMS")));
        row(bizlist, 0, R.id.infoBut).performClick();
        Activity info = next(bizlist);
        assertTrue(texts(info).containsAll(List.of("Sample Bistro", "Family bistro", "Install", "Preview")));

        info.findViewById(R.id.bizinfoPreview).performClick();
        Intent layout = shadowOf(info).getNextStartedActivity();
        assertEquals("com.jaltaTix.Layout1", layout.getComponent().getClassName());
        assertEquals("120698", layout.getStringExtra("biz_id"));
        assertEquals("6", layout.getStringExtra("modID"));
        assertEquals("Menu", layout.getStringExtra("ms_view_type"));
    }

    @Test
    public void searchByNameListsTheMatchesOrSaysThereAreNone() throws Exception {
        Activity found = open(new Intent().putExtra("layout", "searchlist").putExtra("search_string", "bistro"));
        assertTrue(texts(found).contains("Sample Bistro"));
        Activity none = open(new Intent().putExtra("layout", "searchlist").putExtra("search_string", "zzz"));
        assertTrue(texts(none).contains("No results found."));
        assertFalse(texts(none).contains("Sample Bistro"));
    }
}
