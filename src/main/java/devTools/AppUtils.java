/*
 * Static helpers that keep no state of their own; the only shared state they touch is the default
 * SharedPreferences of the application context. loadStartSettings, getStringPreference and
 * loadLabelsFromAsset pass the server addresses, the language and the screen texts through those
 * preferences. A launcher calls loadStartSettings first: it fills missing preferences from string
 * resources and only then loads the labels for the stored language. formatDate and parseDate both
 * take their pattern from DeviceInfo.countryId, so they agree only while that value stays the
 * same. The remaining methods are separate wrappers around platform services such as toasts,
 * dialogs, intents, content resolvers and bitmaps.
 */
package devTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.paptap.pt120698a.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.device.DeviceInfo;

/**
 * Static helpers shared by every screen: preferences and labels, toasts and dialogs, checks, strings, dates.
 * The screen texts are the preferences menu_label_N, filled from the asset labels/&lt;lang&gt;.txt (lines "N=text").
 */
public class AppUtils {

    /**
     * Every preference helper goes through the application context, so the same default preference
     * file is used whichever activity calls in.
     */
    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
    }

    /** The stored value, "" when the key is missing. */
    public static String getStringPreference(String key, Context ctx) {
        // The "" default covers a missing key, and the null check covers a key stored as null, so
        // callers never receive null.
        String value = prefs(ctx).getString(key, "");
        return value == null ? "" : value;
    }

    public static void savePreference(String key, String value, Context ctx) {
        // commit() writes synchronously before it returns, so the very next getStringPreference
        // call sees the value.
        prefs(ctx).edit().putString(key, value).commit();
    }

    /** Reads labels/&lt;lang&gt;.txt (labels/eng.txt when that language has no file) into the menu_label_N preferences. */
    public static void loadLabelsFromAsset(String lang, Context ctx) {
        InputStream in = null;
        try {
            // An empty, blank or "null" language opens eng directly. A missing language file falls
            // back to eng through the inner catch. If eng is missing too, that second IOException
            // reaches the outer catch and no labels change.
            try {
                in = ctx.getAssets().open(String.format("labels/%s.txt", isEmptyOrNull(lang) ? "eng" : lang));
            } catch (java.io.IOException e) {
                in = ctx.getAssets().open("labels/eng.txt");
            }
            // Reading as UTF-8 keeps non-Latin label text intact whatever the device's default
            // charset is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // All lines go into one editor that is committed only after the whole file is read, so
            // a read failure midway leaves the preferences unchanged. Keys absent from the file
            // keep whatever an earlier load stored.
            SharedPreferences.Editor editor = prefs(ctx).edit();
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // A line counts only when a key comes before its first '=' and it does not start
                // with '#'. For example "12 = Home" stores menu_label_12 as "Home", and "a=b=c"
                // stores menu_label_a as "b=c". Lines such as "=x" and "#3=y" are skipped.
                if (eq > 0 && !line.startsWith("#"))
                    editor.putString("menu_label_" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            editor.commit();
        } catch (Exception e) {
            Log.e("error", "labels: " + e);
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) { }
        }
    }

    /** A launcher's setup: the device values, the settings' server and language where the preferences have none, the labels. */
    public static void loadStartSettings(Activity activity) {
        DeviceInfo.collectDeviceInfo(activity);
        String[] keys = {"paptapUrl", "themeUrl", "lang"};
        int[] settings = {R.string.paptap_url, R.string.theme_url, R.string.lang};
        // The two arrays are paired by index: each key falls back to the string resource at the
        // same position. A key is filled only when its stored value is empty, blank or "null", so
        // values saved earlier survive restarts.
        for (int i = 0; i < keys.length; i++)
            if (isEmptyOrNull(getStringPreference(keys[i], activity))) savePreference(keys[i], activity.getString(settings[i]), activity);
        // Labels load after the language has its default, so even a first launch reads the
        // configured language's file.
        loadLabelsFromAsset(getStringPreference("lang", activity), activity);
    }

    /** The manifest meta-data value under key, or def when there is none. */
    public static Object getMetaData(String key, int def, Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            // The stored meta-data object is returned as it is, and its type follows the manifest
            // entry. When the key is absent or the lookup fails, def comes back boxed as an
            // Integer.
            if (info.metaData != null && info.metaData.containsKey(key)) return info.metaData.get(key);
        } catch (Exception e) {
            Log.e("error", "meta-data: " + e);
        }
        return def;
    }

    /** A short toast; kind is "error" or "ok", root the screen's custom_toast_layout_id (may be null). */
    public static void showToast(Activity activity, ViewGroup root, String message, String kind) {
        showToastWithFlag(activity, root, message, kind, false);
    }

    /** As showToast; longTime keeps it on screen longer. */
    public static void showToastWithFlag(Activity activity, ViewGroup root, String message, String kind, boolean longTime) {
        // A null activity or a null message shows nothing instead of throwing.
        if (activity == null || message == null) return;
        Toast.makeText(activity, message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** As showToast, the toast raised yOffset pixels from the bottom. */
    public static void showToastDialog(Activity activity, ViewGroup root, String message, String kind, int yOffset, boolean longTime) {
        if (activity == null || message == null) return;
        Toast toast = Toast.makeText(activity, message, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // A yOffset of 0 keeps the platform's default position. Any other value pins the toast to
        // the bottom edge at that distance; for example, 200 places it 200 pixels up.
        if (yOffset != 0) toast.setGravity(android.view.Gravity.BOTTOM, 0, yOffset);
        toast.show();
    }

    /** A dialog with title, message and one button (button "" = OK); tag names the request it answers. */
    public static void showAlertDialog(Activity activity, boolean cancelable, String title, String message, String button, String tag) {
        // An empty, blank or "null" button text falls back to the platform's OK string. The button
        // has no listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(isEmptyOrNull(button) ? activity.getString(android.R.string.ok) : button, null).show();
    }

    /** Offers the store page of this app; a forced update has no way to dismiss it. */
    public static void showUpdateAlert(final Activity activity, boolean forced) {
        // setCancelable(!forced) decides whether back or an outside tap can close the dialog, and
        // the cancel button below follows the same condition.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(R.string.update_message).setCancelable(!forced)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The link scheme depends on the isKindleFire check. In both cases the
                        // app's own package name selects the store page.
                        String uri = (isKindleFire() ? "amzn://apps/android?p=" : "market://details?id=") + activity.getPackageName();
                        try {
                            // Opening the link fails when no installed app handles the scheme; the
                            // exception is only logged and the dialog closes.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                        } catch (Exception e) {
                            Log.e("error", "store: " + e);
                        }
                    }
                });
        if (!forced) builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /** Shares body and url through the system chooser; smsBody is the short text for SMS apps. */
    public static void shareMessage(Activity activity, String subject, String body, String smsBody, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Without a url the text is the body alone. With one, the url follows on a new line, so a
        // body "Hi" plus a url gives "Hi", a line break, then the url.
        intent.putExtra(Intent.EXTRA_TEXT, isEmptyOrNull(url) ? body : String.format("%s\n%s", body, url));
        intent.putExtra("sms_body", smsBody);
        // createChooser shows the app picker every time, titled with the subject, instead of using
        // a remembered default target.
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing connectivity service and no active network count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isKindleFire() {
        // The manufacturer is compared ignoring case, while the model prefixes must match exactly.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && (Build.MODEL.startsWith("Kindle") || Build.MODEL.startsWith("KF"));
    }

    /** Amazon's map service package is installed. */
    public static boolean isAmazonMapsAvailable(Context ctx) {
        // Only status 0 from the runtime check counts as available; every other status code gives
        // false.
        return com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(ctx) == 0;
    }

    public static boolean isEmptyOrNull(String s) {
        // Null, empty and whitespace-only text count as empty, and so does the literal text null.
        // For example " " and "null" give true, while "0" gives false.
        return s == null || s.trim().length() == 0 || s.equals("null");
    }

    public static boolean isValidEmail(String s) {
        // Surrounding spaces are trimmed before matching against the platform's e-mail pattern,
        // and null is invalid.
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }

    /** Digits with an optional leading +, spaces, dashes, dots and brackets; 7 to 15 digits. */
    public static boolean isValidPhone(String s) {
        // For example "+1 (555) 123-4567" fits the allowed characters with the plus only at the
        // front, and its 11 digits fall within 7..15, so it passes. "123" has only 3 digits and
        // fails.
        if (s == null || !s.trim().matches("\\+?[0-9 ().\\-]+")) return false;
        int digits = s.replaceAll("[^0-9]", "").length();
        return digits >= 7 && digits <= 15;
    }

    /** Doubles single quotes for a quoted SQL literal. */
    public static String escapeSql(String s) {
        // Null gives "", and O'Brien becomes O''Brien. This covers only text placed between single
        // quotes.
        return s == null ? "" : s.replace("'", "''");
    }

    /** Undoes the server's \' and \" escapes. */
    public static String unescapeQuotes(String s) {
        // The first pattern matches a backslash followed by a single quote, and the second a
        // backslash followed by a double quote. So it\'s becomes it's, and null gives "".
        return s == null ? "" : s.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
    }

    /** raw when it already is an absolute URL, else the URL built from it. */
    public static String resolveImageUrl(String built, String raw) {
        if (raw != null && (raw.startsWith("http://") || raw.startsWith("https://"))) return raw;
        return built;
    }

    public static String joinWithComma(ArrayList<String> items) {
        return joinWithSeparator(items, ",");
    }

    public static String joinWithSeparator(List<String> items, String separator) {
        // TextUtils.join uses each item's toString, and an empty list gives "".
        return TextUtils.join(separator, items);
    }

    private static String datePattern() {
        // Country "1" (US) writes month first, everyone else day first; btn_date_Click splits the same way.
        return "1".equals(DeviceInfo.countryId) ? "MM/dd/yyyy" : "dd/MM/yyyy";
    }

    /** Epoch seconds as the local date. */
    public static String formatDate(long seconds) {
        // The seconds are multiplied by 1000 as a long, so the value does not overflow. The
        // formatter uses the default time zone, and a new formatter is built on every call, so
        // concurrent calls share no formatter.
        return new SimpleDateFormat(datePattern(), Locale.ENGLISH).format(new Date(seconds * 1000));
    }

    /** Epoch seconds as the local time HH:mm. */
    public static String formatTime(long seconds) {
        // HH is the 24-hour clock, so an afternoon time reads 13:05 rather than 1:05.
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(seconds * 1000));
    }

    /** The local wall clock of millis read as UTC: millis less the zone's offset. */
    public static long toUtcMillis(long millis) {
        // getOffset(millis) includes daylight saving in force at that instant. For example, at an
        // offset of +2 hours, 3600000 minus 7200000 gives -3600000.
        return millis - TimeZone.getDefault().getOffset(millis);
    }

    /** A date written by formatDate; its toString() is yyyy-MM-dd. Text that is no date gives today. */
    public static java.sql.Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat(datePattern(), Locale.ENGLISH);
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // over into the next year.
        format.setLenient(false);
        try {
            // Null text makes trim() throw a NullPointerException, which the catch turns into
            // today just like unparsable text. The pattern is the one formatDate uses, so both
            // must run with the same country.
            return new java.sql.Date(format.parse(text.trim()).getTime());
        } catch (ParseException | NullPointerException e) {
            return new java.sql.Date(System.currentTimeMillis());
        }
    }

    /** The position of the row whose _id is id, 0 when none. */
    public static int getCursorPosition(Cursor cursor, String id) {
        // The cursor ends on the matched row, or past the last row when nothing matches. id must
        // not be null. No match returns 0, the same value as a match on the first row.
        if (cursor != null && cursor.moveToFirst()) {
            int column = cursor.getColumnIndex("_id");
            do {
                if (id.equals(cursor.getString(column))) return cursor.getPosition();
            } while (cursor.moveToNext());
        }
        return 0;
    }

    /** The index of the item whose _id is id, 0 when none. */
    public static int indexOfId(ArrayList<HashMap<String, String>> items, String id) {
        // id must not be null, and items without an _id never match. No match returns 0, which
        // points at the first item.
        for (int i = 0; i < items.size(); i++)
            if (id.equals(items.get(i).get("_id"))) return i;
        return 0;
    }

    public static void hideKeyboard(Object inputMethodService, IBinder token) {
        // The service arrives as an Object, and anything that is not an InputMethodManager is
        // ignored silently.
        if (inputMethodService instanceof InputMethodManager)
            ((InputMethodManager) inputMethodService).hideSoftInputFromWindow(token, 0);
    }

    public static void addCalendarReminder(ContentResolver cr, long eventId, int minutes) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // The row links the reminder to eventId as an alert set the given number of minutes before
        // the event. The inserted Uri is not used.
        cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
    }

    /** The file path behind a picked media Uri (the Uri's own path when the store has none). */
    public static String getRealPathFromUri(Uri uri, Activity activity) {
        Cursor cursor = null;
        try {
            // Only the DATA column is requested. A provider that cannot answer it throws into the
            // catch, and the method falls back below.
            cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path != null) return path;
            }
        } catch (Exception e) {
            Log.e("error", "path: " + e);
        } finally {
            // The cursor is closed on every path, including the early return and exceptions.
            if (cursor != null) cursor.close();
        }
        // This is reached when there was no cursor, no row, a null path or an exception.
        return uri.getPath();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The argument must be a View, otherwise the cast throws ClassCastException.
     */
    public static void setBackgroundCompat(Object view, Drawable drawable) {
        ((View) view).setBackground(drawable);
    }

    public static Bitmap toRoundedBitmap(Bitmap bitmap, int radius) {
        // An ARGB_8888 bitmap starts fully transparent, so everything outside the rounded
        // rectangle stays see-through. The output has the source's size.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source pixels in place, so drawing the rounded rectangle copies
        // the image clipped to that shape. radius is in pixels, and 0 gives square corners.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }
}
