/*
 * Collects device-identifying values and builds the user-agent header for a payment client.
 * getUDID tries the IMEI (only when READ_PHONE_STATE is granted), then the Android ID, then a
 * random 15-digit value. getDeviceSignature gathers a CPU serial from /proc/cpuinfo, several Build
 * fields, two /proc/meminfo entries, the OS version and an IMEI/Android ID pair into an array,
 * which getDeviceSignaturesAsCsv turns into quoted CSV. Generated serials and UDIDs are saved as
 * keys in one private properties file through saveToFile and read back with getFileContent, so
 * later calls on the same install return the same value. All methods are static and share no
 * mutable state.
 */
package com.elnerio.api.internal.control;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/**
 * 
 * ControllerUtil class holds ambient functionality, usually no-member-methods. Most are util functionality.
 */
public class ControllerUtil {

	/**
	 * Key names written into the "IMEI=...;AndroidId=..." string built by getIMEIAndAndroidId.
	 */
	private static final String IMEI = "IMEI";
	private static final String ANDROID_ID = "AndroidId";
	private static final String READ_PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
	/**
	 * Name of the app-private properties file holding generated values; EMULATOR_CPU is its key
	 * for the CPU serial, next to the "EMULATOR_UDID" key used by generateUDID.
	 */
	private static final String EMULATOR_FILENAME = "EMULATOR_FILENAME";
	private static final String EMULATOR_CPU = "EMULATOR_CPU";

	// <begin> Headers part
	public static String buildUserAgent(Context context) {
		// protocol name + version
		String userAgentName = "ZoozEcommAndroidSDK/1.01/";
		// our current package
		String packageName = context.getPackageName();
		// user's device model
		String deviceModel = Build.MODEL;
		// user's AndroidOS version
		int androidVersion = Build.VERSION.SDK_INT;

		// For example "ZoozEcommAndroidSDK/1.01/com.example.app (MODEL; Android/30)", where MODEL
		// is Build.MODEL.
		String userAgent = userAgentName + packageName + " (" + deviceModel + "; " + "Android/" + androidVersion + ")";

		return userAgent;
	}
	// <end> Headers part

	private static boolean checkIfPermissionIsGranted(String permission, Context context) {
		// Checks the calling process or the app itself, so the check passes when this app holds
		// the permission.
		return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	private static String generateCPUSerial(Context context) {
		// A serial stored on an earlier run is reused so the value stays stable; a new one is made
		// only when none is stored.
		String result = getFileContent(context, EMULATOR_FILENAME, EMULATOR_CPU);

		if (result == null) {
			// A UUID without hyphens has 32 hex characters; keeping the first 16 gives a value as
			// long as the serial in getCPUSerial's example.
			result = UUID.randomUUID().toString().replaceAll("\\-", "");
			result = result.substring(0, 16);

			try {
				// A failed save is only logged and the value is still returned, but the next call
				// will then generate a different serial.
				saveToFile(context, EMULATOR_FILENAME, EMULATOR_CPU, result);
			} catch (Exception e) {
				Log.i(ControllerUtil.class.getName(), e.getMessage(), e);
			}
		}

		return result;
	}

	private static String generateUDID(Context context) {
		String emulatedUDID = "EMULATOR_UDID";
		String result = getFileContent(context, EMULATOR_FILENAME, emulatedUDID);

		if (result == null) {
			result = "";
			StringBuilder udid = new StringBuilder();

			// collect the digits of random UUIDs until there are 15 of them
			while (udid.length() < 15) {
				// A UUID may hold fewer than 15 digits, so fresh UUIDs are drawn until enough are
				// collected; the inner break stops at exactly 15.
				result = UUID.randomUUID().toString().replaceAll("\\-", "");

				for (int i = 0; i < result.length(); i++) {
					char c = result.charAt(i);

					if (Character.isDigit(c)) {
						udid.append(c);

						if (udid.length() == 15) {
							break;
						}
					}
				}
			}

			result = udid.toString();

			try {
				saveToFile(context, EMULATOR_FILENAME, emulatedUDID, result);
			} catch (Exception e) {
				Log.i(ControllerUtil.class.getName(), e.getMessage(), e);
			}
		}

		return result;
	}

	private static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Reads /proc/cpuinfo through cat and takes the text after the colon on a line starting with
	 * "Serial"; the loop does not break, so the last such line wins.
	 */
	private static String getCPUSerial(Context context) {
		String cpuSerial = "";

		ProcessBuilder processBuilder;
		Process process = null;
		InputStream inputStream = null;

		try {
			String[] cmd = { "/system/bin/cat", "/proc/cpuinfo" };
			processBuilder = new ProcessBuilder(cmd);
			process = processBuilder.start();
			inputStream = process.getInputStream();

			byte[] buffer = new byte[1024];

			int count;
			// A read error is only logged, leaving partial or empty text, which then leads to the
			// generated fallback below.
			while ((count = inputStream.read(buffer)) != -1) {
				String s = new String(buffer, 0, count);
				cpuSerial += s;
			}
		} catch (IOException ex) {
			Log.i(ControllerUtil.class.getName(), ex.getMessage(), ex);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Log.i(ControllerUtil.class.getName(), e.getMessage(), e);
			}
		}

		String[] lines = cpuSerial.split(System.getProperty("line.separator"));
		String result = null;

		for (String line : lines) {
			// example of result: Serial : 000000000000ed3a
			if (line.startsWith("Serial")) {
				String[] items = line.split(":");

				// A "Serial" line without a colon is kept whole.
				if (items.length > 1) {
					result = items[1].trim();
				} else {
					result = items[0];
				}
			}
		}

		// An all-zero serial is treated the same as a missing one.
		if (ControllerUtil.isEmpty(result) || result.equals("0000000000000000")) {
			result = generateCPUSerial(context);
		}

		return result;
	}

