/*
 * Fetches one image URL on the AsyncTask background thread and decodes it. It rounds the bitmap
 * through AppUtils.toRoundedBitmap when asked, and onPostExecute then sets the result on the view
 * on the UI thread. The constructor fixes the target view, the rounding switch and the radius, and
 * execute takes the URL as its first argument. Any failure in connecting, reading or decoding is
 * logged and yields null, which onPostExecute ignores.
 */
package devTools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one picture off the UI thread and shows it in the view, rounded to the given corner radius
 * when round is set. An answer that is no picture leaves the view as it was.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView view;
    private final boolean round;
    private final int radius;

    public ImageDownloadTask(ImageView view, boolean round, int radius) {
        this.view = view;
        this.round = round;
        this.radius = radius;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only urls[0] is read; any further arguments are ignored.
            HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            conn.disconnect();
            // decodeStream gives null for bytes that are not an image; rounding is skipped then,
            // so null passes straight through to onPostExecute.
            return bitmap != null && round ? AppUtils.toRoundedBitmap(bitmap, radius) : bitmap;
        } catch (Exception e) {
            Log.w("error", "image: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) view.setImageBitmap(bitmap);
    }
}
