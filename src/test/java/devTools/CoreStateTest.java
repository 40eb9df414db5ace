/*
 * Checks app-wide state helpers under Robolectric: labels read from an asset into preferences,
 * DatabaseHelper's SQL helpers, DeviceInfo's request parameters, and AppConfig, whose saves are
 * read back through ThemeSettings' static getters rather than through the AppConfig instance.
 * Every AppConfig test calls storeBusiness before saving anything else. Later saves of levels or
 * messages do not simply append: a level is replaced by a new batch and repeated messages are kept
 * once. The last test pins the input checks and string helpers the screens call.
 */
package devTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.c.AppConfig;
import com.c.AppConfig.ThemeSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import app.device.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class CoreStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void labelsLoadIntoPreferences() {
        AppUtils.loadLabelsFromAsset("eng", app);
        assertEquals("Send", AppUtils.getStringPreference("menu_label_226", app));
        // Blanking the key shows that the next load writes the label again rather than leaving the
        // old value in place.
        AppUtils.savePreference("menu_label_226", "", app);
        AppUtils.loadLabelsFromAsset("xyz", app); // a language without its own file reads English
        assertEquals("Send", AppUtils.getStringPreference("menu_label_226", app));
        // A key that was never saved reads as the empty string, not null.
        assertEquals("", AppUtils.getStringPreference("no_such_key", app));
    }

    @Test
    public void rowsComeBackAndNewCartRowIsOpen() {
        DatabaseHelper db = new DatabaseHelper(app);
        // The apostrophe goes in as a bound argument, so no SQL quoting is needed; cart_order_id
        // is left out of the insert.
        db.executeSql("insert into tbl_cart (cart_biz_id, cart_product_name, cart_price, cart_quantity) values (7, ?, '2.5', '1')", new Object[]{"Joe's cake"});
        Cursor row = db.query("select * from tbl_cart where cart_biz_id=7");
        assertEquals("Joe's cake", row.getString(row.getColumnIndex("cart_product_name")));
        // The omitted cart_order_id reads as 0, which is the open state the count query below
        // selects with cart_order_id=0.
        assertEquals(0, row.getInt(row.getColumnIndex("cart_order_id")));
        assertEquals(1, db.countRows("select count(cart_id) from tbl_cart where cart_biz_id=7 and cart_order_id=0"));
        // No matching row gives the empty string rather than null or an exception.
        assertEquals("", db.getFirstValue("select cart_id from tbl_cart where cart_biz_id=8"));
    }

    @Test
    public void deviceParamsReadTheSeededSettingsAndAdminRow() {
        // collectDeviceInfo runs on a built Activity before any params are built.
        DeviceInfo.collectDeviceInfo(Robolectric.buildActivity(Activity.class).setup().get());
        String params = DeviceInfo.buildBizParams("5", app);
        // Country 1 and language eng come from the seeded settings; isadmin is last and is 0 while
        // tbl_Biz_Admin has no row for business 5.
        assertTrue(params, params.contains("&country=1&") && params.contains("&lang=eng&") && params.endsWith("&isadmin=0"));
        new DatabaseHelper(app).executeSql("insert into tbl_Biz_Admin (ba_biz_id, ba_code) values (5, '1234')");
        // One admin row with ba_biz_id 5 is enough to turn the flag to 1.
        assertTrue(DeviceInfo.buildBizParams("5", app).endsWith("&isadmin=1"));
    }

    /**
     * md_head is "Row " plus the row id, so a head such as Row 11 traces back to row 11.
     */
    private static HashMap<String, Object> level(String mod, String levelNo, String parent, String row) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("md_mod_id", mod);
        map.put("md_level_no", levelNo);
        map.put("md_parent", parent);
        map.put("md_row_id", row);
        map.put("md_head", "Row " + row);
        return map;
    }

    @Test
    public void levelsComeBackFilteredByModuleLevelAndParent() throws Exception {
        AppConfig config = new AppConfig("5", app);
        // Module 9 is stored with view type List, which getModuleStructure reads back at the end.
        config.storeBusiness(new JSONObject("{\"bizId\":\"5\",\"modules\":[{\"biz_mod_mod_id\":\"9\",\"ms_view_type\":\"List\"}]}"));
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        // Module 9 gets rows 11 and 12 on level 1 and row 21 on level 2 under parent 11; module 3
        // has its own level-1 row 31.
        rows.add(level("9", "1", "0", "11"));
        rows.add(level("9", "1", "0", "12"));
        rows.add(level("9", "2", "11", "21"));
        rows.add(level("3", "1", "0", "31"));
        config.saveLevels(rows, app);

        ArrayList<HashMap<String, Object>> top = ThemeSettings.getLevels("9", "1", "0");
        // Only 11 and 12 match module 9, level 1, parent 0, and they come back in the order saved.
        assertEquals(2, top.size());
        assertEquals("Row 11", top.get(0).get("md_head"));
        assertEquals("21", ThemeSettings.getLevels("9", "2", "11").get(0).get("md_row_id"));
        // Parent 12 has no children, which gives an empty list rather than null.
        assertEquals(0, ThemeSettings.getLevels("9", "2", "12").size());

        ArrayList<HashMap<String, Object>> again = new ArrayList<HashMap<String, Object>>();
        again.add(level("9", "1", "0", "13"));
        config.saveLevels(again, app); // a fresh fetch replaces that level, the others stay
        // Row 13 replaced 11 and 12, while module 3's level, absent from the new batch, keeps its
        // row 31.
        assertEquals(1, ThemeSettings.getLevels("9", "1", "0").size());
        assertEquals(1, ThemeSettings.getLevels("3", "1", "0").size());
        assertEquals("List", ThemeSettings.getModuleStructure("9").getString("ms_view_type"));
        // Module 4 was never stored, so its index is -1.
        assertEquals(-1, ThemeSettings.getModuleIndex("4"));
    }

    @Test
    public void chatKeepsTheNewestMessagesOldestFirst() throws Exception {
        AppConfig config = new AppConfig("5", app);
        config.storeBusiness(new JSONObject("{\"bizId\":\"5\"}"));
        // Before any message is saved, the checksum for a customer is "0".
        assertEquals("0", config.getChecksum("c1"));
        ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
        // Ids arrive out of order, 3, 1, 2, so the read has to sort them.
        for (int id : new int[]{3, 1, 2}) {
            HashMap<String, Object> m = new HashMap<String, Object>();
            m.put("msg_id", String.valueOf(id));
            m.put("msg_cust_id", "c1");
            m.put("msg_text", "m" + id);
            messages.add(m);
        }
        config.saveMessages(messages, app);
        config.saveMessages(messages, app); // the same messages again are not doubled
        // The checksum becomes "3", the highest id saved for c1.
        assertEquals("3", config.getChecksum("c1"));
        // Asking for 2 keeps the newest, ids 2 and 3, oldest first, so the first text is m2.
        assertEquals("m2", ThemeSettings.getChatMessages("c1", 2).getFirst().get("msg_text"));
        // DeviceInfo.chatMessageCount is 3, not 6, after the same three messages were saved twice.
        assertEquals(3, DeviceInfo.chatMessageCount);
    }

    @Test
    public void checksTheScreensRelyOn() {
        assertTrue(AppUtils.isValidEmail("ann@example.com"));
        assertFalse(AppUtils.isValidEmail("ann@"));
        // Spaces, parentheses, a plus and dashes are accepted around the digits, while five digits
        // or letters are rejected.
        assertTrue(AppUtils.isValidPhone("+1 (555) 123-4567"));
        assertFalse(AppUtils.isValidPhone("12345"));
        assertFalse(AppUtils.isValidPhone("555-CALL-NOW"));
        // Backslashes before single and double quotes are removed.
        assertEquals("It's \"ok\"", AppUtils.unescapeQuotes("It\\'s \\\"ok\\\""));
        // When the second argument is already a full URL it is returned as is; a bare file name
        // keeps the first argument.
        assertEquals("http://cdn/x.png", AppUtils.resolveImageUrl("http://host/bizImages/http://cdn/x.png", "http://cdn/x.png"));
        assertEquals("http://host/bizImages/x.png", AppUtils.resolveImageUrl("http://host/bizImages/x.png", "x.png"));
    }
}
