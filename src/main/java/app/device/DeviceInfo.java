/*
 * Gathers facts about the device, display, app, locale and location into shared static fields,
 * then turns them into URL-style request parameters. collectDeviceInfo fills most fields from an
 * Activity and calls updateOrientation and updateLocation. It also reads country, state and
 * language from the local settings tables, and it has to run before the builders, or they send
 * empty strings and zero coordinates. buildRequestParams formats a fixed query string, while
 * fillAndEncodeParams puts the same keys into a caller's JSONObject and joins all of its keys.
 * Both builders overwrite the shared country, state and language whenever a non-empty override is
 * passed, so later calls inherit those values.
 */
package app.device;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
		
	/**
	 * Holds Settings.Secure.ANDROID_ID once collected; both builders send "" in its place while it
	 * is null.
	 */
	public static String deviceId = "";
	/**
	 * Measured in pixels, with 768 and 1024 used when the display reports zero; updateOrientation
	 * compares these two values.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String appVersion = "";
	public static String osName = "Android";
	public static String deviceModel = "";
	public static String deviceType = "";
	public static String osVersion = "";
	public static double longitude = 0.0;
	public static double latitude = 0.0;
	/**
	 * Holds "Portrait", "LandScapeRight" or "LandScapeLeft" after updateOrientation runs, and
	 * stays empty before that.
	 */
	private static String orientation = "";
    /**
     * Comes from USR_COUNTRY_ID or from the latest non-empty country argument; the builders send
     * "0" while it is null.
     */
    public static String countryId = "";
    private static String stateId = "";
    /**
     * Sent as "eng" while null, otherwise taken from LNG_PREFIX or the latest non-empty lang
     * argument.
     */
    private static String langPrefix = "";
    private static String phoneNumber = "";

    /**
     * Divides screenWidth for the "iphone" value; the default of 1 sends raw pixels until
     * collectDeviceInfo stores the real density.
     */
    public static float density = 1;

    public static int defaultLimit = 20;
    public static int chatMessageCount = 0;

    /**
     * Passes empty overrides, so the shared country, state and language are left as they are and
     * only the admin lookup depends on bizId.
     */
    public static String buildBizParams(final String bizId, Context ctx) {
        return buildRequestParams("", "", "", bizId, ctx);
    }

	public static String buildRequestParams(final String country,
			final String state, final String lang, final String bizId, Context ctx) {
		String params = "";

        // An empty argument means keep the current value; a null argument throws
        // NullPointerException at equals.
        if (!lang.equals(""))  langPrefix  = lang;
        if (!country.equals("")) countryId = country;
        if (!state.equals(""))  stateId  = state;

        // Escapes bizId as an SQL string literal and selects the tbl_Biz_Admin rows for it; a null
        // bizId skips the query altogether.
        final Cursor admins = (bizId == null) ? null : new DatabaseHelper(ctx).query(String.format("SELECT * FROM tbl_Biz_Admin where ba_biz_id=%s", DatabaseUtils.sqlEscapeString(bizId)));
        // Yields "1" when at least one admin row matches, and "0" when none match or no query ran.
        final String isAdmin = (admins == null) ? "0" : admins.getCount() > 0 ? "1" : "0";
        if (admins != null) admins.close();

		try {
            // Fills sixteen placeholders in order; "iphone" is width divided by density as a
            // float, so 1080 px at density 3.0 gives "360.0", and long and lati are inserted
            // without encoding.
            params = String.format("android=%s&deviceID=%s&iphone=%s&country=%s&state=%s&lang=%s&deviceType=%s&deviceModel=%s&deviceOrient=%s&OS=%s&OSVersion=%s&papTapVersion=%s&long=%s&lati=%s&phoneNumber=%s&isadmin=%s",
						    "1",
						    URLEncoder.encode(DeviceInfo.deviceId != null ? DeviceInfo.deviceId : "", "utf-8"),
						    DeviceInfo.screenWidth / DeviceInfo.density,
                            URLEncoder.encode(countryId != null ? countryId : "0", "utf-8"),
                            URLEncoder.encode(stateId != null ? stateId : "0", "utf-8"),
                            URLEncoder.encode(langPrefix != null ? langPrefix : "eng", "utf-8"),
						    URLEncoder.encode(DeviceInfo.deviceType != null ? DeviceInfo.deviceType : "", "utf-8"),
						    URLEncoder.encode(DeviceInfo.deviceModel != null ? DeviceInfo.deviceModel : "", "utf-8"),
						    URLEncoder.encode(DeviceInfo.orientation != null ? DeviceInfo.orientation : "", "utf-8"),
						    URLEncoder.encode(DeviceInfo.osName, "utf-8"),
						    URLEncoder.encode(DeviceInfo.osVersion != null ? DeviceInfo.osVersion : "", "utf-8"),
						    URLEncoder.encode(DeviceInfo.appVersion != null ? DeviceInfo.appVersion : "" , "utf-8"),
						    DeviceInfo.longitude,
						    DeviceInfo.latitude,
                            URLEncoder.encode(phoneNumber != null ? phoneNumber : "", "utf-8"), isAdmin
					  );
		} catch (Exception ex) {
			// On any failure the method returns an empty string rather than a partly built one.
			if (ex.getMessage() != null) Log.e("error", ex.getMessage());
			params = "";
		}

		return params;
	}

    public static String encodeParams(final JSONObject json) {
        return fillAndEncodeParams(json, "", "", "");
    }

    /**
     * Mutates the passed JSONObject, so any of the caller's keys with these fixed names are
     * overwritten.
     */
    public static String fillAndEncodeParams(final JSONObject json, final String country, final String state, final String lang) {
        String params = "";

        if (!lang.equals("")) langPrefix  = lang;
        if (!country.equals("")) countryId = country;
        if (!state.equals("")) stateId  = state;

        try {
           // Values are URL-encoded before they are stored, so the join below adds no encoding;
           // values the caller supplied are joined as they stand.
           json.put("android", "1");
           json.put("deviceID", URLEncoder.encode(DeviceInfo.deviceId != null ? DeviceInfo.deviceId : "", "utf-8"));
           json.put("iphone", String.format("%s", DeviceInfo.screenWidth / DeviceInfo.density));
           json.put("country", URLEncoder.encode(countryId != null ? countryId : "0", "utf-8"));
           json.put("state", URLEncoder.encode(stateId != null ? stateId : "0", "utf-8"));
           json.put("lang", URLEncoder.encode(langPrefix != null ? langPrefix : "eng", "utf-8"));
           json.put("deviceType", URLEncoder.encode(DeviceInfo.deviceType != null ? DeviceInfo.deviceType : "", "utf-8"));
           json.put("deviceModel", URLEncoder.encode(DeviceInfo.deviceModel != null ? DeviceInfo.deviceModel : "", "utf-8"));
           json.put("deviceOrient", URLEncoder.encode(DeviceInfo.orientation != null ? DeviceInfo.orientation : "", "utf-8"));
           json.put("OS", URLEncoder.encode(DeviceInfo.osName, "utf-8"));
           json.put("OSVersion", URLEncoder.encode(DeviceInfo.osVersion != null ? DeviceInfo.osVersion : "", "utf-8"));
           json.put("papTapVersion", URLEncoder.encode(DeviceInfo.appVersion != null ? DeviceInfo.appVersion : "" , "utf-8"));
           json.put("long", String.valueOf(DeviceInfo.longitude));
           json.put("lati", String.valueOf(DeviceInfo.latitude));
           json.put("phoneNumber", URLEncoder.encode(phoneNumber != null ? phoneNumber : "", "utf-8"));
           // isadmin: the loaded business's admin mode (AppConfig sets it from tbl_Biz_Admin).
           json.put("isadmin", URLEncoder.encode(com.c.AppConfig.ThemeSettings.isAdminMode() ?  "1" : "0", "utf-8"));
        } catch (Exception ex) {
            // A failure here keeps the keys already put, and the join still runs over them.
            if (ex.getMessage() != null) Log.e("error", ex.getMessage());
        }

        // Pairs come out in whatever order json.keys() yields.
        Iterator<String> keys = json.keys();

        for (; keys.hasNext();) {
            String param = "";
            String key = keys.next();
            try {
                // getString returns non-string values as text; if it throws, the key is joined
                // with an empty value.
                param = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Puts "&" before every pair except the first, so keys a=1 then b=2 give "a=1&b=2".
            params += String.format("%s%s=%s", params.length() != 0 ? "&" : "", key, param);
        }

        return params;
    }

    /**
     * Labels the rotation against the stored dimensions instead of the live ones. With rotation 0
     * and height greater than width the label is "Portrait"; with rotation 0 and width at least
     * height it is "LandScapeRight". Equal dimensions always take the second branch.
     */
    public static void updateOrientation(final Activity activity) {
		final Display display = activity.getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && 
             screenHeight > screenWidth ) || 
            ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && 
            screenWidth > screenHeight)) {
            switch(rotation) { 
               case Surface.ROTATION_0:
                  orientation = "Portrait";
                  break;
               case Surface.ROTATION_90:
                  orientation = "LandScapeRight";
                  break;
               case Surface.ROTATION_180:
                  orientation = "Portrait";
                  break;    
               case Surface.ROTATION_270:
                  orientation = "LandScapeLeft";
                  break;
               default:
                  orientation = "Portrait";    
                  break; 
            }
        }
        else { 
        	switch(rotation) { 
            case Surface.ROTATION_0:
               orientation = "LandScapeRight";
               break;
            case Surface.ROTATION_90:
               orientation = "Portrait";
               break;
            case Surface.ROTATION_180:
               orientation = "LandScapeLeft";
               break;    
            case Surface.ROTATION_270:
               orientation = "Portrait";
               break;
            default:
               orientation = "LandScapeRight";    
               break; 
         }
      }		
	}
	
	/**
	 * Reads only last known fixes and requests no new ones; without both location permissions,
	 * longitude and latitude keep their earlier values.
	 */
	public static void updateLocation(final Activity activity) {
        Location ret = null;
        final LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);

        if (AppUtils.isKindleFire()) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Among enabled providers, the first non-null fix seeds ret, and a later fix
                // replaces it only when its getAccuracy is strictly smaller, so ties keep the
                // earlier provider.
                List<String> matchingProviders = locationManager.getProviders(true);
                for (String provider: matchingProviders) {
                    final Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        if (ret == null || (ret != null && location.getAccuracy() < ret.getAccuracy()))
                            ret = location;
                    }
                }
            }

            if (ret != null) {
                longitude = ret.getLongitude();
                latitude = ret.getLatitude();
            }
        } else {
            final Criteria criteria = new Criteria();
            // Uses default Criteria with enabledOnly false, so the provider named here may be
            // missing from the enabled list below.
            final String bestProvider = locationManager.getBestProvider(criteria, false);

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                List<String> matchingProviders = locationManager.getProviders(true);
                for (String provider: matchingProviders) {
                    final Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        // Each non-null fix replaces ret, and the loop stops at the best
                        // provider's fix; if that provider never appears, the last enabled
                        // provider with a fix wins.
                        ret = location;
                        if (bestProvider != null && provider.equals(bestProvider))
                            break;
                    }
                }
            }

            if (ret != null) {
                longitude = ret.getLongitude();
                latitude = ret.getLatitude();
            }
        }
    }
	
	public static void collectDeviceInfo(final Activity activity) {
		final Display display = activity.getWindow().getWindowManager().getDefaultDisplay();

        float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        // A zero density is replaced with 1 because the builders divide by it.
        DeviceInfo.density = (density == 0) ? 1 : density;

		Point size = new Point();
		try	{
			display.getSize(size);
		} catch (NoSuchMethodError ex) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		
		DeviceInfo.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	
		DeviceInfo.screenWidth = (size.x != 0) ? size.x : 768;
		DeviceInfo.screenHeight = (size.y != 0) ? size.y : 1024;
		
        try {
        	PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // If the lookup fails, appVersion keeps its previous value.
            DeviceInfo.appVersion = pInfo.versionName;
        } catch(Exception ex) {
            if (ex.getMessage() != null) Log.e("error", ex.getMessage());
        }
		
		DeviceInfo.deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
		// "Tablet" covers the LARGE size class and above, XLARGE included, because the size
		// constants ascend; SMALL, NORMAL and UNDEFINED give "Phone".
		DeviceInfo.deviceType = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE  ? "Tablet" : "Phone";
		DeviceInfo.osVersion = Build.VERSION.RELEASE;
		
		// Runs after the dimensions are stored because updateOrientation compares screenWidth with
		// screenHeight.
		DeviceInfo.updateOrientation(activity);
		DeviceInfo.updateLocation(activity);

        final DatabaseHelper dbHelper = new DatabaseHelper(activity);
        // Joins the settings row with the language whose LNG_ID matches the user's default
        // language.
        final Cursor data = dbHelper.query("SELECT * FROM tbl_settings,tbl_languges where LNG_ID=USR_DEFAULT_LNG");
        // When the join returns no rows, country, state and language keep their earlier values.
        if (data.getCount() > 0) {
            countryId  = data.getString(data.getColumnIndex("USR_COUNTRY_ID"));
            stateId    = data.getString(data.getColumnIndex("USR_STATE_ID"));
            langPrefix = data.getString(data.getColumnIndex("LNG_PREFIX"));
        }

        TelephonyManager tMgr =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // If the lookup throws, phoneNumber is left unchanged; a null result is sent as "" by
            // the builders.
            phoneNumber = tMgr.getLine1Number();
        } catch (Exception ex) {
            // allow fail
            ex.printStackTrace();
        }
        // The cursor is closed only after the telephony lookup, whose exceptions are caught, so
        // this line still runs.
        data.close();
	}
}
