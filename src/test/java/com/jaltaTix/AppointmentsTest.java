/*
 * Follows the booking flow of the ActionPopUp addevent layout against the server: employees and
 * meeting types narrow each other, and the date picker lists free slots. A booked slot is refused,
 * an offline search is reported, and a confirmed meeting lands in ThemeSettings and, when asked,
 * in the device calendar. Helpers open the popup and wait for its cells, tap cells by their text
 * and pick a day, all waiting through AppStart.idle because the lists load in the background.
 * DeviceCalendar is registered as the calendar provider so the test can read what was written.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.device.DeviceInfo;
import com.c.AppConfig;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {
    private AppStart app;

    @After
    public void tearDown() {
        if (app != null) app.server.stop();
    }

    private FragmentActivity start() throws Exception {
        // The MenuGrid home provides the grid from which the first test reaches the Calendar
        // module.
        app = new AppStart("1", "MenuGrid");
        return (FragmentActivity) app.launch();
    }

    private static ActionPopUp popup(Intent intent) throws Exception {
        ActionPopUp p = Robolectric.buildActivity(ActionPopUp.class, intent).setup().visible().get();
        ViewGroup employees = p.findViewById(R.id.employeeContainer);
        // The popup counts as ready once employee cells exist, after at most about 100 rounds of
        // 60 ms.
        for (int i = 0; i < 100 && employees.getChildCount() == 0; i++) AppStart.idle(50);
        return p;
    }

    private static List<String> cells(ActionPopUp p, int container) {
        return AppStart.texts(p.findViewById(container), false);
    }

    /** Taps the cell showing text and waits for its animations and the lists' reload. */
    private static void tap(ActionPopUp p, int container, String text) throws Exception {
        ViewGroup cells = p.findViewById(container);
        for (int i = 0; i < cells.getChildCount(); i++)
            if (AppStart.texts(cells.getChildAt(i), false).contains(text)) cells.getChildAt(i).performClick();
        // 2.5 seconds covers the cell animations and the reload of the other list.
        AppStart.idle(2500);
    }

    /** Picks the day in the date picker; answers the slots' list, or null when the search shows no results. */
    private static ListView pickDate(ActionPopUp p, int year, int month, int day) throws Exception {
        ListView list = p.findViewById(R.id.listBtnList);
        TextView error = p.findViewById(R.id.textError);
        // Clearing the adapter and the error first means the wait below ends only on this search's
        // own result.
        list.setAdapter(null);
        error.setText("");
        p.findViewById(R.id.btn_dates).performClick();
        AppStart.idle(200);
        ((DatePickerDialog) p.getSupportFragmentManager().findFragmentByTag("datepicker")).onDayOfMonthSelected(year, month, day);
        for (int i = 0; i < 100 && list.getAdapter() == null && error.length() == 0; i++) AppStart.idle(50);
        AppStart.idle(200);
        return error.length() > 0 ? null : list;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, because the list may not have laid out its
        // children.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void newCustomerSignsUpThenBooksAndSeesTheMeetingInTheCalendar() throws Exception {
        FragmentActivity layout = start();
        GridView grid = layout.findViewById(R.id.gridList);
        grid.performItemClick(null, 14, 14); // "Appointments", the Calendar module
        AppStart.idle(1000);
        Calendar_Fragment calendar = (Calendar_Fragment) layout.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
        // Before sign-up, the calendar greets a guest and asks for the customer form.
        assertTrue(AppStart.texts(calendar.getView(), true).contains("Appointments of guest"));
        Intent signUp = shadowOf(layout).getNextStartedActivityForResult().intent;
        assertEquals("customers", signUp.getStringExtra("Layout"));
        ActionPopUp form = Robolectric.buildActivity(ActionPopUp.class, signUp).setup().visible().get();
        ViewGroup fields = form.findViewById(R.id.listBtnFields);
        ((EditText) fields.getChildAt(0).findViewById(R.id.textBox)).setText("Robin");
        ((EditText) fields.getChildAt(1).findViewById(R.id.textBox)).setText("robin@example.com");
        form.findViewById(R.id.btn_ok).performClick();
        for (int i = 0; i < 100 && !form.isFinishing(); i++) AppStart.idle(50);
        // The form's own result code is handed back, as the system would do when the form
        // finishes.
        shadowOf(layout).receiveResult(signUp, shadowOf(form).getResultCode(), null);
        AppStart.idle(1000);
        ListView events = calendar.getView().findViewById(R.id.listBtnList);
        assertTrue(AppStart.texts(calendar.getView(), true).contains("Appointments of Robin"));
        assertEquals(0, events.getAdapter().getCount());

        calendar.getView().findViewById(R.id.imgButtonAddEvent).performClick();
        ShadowActivity.IntentForResult started = shadowOf(layout).getNextStartedActivityForResult();
        assertEquals("addevent", started.intent.getStringExtra("Layout"));
        ActionPopUp p = popup(started.intent);
        // The booking form lists both employees and both meeting types before any filter applies.
        assertEquals(Arrays.asList("Alex", "Sam"), cells(p, R.id.employeeContainer));
        assertEquals(Arrays.asList("Table for two", "Private dinner"), cells(p, R.id.meetingsContainer));
        tap(p, R.id.employeeContainer, "Sam");
        assertEquals(Arrays.asList("Table for two"), cells(p, R.id.meetingsContainer)); // Sam gives one type
        tap(p, R.id.meetingsContainer, "Table for two");
        // A day far ahead keeps every slot in the future.
        ListView slots = pickDate(p, 2031, 0, 6);
        assertEquals(8, slots.getAdapter().getCount()); // 9:00 to 17:00, one hour each
        row(slots, 0).findViewById(R.id.btn_choose).performClick();
        View panel = p.findViewById(R.id.appDetais);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(AppStart.texts(panel, true).containsAll(Arrays.asList("Table for two", "Sam")));
        panel.findViewById(R.id.btn_setmeet).performClick();
        for (int i = 0; i < 100 && !p.isFinishing(); i++) AppStart.idle(50);
        // Result code 2 marks a booked meeting, and the calendar screen reloads its list on it.
        assertEquals(2, shadowOf(p).getResultCode());
        assertEquals(1, AppConfig.ThemeSettings.getEvents().size());

        // Delivering code 2 makes the calendar list show the new meeting.
        shadowOf(layout).receiveResult(started.intent, 2, null);
        AppStart.idle(300);
        assertEquals(1, events.getAdapter().getCount());
        View meeting = events.getChildAt(0);
        assertTrue(AppStart.texts(meeting, false).containsAll(Arrays.asList("Table for two", "Sam")));
        View details = meeting.findViewById(R.id.detailsLayout);
        // Each click on the row toggles its details: open after the first click, closed after the
        // second.
        for (int open : new int[]{View.VISIBLE, View.GONE}) {
            events.performItemClick(meeting, 0, 0);
            AppStart.idle(500);
            assertEquals(open, details.getVisibility());
        }
    }

    @Test
    public void typesFilterEmployeesBookedSlotsGoRefusedAndEmptyDaysSayNoResults() throws Exception {
        FragmentActivity layout = start();
        // A customer row for this device skips the sign-up form, so the popup can be opened
        // directly.
        new DatabaseHelper(layout).executeSql("insert into tbl_Customers (cust_id, cust_biz_id, cust_first_name) values (?, ?, ?)",
                new Object[]{DeviceInfo.deviceId, AppStart.BIZ, "Robin"});
        ActionPopUp p = popup(new Intent(layout, ActionPopUp.class).putExtra("Label", "Book").putExtra("Layout", "addevent"));
        tap(p, R.id.meetingsContainer, "Private dinner");
        ConnectivityManager cm = (ConnectivityManager) p.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // offline the search says so and stays on offer
        pickDate(p, 2031, 0, 6);
        // Label 15 is the offline toast.
        assertEquals(AppUtils.getStringPreference("menu_label_15", p), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, p.findViewById(R.id.searchButton).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        assertEquals(Arrays.asList("Alex"), cells(p, R.id.employeeContainer)); // only Alex gives it
        ListView slots = pickDate(p, 2031, 0, 6);
        assertEquals(4, slots.getAdapter().getCount()); // two hours each
        row(slots, 0).findViewById(R.id.btn_choose).performClick();
        // The confirm button's tag holds the chosen slot as comma-separated fields; the first two
        // are passed to createMeeting to book the same slot from another device.
        String[] first = p.findViewById(R.id.btn_setmeet).getTag().toString().split(",");
        // another customer takes the first slot meanwhile
        assertEquals("0", ServerApi.createMeeting(AppStart.BIZ, "11", "2", "", first[0], first[1], "dev-001", "", p).get("code"));
        p.findViewById(R.id.btn_setmeet).performClick();
        AppStart.idle(1000);
        assertEquals("Not available", ShadowToast.getTextOfLatestToast());
        // A refused booking keeps the popup open and stores no event.
        assertFalse(p.isFinishing());
        assertEquals(0, AppConfig.ThemeSettings.getEvents().size());
        p.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.appDetais).getVisibility());

        assertEquals(null, pickDate(p, 2020, 0, 6)); // past days have no free slots
        assertEquals("No results found.", ((TextView) p.findViewById(R.id.textError)).getText().toString());
        slots = pickDate(p, 2031, 0, 6);
        // The same day now offers one slot fewer, and the first choice is no longer the taken
        // slot.
        assertEquals(3, slots.getAdapter().getCount());
        row(slots, 0).findViewById(R.id.btn_choose).performClick();
        assertFalse(p.findViewById(R.id.btn_setmeet).getTag().toString().startsWith(first[0]));
        // the next slot is booked, and with the box ticked it goes into the device calendar with a reminder
        Robolectric.buildContentProvider(DeviceCalendar.class).create("com.android.calendar");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ((CheckBox) p.findViewById(R.id.checkBoxSaveLocal)).setChecked(true);
        p.findViewById(R.id.btn_setmeet).performClick();
        for (int i = 0; i < 100 && !p.isFinishing(); i++) AppStart.idle(50);
        assertEquals(2, shadowOf(p).getResultCode());
        assertEquals(1, AppConfig.ThemeSettings.getEvents().size());
        assertEquals("Private dinner", DeviceCalendar.written.get(0).getAsString(CalendarContract.Events.TITLE));
        // Calendar id 3 is the one row that DeviceCalendar's query returns, and the reminder is
        // the second write.
        assertEquals(Integer.valueOf(3), DeviceCalendar.written.get(0).getAsInteger(CalendarContract.Events.CALENDAR_ID));
        assertEquals(Integer.valueOf(15), DeviceCalendar.written.get(1).getAsInteger(CalendarContract.Reminders.MINUTES));
    }

    /** The device calendar's provider: one calendar; keeps the events and reminders written to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Static, so the test can read it after the app has written through the provider; it is
         * never cleared.
         */
        static final List<ContentValues> written = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores every argument and always returns one calendar, with id 3.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "calendar_displayName", "ownerAccount", "account_name"});
            c.addRow(new Object[]{"3", "Me", "me@example.com", "me@example.com"});
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Returns the uri with the 1-based count appended: the first event gives .../1 and its
            // reminder gives .../2.
            written.add(v);
            return Uri.withAppendedPath(uri, String.valueOf(written.size()));
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
