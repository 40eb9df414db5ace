package devTools;

import android.content.Context;

/**
 * The businesses the user keeps as favourites (installed), kept in SQLite through DatabaseHelper,
 * one row per business id.
 */
public class AppointmentStore {

    private final DatabaseHelper database;

    public AppointmentStore(Context context) {
        database = new DatabaseHelper(context);
    }

    public void addFavorite(String name, String bizId) {
        database.executeSql("REPLACE INTO tbl_favorites (fav_biz_id, fav_name) VALUES (?, ?)", new Object[]{bizId, name});
    }

    public void removeFavorite(String name, String bizId) {
        database.executeSql("DELETE FROM tbl_favorites WHERE fav_biz_id=?", new Object[]{bizId});
    }
}
