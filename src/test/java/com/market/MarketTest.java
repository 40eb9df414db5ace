/*
 * Walks the market's Main activity, which picks its screen from the "layout" intent extra (the
 * featured screen when there is none), against the server from AppStart. open builds Main, waits
 * for the loading overlay to hide and returns it; next takes the intent a tap started, checks it
 * targets Main again and opens it, so a test can step from screen to screen. texts collects the
 * strings under R.id.root and row reaches a view inside one row of the market list. setUp makes a
 * fresh AppStart for every test and tearDown stops its server.
 */
package com.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jaltaTix.AppStart;
import com.paptap.pt120698a.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import devTools.AppointmentStore;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * Made in setUp for every test; tests read its server's rows, as the installs count does.
     */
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
        // visible attaches the window so the lists lay out their rows, which row reads through
        // getChildAt.
        Activity a = Robolectric.buildActivity(Main.class, intent).setup().visible().get();
        View loading = a.findViewById(R.id.loadingOverLayout);
        // Polls up to 200 times 20 ms, about 4 s, while the overlay shows, then carries on even if
        // it never hid, idling 100 ms more for the rows.
        for (int i = 0; i < 200 && loading.getVisibility() == View.VISIBLE; i++) AppStart.idle(20);
        AppStart.idle(100);
        return a;
    }

    /** The screen the last tap opened, started. */
    static Activity next(Activity from) throws Exception {
        // Takes the oldest queued started intent; if the tap started nothing this is null and the
        // next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(Main.class.getName(), i.getComponent().getClassName());
        return open(i);
    }

    static List<String> texts(Activity a) {
        return AppStart.texts(a.findViewById(R.id.root), true);
    }

    static View row(Activity a, int index, int id) {
        // getChildAt counts laid-out rows from the first visible one, not adapter positions, and
        // gives null for a row that is not laid out.
        return ((ListView) a.findViewById(R.id.marketList)).getChildAt(index).findViewById(id);
    }

    @Test
    public void categorySubCategoryBusinessListAndInfoOpenTheBusiness() throws Exception {
        // ACTION_MAIN without a layout extra opens the featured screen with its tabs.
        Activity featured = open(new Intent(Intent.ACTION_MAIN));
        assertTrue(texts(featured).containsAll(List.of("Featured", "Sample Bistro", "Feed", "Near me", "Coupons", "Menu")));

        Activity categories = open(new Intent().putExtra("layout", "category"));
        assertTrue(texts(categories).containsAll(List.of("FOOD", "SHOPS")));
        // Tapping the first category opens its sub-categories.
        row(categories, 0, R.id.frameButton).performClick();
        Activity subs = next(categories);
        assertTrue(texts(subs).containsAll(List.of("Food", "Restaurants", "Bakeries")));
        // The second sub-category has no businesses, so only a toast appears.
        row(subs, 1, R.id.frameButton).performClick();
        assertEquals("There are no businesses in this category yet.", ShadowToast.getTextOfLatestToast());
        row(subs, 0, R.id.frameButton).performClick();
        Activity bizlist = next(subs);
        assertTrue(texts(bizlist).containsAll(List.of("Restaurants", "Sample Bistro", "Food", "Go", "Call", "SMS")));
        // The info button of the first business opens its info screen.
        row(bizlist, 0, R.id.infoBut).performClick();
        Activity info = next(bizlist);
        assertTrue(texts(info).containsAll(List.of("Sample Bistro", "Family bistro", "Install", "Preview")));

        // Preview starts the business's layout with its id, its first module id "6" and its view
        // type as extras.
        info.findViewById(R.id.bizinfoPreview).performClick();
        Intent layout = shadowOf(info).getNextStartedActivity();
        assertEquals("com.jaltaTix.Layout1", layout.getComponent().getClassName());
        assertEquals("120698", layout.getStringExtra("biz_id"));
        assertEquals("6", layout.getStringExtra("modID"));
        assertEquals("Menu", layout.getStringExtra("ms_view_type"));
    }

    @Test
    public void searchByNameListsTheMatchesOrSaysThereAreNone() throws Exception {
        Activity featured = open(new Intent(Intent.ACTION_MAIN));
        // Each case pairs a query with a text the results must show; the results screen also shows
        // the query itself.
        for (String[] c : new String[][]{{"bistro", "Sample Bistro"}, {"zzz", "No results found."}}) {
            featured.findViewById(R.id.searchButton).performClick();
            EditText field = featured.findViewById(R.id.searchString);
            field.setText(c[0]);
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Submitting with the search key hides the search bar again before the results open.
            assertEquals(View.GONE, featured.findViewById(R.id.searchLayout).getVisibility());
            List<String> shown = texts(next(featured));
            assertTrue(shown.containsAll(List.of(c[0], c[1])));
            // The results contain the business exactly when the query was not "zzz".
            assertEquals(c[0].equals("zzz"), !shown.contains("Sample Bistro"));
        }
    }

    @Test
    public void offlineScreenReloadsItself() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without active network info the device counts as offline, so Main shows its offline
        // screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity offline = open(new Intent().putExtra("layout", "category"));
        assertTrue(texts(offline).containsAll(List.of("No internet connection. Please try again later.", "Reload")));
        // Reload closes this screen and starts Main again with the same layout extra.
        offline.findViewById(R.id.offline_reload).performClick();
        assertTrue(offline.isFinishing());
        assertEquals("category", shadowOf(offline).getNextStartedActivity().getStringExtra("layout"));
    }

    @Test
    public void installedBusinessOpensFromItsInfoAndFavouritesUntilRemoved() throws Exception {
        // The extras carry the business id, name, icon, first module id, module count, view type
        // and layout number that installing needs.
        Activity info = open(new Intent().putExtra("layout", "bizinfo").putExtra("biz_id", "120698").putExtra("bizname", "Sample Bistro")
                .putExtra("icon", "icon_120698.png").putExtra("biz_first_id", "6").putExtra("biz_num_mod", "16")
                .putExtra("ms_view_type", "Menu").putExtra("biz_layout", "1"));
        View install = info.findViewById(R.id.bizinfoInstall);
        install.performClick();
        // The install button hides once the install is done; polled up to 300 times 20 ms.
        for (int i = 0; i < 300 && install.getVisibility() == View.VISIBLE; i++) AppStart.idle(20);
        assertEquals(View.GONE, install.getVisibility());
        assertTrue(texts(info).contains("Open"));
        // A new info screen given only the id still shows Open, so the install is remembered
        // beyond the intent.
        assertTrue(texts(open(new Intent().putExtra("layout", "bizinfo").putExtra("biz_id", "120698"))).contains("Open"));
        Activity second = open(new Intent().putExtra("layout", "bizinfo").putExtra("biz_id", "120700").putExtra("bizname", "Sample Bakery")
                .putExtra("biz_first_id", "1").putExtra("biz_num_mod", "1").putExtra("ms_view_type", "Menu").putExtra("biz_layout", "2"));
        install = second.findViewById(R.id.bizinfoInstall);
        install.performClick();
        for (int i = 0; i < 300 && install.getVisibility() == View.VISIBLE; i++) AppStart.idle(20);
        assertEquals(View.GONE, install.getVisibility());
        // One install row on the server for each of the two businesses.
        assertEquals(2, app.server.rows("installs").size());

        Activity favorites = open(new Intent().putExtra("layout", "favorites"));
        assertTrue(texts(favorites).containsAll(List.of("Favorites", "Sample Bistro", "Sample Bakery", "Open", "Add", "Remove")));
        // For each favourite row: the layout class it starts, the module name extra, and a text
        // the business screen must show once loaded.
        String[][] opened = {{"com.jaltaTix.Layout1", "Our Menu", "Sample Bistro"}, {"com.jaltaTix.Layout2", "Our Breads", "Sample Bakery"}};
        for (int r = 0; r < 2; r++) {
            row(favorites, r, R.id.btnOpen).performClick();
            Intent layout = shadowOf(favorites).getNextStartedActivity();
            assertEquals(opened[r][0], layout.getComponent().getClassName());
            assertEquals(opened[r][1], layout.getStringExtra("biz_mod_mod_name"));
            // The started activity is built from the class named in the intent, so each business
            // opens in its own layout.
            Activity business = Robolectric.buildActivity(Class.forName(layout.getComponent().getClassName()).asSubclass(Activity.class), layout)
                    .setup().visible().get();
            for (int i = 0; i < 100 && !AppStart.texts(business.getWindow().getDecorView(), true).contains(opened[r][2]); i++) AppStart.idle(20);
            assertTrue(AppStart.texts(business.getWindow().getDecorView(), true).contains(opened[r][2]));
        }
        row(favorites, 0, R.id.btnAddIcon).performClick();
        // Add sends a shortcut broadcast; the first broadcast carries the business name.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("Sample Bistro", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        // Row 0 is removed twice: after the first removal the second business moves up to row 0,
        // once the list has rows again.
        for (String name : new String[]{"Sample Bistro", "Sample Bakery"}) {
            for (int i = 0; i < 100 && ((ListView) favorites.findViewById(R.id.marketList)).getChildCount() == 0; i++) AppStart.idle(20);
            row(favorites, 0, R.id.btnRemove).performClick();
            for (int i = 0; i < 100 && texts(favorites).contains(name); i++) AppStart.idle(20);
        }
        assertTrue(texts(favorites).contains("No results found."));
        // After removal the info screen offers Install again.
        assertTrue(texts(open(new Intent().putExtra("layout", "bizinfo").putExtra("biz_id", "120698"))).contains("Install"));
    }

    @Test
    public void tabsAndMenuRowsOpenTheirScreens() throws Exception {
        // The EXIT extra makes Main finish as soon as it is set up.
        assertTrue(Robolectric.buildActivity(Main.class, new Intent().putExtra("EXIT", true)).setup().get().isFinishing());
        Activity featured = open(new Intent(Intent.ACTION_MAIN));
        featured.findViewById(R.id.textfeed).performClick();
        Intent tab = shadowOf(featured).getNextStartedActivity();
        // Switching tabs clears the task, so both flags must be set together.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                tab.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Activity feed = open(tab);
        assertTrue(texts(feed).containsAll(List.of("Feed", "Summer terrace opens", "New chef", "Food", "7+")));
        feed.findViewById(R.id.textcoupons).performClick();
        assertTrue(texts(next(feed)).containsAll(List.of("Coupons", "Free dessert", "Wine tasting")));
        feed.findViewById(R.id.textnear_me).performClick();
        assertTrue(texts(next(feed)).containsAll(List.of("Near me", "Sample Bistro")));

        // The side menu's rows in order, each paired with the layout extra its tap must start.
        String[] rows = {"category", "favorites", "aboutpappap", "blogpappap", "create_app_1", "settings"};
        for (int i = 0; i < rows.length; i++) {
            // The menu is opened before every tap; 600 ms lets its popup show.
            featured.findViewById(R.id.textmenu).performClick();
            AppStart.idle(600);
            ListView menu = featured.findViewById(R.id.pack_menu_list);
            if (i == 0) assertTrue(AppStart.texts(menu, true).containsAll(List.of("Categories", "Favorites", "About", "Blog", "Create an app", "Settings")));
            menu.performItemClick(menu.getChildAt(i), i, i);
            // 1500 ms passes before the started intent is read.
            AppStart.idle(1500);
            assertEquals(rows[i], shadowOf(featured).getNextStartedActivity().getStringExtra("layout"));
        }
        assertTrue(texts(open(new Intent().putExtra("layout", "aboutpappap"))).containsAll(List.of("About", "About the market")));
        assertTrue(texts(open(new Intent().putExtra("layout", "settings"))).contains("eng"));
        Activity create = open(new Intent().putExtra("layout", "create_app_1"));
        View logo = create.findViewById(R.id.createAppLogo);
        logo.performClick();
        // A PNG copied to a temp file is handed back as the picker's result; the logo view then
        // keeps the picked file's path in its tag.
        File picture = File.createTempFile("logo", ".png");
        Files.copy(new File("stubs/server/data/placeholder.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Answers the picker intent the logo tap started with RESULT_OK and the file's Uri.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(picture.getPath(), logo.getTag());
        create.findViewById(R.id.createAppNext).performClick();
        Activity themes = next(create);
        GridView grid = themes.findViewById(R.id.themeList);
        // The first theme is picked, then selecting it opens a screen that shows "classic".
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppStart.idle(1000);
        themes.findViewById(R.id.theme_select).performClick();
        assertTrue(texts(next(themes)).contains("classic"));
    }

    @Test
    public void ratingABusinessShowsTheNewAverage() throws Exception {
        Activity info = open(new Intent().putExtra("layout", "bizinfo").putExtra("biz_id", "120698").putExtra("rating", "4.5"));
        RatingBar stars = info.findViewById(R.id.bizinfoRating);
        // A touch release on the stars opens the rating dialog.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rateRating)).setRating(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The stars change from the starting 4.5 to the average the server returns after the
        // rating of 2.
        for (int i = 0; i < 100 && stars.getRating() != 2f; i++) AppStart.idle(20);
        assertEquals(2f, stars.getRating(), 0.01);
    }

    @Test
    public void eachInfoRowKeepsItsOwnLike() throws Exception {
        Activity blog = open(new Intent().putExtra("layout", "blogpappap"));
        // Starting like counts: 2 on the first row, 5 on the second.
        assertTrue(texts(blog).containsAll(List.of("Coupons have their own tab", "2", "Rate the apps you use", "5")));
        // Row one goes 5 to 6, row zero 2 to 3, then row one back to 5, so each row keeps its own
        // liked state.
        like(blog, 1, "6");
        like(blog, 0, "3"); // a like, though the other row's last action was a like too
        like(blog, 1, "5"); // the liked row's next tap takes its like back
        Activity again = open(new Intent().putExtra("layout", "blogpappap"));
        // Reopened, row zero still shows liked and row one not liked.
        assertEquals(R.drawable.add_like, shadowOf(row(again, 0, R.id.likeIcon).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.no_like, shadowOf(row(again, 1, R.id.likeIcon).getBackground()).getCreatedFromResId());
    }

    /**
     * Taps the like icon of one row and waits up to 2 s for its count to read the expected text.
     */
    private static void like(Activity a, int index, String count) throws Exception {
        row(a, index, R.id.likeIcon).performClick();
        TextView likes = (TextView) row(a, index, R.id.feedlikes);
        for (int i = 0; i < 100 && !likes.getText().toString().equals(count); i++) AppStart.idle(20);
        assertEquals(count, likes.getText().toString());
    }

    @Test
    public void recycledBusinessRowsAndFavouritesWithoutDataKeepTheirOwnState() throws Exception {
        // A favourite saved with only a name and an id, no business data; opening it must still
        // start Layout1 with view type Menu.
        new AppointmentStore(RuntimeEnvironment.getApplication()).addFavorite("Corner Shop", "999");
        Activity favorites = open(new Intent().putExtra("layout", "favorites"));
        row(favorites, 0, R.id.btnOpen).performClick();
        Intent layout = shadowOf(favorites).getNextStartedActivity();
        assertEquals("com.jaltaTix.Layout1", layout.getComponent().getClassName());
        assertEquals("Menu", layout.getStringExtra("ms_view_type"));

        // The full map has location, e-mail, phone and SMS values; the bare one has only icon,
        // short name and category.
        HashMap<String, String> full = new HashMap<>(), bare = new HashMap<>();
        for (String k : List.of("biz_icon", "biz_short_name", "cat_name")) { full.put(k, "a"); bare.put(k, "b"); }
        full.putAll(Map.of("lati", "1", "long", "2", "email", "a@example.com", "call", "555", "sms", "556"));
        BizListAdapter adapter = new BizListAdapter(favorites, new ArrayList<>(List.of(full, bare)));
        // Row 1 reuses the view made for row 0, so the bare row must hide the go, e-mail, call and
        // SMS buttons that the full row's view may have shown.
        View recycled = adapter.getView(1, adapter.getView(0, null, null), null);
        for (int id : new int[]{R.id.goBut, R.id.emailBut, R.id.callBut, R.id.smsBut})
            assertEquals(View.GONE, recycled.findViewById(id).getVisibility());
    }
}
