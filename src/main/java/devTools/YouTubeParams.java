/*
 * Holds where a video list sits, set by the caller before play. play fetches that level on a new
 * thread and takes md_info from the first row. It then posts an ACTION_VIEW intent back to the
 * activity's UI thread, so whatever handles the link opens it. Failures are only logged, and the
 * view is left unchanged.
 */
package devTools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.c.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The videos of a YouTube level row: the rows one level under it (modId, levelNo, rowId), each
 * md_info a video id or link. play opens the first in the YouTube app or the browser.
 */
public class YouTubeParams {
    public String apiKey;
    public String modId;
    public String levelNo;
    public String rowId;

    public void play(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<HashMap<String, Object>> videos = ServerApi.getLevels(AppConfig.ThemeSettings.getBizId(), modId, levelNo, rowId, "", "", activity);
                    // getLevels always returns at least one row, so get(0) holds; the error marker
                    // row has no md_info and ends the run here.
                    Object video = videos.get(0).get("md_info");
                    if (video == null || video.toString().trim().isEmpty()) return;
                    String id = video.toString().trim();
                    // A value starting with "http" is used as the link. A bare id such as abc123
                    // becomes the watch URL with v=abc123.
                    final Uri uri = Uri.parse(id.startsWith("http") ? id : "https://www.youtube.com/watch?v=" + id);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                    });
                } catch (Exception e) {
                    Log.e("error", "YouTube: " + e);
                }
            }
        }).start();
    }
}
