/*
 * Drives the home screen's function bubbles end to end: each test has the server describe up to
 * five bubbles, launches the app, taps them and checks what follows. That can be a started intent,
 * a dialog, a toast, rows in the local database or records on the server. The fields app and home
 * hold the current run, and tearDown stops that run's server. Helpers encode an action as name or
 * name:param:value and tap by bubble index. All waiting goes through AppStart.idle, because the
 * actions finish on other threads.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.global.YelpClient;
import com.paptap.pt120698a.R;

import app.device.DeviceInfo;
import devTools.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The actions of com.global.Utils, run from the home screen's bubbles as the user taps them. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * Index i here is the bubble that bubbles() fills from the i-th action, since both follow the
     * XS to XL order.
     */
    private static final int[] BUBBLES = {R.id.xsButtonText, R.id.smallButtonText, R.id.mediumButtonText, R.id.largeButtonText, R.id.xlButtonText};
    private AppStart app;
    private BaseActivity home;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    /** Starts the app on the Bubbles home screen, one function bubble (XS, S, M, L, XL) per action. */
    private void start(String... actions) throws Exception {
        // Configures the server before launch, so the app starts with these bubbles.
        bubbles(actions);
        home = (BaseActivity) app.launch();
    }

    private void bubbles(String... actions) throws Exception {
        // Each call starts a fresh AppStart and so a new server; the favourites test relies on
        // this to bring the server back after stopping it.
        app = new AppStart("1", "Bubbles");
        String[] sizes = {"XS", "S", "M", "L", "XL"};
        JSONArray bubbles = new JSONArray();
        for (int i = 0; i < actions.length; i++) {
            // An action with a parameter must carry both a name and a value:
            // addAppointment:meet_type:2 gives the title addAppointment and one item meet_type =
            // 2. More than five actions would run past sizes.
            String[] a = actions[i].split(":");
            JSONArray items = new JSONArray();
            if (a.length > 1) items.put(new JSONObject().put("paramName", a[1]).put("paramValue", a[2]));
            bubbles.put(new JSONObject().put("id", String.valueOf(i)).put("link", sizes[i]).put("title", a[0])
                    .put("extra", "function").put("time", a[0]).put("items", items));
        }
        app.server.change(AppStart.BIZ, "bubbleItems", bubbles);
    }

    private Intent tap(int bubble) throws Exception {
        home.findViewById(BUBBLES[bubble]).performClick();
        // 300 ms lets the click's work reach the point of starting an activity; the returned
        // intent is taken off the shadow's queue, and it is null when nothing started.
        AppStart.idle(300);
        return shadowOf(home).getNextStartedActivity();
    }

    private Intent tapUntil(int bubble, String toast) throws Exception {
        Intent started = tap(bubble);
        // Waits at most about 60 slices of 100 ms and returns either way, so callers assert the
        // toast themselves.
        for (int i = 0; i < 60 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) AppStart.idle(100);
        return started;
    }

    private static String label(int n) {
        // UI texts come from the menu_label_N string preferences, so the assertions compare
        // against those rather than literal text.
        return devTools.AppUtils.getStringPreference("menu_label_" + n, RuntimeEnvironment.getApplication());
    }

    @Test
    public void contactActionsSendTheirIntents() throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // The map action is checked with the com.google.android.gms package installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        start("textme", "mailme", "shareme", "mapme");

        Intent sms = tap(0);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:5550101", sms.getDataString());

        Intent mail = tap(1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hello@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("App Contact Us", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The started intent wraps the actual share intent in EXTRA_INTENT.
        Intent share = tap(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Wanted to share Sample Bistro with you.", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/qr/?SESS=GF87687-120698-98767698HG"));

        Intent map = tap(3);
        assertEquals(ActionPopUp.class.getName(), map.getComponent().getClassName());
        assertEquals("map", map.getStringExtra("Layout"));
        assertEquals("1 Main Street, Springfield", map.getStringExtra("Address"));
    }

    @Test
    public void ratingIsStoredAndPosted() throws Exception {
        start("rateme");
        tap(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((String) dialog.findViewById(R.id.rateIcon).getTag()).endsWith("/icon/icon_120698.png"));
        ((RatingBar) dialog.findViewById(R.id.rateRating)).setRating(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to about 6 seconds for the dialog to close before checking the server record
        // and the local tbl_rating row.
        for (int i = 0; i < 60 && dialog.isShowing(); i++) AppStart.idle(100);
        assertTrue(!dialog.isShowing());
        assertEquals(4.0, app.server.where("ratings", "biz_id", AppStart.BIZ).get(0).getDouble("rating"), 0);
        Cursor stored = new DatabaseHelper(home).query("SELECT rate_score FROM tbl_rating WHERE rate_biz_id='120698'");
        assertEquals(4.0, stored.getDouble(0), 0);
    }

    @Test
    public void favouriteIsAddedThenRemoved() throws Exception {
        start("tapme");
        DatabaseHelper db = new DatabaseHelper(home);
        String count = "SELECT count(*) FROM tbl_favorites WHERE fav_biz_id='120698'";
        // a removal asks first; with the server down it says why, and the next tap adds again
        for (int round = 0; round < 2; round++) {
            // Label 44 is the toast after an add; the add must show up in the table, in
            // ThemeSettings and on the server.
            tapUntil(0, label(44));
            assertEquals("1", db.getFirstValue(count));
            assertEquals("1", ThemeSettings.getFavorite());
            assertEquals(1, app.server.where("favorites", "biz_id", AppStart.BIZ).size());
            tap(0);
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(label(42), ((TextView) confirm.findViewById(R.id.text)).getText().toString());
            if (round == 0) app.server.stop();
            // Resetting first means the wait below sees only the toast this confirmation produces.
            ShadowToast.reset();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 60 && ShadowToast.getTextOfLatestToast() == null; i++) AppStart.idle(100);
            assertEquals(label(round == 0 ? 85 : 45), ShadowToast.getTextOfLatestToast());
            if (round == 0) bubbles("tapme"); // the server is back
        }
        // After the second, successful removal, every store is empty again.
        assertEquals("0", db.getFirstValue(count));
        assertEquals("0", ThemeSettings.getFavorite());
        assertEquals(0, app.server.where("favorites", "biz_id", AppStart.BIZ).size());
    }

    @Test
    public void clubAndAppointmentOpenTheCustomerFormForANewCustomer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev-9");
        // The second action preselects meeting type 2 through its parameter.
        start("joinclub", "addAppointment:meet_type:2");
        for (int bubble = 0; bubble < 2; bubble++) {
            Intent form = tap(bubble);
            assertEquals(ActionPopUp.class.getName(), form.getComponent().getClassName());
            assertEquals("customers", form.getStringExtra("Layout"));
        }
        // a known customer books straight away, the meeting type preselected
        new DatabaseHelper(home).executeSql("INSERT INTO tbl_Customers (cust_biz_id, cust_id) VALUES (?, ?)",
                new Object[]{AppStart.BIZ, DeviceInfo.deviceId});
        Intent booking = tap(1);
        assertEquals("addevent", booking.getStringExtra("Layout"));
        assertEquals("2", booking.getStringExtra("preSelectedMeetingTypeId"));
    }

    @Test
    public void oneButtonBooksWhileMeetingTypesExistElseJoinsTheClub() throws Exception {
        for (int round = 0; round < 2; round++) {
            // Each round launches a new app, so the previous round's server is stopped first.
            if (app != null) app.server.stop();
            app = new AppStart("1", "OneButton");
            // Round 1 empties the meeting types, so the center button joins the club instead of
            // booking.
            if (round == 1) app.server.change(AppStart.BIZ, "meetingTypes", new JSONArray());
            home = (BaseActivity) app.launch();
            home.findViewById(R.id.centerButton).performClick();
            AppStart.idle(300);
            ShadowActivity.IntentForResult form = shadowOf(home).getNextStartedActivityForResult();
            assertEquals("customers", form.intent.getStringExtra("Layout"));
            assertEquals(round == 0 ? 2 : -1, form.requestCode); // addAppointment waits for the form, joinclub not
        }
    }

    @Test
    public void couponClaimOfAnUnknownCouponOrWithTheServerDownSaysSo() throws Exception {
        // The server does not know record 999, and record 501 is tried with the server stopped;
        // both must end in label 85.
        start("claimCoupon:record_id:999", "claimCoupon:record_id:501");
        tapUntil(0, label(85));
        assertEquals(label(85), ShadowToast.getTextOfLatestToast());
        app.server.stop();
        // Resetting keeps the first label 85 toast from satisfying the second wait.
        ShadowToast.reset();
        tapUntil(1, label(85));
        assertEquals(label(85), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerFormDoneOpensTheModuleThatAskedForIt() throws Exception {
        app = new AppStart("1", "Menu");
        app.server.change(AppStart.BIZ, "options", new JSONObject().put("7", "8"));
        home = (BaseActivity) app.launch();
        // the Chat module asks a new customer for the form first
        ((ViewGroup) home.findViewById(R.id.actionsContainer)).getChildAt(0).performClick();
        AppStart.idle(600);
        ListView modules = home.findViewById(R.id.pack_menu_list);
        modules.performItemClick(null, 13, 13);
        AppStart.idle(3000);
        ShadowActivity.IntentForResult form = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("customers", form.intent.getStringExtra("Layout"));
        // Delivering the form's result, here with code 123, must make the home screen open the
        // module that asked, here the menu grid.
        shadowOf(home).receiveResult(form.intent, 123, null);
        AppStart.idle(300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof MenuGrid_Fragment);
    }

    @Test
    public void ownersDeviceTakesItsAdminCodeFromTheMenu() throws Exception {
        app = new AppStart("1", "Menu");
        home = (BaseActivity) app.launch();
        DatabaseHelper db = new DatabaseHelper(home);
        // the owner marks this device, then drops the code: each next menu follows
        for (String code : new String[]{"4321", ""}) {
            app.server.change(AppStart.BIZ, "adminDevices", new JSONObject().put(DeviceInfo.deviceId, code));
            ((ViewGroup) home.findViewById(R.id.actionsContainer)).getChildAt(0).performClick();
            AppStart.idle(600);
            ((ListView) home.findViewById(R.id.pack_menu_list)).performItemClick(null, 0, 0); // "Our Menu"
            String stored = null;
            // Polls until admin mode matches the code (on for 4321, off for the empty code) and
            // tbl_Biz_Admin holds it; stored starts as null, so the table is read at least once.
            for (int i = 0; i < 50 && (ThemeSettings.isAdminMode() == code.isEmpty() || !code.equals(stored)); i++) {
                AppStart.idle(100);
                stored = db.getFirstValue("select ba_code from tbl_Biz_Admin where ba_biz_id='120698'");
            }
            assertEquals(code, stored);
            assertEquals(!code.isEmpty(), ThemeSettings.isAdminMode());
        }
        assertEquals(label(99), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yelpClientGetsTheBusinessWithASignedRequest() throws Exception {
        app = new AppStart("1", "Menu");
        // apiHost is static, so pointing it at the server redirects every YelpClient made
        // afterwards.
        YelpClient.apiHost = app.server.url();
        String answer = new YelpClient("key", "secret", "token", "tokenSecret").getBusiness(AppStart.BIZ);
        assertEquals("Sample Bistro", new JSONObject(answer).getString("name"));
    }

    @Test
    public void tabBarBookingOfAKnownCustomerOpensTheBookingForm() throws Exception {
        app = new AppStart("1", "Menu");
        home = (BaseActivity) app.launch();
        new DatabaseHelper(home).executeSql("INSERT INTO tbl_Customers (cust_biz_id, cust_id) VALUES (?, ?)",
                new Object[]{AppStart.BIZ, DeviceInfo.deviceId});
        ((ViewGroup) home.findViewById(R.id.actionsContainer)).getChildAt(3).performClick(); // More
        AppStart.idle(600);
        ((ListView) home.findViewById(R.id.pack_menu_list)).performItemClick(null, 3, 3); // Book
        AppStart.idle(3000);
        ShadowActivity.IntentForResult booking = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("addevent", booking.intent.getStringExtra("Layout"));
        assertEquals(1, booking.requestCode);
    }
}
