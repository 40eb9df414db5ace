/*
 * Opens one SQLite database shared by the whole application and wraps the raw query and execute
 * calls that screens and stores use. When the database file is first created, the SCHEMA
 * statements run in order: they create every table, then insert the reference rows. Each instance
 * holds the writable handle of the shared open helper, so helpers built by different screens see
 * the same data. Cursors from query and rawQuery belong to the caller to close, while
 * getFirstValue and countRows close their own.
 */
package devTools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store: the schema every screen queries, with the reference rows they read
 * (one settings row, the languages, a few countries and states, the customer form fields).
 * query() hands back the cursor on its first row, rawQuery() leaves it before the first row.
 */
public class DatabaseHelper {

    private static final String NAME = "paptap.db";
    /**
     * onCreate runs only when the file does not yet exist, and onUpgrade does nothing, so edits to
     * SCHEMA take effect only where the file is created anew.
     */
    private static final int VERSION = 1;

    /**
     * Order matters here: each table is created before the INSERT that fills it, and a failing
     * statement aborts onCreate. The settings row's default language, 1, matches the LNG_ID of the
     * single eng row. Each tbl_Fields row names a tbl_Customers column in f_db_name.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE tbl_settings (USR_DEFAULT_LNG INTEGER, USR_COUNTRY_ID TEXT, USR_STATE_ID TEXT, USR_CC TEXT, USR_PAYMENT_TYPE TEXT)",
        "CREATE TABLE tbl_languges (LNG_ID INTEGER PRIMARY KEY, LNG_PREFIX TEXT)",
        "CREATE TABLE tbl_Biz_Admin (ba_biz_id TEXT PRIMARY KEY, ba_code TEXT)",
        "CREATE TABLE tbl_Customers (cust_id TEXT, cust_biz_id TEXT, cust_send_email TEXT, cust_first_name TEXT, cust_email TEXT,"
            + " cust_phone1 TEXT, cust_pic TEXT, cust_country TEXT, cust_state TEXT, cust_ship_name TEXT, cust_ship_address1 TEXT,"
            + " cust_ship_address2 TEXT, cust_ship_city TEXT, cust_ship_state TEXT, cust_ship_zip TEXT, cust_ship_country TEXT,"
            + " cust_ship_phone TEXT)",
        "CREATE TABLE tbl_Fields (f_id TEXT PRIMARY KEY, f_label_id TEXT, f_db_name TEXT)",
        "CREATE TABLE tbl_cart (cart_id INTEGER PRIMARY KEY AUTOINCREMENT, cart_biz_id TEXT, cart_order_id INTEGER DEFAULT 0,"
            + " cart_product_id TEXT, cart_sku TEXT, cart_description TEXT, cart_price REAL, cart_currency TEXT, cart_quantity INTEGER DEFAULT 1,"
            + " cart_variant_text TEXT, cart_variant_full_text TEXT, cart_variant_id TEXT, cart_picture TEXT, cart_item_type TEXT,"
            + " cart_product_name TEXT, cart_discount TEXT, cart_item_id TEXT, cart_to_ship TEXT, cart_cuponClaimed TEXT, cart_cuponType TEXT,"
            + " cart_timeLeft TEXT, cart_hours TEXT, cart_disclaimer TEXT, cart_full_description TEXT, cart_terms TEXT, cart_enddate TEXT, cart_vat TEXT)",
        "CREATE TABLE tbl_orders (ord_id INTEGER PRIMARY KEY AUTOINCREMENT, ord_biz_id TEXT, ord_server_id TEXT, ord_date TEXT, ord_sub_total TEXT,"
            + " ord_vat TEXT, ord_total TEXT, ord_status TEXT, ord_status_date TEXT, ord_paymentMethodType TEXT, ord_paymentMethodLast4Digits TEXT,"
            + " ord_paymentStatus TEXT, ord_sip_name TEXT, ord_sip_country TEXT, ord_sip_state TEXT, ord_sip_city TEXT, ord_sip_address1 TEXT,"
            + " ord_sip_address2 TEXT, ord_sip_zip TEXT, ord_sip_phone TEXT)",
        "CREATE TABLE tbl_coupons (cou_id TEXT, cou_biz_id TEXT, cou_type TEXT, cou_laimed TEXT, cou_header TEXT, cou_image TEXT, cou_description TEXT,"
            + " cou_timeLeft TEXT, cou_hours TEXT, cou_disclaimer TEXT, cou_fulldescription TEXT, cou_terms TEXT, cou_enddate TEXT, cou_bizIcon TEXT,"
            + " cou_cat_name TEXT, cou_long TEXT, cou_lati TEXT, cou_call TEXT, cou_sms TEXT, cou_email TEXT, cou_bizShortName TEXT, price TEXT,"
            + " vat TEXT, item_id TEXT, redeem_code TEXT, redeem_date TEXT)",
        "CREATE TABLE tbl_events (meet_id INTEGER PRIMARY KEY, meet_biz_id TEXT, meet_emp_id TEXT, meet_emp_name TEXT, meet_type_id TEXT,"
            + " meet_type_name TEXT, meet_start_timestamp TEXT, meet_end_timestamp TEXT, meet_cust_name TEXT)",
        "CREATE TABLE tbl_like (like_record_id TEXT PRIMARY KEY, like_score TEXT)",
        "CREATE TABLE tbl_rating (rate_biz_id TEXT PRIMARY KEY, rate_score TEXT)",
        "CREATE TABLE tbl_favorites (fav_biz_id TEXT PRIMARY KEY, fav_name TEXT)",
        "CREATE TABLE Country (country_id INTEGER PRIMARY KEY, country_name TEXT)",
        "CREATE TABLE state (state_id INTEGER PRIMARY KEY, state_name TEXT)",
        // kept by com.c.AppConfig: the business JSON, levels, the business's customers, chat and push messages
        "CREATE TABLE tbl_business (biz_id TEXT PRIMARY KEY, biz_data TEXT)",
        "CREATE TABLE tbl_levels (lvl_biz_id TEXT, lvl_mod_id TEXT, lvl_level_no TEXT, lvl_parent TEXT, lvl_row_id TEXT, lvl_pos INTEGER, lvl_data TEXT)",
        "CREATE TABLE tbl_biz_customers (bc_biz_id TEXT, bc_cust_id TEXT, bc_name TEXT, bc_msg_time TEXT, bc_data TEXT, PRIMARY KEY (bc_biz_id, bc_cust_id))",
        "CREATE TABLE tbl_chat (chat_biz_id TEXT, chat_cust_id TEXT, chat_msg_id INTEGER, chat_data TEXT, PRIMARY KEY (chat_biz_id, chat_cust_id, chat_msg_id))",
        "CREATE TABLE tbl_push (push_biz_id TEXT, push_id INTEGER, push_data TEXT, PRIMARY KEY (push_biz_id, push_id))",
        // reference rows
        "INSERT INTO tbl_languges (LNG_ID, LNG_PREFIX) VALUES (1, 'eng')",
        "INSERT INTO tbl_settings (USR_DEFAULT_LNG, USR_COUNTRY_ID, USR_STATE_ID, USR_CC, USR_PAYMENT_TYPE) VALUES (1, '1', '0', '', '')",
        "INSERT INTO Country (country_id, country_name) VALUES (1, 'United States'), (2, 'Canada'), (3, 'United Kingdom'), (4, 'Australia'), (5, 'Germany')",
        "INSERT INTO state (state_id, state_name) VALUES (1, 'Alabama'), (2, 'California'), (3, 'Florida'), (4, 'New York'), (5, 'Texas')",
        "INSERT INTO tbl_Fields (f_id, f_label_id, f_db_name) VALUES ('1', '247', 'cust_first_name'), ('13', '37', 'cust_email'),"
            + " ('3', '245', 'cust_phone1'), ('7', '12', 'cust_country'), ('5', '13', 'cust_state'), ('6', '86', 'cust_ship_address1'),"
            + " ('4', '87', 'cust_ship_city'), ('8', '88', 'cust_ship_zip'), ('9', '89', 'cust_pic')",
    };

    /**
     * The platform open helper opens or creates the file named NAME and runs SCHEMA on creation.
     */
    private static class Store extends SQLiteOpenHelper {
        Store(Context ctx) {
            super(ctx, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // execSQL runs one statement per call, which is why every SCHEMA entry holds exactly
            // one statement.
            for (String sql : SCHEMA) db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // One open store per application, shared by every helper the screens build.
    private static Store store;
    /**
     * This is the context the store was built with, compared by identity to decide whether the
     * store must be rebuilt.
     */
    private static Context storeContext;

    /**
     * This is the writable handle every method of this instance uses.
     */
    private final SQLiteDatabase db;

    public DatabaseHelper(Context ctx) {
        // The application context outlives activities, so the shared store holds on to no screen.
        // ctx itself is used only when there is no application context.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        synchronized (DatabaseHelper.class) {
            // The store is built on first use, and rebuilt only when a different application
            // context arrives; otherwise every helper reuses it.
            if (store == null || storeContext != app) {
                store = new Store(app);
                storeContext = app;
            }
            // Later calls get back the already open database, so many helpers do not open many
            // connections. The lock keeps two threads from each creating a store.
            db = store.getWritableDatabase();
        }
    }

    /** The result on its first row (callers read at once after getCount() > 0). */
    public Cursor query(String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        // The result of moveToFirst is ignored, so for an empty result the cursor stands past the
        // end.
        cursor.moveToFirst();
        return cursor;
    }

    /** The result before its first row. */
    public Cursor rawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        // args bind the ? placeholders in order as strings, and the caller must close the returned
        // cursor.
        return db.rawQuery(sql, args);
    }

    public void executeSql(String sql) {
        db.execSQL(sql);
    }

    public void executeSql(String sql, Object[] args) {
        // args bind the ? placeholders, so values containing quotes need no escaping.
        db.execSQL(sql, args);
    }

    /** The first column of the first row, "" when there is no row or it is NULL. */
    public String getFirstValue(String sql) {
        return getFirstValue(sql, null);
    }

    public String getFirstValue(String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            // A NULL first column is reported as "", the same as having no row at all.
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
            return "";
        } finally {
            // The cursor is closed on both return paths and on exceptions.
            cursor.close();
        }
    }

    /** The count a "select count(...)" answers (0 when it answers nothing). */
    public int countRows(String sql) {
        return countRows(sql, null);
    }

    public int countRows(String sql, String[] args) {
        String value = getFirstValue(sql, args);
        try {
            // For example, "select count(*) from tbl_cart" over 3 rows gives "3" and so 3. No row
            // or a NULL gives "" and so 0, and text that is not an integer also gives 0.
            return value.equals("") ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