	private static String getDeviceIMEI(Context context) {
		String deviceIMEI = null;

		if (checkIfPermissionIsGranted(READ_PHONE_STATE_PERMISSION, context)) {
			// Without the permission this returns null, and getUDID moves on to the Android ID.
			deviceIMEI = getTelephonyManager(context).getDeviceId();
		}

		return deviceIMEI;
	}

	/**
	 * Returns the name of the first account of type "com.google", or null when there is none or
	 * the lookup throws SecurityException.
	 */
	public static String getDevicePersonalizeName(Context context) {
		// in case we can't get the name
		String devicePersonalizeName = null;

		try {
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType("com.google");

			if (accounts.length > 0) {
				devicePersonalizeName = accounts[0].name;
			}
		} catch (SecurityException ex) {
			Log.i(ControllerUtil.class.getName(), ex.getMessage(), ex);
		}

		return devicePersonalizeName;
	}

	public static String[] getDeviceSignature(Context context) {
		String cpuAsString = getCPUSerial(context);

		// English locale keeps the upper-casing of hex letters the same whatever the device
		// locale.
		String cpuSerial = cpuAsString.toUpperCase(Locale.ENGLISH);
		String buildDisplay = Build.DISPLAY;
		String buildDevice = Build.DEVICE;
		String buildFingerprint = Build.FINGERPRINT;
		String buildHardware = Build.HARDWARE;
		String buildId = Build.ID;
		String memInfoTotal = getMemInfoAttr("MemTotal");
		String memInfoSlab = getMemInfoAttr("Slab");
		String osVersion = System.getProperty("os.version");
		String imeiAndAndroidId = getIMEIAndAndroidId(context);

		// The order is fixed: CPU serial, display, device, fingerprint, hardware, build ID,
		// MemTotal, Slab, OS version, IMEI/Android ID; the two meminfo entries are null when not
		// found.
		String[] signaturesArray = { cpuSerial, buildDisplay, buildDevice, buildFingerprint, buildHardware, buildId,
				memInfoTotal, memInfoSlab, osVersion, imeiAndAndroidId };

		return signaturesArray;
	}

	/**
	 * Each entry but the last is skipped when null or empty, otherwise quoted and followed by a
	 * comma; the last is always quoted and appended. Example: {"A", "", "B"} gives "A","B" with
	 * each value in double quotes.
	 */
	public static String getDeviceSignaturesAsCsv(String[] signaturesArray) {
		String signaturesAsCsv = "";

		// signatureItem = signaturesArray[i]
		int i;

		for (i = 0; i < signaturesArray.length - 1; i++) {
			if (!isEmpty(signaturesArray[i])) {
				signaturesAsCsv += quoteString(signaturesArray[i]) + ",";
			}
		}

		signaturesAsCsv += quoteString(signaturesArray[i]);

		return signaturesAsCsv;
	}

