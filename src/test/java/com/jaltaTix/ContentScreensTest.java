package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;

import com.costum.android.widget.PullAndLoadListView;
import com.paptap.pt120698a.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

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
        if (app == null) {
            app = new AppStart("1", "MenuGrid");
            layout = (FragmentActivity) app.launch();
        }
        GridView grid = layout.findViewById(R.id.gridList);
        grid.performItemClick(grid.getChildAt(index), index, index);
        return shown();
    }

    private Fragment shown() throws InterruptedException {
        AppStart.idle(500);
        return layout.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private static List<String> recordIds(News_Fragment news) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < news.newsItems.size(); i++) ids.add(news.newsItems.get(i).get("recordID"));
        return ids;
    }

    private static void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 200, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
    }

    @Test
    public void newsLoadsMoreAndRefreshesNewestFirstWithoutDuplicates() throws Exception {
        app = new AppStart("1", "MenuGrid");
        for (int id = 500; id < 522; id++)
            app.server.add("news", new JSONObject().put("recordID", "" + id).put("bizID", AppStart.BIZ).put("headLine", "Item " + id)
                    .put("postTime_date", "2024-01-01 10:00:00").put("bodyImage", "chef.png").put("ms_view_type", "Info"));
        layout = (FragmentActivity) app.launch();
        News_Fragment news = (News_Fragment) open(7);
        PullAndLoadListView list = news.getView().findViewById(R.id.listNews);
        assertTrue(AppStart.texts(list, true).contains("New chef"));
        List<String> first = recordIds(news);
        assertEquals(20, first.size());
        assertEquals("702", first.get(0));

        list.setSelection(list.getCount() - 2); // the user scrolls to the end: older items load
        shown();
        List<String> expected = new ArrayList<>(first);
        for (int id = 503; id >= 500; id--) expected.add("" + id);
        assertEquals(expected, recordIds(news));

        for (int id = 703; id <= 704; id++)
            app.server.add("news", new JSONObject().put("recordID", "" + id).put("bizID", AppStart.BIZ).put("headLine", "Item " + id)
                    .put("postTime_date", "2024-07-01 10:00:00").put("bodyImage", "chef.png").put("ms_view_type", "Info"));
        list.setSelection(0);
        shown();
        expected.add(0, "703");
        expected.add(0, "704");
        for (int pull = 0; pull < 2; pull++) { // a second refresh finds nothing newer
            pullDown(list);
            shown();
            assertEquals(expected, recordIds(news));
        }
    }
}
