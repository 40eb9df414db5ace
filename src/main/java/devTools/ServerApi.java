/*
 * Sends every server call through one of two transports. get builds a URL query from the device
 * parameters, bizid and the call's key/value pairs. post URL-encodes the same pairs into a JSON
 * form that DeviceInfo.encodeParams turns into the request body. Both go through send, which
 * returns the whole reply as text or throws. The public methods then shape that text: status pulls
 * the "status" field, rows and stringRows turn an array into maps, and several calls add a marker
 * row to an empty answer so callers can always read row 0.
 */
package devTools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import app.device.DeviceInfo;
import com.c.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * The app's calls to its server. Each call is a blocking request to
 * {@code <paptapUrl>/api/<call>.php} carrying the device parameters DeviceInfo builds and the
 * call's own parameters (GET query, or a POST form for what is sent), answered with JSON.
 * A refusal (HTTP error, {"error": text}) is thrown as an IOException with the server's text.
 */
public class ServerApi {

    // ---- business and sync ----

    public static JSONObject getBusiness(String bizId, Context ctx) throws IOException, JSONException {
        // The whole reply is parsed as one JSON object; any other reply surfaces as JSONException.
        return new JSONObject(get("getBusiness", bizId, ctx));
    }

    /** The business as the single row of a list (the item-mode fetch of BaseActivity.runSync). */
    public static ArrayList<HashMap<String, Object>> getJaltaTix(String bizId, Context ctx) throws IOException, JSONException {
        return rows(new JSONArray(get("getJaltaTix", bizId, ctx)));
    }

    public static String checkNeedUpdate(String bizId, String androidId, Context ctx) throws IOException, JSONException {
        // The status text is returned as is; the sync test reads "0" right after setIsUpdated and
        // "1" once the business has changed.
        return status(get("checkNeedUpdate", bizId, ctx, "androidid", androidId));
    }

    public static String setIsUpdated(String bizId, String androidId, Context ctx) throws IOException, JSONException {
        return status(get("setIsUpdated", bizId, ctx, "androidid", androidId));
    }

    public static String setStats(String bizId, Context ctx) throws IOException, JSONException {
        return status(get("setStats", bizId, ctx));
    }

    public static String installBiz(String bizId, Context ctx) throws IOException, JSONException {
        return status(get("installBiz", bizId, ctx));
    }

    public static String setFavorites(String bizId, Context ctx) throws IOException, JSONException {
        return status(get("setFavorites", bizId, ctx));
    }

    public static String unsetFavorites(String bizId, Context ctx) throws IOException, JSONException {
        return status(get("unsetFavorites", bizId, ctx));
    }

    public static String rateBusiness(String bizId, float rating, Context ctx) throws IOException {
        // Only IOException is declared because status also turns a malformed reply into
        // IOException. The rating goes as its decimal text, so 4.5f is sent as "4.5".
        return status(post("rateBusiness", bizId, ctx, "rating", String.valueOf(rating)));
    }

    public static String setTapLike(String recordId, String state, Context ctx) throws IOException, JSONException {
        // No business id is passed, so post sends bizid as an empty value.
        return status(post("setTapLike", null, ctx, "recordid", recordId, "like", state));
    }

    // ---- content ----

    /** Levels of a module at a level under a parent; none gives one row with sub_cat_id "error". */
    public static ArrayList<HashMap<String, Object>> getLevels(String bizId, String modId, String level, String parent,
            String catId, String subCatId, Context ctx) throws IOException, JSONException {
        // An empty search text asks for the unfiltered levels.
        return getLevelsWithQuery(bizId, modId, level, parent, catId, subCatId, "", ctx);
    }

    public static ArrayList<HashMap<String, Object>> getLevelsWithQuery(String bizId, String modId, String level, String parent,
            String catId, String subCatId, String search, Context ctx) throws IOException, JSONException {
        String body = get("getLevels", bizId, ctx, "modid", modId, "level", level,
                "parent", parent, "catid", catId, "subcatid", subCatId, "search", search);
        // the owner's device gets {levels, admin_flag, admin_code}: the flag and code ride on the first row
        JSONObject owner = body.trim().startsWith("{") ? new JSONObject(body) : null;
        // An object reply is the owner's form, so the rows come from its levels array; otherwise
        // the whole reply is the array.
        ArrayList<HashMap<String, Object>> list = rows(owner == null ? new JSONArray(body) : owner.getJSONArray("levels"));
        // The marker row keeps list.get(0) valid. On the owner's device an empty level therefore
        // still carries admin_flag and admin_code, on that marker row.
        if (list.isEmpty()) list.add(marker("sub_cat_id"));
        if (owner != null) {
            list.get(0).put("admin_flag", owner.getString("admin_flag"));
            list.get(0).put("admin_code", owner.getString("admin_code"));
        }
        return list;
    }

