package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import devTools.DatabaseHelper;
import devTools.ServerApi;

/** The chat (customer and owner), the owner's customers lists. The sample's customer dev-001 has one message on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String CUSTOMER = "dev-001", FIRST = "Do you have vegan options?";
    private AppStart app;
    private FragmentActivity layout;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    /** Starts the app (Layout1, grid home) on this device; the customer row is stored; admin = the owner's app. */
    private void start(boolean admin) throws Exception {
        app = new AppStart("1", "MenuGrid");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, CUSTOMER);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.executeSql("insert into tbl_Customers (cust_id, cust_biz_id, cust_first_name, cust_pic) values (?,?,?,?)",
                new Object[]{CUSTOMER, AppStart.BIZ, "Robin", "user_dev-001.png"});
        if (admin) db.executeSql("insert into tbl_Biz_Admin (ba_biz_id, ba_code) values (?,?)", new Object[]{AppStart.BIZ, "owner"});
        layout = (FragmentActivity) app.launch();
    }

    static void waitFor(BooleanSupplier shown) throws InterruptedException {
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) AppStart.idle(50);
        assertTrue(shown.getAsBoolean());
    }

    private Fragment screen() {
        return layout.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private void openModule(String modId) throws InterruptedException {
        GridView grid = layout.findViewById(R.id.gridList);
        int index = ThemeSettings.getModuleIndex(modId);
        grid.performItemClick(null, index, index);
        AppStart.idle(100);
    }

    private List<String> shown() {
        return AppStart.texts(screen().getView(), true);
    }

    private void send(String text) {
        ((EditText) screen().getView().findViewById(R.id.textBox)).setText(text);
        screen().getView().findViewById(R.id.bt_send).performClick();
    }

    private List<String> stored(String key) {
        List<String> out = new ArrayList<>();
        for (JSONObject m : app.server.rows("messages")) out.add(m.optString("msg_cust_id") + "/" + m.optString("msg_sent") + "/" + m.optString(key));
        return out;
    }

    @Test
    public void customerSendsAndTheBusinessReplyArrivesWithThePoll() throws Exception {
        start(false);
        openModule("7");
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
        send("Is there parking?");
        AppStart.idle(20);
        assertTrue("a sent message shows at once", shown().contains("Is there parking?"));
        send("And a high chair?");
        waitFor(() -> stored("msg_text").contains(CUSTOMER + "/0/And a high chair?"));
        assertTrue(stored("msg_text").contains(CUSTOMER + "/0/Is there parking?"));
        assertTrue(shown().containsAll(List.of(FIRST, "Is there parking?", "And a high chair?")));

        ThemeSettings.setAdminEnabled(true); // the owner's app answers
        ServerApi.getChatMessages(AppStart.BIZ, CUSTOMER, "0", layout, "Yes, behind the bistro");
        ThemeSettings.setAdminEnabled(false);
        waitFor(() -> shown().contains("Yes, behind the bistro"));
        int before = app.server.calls("getChatMessages");
        waitFor(() -> app.server.calls("getChatMessages") > before); // a poll just asked
        int polled = app.server.calls("getChatMessages");
        AppStart.idle(5100);
        assertEquals("one poll asks once per period", polled + 1, app.server.calls("getChatMessages"));
    }

    @Test
    public void loadEarlierShowsTheOlderMessages() throws Exception {
        start(false);
        DatabaseHelper db = new DatabaseHelper(layout);
        for (int id = 1; id <= 25; id++)
            db.executeSql("insert into tbl_chat (chat_biz_id, chat_cust_id, chat_msg_id, chat_data) values (?,?,?,?)", new Object[]{AppStart.BIZ, CUSTOMER, id,
                    new JSONObject().put("msg_id", "" + id).put("msg_text", "old " + id).put("msg_sent", "0").put("msg_time", "2024-01-01 10:00:00")
                            .put("msg_new", "0").put("msg_cust_id", CUSTOMER).put("cust_pic", "").toString()});
        openModule("7");
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
        ListView list = screen().getView().findViewById(R.id.listBtnList);
        assertEquals(21, list.getAdapter().getCount()); // "load earlier" and the newest 20
        list.setSelection(0);
        AppStart.idle(50);
        list.getChildAt(0).performClick();
        AppStart.idle(50);
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("old 1", ((java.util.HashMap<?, ?>) ((ChatAdapter) list.getAdapter()).messages.get(0)).get("msg_text"));
    }

    @Test
    public void ownerSeesTheCustomersOpensAChatAndAPushOpensItsChat() throws Exception {
        start(true);
        openModule("7"); // the owner's chat module lists the conversations
        waitFor(() -> screen() instanceof Customers_Fragment && shown().contains("Robin"));
        assertTrue(shown().contains(FIRST));
        ListView list = screen().getView().findViewById(R.id.listBtnList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
        send("Yes: three dishes");
        waitFor(() -> stored("msg_text").contains(CUSTOMER + "/1/Yes: three dishes"));

        layout.findViewById(R.id.imgButtonMenu).performClick(); // home
        AppStart.idle(100);
        openModule("16"); // the club: all customers, a tap opens the customer's form
        waitFor(() -> screen() instanceof Customers_Fragment && shown().contains("robin@example.com"));
        list = screen().getView().findViewById(R.id.listBtnList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent form = shadowOf(layout).getNextStartedActivity();
        assertEquals("customers", form.getStringExtra("Layout"));
        assertEquals(CUSTOMER, form.getStringExtra("cust_id"));

        Intent push = new Intent(layout.getIntent()).putExtra("ms_view_type", "Customers").putExtra("modID", "7").putExtra("chat_id", CUSTOMER);
        layout = Robolectric.buildActivity(Layout1.class, push).setup().get();
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains("Yes: three dishes"));
    }
}
