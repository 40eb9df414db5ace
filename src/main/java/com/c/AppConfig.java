/*
 * Holds one business's settings and local data and makes them readable app-wide. An AppConfig is
 * bound to a business id and writes to SQLite through a fresh DatabaseHelper for each step.
 * Whenever a business JSON is fetched, stored or reloaded, it is also handed to the static
 * ThemeSettings, which every screen reads from memory. Constructing an AppConfig must come before
 * any ThemeSettings query that touches the database, because the constructor sets the static
 * context those queries need. ThemeSettings setters change only the in-memory JSON; tbl_business
 * changes only when storeBusiness runs again, directly or through keep.
 */
package com.c;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.device.DeviceInfo;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;

/**
 * The loaded business and its local state, kept in SQLite (tables tbl_business, tbl_levels,
 * tbl_biz_customers, tbl_chat, tbl_push of devTools.DatabaseHelper) and read by every screen through
 * the static {@link ThemeSettings}.
 *
 * The business JSON (what the server's business call answers; handed to {@link #storeBusiness}):
 * each simple getter reads the key named after it without get/is, lower camel case, as a string:
 *   colours "#RRGGBB": textColor, backgroundColor, accentColor, primaryColor, dividerColor, highlightColor,
 *     secondaryTextColor, titleColor, mainColor, mainTextColor, overlayColor, secondaryColor,
 *     secondaryBackgroundColor, buttonColor, buttonTextColor, cellBackgroundColor, subtitleColor, contrastColor, iconColor,
 *     itemBackgroundColor, labelColor, logoColor, selectorTextColor, selectorTintColor, shadeColor, themeColor;
 *   modes "0".."3": backgroundType ("2" = tinted overlay), logoType, shadeType, magicMenuType, sideMenuType,
 *     menuStyle, loadMode, loadState ("0" = not installed), offlineFlag, showMenuFlag, syncMode,
 *     layoutType ("1".."4"), defaultViewType; overlayAlpha (a float as text, e.g. "0.6");
 *   identity: bizId, bizName, bizNumMod, appName, appTitle, appCode, bizKey, themeName
 *     (the template folder), launcherClassName, language (e.g. "eng"), bizImageName, bizIcon, iconUrl, chartUrl,
 *     youtubeApiKey, installName, installData, selectedId, ownerName, headerTitle, mainTitle, markerTitle,
 *     favorite ("0"/"1");
 *   contact: bizPhone, bizSms, bizEmail, bizAddress; commerce: currency, currencySymbol, vatRate, merchantId,
 *     programId, paymentLabel;
 *   flags (true/false or "1"/"0"): couponEnabled, contactLinkEnabled (admin mode comes from tbl_Biz_Admin);
 *   "options": an object, getOption(key) reads its key.
 * Arrays:
 *   "modules": [{biz_mod_mod_id, biz_mod_mod_name, biz_mod_mod_pic, ms_level_no, ms_view_type, ms_mod_id}]
 *     in menu order (getModules, getGridItems, getModuleStructure, getModuleIndex);
 *   "functions": [{fu_id, fu_type, fuselector, fu_label, fu_info, fu_bool1, fu_bool2, fu_bool3, fu_bool4}]
 *     (getFunctionsByType picks by fu_type);
 *   "menuItems": [{id, name, price, imageUrl, description, sku, quantity}] (com.c.ProductFields);
 *   "bubbleItems", "themeItems", "cartItems": [{id, type, code, title, status, currency, total, note, date, tax,
 *     time, expiry, link, extra, items:[{paramName, paramValue}]}] (com.c.OrderInfo);
 *   "meetingTypes": [{meet_type_id, meet_type_name}];
 *   "customerFields": [{cfi_field_id, cfi_type, cfi_req, ...}] (cfi_field_id = tbl_Fields.f_id).
 * Lists handed in by the screens: level rows carry md_mod_id, md_level_no, md_parent, md_row_id (and what the
 * screens show); customers carry cust_id, cust_first_name (chat customers also msg_time); chat messages carry
 * msg_id, msg_cust_id; push rows carry push_id. getChecksum is the highest stored msg_id of a customer ("0" none).
 */
public class AppConfig {

    /**
     * Never null: a null id becomes "", and biz() then falls back to the loaded business's id.
     */
    private final String bizId;
    private final Context context;

    public AppConfig(String bizId, Context ctx) {
        this.bizId = bizId == null ? "" : bizId;
        // The application context is kept when there is one, so this object and the static
        // ThemeSettings.context do not hold on to an Activity.
        this.context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Every AppConfig overwrites the shared static context, so ThemeSettings can run queries
        // once any AppConfig has been built.
        ThemeSettings.context = this.context;
        // Loads only when a different business was last loaded. The check uses loadedId, not
        // getBizId(), so a setBizId call in between does not by itself cause a reload.
        if (!this.bizId.equals("") && !this.bizId.equals(ThemeSettings.loadedId)) {
            // The code treats an empty result as no stored copy.
            String stored = db().getFirstValue("select biz_data from tbl_business where biz_id=?", new String[]{this.bizId});
            try {
                // With no stored copy, a stub holding only the id and loadState "0" is loaded, so
                // the screens see the business as not installed until a fetch stores it.
                ThemeSettings.load(stored.equals("") ? new JSONObject().put("bizId", this.bizId).put("loadState", "0") : new JSONObject(stored));
            } catch (JSONException e) {
                Log.e("error", "business: " + e);
            }
        }
        // Admin mode is recomputed only when this id is the one ThemeSettings now shows, so an
        // AppConfig built for another business leaves the current admin flag alone.
        if (!this.bizId.equals("") && this.bizId.equals(ThemeSettings.getBizId()))
            ThemeSettings.setAdminEnabled(db().countRows("select count(*) from tbl_Biz_Admin where ba_biz_id=?", new String[]{this.bizId}) > 0);
    }