    /** News newest first, newer or older than the given ids; none gives one row with recordID "error". */
    public static LinkedList<HashMap<String, String>> getNews(String bizId, String newerId, String olderId, Context ctx) throws IOException, JSONException {
        // stringRows with "recordID" adds the error marker only when the array is empty.
        return stringRows(new JSONArray(get("getNews", bizId, ctx, "newer", newerId, "older", olderId)), "recordID");
    }

    public static LinkedList<HashMap<String, String>> getCoupons(String bizId, String newerId, String olderId, String recordId, Context ctx)
            throws IOException, JSONException {
        // Same marker rule as getNews; a null recordId is sent as an empty value.
        return stringRows(new JSONArray(get("getCoupons", bizId, ctx, "newer", newerId, "older", olderId, "recordid", recordId)), "recordID");
    }

    public static String claimCoupon(String bizId, String recordId, HashMap<String, String> params, String price, String currency,
            String redeemCode, Context ctx) throws IOException {
        // params go first and the named pairs after. A named pair wins when params repeats its
        // key, because the later form.put replaces the earlier one.
        String[] form = form(params, "recordid", recordId, "price", price, "currency", currency, "redeemcode", redeemCode);
        return status(post("claimCoupon", bizId, ctx, form));
    }

    /** The redeem date (epoch seconds) of a claimed coupon, "" while it is not redeemed. */
    public static String getIsRedeemed(String redeemCode, Context ctx) throws IOException {
        // No business id is needed here; the status field carries the date or an empty text.
        return status(get("getIsRedeemed", null, ctx, "redeemcode", redeemCode));
    }

    // ---- customers, chat and meetings ----

    public static ArrayList<HashMap<String, Object>> getCustomers(String bizId, Context ctx) throws IOException, JSONException {
        return rows(new JSONArray(get("getCustomers", bizId, ctx)));
    }

    /** The customer's thread; a non-empty newMessage is sent first. */
    public static ArrayList<HashMap<String, Object>> getChatMessages(String bizId, String custId, String checksum, Context ctx,
            String newMessage) throws IOException, JSONException {
        // A null newMessage is sent as an empty value, the same as having no message.
        return rows(new JSONArray(post("getChatMessages", bizId, ctx, "custid", custId, "checksum", checksum, "message", newMessage)));
    }

    /** Rows {event_data: meeting}; none gives one row without event_data. */
    public static ArrayList<HashMap<String, Object>> getCustomerMeetings(String bizId, String custId, Context ctx) throws IOException, JSONException {
        ArrayList<HashMap<String, Object>> list = rows(new JSONArray(get("getCustomerMeetings", bizId, ctx, "custid", custId)));
        // An empty map as the only row lets callers read row 0 and find no event_data.
        if (list.isEmpty()) list.add(new HashMap<String, Object>());
        return list;
    }

    /** Employees {_id, _value, _pic}, those giving the meeting type when one is set. */
    public static ArrayList<HashMap<String, String>> getEmployees(String bizId, String typeId, Context ctx) throws IOException, JSONException {
        // No marker key is given, so having no employees gives an empty list. The LinkedList is
        // copied into the ArrayList the callers take.
        return new ArrayList<HashMap<String, String>>(stringRows(new JSONArray(get("getEmployees", bizId, ctx, "typeid", typeId)), null));
    }

    /** Meeting types {_id, _value, _pic}, those the employee gives when one is set. */
    public static ArrayList<HashMap<String, String>> getMeetTypes(String bizId, String empId, Context ctx) throws IOException, JSONException {
        return new ArrayList<HashMap<String, String>>(stringRows(new JSONArray(get("getMeetTypes", bizId, ctx, "empid", empId)), null));
    }

    /** Free slots of the day; none gives one row with meet_emp_id "error". */
    public static ArrayList<HashMap<String, Object>> getMeetingsList(String bizId, String empId, String typeId, String date, Context ctx)
            throws IOException, JSONException {
        ArrayList<HashMap<String, Object>> list = rows(new JSONArray(get("getMeetingsList", bizId, ctx, "empid", empId, "typeid", typeId, "date", date)));
        // meet_emp_id "error" in row 0 tells callers the day has no free slot.
        if (list.isEmpty()) list.add(marker("meet_emp_id"));
        return list;
    }

