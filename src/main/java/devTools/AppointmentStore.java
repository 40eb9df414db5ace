/*
 * Adds, removes and lists favourite businesses in the shared SQLite store, and can request a
 * launcher shortcut for one of them. Writes go to tbl_favorites, keyed by business id. Reading
 * joins each favourite to the business JSON kept in tbl_business and flattens it, together with
 * its first module, into one string map per row. Each instance builds its own DatabaseHelper, and
 * all of them reuse the one open database.
 */
package devTools;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The businesses the user keeps as favourites (installed), kept in SQLite through DatabaseHelper,
 * one row per business id.
 */
public class AppointmentStore {

    private final DatabaseHelper database;
    private final Context context;

    public AppointmentStore(Context context) {
        this.context = context;
        database = new DatabaseHelper(context);
    }

    public void addFavorite(String name, String bizId) {
        // REPLACE works on the fav_biz_id primary key, so adding the same id twice keeps one row
        // carrying the newer name.
        database.executeSql("REPLACE INTO tbl_favorites (fav_biz_id, fav_name) VALUES (?, ?)", new Object[]{bizId, name});
    }

    public void removeFavorite(String name, String bizId) {
        database.executeSql("DELETE FROM tbl_favorites WHERE fav_biz_id=?", new Object[]{bizId});
    }

    /** The favourite (installed) businesses as the market's favourites list shows them, from their stored data. */
    public ArrayList<HashMap<String, String>> getFavorites() {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        // The LEFT JOIN keeps favourites whose business has no stored data. Their NULL biz_data is
        // read as an empty object, so every field except id and name comes out as "".
        Cursor c = database.rawQuery("SELECT fav_biz_id, fav_name, biz_data FROM tbl_favorites LEFT JOIN tbl_business ON biz_id = fav_biz_id");
        while (c.moveToNext()) {
            HashMap<String, String> m = new HashMap<String, String>();
            try {
                JSONObject biz = new JSONObject(c.isNull(2) ? "{}" : c.getString(2));
                JSONArray modules = biz.optJSONArray("modules");
                // Only the first module feeds the map. With no modules array, or an empty one, the
                // module fields are "".
                JSONObject first = modules != null && modules.length() > 0 ? modules.getJSONObject(0) : new JSONObject();
                m.put("biz_icon", biz.optString("bizIcon"));
                m.put("biz_category_name", biz.optString("categoryTitle"));
                m.put("biz_first_id", first.optString("biz_mod_mod_id"));
                m.put("biz_num_mod", biz.optString("bizNumMod"));
                m.put("biz_mod_mod_name", first.optString("biz_mod_mod_name"));
                m.put("ms_view_type", first.optString("ms_view_type"));
                // biz_layout is set only when the JSON has layoutType, so readers of the map must
                // allow for the key being absent.
                if (biz.has("layoutType")) m.put("biz_layout", biz.getString("layoutType"));
            } catch (JSONException e) {
                // Malformed biz_data leaves out that one favourite instead of failing the whole
                // list.
                continue;
            }
            // Id and name come from tbl_favorites rather than the JSON, so they are filled even
            // when no business data exists.
            m.put("biz_id", c.getString(0));
            m.put("biz_short_name", c.getString(1));
            list.add(m);
        }
        c.close();
        return list;
    }

    /** Puts a home-screen shortcut named after the business that opens the market's favourites. */
    public void createShortcut(String name, String bizId, String icon) {
        // The extras tell the opened screen which layout and which business to show when the
        // shortcut fires this intent.
        Intent open = new Intent(context, com.market.Main.class).setAction(Intent.ACTION_MAIN)
                .putExtra("layout", "favorites").putExtra("biz_id", bizId);
        // The shortcut is requested by a broadcast to the launcher, so whether it appears depends
        // on the launcher handling that action.
        context.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, open).putExtra(Intent.EXTRA_SHORTCUT_NAME, name));
    }
}
