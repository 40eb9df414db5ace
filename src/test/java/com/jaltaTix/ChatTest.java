/*
 * Drives the chat screens through Robolectric as a user would: each test calls start, which builds
 * an AppStart with the grid home, optionally stores this device as CUSTOMER with a customer row
 * and an admin row, and launches Layout1. Modules are then opened by tapping the home grid at the
 * position ThemeSettings gives for a module id. Helpers always re-read the fragment in
 * R.id.mainLayout, its texts, or the rows of the personal zone's sectioned list, and stored reads
 * back what the server recorded in "messages". start must run before any helper, because it sets
 * app and layout, and tearDown stops the server that start created.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.GridView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;

/** The chat (customer and owner), the owner's customers lists. The sample's customer dev-001 has one message on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * CUSTOMER is both the device id set in start and the id under which every message is filed;
     * FIRST is that customer's existing message, so seeing it means a chat or list has finished
     * its first load.
     */
    static final String CUSTOMER = "dev-001", FIRST = "Do you have vegan options?";
    private AppStart app;
    private FragmentActivity layout;

    @After
    public void tearDown() {
        // app stays null when a test fails before start, and the guard keeps a
        // NullPointerException from hiding that first failure.
        if (app != null) app.server.stop();
    }

    /** Starts the app (Layout1, grid home); stored: this device is dev-001 with its customer row; admin = the owner's app. */
    private void start(boolean stored, boolean admin) throws Exception {
        app = new AppStart("1", "MenuGrid");
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        if (stored) {
            // ANDROID_ID is written before launch so the app sees this device as CUSTOMER,
            // matching the customer row inserted next;
            // aChatWithNoCustomerRowOpensTheCustomerFormFirst leaves both out.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, CUSTOMER);
            db.executeSql("insert into tbl_Customers (cust_id, cust_biz_id, cust_first_name, cust_pic) values (?,?,?,?)",
                    new Object[]{CUSTOMER, AppStart.BIZ, "Robin", "user_dev-001.png"});
        }
        // This business-admin row is what makes module 7 open the owner's conversation list
        // instead of a single chat.
        if (admin) db.executeSql("insert into tbl_Biz_Admin (ba_biz_id, ba_code) values (?,?)", new Object[]{AppStart.BIZ, "owner"});
        // Launching comes last, so the first screens already find the rows seeded above.
        layout = (FragmentActivity) app.launch();
    }

    static void waitFor(BooleanSupplier shown) throws InterruptedException {
        // The loop checks up to 100 times with a 50 ms idle between checks, so the wait is about 5
        // s at most; the condition is checked once more in the assert, so a timeout fails the test
        // instead of returning quietly.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) AppStart.idle(50);
        assertTrue(shown.getAsBoolean());
    }

    private Fragment screen() {
        // The current screen is whichever fragment fills R.id.mainLayout; it changes on every
        // navigation, so helpers look it up each time instead of keeping it.
        return layout.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private void openModule(String modId) throws InterruptedException {
        GridView grid = layout.findViewById(R.id.gridList);
        // The position is found from the module id, so tests do not depend on the grid's order;
        // performItemClick with a null view still passes that position and id to the click
        // listener.
        int index = ThemeSettings.getModuleIndex(modId);
        grid.performItemClick(null, index, index);
        AppStart.idle(100);
    }

    private List<String> shown() {
        return AppStart.texts(screen().getView(), true);
    }

    /** The texts of the personal zone's rows after the customer card (row 0, which keeps its one view), on screen or not. */
    private List<String> zone() {
        ListView list = zoneList();
        List<String> out = new ArrayList<>();
        // Starting at 1 skips the customer card, and each row is built fresh from the adapter, so
        // rows scrolled off screen are read too.
        for (int i = 1; i < list.getAdapter().getCount(); i++) out.addAll(AppStart.texts(zoneRow(i), false));
        return out;
    }

    private ListView zoneList() {
        // The zone's SectionedListView is the first child of R.id.dataList, and its inner ListView
        // holds the rows.
        return ((com.ui.sectioned.SectionedListView) ((ViewGroup) screen().getView().findViewById(R.id.dataList)).getChildAt(0)).getListView();
    }

    private View zoneRow(int position) {
        // A null convertView makes the adapter inflate a new row, detached from the list, so
        // reading it never disturbs the rows on screen.
        return zoneList().getAdapter().getView(position, null, zoneList());
    }

    /** The row (or header) of the personal zone showing text. */
    private View zoneRow(String text) {
        // Each row is built once to match and again to return; when no row holds the text the
        // result is null, and the caller's next findViewById fails the test.
        for (int i = 1; i < zoneList().getAdapter().getCount(); i++)
            if (AppStart.texts(zoneRow(i), false).contains(text)) return zoneRow(i);
        return null;
    }

    private void send(String text) {
        ((EditText) screen().getView().findViewById(R.id.textBox)).setText(text);
        screen().getView().findViewById(R.id.bt_send).performClick();
    }

    private String label(int n) {
        // Labels are preferences keyed menu_label_ plus a number; #bizname# is replaced with the
        // sample business's name so the text matches what the screen shows.
        return AppUtils.getStringPreference("menu_label_" + n, layout).replace("#bizname#", "Sample Bistro");
    }

    /** Fills the customer form's name and e-mail and saves it; the form's result reaches the screen that asked. */
    private void saveForm(Intent intent, String name) throws Exception {
        // The form is built from the very intent the screen started, so it receives the same
        // extras the app passed.
        ActionPopUp form = Robolectric.buildActivity(ActionPopUp.class, intent).setup().visible().get();
        AppStart.idle(100);
        // Row 0 of the field list takes the name and row 1 the e-mail.
        ViewGroup rows = form.findViewById(R.id.listBtnFields);
        ((EditText) rows.getChildAt(0).findViewById(R.id.textBox)).setText(name);
        ((EditText) rows.getChildAt(1).findViewById(R.id.textBox)).setText("robin@example.com");
        form.findViewById(R.id.btn_ok).performClick();
        // Waits up to 100 × 50 ms for the form to finish after OK.
        for (int i = 0; i < 100 && !form.isFinishing(); i++) AppStart.idle(50);
        // Robolectric does not hand a finished activity's result back by itself, so the form's
        // result code and data are delivered to layout by hand, with the original intent as the
        // request; only then does the asking screen react.
        shadowOf(layout).receiveResult(intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        AppStart.idle(100);
    }

    private List<String> stored(String key) {
        List<String> out = new ArrayList<>();
        // Each message becomes customer/sent/field; the customer's "Is there parking?" reads
        // "dev-001/0/Is there parking?", while the owner's reply in ownerSees... is stored with
        // sent 1.
        for (JSONObject m : app.server.rows("messages")) out.add(m.optString("msg_cust_id") + "/" + m.optString("msg_sent") + "/" + m.optString(key));
        return out;
    }

    @Test
    public void customerSendsAndTheBusinessReplyArrivesWithThePoll() throws Exception {
        start(true, false);
        openModule("7");
        // Waiting for FIRST makes sure the first load is complete before anything is sent.
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
        AppStart.idle(300); // the first load and the first poll are in
        send("Is there parking?");
        ListView list = screen().getView().findViewById(R.id.listBtnList);
        // This is read straight after the click, with no idle, so it shows the adapter appends the
        // message before any server answer.
        assertEquals("a sent message is listed at once", "Is there parking?", ((ChatAdapter) list.getAdapter()).messages.getLast().get("msg_text"));
        waitFor(() -> shown().contains("Is there parking?"));
        send("And a high chair?");
        // Waits for the second message to reach the server, then checks the first one too; the 0
        // marks both as sent by the customer.
        waitFor(() -> stored("msg_text").contains(CUSTOMER + "/0/And a high chair?"));
        assertTrue(stored("msg_text").contains(CUSTOMER + "/0/Is there parking?"));
        waitFor(() -> shown().containsAll(List.of(FIRST, "Is there parking?", "And a high chair?")));

        // Admin mode is on only around this one call, so the call goes out as the owner's app with
        // the reply text; it is switched off again so the open chat keeps acting as the customer.
        ThemeSettings.setAdminEnabled(true); // the owner's app answers
        ServerApi.getChatMessages(AppStart.BIZ, CUSTOMER, "0", layout, "Yes, behind the bistro");
        ThemeSettings.setAdminEnabled(false);
        // The reply can only reach this screen through the customer chat's own poll.
        waitFor(() -> shown().contains("Yes, behind the bistro"));
        int before = app.server.calls("getChatMessages");
        // Waiting for the count to grow lines the clock up with a poll that has just happened.
        waitFor(() -> app.server.calls("getChatMessages") > before); // a poll just asked
        int polled = app.server.calls("getChatMessages");
        // Idling 5100 ms, a little over one poll period, must add exactly one request; two would
        // mean a second polling loop is running.
        AppStart.idle(5100);
        assertEquals("one poll asks once per period", polled + 1, app.server.calls("getChatMessages"));
    }

    @Test
    public void loadEarlierShowsTheOlderMessages() throws Exception {
        start(true, false);
        DatabaseHelper db = new DatabaseHelper(layout);
        // Twenty-five older messages, ids 1 to 25, go straight into the local tbl_chat; number 25
        // gets an empty time to show a time that cannot be read is shown anyway.
        for (int id = 1; id <= 25; id++)
            db.executeSql("insert into tbl_chat (chat_biz_id, chat_cust_id, chat_msg_id, chat_data) values (?,?,?,?)", new Object[]{AppStart.BIZ, CUSTOMER, id,
                    new JSONObject().put("msg_id", "" + id).put("msg_text", "old " + id).put("msg_sent", "0").put("msg_time", id == 25 ? "" : "2024-01-01 10:00:00") // an unreadable time too
                            .put("msg_new", "0").put("msg_cust_id", CUSTOMER).put("cust_pic", "").toString()});
        openModule("7");
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
        ListView list = screen().getView().findViewById(R.id.listBtnList);
        // Only the newest 20 local messages are listed at first, behind one extra "load earlier"
        // row.
        assertEquals(21, list.getAdapter().getCount()); // "load earlier" and the newest 20
        // Scrolling to the top makes the "load earlier" row child 0, so the click below hits it.
        list.setSelection(0);
        AppStart.idle(50);
        list.getChildAt(0).performClick();
        AppStart.idle(50);
        // The tap loads the rest, and the oldest message, "old 1", then heads the adapter's
        // messages.
        assertEquals(26, list.getAdapter().getCount());
        assertEquals("old 1", ((java.util.HashMap<?, ?>) ((ChatAdapter) list.getAdapter()).messages.get(0)).get("msg_text"));
    }

    @Test
    public void ownerSeesTheCustomersOpensAChatAndAPushOpensItsChat() throws Exception {
        start(true, true);
        openModule("7"); // the owner's chat module lists the conversations
        // With the admin row, module 7 lists one row per customer with the first name and last
        // message.
        waitFor(() -> screen() instanceof Customers_Fragment && shown().contains("Robin"));
        assertTrue(shown().contains(FIRST));
        ListView list = screen().getView().findViewById(R.id.listBtnList);
        // The row data is edited directly, and getView is called twice, the second time with the
        // first view as convertView, to check that a reused row loses the bold name and the time
        // of its earlier use.
        ContactListAdapter contacts = (ContactListAdapter) list.getAdapter(); // an unread row's view, recycled for a read one without a time
        HashMap<String, Object> robin = contacts.items.get(0);
        Object time = robin.get("msg_time");
        // An msg_new of "2" makes the name bold, as the next assert shows.
        robin.put("msg_new", "2");
        View row = contacts.getView(0, null, list);
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.txtName)).getTypeface().getStyle());
        robin.put("msg_new", "0");
        robin.remove("msg_time");
        row = contacts.getView(0, row, list);
        Typeface read = ((TextView) row.findViewById(R.id.txtName)).getTypeface();
        assertTrue(read == null || read.getStyle() == Typeface.NORMAL);
        assertEquals("", ((TextView) row.findViewById(R.id.txtTime)).getText().toString());
        // The time is put back so the row's data is as loaded for the tap that follows.
        robin.put("msg_time", time);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
        send("Yes: three dishes");
        // The owner's message is stored with sent 1, unlike the customer's 0.
        waitFor(() -> stored("msg_text").contains(CUSTOMER + "/1/Yes: three dishes"));

        layout.findViewById(R.id.imgButtonMenu).performClick(); // home
        AppStart.idle(100);
        openModule("16"); // the club: all customers, a tap opens the customer's form
        // The club module also uses Customers_Fragment, but it lists every customer with the
        // e-mail, and a tap starts the customer form instead of a chat.
        waitFor(() -> screen() instanceof Customers_Fragment && shown().contains("robin@example.com"));
        list = screen().getView().findViewById(R.id.listBtnList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent form = shadowOf(layout).getNextStartedActivity();
        assertEquals("customers", form.getStringExtra("Layout"));
        assertEquals(CUSTOMER, form.getStringExtra("cust_id"));

        // A chat notification is imitated by relaunching Layout1 with a copy of the current
        // intent, which keeps AppStart's launch extras, plus the extras that name the Customers
        // view, module 7 and the chat.
        Intent push = new Intent(layout.getIntent()).putExtra("ms_view_type", "Customers").putExtra("modID", "7").putExtra("chat_id", CUSTOMER);
        // layout now points to the new activity, so screen() and shown() read it.
        layout = Robolectric.buildActivity(Layout1.class, push).setup().get();
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains("Yes: three dishes"));
    }

    @Test
    public void aChatWithNoCustomerRowOpensTheCustomerFormFirst() throws Exception {
        start(false, false);
        openModule("7");
        // Without a customer row the tap starts the customer form, and no chat fragment is shown.
        Intent form = shadowOf(layout).getNextStartedActivity();
        assertEquals("customers", form.getStringExtra("Layout"));
        assertTrue(!(screen() instanceof Chat_Fragment));
        // Saving the form and delivering its result is what finally opens the chat.
        saveForm(form, "Sam");
        waitFor(() -> screen() instanceof Chat_Fragment);
    }

    @Test
    public void personalZoneShowsEachSectionAndItsTapsOpenTheirScreens() throws Exception {
        start(true, false);
        openModule("13");
        waitFor(() -> screen() instanceof PersonalZone_Fragment && shown().contains("Hello, Robin"));
        // The zone mixes item texts, such as a push, the first chat message and an offer, with
        // section labels read from preferences; the message shows the actual rows when one is
        // missing.
        assertTrue(zone().toString(), zone().containsAll(List.of("Drinks half price 5-7pm", FIRST, "Free dessert", label(296), label(297), label(278))));

        View missing = zoneRow(label(296));
        missing.findViewById(R.id.notifyMissing).performClick(); // appointments (module 17) are absent: ask the business for them
        // The server keeps the request as JSON, so the check looks for the module id in its
        // serialized form.
        waitFor(() -> app.server.rows("requests").toString().contains("\"modid\":\"17\""));
        // The row was built before the click, and this same view now shows the label that confirms
        // the request.
        assertTrue(AppStart.texts(missing, false).contains(label(300)));

        screen().getView().findViewById(R.id.imgButtonSettings).performClick(); // the customer card's gear: the form, then the card redrawn
        saveForm(shadowOf(layout).getNextStartedActivity(), "Robin Hood");
        // The card is redrawn with the new first name as soon as the form's result arrives.
        assertTrue(shown().contains("Hello, Robin Hood"));

        zoneRow("Free dessert").findViewById(R.id.detailsButton).performClick(); // the offer's page, with its business
        waitFor(() -> screen() instanceof Coupons_Info_Fragment && shown().contains("Sample Bistro"));
        layout.onBackPressed();
        // Waiting for the chat section row makes sure the zone has been rebuilt after going back.
        waitFor(() -> screen() instanceof PersonalZone_Fragment && zoneRow(label(278)) != null);
        // This view is kept and read again after the clock moves, so only the running countdown
        // can change its text.
        TextView countdown = zoneRow("Free dessert").findViewById(R.id.epiredTitle); // the running offer's countdown, until it ends
        assertEquals("Ends in", countdown.getText().toString());
        // Ten years forward is past the offer's end, so one idle later the same TextView reads
        // "Expired".
        ShadowSystemClock.advanceBy(Duration.ofDays(3650));
        AppStart.idle(50);
        assertEquals("Expired", countdown.getText().toString());

        zoneRow(label(278)).findViewById(R.id.btn_show_all).performClick(); // the chat section's "show all"
        waitFor(() -> screen() instanceof Chat_Fragment && shown().contains(FIRST));
    }

    @Test
    public void personalZoneOfflineShowsTheLocalSections() throws Exception {
        start(true, false);
        // With no active network the app sees itself as offline; this is set after launch, so
        // start-up loading had a connection.
        shadowOf((ConnectivityManager) layout.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openModule("13");
        // A fixed idle is used because the offline zone is built from local data only.
        AppStart.idle(500);
        assertTrue(screen() instanceof PersonalZone_Fragment);
        assertTrue(shown().contains("Hello, Robin"));
        assertTrue(zone().toString(), zone().containsAll(List.of(label(280), label(291))));
        // Taps every row holding that label, passing the row's own view and position as the list
        // would.
        for (int i = 1; i < zoneList().getAdapter().getCount(); i++) // the empty push section's row: a tap opens nothing
            if (AppStart.texts(zoneRow(i), false).contains(label(280))) zoneList().performItemClick(zoneRow(i), i, i);
        // The tap started no activity.
        assertEquals(null, shadowOf(layout).getNextStartedActivity());
    }
}