    /** Books a slot: {code ("0" = booked), meeting_id, localized_no}. */
    public static HashMap<String, Object> createMeeting(String bizId, String empId, String typeId, String details, String start, String end,
            String custId, String note, Context ctx) throws IOException {
        try {
            // The reply object is mapped whole. A reply that is not a JSON object becomes
            // IOException, so callers handle one exception type.
            return AppConfig.ThemeSettings.toMap(new JSONObject(post("createMeeting", bizId, ctx, "empid", empId, "typeid", typeId, "details", details,
                    "start", start, "end", end, "custid", custId, "note", note)));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Stores the customer's fields (column -> value) and picture (may be null); "ok" when stored. */
    public static String uploadCustomerPicture(Bitmap picture, String bizId, String custId, HashMap<String, String> fields, Context ctx)
            throws IOException {
        // Without a picture the form still carries the picture key, with an empty value.
        String encoded = "";
        if (picture != null) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so quality 100 has no effect. NO_WRAP keeps the Base64 text free of
            // line breaks inside the form value.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            encoded = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        }
        String[] form = form(fields, "custid", custId, "picture", encoded);
        return status(post("uploadCustomerPicture", bizId, ctx, form));
    }

    /** The customer's number (from 10000), creating the customer from the fields when new. */
    public static String getCustomerNumber(String bizId, String deviceId, HashMap<String, String> fields, Context ctx) throws IOException {
        // A null fields map sends only deviceid and bizid.
        return status(post("getCustomerNumber", bizId, ctx, form(fields, "deviceid", deviceId)));
    }

    /** Sends a paid order; answers the server's order id. */
    public static String submitCustomerOrder(String appId, String custId, String countryCode, HashMap<String, String> order, Context ctx)
            throws IOException {
        // The app id takes the place of a business id, so bizid goes empty.
        return status(post("submitCustomerOrder", null, ctx, form(order, "appid", appId, "custid", custId, "countrycode", countryCode)));
    }

    /** {push, messages, meetings, offers, coupons}, each JSON text; type "push" answers push only. */
    public static JSONObject getPersonalZone(String bizId, String type, String id, String key, Context ctx) throws IOException, JSONException {
        return new JSONObject(get("getPersonalZone", bizId, ctx, "type", type, "id", id, "key", key));
    }

    public static String askForModule(String bizId, String modId, String name, Context ctx) throws IOException, JSONException {
        return status(post("askForModule", bizId, ctx, "modid", modId, "name", name));
    }

    // ---- market ----

    /** A market list: categories, subcategories (catid), bizlist (subcatid), search (search), nearme (lati, long),
     *  featured, feed, coupons or themes, as the market screens read it. */
    public static JSONArray getMarket(String list, Context ctx, String... pairs) throws IOException, JSONException {
        // concat puts the list name first. For example, getMarket("bizlist", ctx, "subcatid", "5")
        // queries list=bizlist&subcatid=5.
        return new JSONArray(get("getMarket", null, ctx, concat("list", list, pairs)));
    }

    /** The rows of a market list with every value as text. */
    public static LinkedList<HashMap<String, String>> marketRows(JSONArray rows) throws JSONException {
        return stringRows(rows, null);
    }

    /**
     * The result is the key, the value, then the pairs unchanged. The pairs must alternate key and
     * value, because get reads them two at a time.
     */
    private static String[] concat(String key, String value, String[] pairs) {
        String[] all = new String[pairs.length + 2];
        all[0] = key;
        all[1] = value;
        System.arraycopy(pairs, 0, all, 2, pairs.length);
        return all;
    }

    // ---- admin and pack ----

    /** {response ("0" = refused), data: [the owner's businesses]}. */
    public static JSONObject adminCodeLogin(String email, String password, Context ctx) throws IOException, JSONException {
        // The reply object is returned whole, for the caller to read response and data; status is
        // not applied to it.
        return new JSONObject(post("adminCodeLogin", null, ctx, "email", email, "password", password));
    }

    public static JSONObject forgotPassword(String email, Context ctx) throws IOException, JSONException {
        return new JSONObject(post("forgotPassword", null, ctx, "email", email));
    }

    public static ArrayList<HashMap<String, Object>> getPack(String packId, Context ctx) throws IOException, JSONException {
        return rows(new JSONArray(get("getPack", null, ctx, "packid", packId)));
    }

    /** The pack's apps; none gives one row with biz_id "error". */
    public static ArrayList<HashMap<String, String>> getPackApps(String packId, Context ctx) throws IOException, JSONException {
        // A biz_id of "error" in row 0 marks an empty pack.
        return new ArrayList<HashMap<String, String>>(stringRows(new JSONArray(get("getPackApps", null, ctx, "packid", packId)), "biz_id"));
    }

    // ---- transport ----

    private static String base(Context ctx) {
        // The server root comes from the stored preference, which the test points at its local
        // server.
        return AppUtils.getStringPreference("paptapUrl", ctx) + "/api/";
    }

    private static String get(String call, String bizId, Context ctx, String... pairs) throws IOException {
        // The device parameters lead the query, so bizid and the pairs follow, each after '&'.
        StringBuilder query = new StringBuilder(DeviceInfo.buildBizParams(bizId, ctx));
        query.append("&bizid=").append(bizId == null ? "" : URLEncoder.encode(bizId, "utf-8"));
        // Pairs are read two at a time, and a trailing key without a value is dropped because i +
        // 1 must stay in range. Keys go in as given, and values are URL-encoded with null as
        // empty. For example, getNews("7", null, "12") yields ...&bizid=7&newer=&older=12.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            query.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "utf-8"));
        return send(new URL(base(ctx) + call + ".php?" + query), null);
    }

    private static String post(String call, String bizId, Context ctx, String... pairs) throws IOException {
        JSONObject form = new JSONObject();
        try {
            // bizid is always in the form, empty when none is given. Values are URL-encoded before
            // they enter the JSON form.
            form.put("bizid", URLEncoder.encode(bizId == null ? "" : bizId, "utf-8"));
            for (int i = 0; i + 1 < pairs.length; i += 2)
                form.put(pairs[i], URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "utf-8"));
        } catch (JSONException e) {
            // JSONObject.put throws for a null key; that is rethrown as IOException so post keeps
            // a single exception type.
            throw new IOException(e.getMessage());
        }
        // The POST goes to the bare call URL, and the form is its body.
        return send(new URL(base(ctx) + call + ".php"), DeviceInfo.encodeParams(form));
    }

    private static String send(URL url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Only post passes a form; GET calls send no body.
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("utf-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Replies with codes from 400 up come on the error stream, which may be null, so the
            // read loop checks it.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 at the end and stops the loop; a missing stream leaves the body
            // empty.
            for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            String text = body.toString("utf-8");
            // A refusal is thrown with the server's error text: {"error": "unknown business"}
            // gives IOException("unknown business"). A body that is not JSON, or has no error
            // field, gives for example "HTTP 404".
            if (code >= 400) {
                try {
                    text = new JSONObject(text).getString("error");
                } catch (JSONException e) {
                    text = "HTTP " + code;
                }
                throw new IOException(text);
            }
            return text;
        } finally {
            // Disconnects on every path, including a thrown refusal.
            conn.disconnect();
        }
    }

    // ---- JSON to the maps and lists the callers read ----

    private static String status(String body) throws IOException {
        try {
            // Every status call expects {"status": text}; anything else becomes IOException
            // carrying the parse message.
            return new JSONObject(body).getString("status");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Fields come first, then the pairs; a null fields map adds nothing, and null field values are
     * sent later as empty.
     */
    private static String[] form(Map<String, String> fields, String... pairs) {
        ArrayList<String> all = new ArrayList<String>();
        if (fields != null)
            for (Map.Entry<String, String> e : fields.entrySet()) {
                all.add(e.getKey());
                all.add(e.getValue());
            }
        for (String p : pairs) all.add(p);
        return all.toArray(new String[0]);
    }

    private static ArrayList<HashMap<String, Object>> rows(JSONArray a) throws JSONException {
        ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        // Each object goes through AppConfig.ThemeSettings.toMap; an element that is not an object
        // throws JSONException.
        for (int i = 0; i < a.length(); i++) list.add(AppConfig.ThemeSettings.toMap(a.getJSONObject(i)));
        return list;
    }

    /** Rows with every value as text; an empty answer gives one row {markerKey: "error"} when a key is given. */
    private static LinkedList<HashMap<String, String>> stringRows(JSONArray a, String markerKey) throws JSONException {
        LinkedList<HashMap<String, String>> list = new LinkedList<HashMap<String, String>>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            HashMap<String, String> m = new HashMap<String, String>();
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                // getString gives every value as text, numbers included.
                m.put(key, o.getString(key));
            }
            list.add(m);
        }
        // With a null marker key an empty array stays an empty list.
        if (list.isEmpty() && markerKey != null) {
            HashMap<String, String> error = new HashMap<String, String>();
            error.put(markerKey, "error");
            list.add(error);
        }
        return list;
    }

    /**
     * Same marker shape as stringRows, typed for the Object rows that rows builds.
     */
    private static HashMap<String, Object> marker(String key) {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put(key, "error");
        return m;
    }
}