	/**
	 * Returns the value for key, or null when the file does not exist, the key is absent or
	 * reading throws.
	 */
	public static String getFileContent(Context context, String fileName, String key) {
		String result = null;
		FileInputStream fileInputStream = null;
		Properties prop = new Properties();
		File f;

		try {
			f = context.getFileStreamPath(fileName);

			if (!f.exists()) {
				return result;
			}

			fileInputStream = context.openFileInput(fileName);
			prop.load(fileInputStream);
			result = prop.getProperty(key);
		} catch (Exception ex) {
			return result;
		} finally {
			// closing file access
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException ex) {
				Log.i(ControllerUtil.class.getName(), ex.getMessage(), ex);
			}
		}
		return result;
	}

	private static String getIMEIAndAndroidId(Context context) {
		String imeiAndAndroidIdAsString = "";
		// A null IMEI is concatenated as the text "null", giving for example
		// "IMEI=null;AndroidId=...".
		imeiAndAndroidIdAsString += IMEI + "=" + getDeviceIMEI(context) + ";";
		imeiAndAndroidIdAsString += ANDROID_ID + "=" + getAndroidID(context);

		return imeiAndAndroidIdAsString;
	}

	/**
	 * Uses the same read pattern as getCPUSerial on /proc/meminfo, but stops at the first line
	 * starting with attrName and keeps the unit, e.g. "298716 kb".
	 */
	private static String getMemInfoAttr(String attrName) {
		String memInfoAsString = "";
		String result = null;

		ProcessBuilder processBuilder;
		Process process = null;
		InputStream inputStream = null;

		try {
			String[] cmd = { "/system/bin/cat", "/proc/meminfo" };
			processBuilder = new ProcessBuilder(cmd);
			process = processBuilder.start();
			inputStream = process.getInputStream();
			byte[] buffer = new byte[1024];

			int count;
			while ((count = inputStream.read(buffer)) != -1) {
				String s = new String(buffer, 0, count);
				memInfoAsString += s;
			}
		} catch (IOException ex) {
			Log.i(ControllerUtil.class.getName(), ex.getMessage(), ex);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Log.i(ControllerUtil.class.getName(), e.getMessage(), e);
			}
		}

		String[] lines = memInfoAsString.split(System.getProperty("line.separator"));

		for (String line : lines) {
			// example of result: MemTotal: 298716 kb
			if (line.startsWith(attrName)) {
				String[] items = line.split(":");

				if (items.length > 1) {
					result = items[1].trim();
				} else {
					result = items[0];
				}

				break;
			}
		}

		// Null when no line starts with attrName.
		return result;
	}

	public static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getUDID(Context context) throws SecurityException {
		String udid = getDeviceIMEI(context);

		// Known placeholder values count as empty, so the next source is tried.
		if (isEmpty(udid) || isUDIDGeneric(udid)) {
			udid = getAndroidID(context);
		}

		if (isEmpty(udid) || isUDIDGeneric(udid)) {
			udid = generateUDID(context);
		}

		return udid;
	}

	public static boolean isEmpty(String value) {
		return (value == null || value.equals(""));
	}

	// known placeholder identifiers that do not identify a single device
	private static boolean isUDIDGeneric(String udid) {
		return (udid.equals("000000000000000") || udid.equals("9774d56d682e549c") || udid
				.equals("358673013795895"));
	}

	private static String quoteString(String data) {
		return "\"" + data + "\"";
	}

	/**
	 * Existing properties are loaded before writing, so other keys survive the rewrite; a null or
	 * empty value leaves the key as it was but the file is still rewritten. Exceptions reach the
	 * caller, and the generate methods catch and log them.
	 */
	public static void saveToFile(Context context, String fileName, String key, String value) throws Exception {
		FileInputStream fileInputStream = null;
		Properties prop = new Properties();
		FileOutputStream fileOutputStream = null;

		try {
			File file = context.getFileStreamPath(fileName);

			if (!file.exists()) {
				// Creating an empty file first lets openFileInput succeed on the first save; an
				// empty file loads as no properties.
				file.createNewFile();
			}

			fileInputStream = context.openFileInput(fileName);
			prop.load(fileInputStream);

			if (value != null && !value.equals("")) {
				prop.setProperty(key, value);
			}

			// MODE_PRIVATE replaces the whole file, which is why every loaded key is stored again.
			fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			prop.store(fileOutputStream, null);

		} finally {

			// closing file access
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException ex) {
				Log.i(ControllerUtil.class.getName(), ex.getMessage(), ex);
			}

			try {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException ex) {
				Log.i(ControllerUtil.class.getName(), ex.getMessage(), ex);
			}
		}
	}
}