    /**
     * A new helper on each call; nothing is cached between steps.
     */
    private DatabaseHelper db() {
        return new DatabaseHelper(context);
    }

    /**
     * For example, an AppConfig built with null while business "12" is loaded reads and writes the
     * rows of "12".
     */
    private String biz() {
        return bizId.equals("") ? ThemeSettings.getBizId() : bizId;
    }

    /** Keeps the business JSON (keys above) and makes it the one ThemeSettings reads. */
    public void storeBusiness(JSONObject business) throws JSONException {
        // Adds the id only when it is missing, so a JSON that carries its own bizId is stored
        // under that id even if it differs from this AppConfig's.
        if (!business.has("bizId")) business.put("bizId", biz());
        // One row per business, written as the whole JSON text; loading it later parses the text
        // back.
        db().executeSql("insert or replace into tbl_business (biz_id, biz_data) values (?, ?)",
                new Object[]{business.getString("bizId"), business.toString()});
        // Loading follows the write, so the in-memory copy and the stored row start out equal. The
        // object is kept by reference, so later setter calls change this same JSONObject but not
        // the stored text.
        ThemeSettings.load(business);
        // The admin flag follows the business just loaded, not the one this AppConfig was built
        // with.
        ThemeSettings.setAdminEnabled(db().countRows("select count(*) from tbl_Biz_Admin where ba_biz_id=?",
                new String[]{business.getString("bizId")}) > 0);
    }

    /** Fetches the business from the server and keeps it; install marks it installed and a favourite. */
    public void loadBiz(Activity act, boolean install) throws IOException, JSONException {
        loadBizWithProgress(act, install, null);
    }

    public void loadBizWithProgress(Activity act, boolean install, ProgressDialog progress) throws IOException, JSONException {
        // The percentages are fixed steps: 10 before the server call, 70 after it, and 100 once
        // the business is stored. A null dialog skips them.
        progress(act, progress, 10);
        // This is a network call, which is why progress updates are posted to the UI thread and
        // the method itself can run on a worker thread.
        JSONObject business = ServerApi.getBusiness(biz(), act);
        progress(act, progress, 70);
        keep(business, install);
        progress(act, progress, 100);
    }

    /** Reloads the changed business; clearLevels drops its stored levels so the screens fetch them again. */
    public void syncData(Activity act, boolean clearLevels) throws IOException, JSONException {
        syncData(act, clearLevels, null);
    }

    public void syncData(Activity act, boolean clearLevels, ProgressDialog progress) throws IOException, JSONException {
        // The levels are deleted before the fetch. If the fetch then throws, they stay deleted and
        // the old business JSON stays stored.
        if (clearLevels) db().executeSql("delete from tbl_levels where lvl_biz_id=?", new Object[]{biz()});
        loadBizWithProgress(act, false, progress);
    }

    /** Keeps the business the item-mode fetch (ServerApi.getJaltaTix) answered as its single row. */
    public void loadItems(ArrayList<HashMap<String, Object>> items, Activity act) throws IOException, JSONException {
        // An empty or null answer is reported as an IOException, the same failure type as a
        // network error.
        if (items == null || items.isEmpty()) throw new IOException("no business");
        // Only the first row is used. Its map is turned into the business JSON, so its keys must
        // be the business keys listed above.
        keep(new JSONObject(items.get(0)), false);
    }

    /** Nothing changed on the server: the stored business is the one to show, fetched when none is stored yet. */
    public void loadStats(String bizId, Activity act) throws IOException, JSONException {
        // The lookup uses the parameter, not this AppConfig's own id.
        String stored = db().getFirstValue("select biz_data from tbl_business where biz_id=?", new String[]{bizId});
        // A new AppConfig is used for the fetch so the request and the keep() lookup go to that
        // id. Its constructor first loads the not-installed stub, which the fetched business then
        // replaces.
        if (stored.equals("")) new AppConfig(bizId, act).loadBiz(act, false);
        else ThemeSettings.load(new JSONObject(stored));
    }

    /** Drops the local copy of the business (its data, levels, push and chat); it stays shown, no longer installed. */
    public void removeBusiness(Activity act) throws JSONException {
        // Each entry of the loop below is a table name plus its id column, completed with "=?" and
        // bound to this id, so all five deletes use the same single argument.
        Object[] id = {biz()};
        for (String table : new String[]{"tbl_business where biz_id", "tbl_levels where lvl_biz_id", "tbl_push where push_biz_id",
                "tbl_chat where chat_biz_id", "tbl_biz_customers where bc_biz_id"})
            db().executeSql("delete from " + table + "=?", id);
        // The shown copy stays on screen but is marked not installed and not a favourite. It is
        // reached directly because ThemeSettings has no setter for loadState.
        if (biz().equals(ThemeSettings.getBizId())) ThemeSettings.biz.put("loadState", "0").put("favorite", "0");
    }

