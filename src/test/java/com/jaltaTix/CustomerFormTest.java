/*
 * Drives the customer form end to end. The business gets two list fields and an image field added
 * to its customer fields, and a tap on the launched layout's center button starts a "customers"
 * popup. The form is then checked for validation order, the linked lists, picking a picture and
 * saving. The saved customer is read back from the local table and from the server, and the same
 * intent is reopened to see the form filled in again in update mode. tearDown stops the AppStart
 * server and clears the spinner property that the test sets.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.DeviceInfo;
import com.paptap.pt120698a.R;
import devTools.DatabaseHelper;
import devTools.ServerApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomerFormTest {
    private AppStart app;

    @After
    public void tearDown() {
        // Cleared after every test so that later tests in the same JVM get the default spinner
        // behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        if (app != null) app.server.stop();
    }

    /**
     * setup() and visible() create, start and resume the popup and attach it to a window; the 100
     * ms idle then lets queued work fill the form before the caller reads it.
     */
    private static ActionPopUp open(Intent intent) throws Exception {
        ActionPopUp form = Robolectric.buildActivity(ActionPopUp.class, intent).setup().visible().get();
        AppStart.idle(100);
        return form;
    }

    private static EditText field(ActionPopUp form, int row) {
        // Row is the child index in listBtnFields: the test uses 0 for the name, 1 for the email,
        // 3 and 4 for the two lists and 5 for the picture; the result is null if that row has no
        // textBox.
        return ((ViewGroup) form.findViewById(R.id.listBtnFields)).getChildAt(row).findViewById(R.id.textBox);
    }

    private static Spinner spinner(ActionPopUp form, int row) {
        return ((ViewGroup) form.findViewById(R.id.listBtnFields)).getChildAt(row).findViewById(R.id.spinnerBox);
    }

    @Test
    public void bookingWithoutACustomerOpensTheFormWhichSavesAndReopensInUpdateMode() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // lists report their choice as on a device
        app = new AppStart("1", "OneButton");
        JSONArray fields = app.server.business(AppStart.BIZ).getJSONArray("customerFields"); // the owner adds the country and state lists
        fields.put(new JSONObject().put("cfi_type", "combobox").put("cfi_field_id", "7").put("cfi_req", "0"));
        fields.put(new JSONObject().put("cfi_type", "combobox").put("cfi_field_id", "5").put("cfi_req", "0"));
        // JSONArray.put returns the same array, so the array passed to change already holds all
        // three appended fields.
        app.server.change(AppStart.BIZ, "customerFields", fields.put(new JSONObject().put("cfi_type", "image").put("cfi_field_id", "9").put("cfi_req", "0")));
        BaseActivity layout = (BaseActivity) app.launch();
        layout.findViewById(R.id.centerButton).performClick();
        AppStart.idle(300);
        Intent intent = shadowOf(layout).getNextStartedActivity();
        assertEquals("customers", intent.getStringExtra("Layout"));
        ActionPopUp form = open(intent);
        assertEquals("Save", ((TextView) form.findViewById(R.id.btn_ok)).getText().toString());
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("Name is required.", ShadowToast.getTextOfLatestToast());
        field(form, 0).setText("Ann Lee");
        field(form, 1).setText("ann@example");
        form.findViewById(R.id.btn_ok).performClick();
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        field(form, 1).setText("ann@example.com");
        Spinner country = spinner(form, 3), state = spinner(form, 4);
        // The state list starts disabled and must become enabled once a country is chosen.
        assertTrue(!state.isEnabled());
        country.setSelection(5); // United States: its states can be chosen
        AppStart.idle(100);
        assertTrue(state.isEnabled());
        state.setSelection(5); // Texas
        AppStart.idle(100);
        // the picture: tap it, pick one from the device's documents
        ((ViewGroup) form.findViewById(R.id.listBtnFields)).getChildAt(5).findViewById(R.id.imgBox).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri photo = Uri.parse("content://documents/photo.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The PNG bytes of a 40 by 40 bitmap are registered under the document URI so the form can
        // read them through its content resolver; receiveResult then answers the picker request
        // with RESULT_OK and that URI.
        shadowOf(form.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        AppStart.idle(100);
        form.findViewById(R.id.btn_ok).performClick();
        // Polls up to 100 times 50 ms, about 5 seconds, for the save to finish the activity; a
        // timeout shows up as a failed result-code assertion.
        for (int i = 0; i < 100 && !form.isFinishing(); i++) AppStart.idle(50);
        assertEquals(123, shadowOf(form).getResultCode());
        Cursor row = new DatabaseHelper(form).query("select cust_first_name, cust_country, cust_state, cust_pic from tbl_Customers");
        assertEquals(1, row.getCount());
        String pic = "user_" + DeviceInfo.deviceId + ".png";
        // The picture column holds a name built from the device id, not the picked URI.
        assertEquals(Arrays.asList("Ann Lee", "1", "5", pic), Arrays.asList(row.getString(0), row.getString(1), row.getString(2), row.getString(3)));
        boolean stored = false;
        // ORs over every customer the server returns, so one customer with both the email and the
        // picture name is enough.
        for (HashMap<String, Object> c : ServerApi.getCustomers(AppStart.BIZ, form))
            stored |= "ann@example.com".equals(c.get("cust_email")) && pic.equals(c.get("cust_pic"));
        assertTrue(stored);

        // The same intent opened a second time must find the saved customer, label the button
        // Update and fill the fields back in, including the state list, whose items are maps with
        // a "_value" entry.
        ActionPopUp again = open(intent);
        assertEquals("Update", ((TextView) again.findViewById(R.id.btn_ok)).getText().toString());
        assertEquals("Ann Lee", field(again, 0).getText().toString());
        assertEquals("ann@example.com", field(again, 1).getText().toString());
        assertEquals("Texas", ((HashMap<?, ?>) spinner(again, 4).getSelectedItem()).get("_value"));
    }
}
