/*
 * Stand-in for the app's business server (the paptapUrl/themeUrl host), which cannot be had.
 * A small HTTP server on 127.0.0.1 answering the calls devTools.ServerApi makes,
 * <url>/api/<call>.php, with JSON, and serving plain placeholder images and theme templates.
 * Seeded from stubs/server/data/seed.json; it filters, pages and stores what is posted in memory.
 * Started in-process by tests (StandInServer.start()) or on its own (main).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class StandInServer {

    /** A refusal: answered with HTTP 400 and {"error": message}. */
    static class Refused extends Exception {
        Refused(String message) { super(message); }
    }

    private final File dataDir;
    private final JSONObject data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> versions = new HashMap<>();
    private final Map<String, Integer> seen = new HashMap<>();
    private final Set<String> images = new HashSet<>();
    private int nextId = 10000;
    private HttpServer http;
    private final Map<String, Integer> calls = new HashMap<>();
    public final PaymentGateway gateway;

    public StandInServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
        collectImages(data);
        for (String t : new String[]{"meetings", "claims", "ratings", "favorites", "installs", "orders", "stats", "requests"})
            if (!data.has(t)) data.put(t, new JSONArray());
        gateway = new PaymentGateway(data);
    }

    /** Starts a server on a free port of 127.0.0.1, seeded from stubs/server/data (or -Dstandin.data). */
    public static StandInServer start() throws IOException, JSONException {
        StandInServer s = new StandInServer(new File(System.getProperty("standin.data", "stubs/server/data")));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.http.createContext("/", s::handle);
        for (String path : new String[]{"/mobile/", "/partners/", "/checkip"}) s.http.createContext(path, s.gateway::handle);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** The stored business; a change made through change() is seen by the next sync. */
    public synchronized JSONObject business(String bizId) {
        for (JSONObject b : list("businesses")) if (b.optString("bizId").equals(bizId)) return b;
        return null;
    }

    public synchronized void change(String bizId, String key, Object value) throws JSONException {
        business(bizId).put(key, value);
        versions.put(bizId, version(bizId) + 1);
    }

    /** How many times a call was made; the stored rows of a table (for tests). */
    public synchronized int calls(String call) { return calls.getOrDefault(call, 0); }

    public synchronized List<JSONObject> rows(String table) { return list(table); }

    private int version(String bizId) { return versions.containsKey(bizId) ? versions.get(bizId) : 1; }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            if (path.startsWith("/api/") && path.endsWith(".php")) {
                Object answer;
                synchronized (this) { answer = call(path.substring(5, path.length() - 4), p); }
                if (answer instanceof String && ((String) answer).startsWith("<")) type = "text/html";
                else if (answer instanceof String) answer = new JSONObject().put("status", answer);
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/MobileShopTerms.php")) { // the shop's terms, shown at checkout
                body = ("<html><body>" + biz(p).optString("shopTerms") + "</body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html";
            } else if (path.startsWith("/v2/business/")) { // the Yelp API: an OAuth 1 signed GET of one business
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("OAuth ") || !auth.contains("oauth_signature=")) throw new Refused("not signed");
                JSONObject b;
                synchronized (this) { b = business(path.substring(13)); }
                if (b == null) throw new Refused("unknown business");
                body = new JSONObject().put("id", b.optString("bizId")).put("name", b.optString("bizName")).put("phone", b.optString("bizPhone"))
                        .put("location", new JSONObject().put("address", b.optString("bizAddress"))).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = file(path);
                if (body == null) { code = 404; body = new byte[0]; }
                type = path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".php") ? "text/html" : "image/png";
            }
        } catch (Refused | JSONException e) {
            code = 400;
            body = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    /** Images the data names, uploaded pictures and the listed templates of a theme; anything else is 404. */
    private byte[] file(String path) throws IOException {
        if (uploads.containsKey(path)) return uploads.get(path);
        String name = path.substring(path.lastIndexOf('/') + 1);
        boolean known;
        if (path.startsWith("/templates/")) {
            String[] parts = path.split("/");
            JSONArray files = parts.length == 4 ? data.optJSONObject("themes").optJSONArray(parts[2]) : null;
            known = files != null && files.toString().contains("\"" + name + "\"");
        } else known = images.contains(name) || name.equals("noimage.png");
        if (!known) return null;
        return Files.readAllBytes(new File(dataDir, name.endsWith(".svg") ? "placeholder.svg" : "placeholder.png").toPath());
    }

    private void collectImages(Object node) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) collectImages(o.get(k.next()));
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) collectImages(((JSONArray) node).get(i));
        } else if (node instanceof String && ((String) node).matches("[\\w.-]+\\.(png|jpg|svg)")) images.add((String) node);
    }

    // ---- data ----

    private List<JSONObject> list(String table) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray a = data.optJSONArray(table);
        for (int i = 0; a != null && i < a.length(); i++) rows.add(a.optJSONObject(i));
        return rows;
    }

    public synchronized List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : list(table)) if (r.optString(key).equals(value)) rows.add(r);
        return rows;
    }

    public synchronized JSONObject add(String table, JSONObject row) throws JSONException {
        data.getJSONArray(table).put(row);
        return row;
    }

    private JSONObject biz(Map<String, String> p) throws Refused {
        JSONObject b = business(p.getOrDefault("bizid", ""));
        if (b == null) throw new Refused("unknown business");
        return b;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static JSONArray array(List<JSONObject> rows) {
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) a.put(r);
        return a;
    }

    /** Rows newest first (by numeric id), newer than / older than the given ids, at most 20. */
    private static JSONArray page(List<JSONObject> rows, String idKey, String newer, String older) {
        rows.sort((a, b) -> Long.compare(Long.parseLong(b.optString(idKey)), Long.parseLong(a.optString(idKey))));
        JSONArray a = new JSONArray();
        for (JSONObject r : rows) {
            long id = Long.parseLong(r.optString(idKey));
            if ((newer.isEmpty() || id > Long.parseLong(newer)) && (older.isEmpty() || id < Long.parseLong(older)) && a.length() < 20) a.put(r);
        }
        return a;
    }

    private JSONObject copy(JSONObject o, String... keys) throws JSONException {
        JSONObject c = new JSONObject();
        for (String k : keys) c.put(k, o.opt(k));
        return c;
    }

    // ---- calls ----

    private Object call(String call, Map<String, String> p) throws Refused, JSONException {
        String bizId = p.getOrDefault("bizid", ""), device = p.getOrDefault("deviceID", "");
        calls.merge(call, 1, Integer::sum);
        switch (call) {
            case "getBusiness":
                return biz(p);
            case "getJaltaTix":
                return new JSONArray().put(biz(p));
            case "checkNeedUpdate":
                biz(p);
                Integer last = seen.get(bizId + "/" + p.get("androidid"));
                return last == null || last < version(bizId) ? "1" : "0";
            case "setIsUpdated":
                biz(p);
                seen.put(bizId + "/" + p.get("androidid"), version(bizId));
                return "ok";
            case "setStats":
                biz(p);
                add("stats", new JSONObject().put("biz_id", bizId).put("deviceID", device).put("time", now()));
                return "ok";
            case "getLevels":
                return levels(p);
            case "getNews": {
                biz(p);
                return page(where("news", "bizID", bizId), "recordID", p.getOrDefault("newer", ""), p.getOrDefault("older", ""));
            }
            case "getCoupons": {
                List<JSONObject> rows = bizId.isEmpty() ? list("coupons") : where("coupons", "bizID", biz(p).optString("bizId"));
                String one = p.getOrDefault("recordid", "");
                if (!one.isEmpty()) rows.removeIf(r -> !r.optString("recordID").equals(one));
                return withListing(page(rows, "recordID", p.getOrDefault("newer", ""), p.getOrDefault("older", "")));
            }
            case "claimCoupon": {
                biz(p);
                for (JSONObject c : where("coupons", "bizID", bizId))
                    if (c.optString("recordID").equals(p.get("recordid"))) {
                        JSONArray claims = data.getJSONArray("claims"); // the same redeem code again gives the coupon back
                        for (int i = 0; i < claims.length(); i++)
                            if (claims.getJSONObject(i).optString("redeem_code").equals(p.get("redeemcode"))) {
                                claims.remove(i);
                                c.put("cuponClaimed", String.valueOf(c.optInt("cuponClaimed") - 1));
                                return "ok";
                            }
                        c.put("cuponClaimed", String.valueOf(c.optInt("cuponClaimed") + 1));
                        add("claims", new JSONObject().put("recordID", c.optString("recordID")).put("biz_id", bizId).put("deviceID", device)
                                .put("redeem_code", p.get("redeemcode")).put("redeem_date", "").put("items", p.get("items")).put("price", p.get("price")));
                        return "ok";
                    }
                return "Coupon not found";
            }
            case "getIsRedeemed":
                for (JSONObject c : where("claims", "redeem_code", p.getOrDefault("redeemcode", ""))) return c.optString("redeem_date");
                return "";
            case "getCustomers":
                return customers(biz(p));
            case "getChatMessages":
                return chat(biz(p), p);
            case "getCustomerMeetings": {
                biz(p);
                JSONArray a = new JSONArray();
                for (JSONObject m : where("meetings", "biz_id", bizId))
                    if (m.optString("cust_id").equals(p.get("custid"))) a.put(new JSONObject().put("event_data", m));
                return a;
            }
            case "getEmployees": {
                biz(p);
                JSONArray a = new JSONArray();
                String type = p.getOrDefault("typeid", "");
                for (JSONObject e : where("employees", "biz_id", bizId))
                    if (type.isEmpty() || type.equals("0") || e.getJSONArray("types").toString().contains("\"" + type + "\""))
                        a.put(copy(e, "_id", "_value", "_pic"));
                return a;
            }
            case "getMeetTypes": {
                biz(p);
                String emp = p.getOrDefault("empid", "");
                JSONObject employee = null;
                for (JSONObject e : where("employees", "biz_id", bizId)) if (e.optString("_id").equals(emp)) employee = e;
                JSONArray a = new JSONArray();
                for (JSONObject t : where("meetTypes", "biz_id", bizId))
                    if (employee == null || employee.getJSONArray("types").toString().contains("\"" + t.optString("_id") + "\""))
                        a.put(copy(t, "_id", "_value", "_pic"));
                return a;
            }
            case "getMeetingsList":
                return slots(biz(p), p);
            case "createMeeting":
                return createMeeting(biz(p), p);
            case "uploadCustomerPicture": {
                biz(p);
                JSONObject c = customer(bizId, p.getOrDefault("custid", ""), p);
                if (!p.getOrDefault("picture", "").isEmpty()) {
                    String name = "user_" + c.optString("cust_id") + ".png";
                    byte[] png = Base64.getDecoder().decode(p.get("picture"));
                    uploads.put("/cust_pic/" + bizId + "/" + name, png);
                    uploads.put("/cust_pic/" + bizId + "/" + name.replace("user_", "user_big_"), png);
                    c.put("cust_pic", name);
                }
                return "ok";
            }
            case "getCustomerNumber":
                biz(p);
                return customer(bizId, p.getOrDefault("deviceid", device), p).optString("cust_number");
            case "submitCustomerOrder": {
                JSONObject order = new JSONObject(p).put("ord_id", String.valueOf(++nextId)).put("time", now());
                return add("orders", order).optString("ord_id");
            }
            case "getPersonalZone":
                return personalZone(biz(p), p);
            case "askForModule":
                biz(p);
                add("requests", new JSONObject().put("biz_id", bizId).put("modid", p.get("modid")).put("name", p.get("name")).put("deviceID", device));
                return "ok";
            case "rateBusiness": {
                biz(p);
                add("ratings", new JSONObject().put("biz_id", bizId).put("deviceID", device).put("rating", Double.parseDouble(p.getOrDefault("rating", "0"))));
                double sum = 0;
                List<JSONObject> all = where("ratings", "biz_id", bizId);
                for (JSONObject r : all) sum += r.getDouble("rating");
                return String.valueOf((float) (sum / all.size()));
            }
            case "setTapLike":
                for (JSONObject n : where("news", "recordID", p.getOrDefault("recordid", ""))) {
                    n.put("tap_likes", String.valueOf(Math.max(0, n.optInt("tap_likes") + ("1".equals(p.get("like")) ? 1 : -1))));
                    return n.optString("tap_likes");
                }
                throw new Refused("unknown record");
            case "setFavorites":
            case "unsetFavorites":
            case "installBiz": {
                biz(p);
                String table = call.equals("installBiz") ? "installs" : "favorites";
                JSONArray rows = data.getJSONArray(table);
                for (int i = rows.length() - 1; i >= 0; i--)
                    if (rows.getJSONObject(i).optString("biz_id").equals(bizId) && rows.getJSONObject(i).optString("deviceID").equals(device)) rows.remove(i);
                if (!call.equals("unsetFavorites")) add(table, new JSONObject().put("biz_id", bizId).put("deviceID", device));
                return "ok";
            }
            case "adminCodeLogin": {
                for (JSONObject a : where("admins", "email", p.getOrDefault("email", "")))
                    if (a.optString("password").equals(p.get("password"))) {
                        JSONArray list = new JSONArray();
                        for (int i = 0; i < a.getJSONArray("bizIds").length(); i++) {
                            JSONObject b = business(a.getJSONArray("bizIds").getString(i)), first = b.getJSONArray("modules").getJSONObject(0);
                            list.put(new JSONObject().put("biz_name", b.optString("bizName")).put("biz_id", Long.parseLong(b.optString("bizId")))
                                    .put("biz_first_mod_id", first.optString("biz_mod_mod_id")).put("biz_mod_count", b.getJSONArray("modules").length())
                                    .put("current_view_type", first.optString("ms_view_type")).put("biz_layout", b.optString("layoutType")).put("biz_icon", b.optString("bizIcon")));
                        }
                        return new JSONObject().put("response", "1").put("data", list);
                    }
                return new JSONObject().put("response", "0").put("data", new JSONArray());
            }
            case "forgotPassword":
                return new JSONObject().put("responseMessage", where("admins", "email", p.getOrDefault("email", "")).isEmpty()
                        ? "No account uses this e-mail address." : "Your password was sent to " + p.get("email") + ".");
            case "getPack":
                return array(where("packs", "pack_id", p.getOrDefault("packid", "")));
            case "getPackApps": {
                JSONArray a = new JSONArray();
                for (JSONObject pack : where("packs", "pack_id", p.getOrDefault("packid", "")))
                    for (int i = 0; i < pack.getJSONArray("apps").length(); i++) a.put(listing(pack.getJSONArray("apps").getString(i)));
                return a;
            }
            case "getMarket":
                return market(p);
            case "display_push":
                for (JSONObject m : where("push", "push_id", p.getOrDefault("push_id", ""))) return "<html><body>" + m.optString("push_html") + "</body></html>";
                throw new Refused("unknown push");
            default:
                throw new Refused("unknown call " + call);
        }
    }

    private List<JSONObject> marketList(String table, String key, String value) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray a = data.getJSONObject("market").getJSONArray(table);
        for (int i = 0; i < a.length(); i++)
            if (value == null || value.isEmpty() || a.getJSONObject(i).optString(key).equals(value)) rows.add(a.getJSONObject(i));
        return rows;
    }

    /** The market's lists: catalogue levels with their business counts, listings by sub-category, name or distance,
     *  the featured businesses, feed posts and coupons joined with their business's listing, its about and blog pages, themes. */
    private JSONArray market(Map<String, String> p) throws Refused, JSONException {
        String list = p.getOrDefault("list", "");
        switch (list) {
            case "categories":
                return array(marketList("categories", "cat_id", null));
            case "subcategories": {
                List<JSONObject> rows = marketList("subcategories", "cat_id", p.getOrDefault("catid", ""));
                for (JSONObject r : rows) r.put("biz_count", String.valueOf(marketList("listings", "sub_cat_id", r.optString("sub_cat_id")).size()));
                return array(rows);
            }
            case "bizlist":
                return array(marketList("listings", "sub_cat_id", p.getOrDefault("subcatid", "")));
            case "search": {
                String text = p.getOrDefault("search", "").trim().toLowerCase(Locale.US);
                List<JSONObject> rows = marketList("listings", "biz_id", null);
                rows.removeIf(r -> text.isEmpty() || !r.optString("biz_short_name").toLowerCase(Locale.US).contains(text));
                return array(rows);
            }
            case "nearme": {
                double lat = Double.parseDouble(p.getOrDefault("lati", "0")), lng = Double.parseDouble(p.getOrDefault("long", "0"));
                List<JSONObject> rows = marketList("listings", "biz_id", null);
                rows.sort((a, b) -> Double.compare(Math.hypot(a.optDouble("lati") - lat, a.optDouble("long") - lng),
                        Math.hypot(b.optDouble("lati") - lat, b.optDouble("long") - lng)));
                return array(rows);
            }
            case "featured":
                return array(marketList("listings", "biz_id", null));
            case "about":
            case "blog":
                return array(where("news", "page", list));
            case "feed":
            case "coupons": {
                JSONArray a = new JSONArray();
                for (JSONObject r : list(list.equals("feed") ? "news" : "coupons")) {
                    if (r.has("page")) continue; // the market's own pages, not a business's post
                    JSONObject biz = listing(r.optString("bizID"));
                    a.put(new JSONObject(r.toString()).put("bizIcon", biz.optString("biz_icon")).put("cat_id", biz.optString("cat_id"))
                            .put("cat_name", biz.optString("cat_name")));
                }
                return a;
            }
            case "themes": {
                JSONArray a = new JSONArray();
                for (java.util.Iterator<String> k = data.getJSONObject("themes").keys(); k.hasNext(); ) {
                    String name = k.next();
                    a.put(new JSONObject().put("tmpl_id", name).put("tmpl_name", name).put("tmpl_image", url() + "/templates/" + name + "/new_background.jpg"));
                }
                return a;
            }
            default:
                throw new Refused("unknown list " + list);
        }
    }

    private JSONObject listing(String bizId) throws JSONException {
        List<JSONObject> l = marketList("listings", "biz_id", bizId);
        return l.isEmpty() ? new JSONObject().put("biz_id", "error") : l.get(0);
    }

    /** Levels of one module filtered by level and parent (or by a search over the module), with cnt = number of children;
     *  the owner's device (business adminDevices: deviceID -> code) gets {levels, admin_flag, admin_code}. */
    private Object levels(Map<String, String> p) throws Refused, JSONException {
        JSONObject b = biz(p);
        String search = p.getOrDefault("search", "").toLowerCase(Locale.US);
        JSONArray a = new JSONArray();
        List<JSONObject> all = where("levels", "biz_id", b.optString("bizId"));
        for (JSONObject l : all) {
            if (!l.optString("md_mod_id").equals(p.get("modid"))) continue;
            if (search.isEmpty() ? !l.optString("md_level_no").equals(p.get("level")) || !l.optString("md_parent").equals(p.get("parent"))
                    : !l.optString("md_head").toLowerCase(Locale.US).contains(search)) continue;
            int children = 0;
            for (JSONObject c : all) if (c.optString("md_parent").equals(l.optString("md_row_id"))) children++;
            JSONObject row = new JSONObject(l.toString()).put("cnt", String.valueOf(children));
            String icon = row.optString("md_icon"); // answered as a link, as the gallery, products and cart read it; the no-picture mark stays
            if (!icon.isEmpty() && !icon.startsWith("http") && !icon.equals("no_icon_levels.png")) row.put("md_icon", url() + "/bizImages/" + icon);
            a.put(row);
        }
        JSONObject owners = b.optJSONObject("adminDevices");
        String code = owners == null ? null : owners.optString(p.getOrDefault("deviceID", ""), null);
        return code == null ? a : new JSONObject().put("levels", a).put("admin_flag", "1").put("admin_code", code);
    }

    /** Customers with their latest chat message (the business's chat list). */
    private JSONArray customers(JSONObject b) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject c : where("customers", "cust_biz_id", b.optString("bizId"))) {
            JSONObject row = copy(c, "cust_id", "cust_first_name", "cust_email", "cust_phone1", "cust_pic").put("msg_new", "0").put("msg_time", "").put("msg_text", "");
            for (JSONObject m : thread(b.optString("bizId"), c.optString("cust_id")))
                row.put("msg_text", m.optString("msg_text")).put("msg_time", m.optString("msg_time")).put("msg_new", m.optString("msg_new"));
            a.put(row);
        }
        return a;
    }

    private List<JSONObject> thread(String bizId, String custId) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : where("messages", "biz_id", bizId)) if (m.optString("msg_cust_id").equals(custId)) rows.add(m);
        return rows;
    }

    /** Stores a posted message (from the business when isadmin=1), then answers the whole thread. */
    private JSONArray chat(JSONObject b, Map<String, String> p) throws JSONException {
        String bizId = b.optString("bizId"), custId = p.getOrDefault("custid", ""), text = p.getOrDefault("message", "");
        if (!text.isEmpty())
            add("messages", new JSONObject().put("msg_id", String.valueOf(++nextId)).put("biz_id", bizId).put("msg_cust_id", custId)
                    .put("msg_text", text).put("msg_sent", "1".equals(p.get("isadmin")) ? "1" : "0").put("msg_time", now()).put("msg_new", "1"));
        JSONArray a = new JSONArray();
        String pic = "";
        for (JSONObject c : where("customers", "cust_id", custId)) pic = c.optString("cust_pic");
        for (JSONObject m : thread(bizId, custId)) a.put(new JSONObject(m.toString()).put("cust_pic", pic));
        return a;
    }

    private JSONObject customer(String bizId, String custId, Map<String, String> p) throws JSONException {
        JSONObject c = null;
        for (JSONObject r : where("customers", "cust_biz_id", bizId)) if (r.optString("cust_id").equals(custId)) c = r;
        if (c == null) c = add("customers", new JSONObject().put("cust_id", custId).put("cust_biz_id", bizId).put("cust_pic", "")
                .put("cust_number", String.valueOf(++nextId)));
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().startsWith("cust_") && !e.getKey().equals("cust_id")) c.put(e.getKey(), e.getValue());
        return c;
    }

    private static Calendar day(String date) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (String f : new String[]{"EEE MMM dd HH:mm:ss zzz yyyy", "yyyy-MM-dd"})
            try { cal.setTime(new SimpleDateFormat(f, Locale.US).parse(date)); break; } catch (Exception ignored) { }
        return cal;
    }

    /** Free slots of the day between 9:00 and 17:00 for the employee(s) and meeting type, past and booked ones left out. */
    private JSONArray slots(JSONObject b, Map<String, String> p) throws JSONException {
        String bizId = b.optString("bizId"), emp = p.getOrDefault("empid", ""), typeId = p.getOrDefault("typeid", "");
        JSONArray a = new JSONArray();
        for (JSONObject type : where("meetTypes", "biz_id", bizId)) {
            if (!typeId.isEmpty() && !typeId.equals("0") && !type.optString("_id").equals(typeId)) continue;
            long minutes = type.optLong("minutes", 60);
            for (JSONObject e : where("employees", "biz_id", bizId)) {
                if ((!emp.isEmpty() && !emp.equals("0") && !e.optString("_id").equals(emp)) || !e.getJSONArray("types").toString().contains("\"" + type.optString("_id") + "\"")) continue;
                Calendar cal = day(p.getOrDefault("date", ""));
                cal.set(Calendar.HOUR_OF_DAY, 9); cal.set(Calendar.MINUTE, 0); cal.set(Calendar.SECOND, 0);
                for (long start = cal.getTimeInMillis() / 1000, close = start + 8 * 3600; start + minutes * 60 <= close; start += minutes * 60)
                    if (start * 1000 > System.currentTimeMillis() && free(bizId, e.optString("_id"), start, start + minutes * 60))
                        a.put(new JSONObject().put("meet_emp_id", e.optString("_id")).put("meet_emp_name", e.optString("_value")).put("meet_type_id", type.optString("_id"))
                                .put("meet_type_name", type.optString("_value")).put("meet_start_timestamp", String.valueOf(start)).put("meet_end_timestamp", String.valueOf(start + minutes * 60)));
            }
        }
        return a;
    }

    private boolean free(String bizId, String emp, long start, long end) {
        for (JSONObject m : where("meetings", "biz_id", bizId))
            if (m.optString("meet_emp_id").equals(emp) && m.optLong("meet_start_timestamp") < end && start < m.optLong("meet_end_timestamp")) return false;
        return true;
    }

    private JSONObject createMeeting(JSONObject b, Map<String, String> p) throws JSONException {
        String bizId = b.optString("bizId"), emp = p.getOrDefault("empid", "");
        long start = Long.parseLong(p.getOrDefault("start", "0")), end = Long.parseLong(p.getOrDefault("end", "0"));
        if (!free(bizId, emp, start, end)) return new JSONObject().put("code", "1").put("meeting_id", "").put("localized_no", "330"); // "Not available"
        String empName = "", typeName = "", custName = "";
        for (JSONObject e : where("employees", "_id", emp)) empName = e.optString("_value");
        for (JSONObject t : where("meetTypes", "_id", p.getOrDefault("typeid", ""))) typeName = t.optString("_value");
        for (JSONObject c : where("customers", "cust_id", p.getOrDefault("custid", ""))) custName = c.optString("cust_first_name");
        String id = String.valueOf(++nextId);
        add("meetings", new JSONObject().put("meet_id", id).put("biz_id", bizId).put("cust_id", p.getOrDefault("custid", "")).put("meet_emp_id", emp)
                .put("meet_emp_name", empName).put("meet_type_id", p.getOrDefault("typeid", "")).put("meet_type_name", typeName)
                .put("meet_start_timestamp", String.valueOf(start)).put("meet_end_timestamp", String.valueOf(end)).put("meet_cust_name", custName)
                .put("details", p.getOrDefault("details", "")).put("note", p.getOrDefault("note", "")));
        return new JSONObject().put("code", "0").put("meeting_id", id).put("localized_no", "");
    }

    /** The coupons, each with its business's listing, which the coupon's page shows. */
    private JSONArray withListing(JSONArray a) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = listing(a.getJSONObject(i).optString("bizID"));
            out.put(new JSONObject(a.getJSONObject(i).toString()).put("bizShortName", l.optString("biz_short_name")).put("cat_name", l.optString("cat_name"))
                    .put("bizIcon", l.optString("biz_icon")).put("long", l.optString("long")).put("lati", l.optString("lati"))
                    .put("call", l.optString("call")).put("sms", l.optString("sms")).put("email", l.optString("email")));
        }
        return out;
    }

    /** The device's zone: push messages, its chat, meetings, the offers and the redeem state of its claims; type "push" gives only push. */
    private JSONObject personalZone(JSONObject b, Map<String, String> p) throws JSONException {
        String bizId = b.optString("bizId"), device = p.getOrDefault("deviceID", "");
        JSONObject zone = new JSONObject().put("push", new JSONObject().put("rows", array(where("push", "biz_id", bizId))).toString());
        if ("push".equals(p.get("type"))) return zone;
        List<JSONObject> meetings = where("meetings", "biz_id", bizId);
        meetings.removeIf(m -> !m.optString("cust_id").equals(device));
        JSONArray claims = new JSONArray();
        for (JSONObject c : where("claims", "biz_id", bizId)) if (c.optString("deviceID").equals(device)) claims.put(copy(c, "recordID", "redeem_code", "redeem_date"));
        if (claims.length() == 0) claims.put(new JSONObject().put("recordID", "0"));
        return zone.put("messages", new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("chat_data", chat(b, new HashMap<>(Map.of("custid", device)))))).toString())
                .put("meetings", new JSONObject().put("rows", array(meetings)).toString())
                .put("offers", withListing(array(where("coupons", "bizID", bizId))).toString())
                .put("coupons", claims.toString());
    }
}