    /** Stores a fetched business, keeping the local installed/favourite state of the stored copy. */
    private void keep(JSONObject business, boolean install) throws JSONException {
        // The stored copy is looked up by the fetched JSON's own bizId, falling back to this
        // AppConfig's id.
        String stored = db().getFirstValue("select biz_data from tbl_business where biz_id=?", new String[]{business.optString("bizId", biz())});
        // With no stored copy, the empty object makes the two lines below fall through to the
        // server's values.
        JSONObject old = stored.equals("") ? new JSONObject() : new JSONObject(stored);
        // Precedence: install gives "1"; otherwise the stored copy wins, then the server's value,
        // then "0". For example, with a stored "1", a server value of "0" and install false, the
        // result is "1", so a refresh never uninstalls.
        business.put("loadState", install ? "1" : old.optString("loadState", business.optString("loadState", "0")));
        // The favourite follows the same precedence as loadState. A ThemeSettings.setFavorite
        // change that was never stored is lost here, because only the stored copy is consulted.
        business.put("favorite", install ? "1" : old.optString("favorite", business.optString("favorite", "0")));
        storeBusiness(business);
    }

    /**
     * A null dialog makes this a no-op. The values are final so the Runnable can use them after
     * this method returns.
     */
    private static void progress(Activity act, final ProgressDialog progress, final int percent) {
        if (progress != null) act.runOnUiThread(new Runnable() {
            public void run() {
                progress.setProgress(percent);
            }
        });
    }

