/*
 * Opens content modules by tapping fixed positions on the home grid and checks what each screen
 * loads from the server AppStart runs: News paging and pull-to-refresh order, an Info page's
 * elements and audio, product option matching, list navigation, the gallery's handoff to Slider,
 * the push inbox, and behaviour when a request hangs or there is no network. open builds the app
 * only when a test has not done so, so tests that seed server rows create and launch the app
 * first. shown always idles 500 ms before reading the fragment in R.id.mainLayout, so each call
 * also lets pending loads finish.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.costum.android.widget.PullAndLoadListView;
import com.paptap.pt120698a.R;

import app.device.DeviceInfo;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import com.c.AppConfig.ThemeSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The content screens (List, Info, Gallery and its Slider, News, Push inbox) opened from the home grid as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    private AppStart app;
    private FragmentActivity layout;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    /** Starts the app with the grid home screen and taps the module at index; the screen that opens. */
    private Fragment open(int index) throws Exception {
        // A test that seeds server rows has already built and launched the app, so open only taps
        // the grid.
        if (app == null) {
            app = new AppStart("1", "MenuGrid");
            layout = (FragmentActivity) app.launch();
        }
        GridView grid = layout.findViewById(R.id.gridList);
        // Indexes are grid positions of the sample layout; the child at that position is passed so
        // the listener gets the tapped view.
        grid.performItemClick(grid.getChildAt(index), index, index);
        return shown();
    }

    private Fragment shown() throws InterruptedException {
        // Every read idles first, so calling shown() is also how callers let loading and
        // navigation finish.
        AppStart.idle(500);
        return layout.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private <T extends Fragment> T waitFor(Class<T> type) throws InterruptedException {
        // The empty loop body is on purpose: each shown() call idles 500 ms, up to 100 times; if
        // the type never shows, the cast throws ClassCastException and the test fails.
        for (int i = 0; i < 100 && !type.isInstance(shown()); i++) ;
        return type.cast(shown());
    }

    private static List<String> recordIds(News_Fragment news) {
        List<String> ids = new ArrayList<>();
        // The recordID order is the order the news list displays.
        for (int i = 0; i < news.newsItems.size(); i++) ids.add(news.newsItems.get(i).get("recordID"));
        return ids;
    }

    private static void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 200, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All three events share one downTime and are 50 ms apart: a press at y 10, a move to 200
        // and a release at 400, a 390 px drag down from the top that triggers the refresh header.
        for (int i = 0; i < 3; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
    }

    @Test
    public void newsLoadsMoreAndRefreshesNewestFirstWithoutDuplicates() throws Exception {
        app = new AppStart("1", "MenuGrid");
        // Twenty-two extra items, ids 500 to 521, along with the sample news make more than one
        // page of 20.
        for (int id = 500; id < 522; id++)
            app.server.add("news", new JSONObject().put("recordID", "" + id).put("bizID", AppStart.BIZ).put("headLine", "Item " + id)
                    .put("postTime_date", "2024-01-01 10:00:00").put("bodyImage", "chef.png").put("ms_view_type", "Info"));
        layout = (FragmentActivity) app.launch();
        News_Fragment news = (News_Fragment) open(7);
        PullAndLoadListView list = news.getView().findViewById(R.id.listNews);
        assertTrue(AppStart.texts(list, true).contains("New chef"));
        List<String> first = recordIds(news);
        assertEquals(20, first.size());
        // The first page starts with the sample's item 702, the newest.
        assertEquals("702", first.get(0));

        // Scrolling near the end triggers the next page, which appends the remaining items 503
        // down to 500.
        list.setSelection(list.getCount() - 2); // the user scrolls to the end: older items load
        shown();
        List<String> expected = new ArrayList<>(first);
        for (int id = 503; id >= 500; id--) expected.add("" + id);
        assertEquals(expected, recordIds(news));

        // Two items with a later post time are added while the list is open, so only a refresh can
        // bring them in.
        for (int id = 703; id <= 704; id++)
            app.server.add("news", new JSONObject().put("recordID", "" + id).put("bizID", AppStart.BIZ).put("headLine", "Item " + id)
                    .put("postTime_date", "2024-07-01 10:00:00").put("bodyImage", "chef.png").put("ms_view_type", "Info"));
        list.setSelection(0);
        shown();
        // A refresh puts newer items at the top, newest first: 704, then 703.
        expected.add(0, "703");
        expected.add(0, "704");
        // Pulling twice shows the second refresh finds nothing new and adds no copies of 703 and
        // 704.
        for (int pull = 0; pull < 2; pull++) { // a second refresh finds nothing newer
            pullDown(list);
            shown();
            assertEquals(expected, recordIds(news));
        }

        // Position 0 is the pull header, so position 1 is the first item, 704.
        list.performItemClick(null, 1, 1); // the newest item opens as its page
        Info_Fragment item = waitFor(Info_Fragment.class);
        // The opened page gets the item's recordID as its md_parent argument.
        assertEquals("704", item.getArguments().getString("md_parent"));
    }

    @Test
    public void infoPageShowsEachElementAndPlaysItsAudio() throws Exception {
        app = new AppStart("1", "MenuGrid");
        String song = app.server.url() + "/bizImages/song.mp3";
        // An Audio element on level 1 of module 1 is added, with the song's URL in md_info.
        app.server.add("levels", new JSONObject().put("biz_id", AppStart.BIZ).put("md_row_id", "139").put("md_mod_id", "1").put("md_level_no", "1")
                .put("md_parent", "0").put("md_type", "Audio").put("md_desc", "Our song").put("md_info", song).put("md_bool2", "1"));
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; here 60000 ms long and prepared after 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 100));
        layout = (FragmentActivity) app.launch();
        open(5); // "About Us", module 1
        Info_Fragment info = waitFor(Info_Fragment.class);
        View page = info.getView();
        assertTrue(AppStart.texts(page, true).containsAll(Arrays.asList("A family bistro since 1990.", "5550100", "Visit our website",
                "www.bistro.example", "Find us", "Our song")));
        // The page's image pager holds two pages.
        assertEquals(2, ((ViewPager) page.findViewById(R.id.pager)).getAdapter().getCount());

        TextView link = (TextView) AppStart.find(page, "www.bistro.example");
        link.performClick();
        assertEquals("http://www.bistro.example", shadowOf(layout).getNextStartedActivity().getDataString());

        View play = page.findViewById(R.id.buttonPlay), pause = page.findViewById(R.id.buttonStopPlay);
        play.performClick();
        // The idle lets the player finish preparing and start.
        shown();
        assertTrue(((BaseActivity) layout).mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        // Pause stops playback and brings the play button back.
        assertTrue(!((BaseActivity) layout).mediaPlayer.isPlaying() && play.getVisibility() == View.VISIBLE);
    }

    @Test
    public void productOptionsNarrowTheVariantsAndSetThePrice() throws Exception {
        open(9); // "Shop", module 3: its category, then the product
        ListView categories = layout.findViewById(R.id.listBtnList);
        // Row 1 is a category, and its products open in a grid.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        GridView products = waitFor(Products_Fragment.class).getView().findViewById(R.id.gridview);
        products.performItemClick(products.getChildAt(0), 0, 0);
        View page = waitFor(Info_Fragment.class).getView();
        
        TextView buy = page.findViewById(R.id.btn_addToChart);
        assertEquals(View.GONE, buy.getVisibility()); // two variants match until an option is picked

        AppStart.tap(AppStart.find(page, "Blue")); // only Blue/L is left: L is picked, M dimmed, 20 + 2
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Add to cart 22.00 $", buy.getText().toString());
        // An alpha of 0.3 is how an option that fits no variant is dimmed.
        assertEquals(0.3f, AppStart.find(page, "M").getAlpha(), 0.01);

        AppStart.tap(AppStart.find(page, "Red")); // Red with the picked L: no variant matches
        assertEquals(View.GONE, buy.getVisibility());
    }

    @Test
    public void listRowsOpenTheNextLevelOrTheirVideo() throws Exception {
        // Waits for the rows, since the list fills after its load.
        ListView rows = waitForList(open(4)); // "Specials", module 5
        assertEquals(Arrays.asList("Monday special", "Half price pasta", "Our kitchen", "Watch the video"), AppStart.texts(rows, true));
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        AppStart.idle(500);
        // A video row starts a view intent with its URL instead of opening a fragment.
        assertEquals("https://www.youtube.com/watch?v=BistroTour1", shadowOf(layout).getNextStartedActivity().getDataString());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Info_Fragment next = waitFor(Info_Fragment.class);
        // The first row opens the next level as an Info page.
        assertTrue(AppStart.texts(next.getView(), true).containsAll(Arrays.asList("Pasta of the day", "Every pasta at half price on Mondays.")));
    }

    private ListView waitForList(Fragment screen) throws InterruptedException {
        ListView list = screen.getView().findViewById(R.id.listBtnList);
        // Waits up to 50 × 50 ms for the first rows to be laid out.
        for (int i = 0; i < 50 && list.getChildCount() == 0; i++) AppStart.idle(50);
        return list;
    }

    @Test
    public void galleryOpensThePagerAtTheTappedImage() throws Exception {
        open(6); // "Gallery", module 2
        GridView grid = waitFor(Gallery_Fragment.class).getView().findViewById(R.id.gridview);
        // Thumbnails are laid out after the load, so the grid is polled until both are there.
        for (int i = 0; i < 50 && grid.getChildCount() < 2; i++) AppStart.idle(50);
        assertEquals(2, grid.getChildCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent shown = shadowOf(layout).getNextStartedActivity();
        // The intent carries every image URL in gallery order, and index 1 is the tapped one.
        assertEquals(app.server.url() + "/bizImages/gal_2.png", shown.getStringArrayExtra("galleryImages")[1]);
        // The Slider built from that intent opens its pager at the tapped index.
        Slider slider = Robolectric.buildActivity(Slider.class, shown).setup().get();
        assertEquals(1, slider.pager.getCurrentItem());
        assertEquals(2, slider.pager.getAdapter().getCount());
    }

    @Test
    public void pushInboxListsTheMessagesAndOpensOne() throws Exception {
        app = new AppStart("1", "MenuGrid"); // a push came: the app opened on it and kept it
        // Launching through Splash with the push extras makes the app open on push 801 and keep it
        // for the inbox.
        layout = (FragmentActivity) app.launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("frompush", "1").putExtra("pushID", "801"));
        // The activity started for the push is taken off the queue so the next read returns the
        // inbox's popup.
        shadowOf(layout).getNextStartedActivity();
        ListView inbox = waitForList(open(8)); // "Messages", module 29
        assertTrue(AppStart.texts(inbox, true).contains("Drinks half price 5-7pm"));
        inbox.performItemClick(inbox.getChildAt(0), 0, 0);
        Intent popup = shadowOf(layout).getNextStartedActivity();
        // An inbox message opens ActionPopUp in its push layout with the message's label and push
        // id.
        assertEquals(ActionPopUp.class.getName(), popup.getComponent().getClassName());
        assertEquals("push", popup.getStringExtra("Layout"));
        assertEquals("Happy hour", popup.getStringExtra("Label"));
        assertEquals("801", popup.getStringExtra("push_id"));
    }

    @Test
    public void aScreenLeftWhileItsLoadFailsLeavesHomeAsItIs() throws Exception {
        app = new AppStart("1", "MenuGrid");
        layout = (FragmentActivity) app.launch();
        // The customer row under DeviceInfo.deviceId makes the personal zone load from the server
        // instead of asking for the form.
        new DatabaseHelper(layout).executeSql("insert into tbl_Customers (cust_id, cust_biz_id, cust_first_name) values (?, ?, ?)",
                new Object[]{DeviceInfo.deviceId, AppStart.BIZ, "Robin"}); // the personal zone is a known customer's
        // A socket on a free local port accepts connections but never answers, so every request
        // the app sends hangs.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> held = new CopyOnWriteArrayList<>();
            // The thread keeps each accepted connection so the test can close it later and make
            // its request fail; accept throws once the server socket closes at the end of the try,
            // which ends the thread.
            new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            // Changing the base URL preference sends every later request to the silent socket.
            PreferenceManager.getDefaultSharedPreferences(layout).edit().putString("paptapUrl", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            for (int index : new int[]{6, 9, ThemeSettings.getModuleIndex("13"), 14}) { // Gallery, Shop, Personal zone, Appointments: their answers hang
                open(index);
                // The user leaves for home while the answer is still pending.
                layout.findViewById(R.id.imgButtonMenu).performClick(); // the user goes home, then the answer fails
                AppStart.idle(300);
                // Closing the held sockets makes each pending request fail; this is done three
                // times, because a failed GET is sent once more and its new connection joins held.
                for (int retry = 0; retry < 3; retry++) { // a failed GET is sent once more
                    for (Socket s : held) s.close();
                    AppStart.idle(300);
                }
                // A load that fails after its screen was left must not bring that screen back or
                // navigate away from home.
                assertTrue(shown() instanceof MenuGrid_Fragment);
            }
        }
        // The failures did not close the activity either.
        assertFalse(layout.isFinishing());
    }

    @Test
    public void offlineTheNetworkScreensSayItAndStayHome() throws Exception {
        app = new AppStart("1", "MenuGrid");
        layout = (FragmentActivity) app.launch();
        ConnectivityManager cm = (ConnectivityManager) layout.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the network screens see the app as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // News checks the connection before opening and shows label 230 as a toast instead.
        assertTrue(open(7) instanceof MenuGrid_Fragment); // News does not open
        assertEquals(AppUtils.getStringPreference("menu_label_230", layout), ShadowToast.getTextOfLatestToast());
        for (int index : new int[]{4, 5, 6}) { // List, Info, Gallery: they open, say they are offline and go back
            assertTrue(open(index) instanceof MenuGrid_Fragment);
            // These three open, show label 15 as a toast and return home.
            assertEquals(AppUtils.getStringPreference("menu_label_15", layout), ShadowToast.getTextOfLatestToast());
        }
    }
}
