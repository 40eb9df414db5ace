package devTools;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The businesses the user keeps as favourites (installed), kept in SQLite through DatabaseHelper,
 * one row per business id.
 */
public class AppointmentStore {

    private final DatabaseHelper database;

    public AppointmentStore(Context context) {
        database = new DatabaseHelper(context);
        database.getWritableDatabase().execSQL(
                "CREATE TABLE IF NOT EXISTS tbl_favorites (fav_biz_id TEXT PRIMARY KEY, fav_name TEXT)");
    }

    public void addFavorite(String name, String bizId) {
        ContentValues row = new ContentValues();
        row.put("fav_biz_id", bizId);
        row.put("fav_name", name);
        database.getWritableDatabase().insertWithOnConflict("tbl_favorites", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeFavorite(String name, String bizId) {
        database.getWritableDatabase().delete("tbl_favorites", "fav_biz_id=?", new String[]{bizId});
    }
}