    /** Replaces the stored rows of each module/level/parent the list holds. */
    public void saveLevels(ArrayList<HashMap<String, Object>> items, Context ctx) {
        // One helper serves the whole loop.
        DatabaseHelper db = db();
        // Holds the module/level/parent groups already cleared in this call, so each group is
        // deleted at most once.
        ArrayList<String> cleared = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> row = items.get(i);
            // Null values become "". The business id goes first because it is the first
            // placeholder of the delete.
            String[] key = {biz(), text(row.get("md_mod_id")), text(row.get("md_level_no")), text(row.get("md_parent"))};
            // For example, module 5, level 2 and parent 0 give "5/2/0".
            String joined = key[1] + "/" + key[2] + "/" + key[3];
            // Clearing on a group's first row, and only then, lets several rows of one group pile
            // up. Groups that do not appear in the list keep their stored rows.
            if (!cleared.contains(joined)) {
                db.executeSql("delete from tbl_levels where lvl_biz_id=? and lvl_mod_id=? and lvl_level_no=? and lvl_parent=?", key);
                cleared.add(joined);
            }
            // lvl_pos is the index in the whole list, not within the group. getLevels orders by
            // it, so a group comes back in list order. For example, with rows A and B of group
            // 5/2/0 and row C of 7/1/0, A gets 0, B gets 1 and C gets 2.
            db.executeSql("insert into tbl_levels (lvl_biz_id, lvl_mod_id, lvl_level_no, lvl_parent, lvl_row_id, lvl_pos, lvl_data) values (?,?,?,?,?,?,?)",
                    new Object[]{key[0], key[1], key[2], key[3], text(row.get("md_row_id")), i, new JSONObject(row).toString()});
        }
    }

    /** Replaces the business's customer list (admin view); each customer but this device's own is kept in tbl_Customers too, where the customer form reads it. */
    public void storeCustomers(ArrayList<HashMap<String, Object>> customers, Context ctx) {
        // The admin list is replaced as a whole: every stored customer of this business is deleted
        // first, even those the list does not hold.
        DatabaseHelper db = db();
        db.executeSql("delete from tbl_biz_customers where bc_biz_id=?", new Object[]{biz()});
        // The query with "limit 0" returns no rows, only the column names of tbl_Customers. Those
        // names decide which keys of a customer are copied.
        Cursor table = db.rawQuery("select * from tbl_Customers limit 0");
        String[] columns = table.getColumnNames();
        table.close();
        for (HashMap<String, Object> row : customers) {
            // A missing msg_time is stored as "". getChatCustomers relies on this to leave out
            // customers with no conversation.
            db.executeSql("insert or replace into tbl_biz_customers (bc_biz_id, bc_cust_id, bc_name, bc_msg_time, bc_data) values (?,?,?,?,?)",
                    new Object[]{biz(), text(row.get("cust_id")), text(row.get("cust_first_name")), text(row.get("msg_time")), new JSONObject(row).toString()});
            // This device's own customer record is kept out of tbl_Customers, though it stays in
            // the admin list above.
            if (text(row.get("cust_id")).equals(DeviceInfo.deviceId)) continue;
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<Object> values = new ArrayList<Object>();
            // Only keys that are also columns are copied. cust_biz_id is always dropped from the
            // row and supplied from biz() instead.
            for (String column : columns)
                if (row.containsKey(column) && !column.equals("cust_biz_id")) {
                    names.add(column);
                    values.add(text(row.get(column)));
                }
            // Added last to match the ",cust_biz_id" column written after the other names.
            values.add(biz());
            // Delete-then-insert stands in for an update, so a customer's old columns that are
            // absent now do not survive.
            db.executeSql("delete from tbl_Customers where cust_biz_id=? and cust_id=?", new Object[]{biz(), text(row.get("cust_id"))});
            // The placeholder count equals the value count. For example, with a row {cust_id "7",
            // cust_first_name "A"} the statement is "insert into tbl_Customers
            // (cust_id,cust_first_name,cust_biz_id) values (?,?,?)" with "7", "A" and the business
            // id.
            db.executeSql("insert into tbl_Customers (" + AppUtils.joinWithComma(names) + ",cust_biz_id) values ("
                    + AppUtils.joinWithSeparator(Collections.nCopies(values.size(), "?"), ",") + ")", values.toArray());
        }
    }

    /** Adds or updates chat messages by customer and msg_id. */
    public void saveMessages(ArrayList<HashMap<String, Object>> messages, Context ctx) {
        // A null list is ignored; an empty one writes nothing.
        if (messages == null) return;
        DatabaseHelper db = db();
        for (HashMap<String, Object> row : messages) {
            long id;
            try {
                // msg_id is parsed so it is stored as a number, which getChecksum's max and
                // getChatMessages' order then compare numerically.
                id = Long.parseLong(text(row.get("msg_id")));
            } catch (NumberFormatException e) {
                // A message whose msg_id is missing or not a whole number is skipped without a
                // log.
                continue;
            }
            // Saving the same message again replaces its stored data.
            db.executeSql("insert or replace into tbl_chat (chat_biz_id, chat_cust_id, chat_msg_id, chat_data) values (?,?,?,?)",
                    new Object[]{biz(), text(row.get("msg_cust_id")), id, new JSONObject(row).toString()});
        }
    }

    /** Conversation rows whose chat_data arrays hold the messages. */
    public void saveChatHistory(ArrayList<HashMap<String, Object>> conversations, Context ctx) {
        ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> row : conversations) {
            // toMap keeps nested JSON as it is, so chat_data arrives as a JSONArray when the
            // server sent an array. Any other value, such as text, is skipped.
            Object data = row.get("chat_data");
            if (data instanceof JSONArray)
                for (int i = 0; i < ((JSONArray) data).length(); i++)
                    messages.add(ThemeSettings.toMap(((JSONArray) data).optJSONObject(i)));
        }
        // An element that is not an object becomes an empty map. It has no msg_id, so saveMessages
        // skips it.
        saveMessages(messages, ctx);
    }

    public String getChecksum(String custId) {
        // Scoped to this AppConfig's business, not necessarily the one ThemeSettings shows.
        String max = db().getFirstValue("select max(chat_msg_id) from tbl_chat where chat_biz_id=? and chat_cust_id=?", new String[]{biz(), custId});
        // An empty result, for a customer with no stored messages, is reported as "0", so a first
        // request asks for everything after id 0.
        return max.equals("") ? "0" : max;
    }

    /** Adds or updates push messages by push_id. */
    public void savePushMessages(JSONArray rows) {
        // One helper serves the whole loop. Entries are handled one by one, so a bad entry does
        // not stop the rest.
        DatabaseHelper db = db();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Array entries that are not objects are skipped.
            if (row == null) continue;
            try {
                // A missing push_id reads as "", which fails to parse like any other non-number.
                db.executeSql("insert or replace into tbl_push (push_biz_id, push_id, push_data) values (?,?,?)",
                        new Object[]{biz(), Long.parseLong(row.optString("push_id")), row.toString()});
            } catch (NumberFormatException e) {
                // Only the bad id is logged; that row is not stored.
                Log.e("error", "push_id: " + row.optString("push_id"));
            }
        }
    }

    /** The server ids of this business's local orders, comma separated (custId is not used). */
    public String getOrders(String custId) {
        return column("select ord_server_id from tbl_orders where ord_biz_id=? order by ord_id", biz());
    }

    /** The redeem codes of this business's claimed coupons, comma separated. */
    public String getOffers() {
        return column("select redeem_code from tbl_coupons where cou_biz_id=? and redeem_code is not null order by cou_id", biz());
    }

    /**
     * Reads the first column of each row, binding arg to the single placeholder. Null cells are
     * left out, so they add no empty item to the joined text.
     */
    private String column(String sql, String arg) {
        ArrayList<String> values = new ArrayList<String>();
        Cursor cursor = db().rawQuery(sql, new String[]{arg});
        while (cursor.moveToNext())
            if (!cursor.isNull(0)) values.add(cursor.getString(0));
        cursor.close();
        return AppUtils.joinWithComma(values);
    }

    /** The id as URL-safe Base64 text. */
    public String encodeId(String id) {
        // A null id is encoded as if it were empty. The flags swap + and / for - and _, drop the
        // trailing = and add no line break. For example, "1" gives "MQ" instead of "MQ==".
        return Base64.encodeToString((id == null ? "" : id).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** This install's session key, made once and kept in the preference sessionKey. */
    public String getSessionKey() {
        // An empty preference is taken as no key yet.
        String key = AppUtils.getStringPreference("sessionKey", context);
        if (key.equals("")) {
            // A random UUID without its dashes, which gives 32 hex digits. It is kept so later
            // calls and later runs return the same key.
            key = UUID.randomUUID().toString().replace("-", "");
            AppUtils.savePreference("sessionKey", key, context);
        }
        return key;
    }

    /**
     * Null becomes "" so it can be bound and compared without checks. Any other value gives its
     * toString(), so the number 5 gives "5".
     */
    static String text(Object o) {
        return o == null ? "" : o.toString();
    }

    /** The loaded business as the screens read it (static; filled by AppConfig). */
    public static class ThemeSettings {

        /**
         * Set by the AppConfig constructor. While it is null, the database readers below return
         * empty lists instead of querying.
         */
        static Context context;
        /**
         * Starts as an empty object, so every getter returns its default until a business is
         * loaded.
         */
        private static JSONObject biz = new JSONObject();
        /**
         * Kept apart from the JSON because it comes from tbl_Biz_Admin, not from the server.
         */
        private static boolean adminEnabled = false;
        private static boolean ready = false;
        /**
         * Holds a screen's selected item by reference for the next screen to read; no copy is
         * made.
         */
        private static HashMap<String, Object> currentItem = new HashMap<String, Object>();
        /**
         * Holds the array as given; no copy is made.
         */
        private static String[] galleryImages = new String[0];

        /** The id of the business last loaded, whatever setBizId has put in its place since. */
        private static String loadedId = "";

        /**
         * Keeps the object itself, not a copy. Only the bizId it holds now is recorded in
         * loadedId.
         */
        static void load(JSONObject business) {
            biz = business;
            loadedId = business.optString("bizId", "");
        }

        /**
         * A value that is not text is turned into text, so a JSON true reads as "true". A missing
         * key gives the default.
         */
        private static String value(String key, String def) {
            return biz.optString(key, def);
        }

        /**
         * Writes only the in-memory JSON. A rejected value is logged and skipped instead of
         * thrown, so setters never fail their callers.
         */
        private static void put(String key, Object value) {
            try {
                biz.put(key, value);
            } catch (JSONException e) {
                Log.e("error", key + ": " + e);
            }
        }

        /**
         * A missing key counts as off.
         */
        private static boolean flag(String key) {
            String v = value(key, "0");
            // Accepts "1" and "true" in any case, including a JSON boolean true, which value()
            // turns into "true". "yes", "0" and anything else read as off.
            return v.equals("1") || v.equalsIgnoreCase("true");
        }

        private static DatabaseHelper db() {
            return new DatabaseHelper(context);
        }

        /**
         * A null object gives an empty map. Values are kept as their JSON types, so nested objects
         * and arrays stay JSONObject and JSONArray.
         */
        public static HashMap<String, Object> toMap(JSONObject json) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Callers pass optJSONObject results, which are null for entries that are not objects.
            if (json == null) return map;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns the raw value; nothing is turned into text here.
                map.put(key, json.opt(key));
            }
            return map;
        }

        /**
         * Each row's first column must hold JSON object text.
         */
        private static ArrayList<HashMap<String, Object>> rows(String sql, String[] args) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            // Returns an empty list, not an error, when no AppConfig has set the context yet.
            if (context == null) return list;
            Cursor cursor = db().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                try {
                    // A row whose text does not parse is logged and skipped, so one bad row does
                    // not hide the others.
                    list.add(toMap(new JSONObject(cursor.getString(0))));
                } catch (JSONException e) {
                    Log.e("error", "row: " + e);
                }
            }
            cursor.close();
            return list;
        }

        /**
         * A missing key, or one that holds something other than an array, gives an empty array, so
         * the loops over it run zero times.
         */
        private static JSONArray array(String key) {
            JSONArray a = biz.optJSONArray(key);
            return a == null ? new JSONArray() : a;
        }

        /**
         * Keys are the positions as text, "0" to "n-1".
         */
        private static HashMap<String, Object> indexed(JSONArray a) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // An entry that is not an object maps to null under its index, so the keys stay
            // contiguous.
            for (int i = 0; i < a.length(); i++) map.put(String.valueOf(i), a.optJSONObject(i));
            return map;
        }

        // colours
        public static String getTextColor() { return value("textColor", "#000000"); }
        /**
         * Every colour getter returns the JSON text as it is; nothing checks that it is a valid
         * colour.
         */
        public static String getBackgroundColor() { return value("backgroundColor", "#FFFFFF"); }
        public static String getAccentColor() { return value("accentColor", "#000000"); }
        public static String getPrimaryColor() { return value("primaryColor", "#000000"); }
        public static String getDividerColor() { return value("dividerColor", "#CCCCCC"); }
        public static String getHighlightColor() { return value("highlightColor", "#000000"); }
        public static String getSecondaryTextColor() { return value("secondaryTextColor", "#444444"); }
        public static String getTitleColor() { return value("titleColor", "#000000"); }
        public static String getMainColor() { return value("mainColor", "#000000"); }
        public static String getMainTextColor() { return value("mainTextColor", "#000000"); }
        public static String getOverlayColor() { return value("overlayColor", "#FFFFFF"); }
        public static String getSecondaryColor() { return value("secondaryColor", "#444444"); }
        public static String getSecondaryBackgroundColor() { return value("secondaryBackgroundColor", "#EEEEEE"); }
        public static String getButtonColor() { return value("buttonColor", "#DDDDDD"); }
        public static String getButtonTextColor() { return value("buttonTextColor", "#000000"); }
        public static String getCellBackgroundColor() { return value("cellBackgroundColor", "#FFFFFF"); }
        public static String getSubtitleColor() { return value("subtitleColor", "#444444"); }
        public static String getContrastColor() { return value("contrastColor", "#FFFFFF"); }
        public static String getIconColor() { return value("iconColor", "#000000"); }
        public static String getItemBackgroundColor() { return value("itemBackgroundColor", "#FFFFFF"); }
        public static String getLabelColor() { return value("labelColor", "#000000"); }
        public static String getLogoColor() { return value("logoColor", "#000000"); }
        public static String getSelectorTextColor() { return value("selectorTextColor", "#000000"); }
        public static String getSelectorTintColor() { return value("selectorTintColor", "#DDDDDD"); }
        public static String getShadeColor() { return value("shadeColor", "#000000"); }
        public static String getThemeColor() { return value("themeColor", "#000000"); }

        // modes
        public static String getBackgroundType() { return value("backgroundType", "0"); }
        public static String getLogoType() { return value("logoType", "0"); }
        public static String getShadeType() { return value("shadeType", "0"); }
        public static String getMagicMenuType() { return value("magicMenuType", "0"); }
        public static String getSideMenuType() { return value("sideMenuType", "0"); }
        public static String getMenuStyle() { return value("menuStyle", "0"); }
        public static String getLoadMode() { return value("loadMode", "0"); }
        public static String getLoadState() { return value("loadState", "0"); }
        public static String getOfflineFlag() { return value("offlineFlag", "0"); }
        public static String getShowMenuFlag() { return value("showMenuFlag", "0"); }
        public static String getSyncMode() { return value("syncMode", "0"); }
        public static String getLayoutType() { return value("layoutType", "1"); }
        public static String getDefaultViewType() { return value("defaultViewType", ""); }
        /**
         * Read as text; a missing value gives "1".
         */
        public static String getOverlayAlpha() { return value("overlayAlpha", "1"); }

        // identity
        public static String getBizId() { return value("bizId", ""); }
        public static String getBizName() { return value("bizName", ""); }
        public static String getBizNumMod() { return value("bizNumMod", ""); }
        public static String getAppName() { return value("appName", ""); }
        public static String getAppTitle() { return value("appTitle", ""); }
        public static String getAppCode() { return value("appCode", ""); }
        public static String getBizKey() { return value("bizKey", ""); }
        public static String getThemeName() { return value("themeName", ""); }
        public static String getLauncherClassName() { return value("launcherClassName", ""); }
        /**
         * Defaults to "eng" when the business names no language.
         */
        public static String getLanguage() { return value("language", "eng"); }
        public static String getBizImageName() { return value("bizImageName", ""); }
        public static String getBizIcon() { return value("bizIcon", ""); }
        public static String getIconUrl() { return value("iconUrl", ""); }
        public static String getChartUrl() { return value("chartUrl", ""); }
        public static String getYoutubeApiKey() { return value("youtubeApiKey", ""); }
        public static String getInstallName() { return value("installName", ""); }
        public static String getInstallData() { return value("installData", ""); }
        public static String getSelectedId() { return value("selectedId", ""); }
        public static String getOwnerName() { return value("ownerName", ""); }
        public static String getHeaderTitle() { return value("headerTitle", ""); }
        public static String getMainTitle() { return value("mainTitle", ""); }
        public static String getMarkerTitle() { return value("markerTitle", ""); }
        public static String getFavorite() { return value("favorite", "0"); }
        /**
         * A missing "options" object and a missing key inside it both give "".
         */
        public static String getOption(String key) {
            JSONObject options = biz.optJSONObject("options");
            return options == null ? "" : options.optString(key, "");
        }

        // contact and commerce
        public static String getBizPhone() { return value("bizPhone", ""); }
        public static String getBizSms() { return value("bizSms", ""); }
        public static String getBizEmail() { return value("bizEmail", ""); }
        public static String getBizAddress() { return value("bizAddress", ""); }
        public static String getCurrency() { return value("currency", ""); }
        public static String getCurrencySymbol() { return value("currencySymbol", ""); }
        /**
         * Kept as text; callers do any number parsing.
         */
        public static String getVatRate() { return value("vatRate", "0"); }
        public static String getMerchantId() { return value("merchantId", ""); }
        public static String getProgramId() { return value("programId", ""); }
        public static String getPaymentLabel() { return value("paymentLabel", ""); }

        // flags
        /** The owner's view: set while tbl_Biz_Admin holds a code for the business. */
        public static boolean isAdminMode() { return adminEnabled; }
        /**
         * The flags read the loaded JSON through flag(), unlike admin mode, which is set from the
         * database.
         */
        public static boolean isCouponEnabled() { return flag("couponEnabled"); }
        public static boolean isContactLinkEnabled() { return flag("contactLinkEnabled"); }

        // setters
        public static void setAdminEnabled(boolean enabled) { adminEnabled = enabled; }
        /**
         * This changes the JSON only, not loadedId. The next AppConfig built for the old id
         * therefore skips its reload, and its admin check compares against this new id.
         */
        public static void setBizId(String id) { put("bizId", id); }
        public static void setCaller(String caller) { put("caller", caller); }
        public static void setCategoryTitle(String title) { put("categoryTitle", title); }
        public static void setDefaultMenu(boolean defaultMenu) { put("defaultMenu", defaultMenu); }
        /**
         * Stored as "1" or "0" so getFavorite and keep() read the same form.
         */
        public static void setFavorite(boolean favorite) { put("favorite", favorite ? "1" : "0"); }
        public static void setNextLayout(String layout) { put("nextLayout", layout); }
        public static void setReturnActivity(String activity) { put("returnActivity", activity); }
        public static void setValue(String value) { put("value", value); }
        public static void setReady(boolean isReady) { ready = isReady; }
        /**
         * The map itself is kept, not a copy, so changes made by the reading screen are visible to
         * the setting one.
         */
        public static void setSelectedItem(HashMap<String, Object> item) { currentItem = item; }
        public static HashMap<String, Object> getCurrentItem() { return currentItem; }
        public static void setGalleryImages(String[] images) { galleryImages = images; }
        public static String[] getGalleryImages() { return galleryImages; }

        // modules and menus
        /** "0".."n-1" to the module JSON, in menu order. */
        public static HashMap<String, Object> getModules() { return indexed(array("modules")); }

        /** The modules as maps (list form). */
        public static ArrayList<HashMap<String, Object>> getModules(boolean asList) {
            // Each entry becomes a map through toMap; an entry that is not an object gives an
            // empty map.
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            JSONArray a = array("modules");
            for (int i = 0; i < a.length(); i++) list.add(toMap(a.optJSONObject(i)));
            return list;
        }

        /**
         * Like getModules(true), but with every value turned into text for the grid.
         */
        public static ArrayList<HashMap<String, String>> getGridItems() {
            ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, Object> module : getModules(true)) {
                HashMap<String, String> item = new HashMap<String, String>();
                // Nested values become their JSON text and nulls become "".
                for (Map.Entry<String, Object> e : module.entrySet()) item.put(e.getKey(), text(e.getValue()));
                list.add(item);
            }
            return list;
        }

        /** The module whose biz_mod_mod_id is modId, null when there is none. */
        public static JSONObject getModuleStructure(String modId) {
            // Finds the index first so the module comes back as the same JSONObject instance
            // stored in the business, not a copy.
            int index = getModuleIndex(modId);
            return index < 0 ? null : array("modules").optJSONObject(index);
        }

        /** The module's position in the menu, -1 when absent. */
        public static int getModuleIndex(String modId) {
            // The first match wins. The comparison uses optString, so a numeric id 5 in the JSON
            // matches "5".
            JSONArray a = array("modules");
            for (int i = 0; i < a.length(); i++)
                if (a.optJSONObject(i) != null && a.optJSONObject(i).optString("biz_mod_mod_id").equals(modId)) return i;
            return -1;
        }

        /** "0".. to the functions whose fu_type is one of types. */
        public static HashMap<String, Object> getFunctionsByType(ArrayList<String> types, Context ctx) {
            // Matches keep their order and are numbered again from "0". For example, with
            // functions of types a, b and a and types holding only a, the result is {"0": first,
            // "1": third}.
            JSONArray picked = new JSONArray();
            JSONArray a = array("functions");
            // An empty types list picks nothing.
            for (int i = 0; i < a.length(); i++)
                if (a.optJSONObject(i) != null && types.contains(a.optJSONObject(i).optString("fu_type"))) picked.put(a.optJSONObject(i));
            return indexed(picked);
        }

        /**
         * Missing fields read as "". Entries that are not objects are skipped, so positions may
         * shift against the JSON array.
         */
        public static ArrayList<ProductFields> getMenuItems() {
            ArrayList<ProductFields> list = new ArrayList<ProductFields>();
            JSONArray a = array("menuItems");
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                ProductFields item = new ProductFields();
                item.setId(o.optString("id"));
                item.setName(o.optString("name"));
                item.setPrice(o.optString("price"));
                item.setImageUrl(o.optString("imageUrl"));
                item.setDescription(o.optString("description"));
                item.setSku(o.optString("sku"));
                item.setQuantity(o.optString("quantity"));
                list.add(item);
            }
            return list;
        }

        /**
         * Builds OrderInfo values from the named array in JSON order. Entries that are not objects
         * are skipped.
         */
        private static List<Object> orderInfos(String key) {
            List<Object> list = new ArrayList<Object>();
            JSONArray a = array(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                OrderInfo info = new OrderInfo();
                info.setId(o.optString("id"));
                info.setType(o.optString("type"));
                info.setCode(o.optString("code"));
                info.setTitle(o.optString("title"));
                info.setStatus(o.optString("status"));
                info.setCurrency(o.optString("currency"));
                info.setTotal(o.optString("total"));
                info.setNote(o.optString("note"));
                info.setDate(o.optString("date"));
                info.setTax(o.optString("tax"));
                info.setTime(o.optString("time"));
                info.setExpiry(o.optString("expiry"));
                info.setLink(o.optString("link"));
                info.setExtra(o.optString("extra"));
                JSONArray items = o.optJSONArray("items");
                // A missing items array adds nothing. An element that is not an object is passed
                // on as null.
                for (int j = 0; items != null && j < items.length(); j++) info.addItem(items.optJSONObject(j));
                list.add(info);
            }
            return list;
        }

        public static List<Object> getBubbleItems() { return orderInfos("bubbleItems"); }
        public static List<Object> getThemeItems() { return orderInfos("themeItems"); }
        public static List<Object> getCartItems() { return orderInfos("cartItems"); }

        /**
         * Every value is turned into text; the list follows the JSON order.
         */
        public static LinkedList<HashMap<String, String>> getMeetingTypes(boolean all) {
            LinkedList<HashMap<String, String>> list = new LinkedList<HashMap<String, String>>();
            for (HashMap<String, Object> type : maps("meetingTypes")) {
                HashMap<String, String> item = new HashMap<String, String>();
                for (Map.Entry<String, Object> e : type.entrySet()) item.put(e.getKey(), text(e.getValue()));
                list.add(item);
            }
            return list;
        }

        /**
         * Like getModules(true) for any array key: one map per entry, with an empty map for
         * entries that are not objects.
         */
        private static ArrayList<HashMap<String, Object>> maps(String key) {
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            JSONArray a = array(key);
            for (int i = 0; i < a.length(); i++) list.add(toMap(a.optJSONObject(i)));
            return list;
        }

        /** "0".. to the customer form's field JSON. */
        public static HashMap<String, Object> getCustomerFields() { return indexed(array("customerFields")); }

        // state kept in SQLite
        /** The stored level rows of module modId, level levelNo under parent, in the order they came. */
        public static ArrayList<HashMap<String, Object>> getLevels(String modId, String levelNo, String parent) {
            // The business is the loaded one, so rows saved by an AppConfig built for a different
            // id are not seen here.
            return rows("select lvl_data from tbl_levels where lvl_biz_id=? and lvl_mod_id=? and lvl_level_no=? and lvl_parent=? order by lvl_pos",
                    new String[]{getBizId(), modId, levelNo, parent});
        }

        /** This business's meetings (tbl_events) by start time. */
        public static ArrayList<HashMap<String, Object>> getEvents() {
            // Unlike the other readers, these rows are table columns, not JSON text.
            ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
            if (context == null) return list;
            // Sorted by the stored start value.
            Cursor cursor = db().rawQuery("select * from tbl_events where meet_biz_id=? order by meet_start_timestamp", new String[]{getBizId()});
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<String, Object>();
                // Each column is read as text and nulls become "", so screens always get strings.
                for (int i = 0; i < cursor.getColumnCount(); i++) row.put(cursor.getColumnName(i), cursor.getString(i) == null ? "" : cursor.getString(i));
                list.add(row);
            }
            cursor.close();
            return list;
        }

        /**
         * Sorted by the stored first name.
         */
        public static ArrayList<HashMap<String, Object>> getCustomers() {
            return rows("select bc_data from tbl_biz_customers where bc_biz_id=? order by bc_name", new String[]{getBizId()});
        }

        /** The customers with a conversation, latest message first. */
        public static ArrayList<HashMap<String, Object>> getChatCustomers() {
            // Customers stored without a msg_time hold "" and are left out. The ordering compares
            // the stored text.
            return rows("select bc_data from tbl_biz_customers where bc_biz_id=? and bc_msg_time<>'' order by bc_msg_time desc", new String[]{getBizId()});
        }

        /** The last DeviceInfo.defaultLimit messages of custId, oldest first. */
        public static LinkedList<HashMap<String, Object>> getChatMessages(String custId) {
            return getChatMessages(custId, DeviceInfo.defaultLimit);
        }

        /** The last limit messages of custId, oldest first; DeviceInfo.chatMessageCount = how many are stored. */
        public static LinkedList<HashMap<String, Object>> getChatMessages(String custId, int limit) {
            // Without a context, the count below is not updated either.
            if (context == null) return new LinkedList<HashMap<String, Object>>();
            String[] args = {getBizId(), custId};
            // The full stored count is published before the limited read, whatever the limit, so
            // screens can tell whether older messages remain.
            DeviceInfo.chatMessageCount = db().countRows("select count(*) from tbl_chat where chat_biz_id=? and chat_cust_id=?", args);
            // The limit is clamped at 0 because a negative LIMIT in SQLite means no limit. The
            // newest rows come first here.
            ArrayList<HashMap<String, Object>> newest = rows("select chat_data from tbl_chat where chat_biz_id=? and chat_cust_id=? order by chat_msg_id desc limit ?", new String[]{args[0], custId, String.valueOf(Math.max(limit, 0))});
            LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
            // addFirst reverses the newest-first rows. For example, with ids 1 to 5 and a limit of
            // 3, the query gives 5, 4, 3 and the list becomes 3, 4, 5.
            for (HashMap<String, Object> row : newest) list.addFirst(row);
            return list;
        }

        /** The newest limit push messages, newest first. */
        public static LinkedList<HashMap<String, Object>> getPushMessages(int limit) {
            // As with chat, the limit is clamped at 0 so a negative value does not return every
            // row.
            return new LinkedList<HashMap<String, Object>>(rows("select push_data from tbl_push where push_biz_id=? order by push_id desc limit ?",
                    new String[]{getBizId(), String.valueOf(Math.max(limit, 0))}));
        }

        /** The push messages from push id fromId on ("0" = all), oldest first: a push's own id gives that push first. */
        public static LinkedList<HashMap<String, Object>> getPushMessages(String fromId) {
            // A null or empty fromId becomes "0", which returns every push. The comparison
            // includes fromId itself.
            return new LinkedList<HashMap<String, Object>>(rows("select push_data from tbl_push where push_biz_id=? and push_id>=? order by push_id",
                    new String[]{getBizId(), AppUtils.isEmptyOrNull(fromId) ? "0" : fromId}));
        }
    }
}
