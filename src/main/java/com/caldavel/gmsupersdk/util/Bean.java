/*
 * Gathers device, SIM, network-adapter and app-package identifiers from Android system services
 * once, in the constructor, and keeps them in public fields. The same fields are then written out
 * in several shapes: nested or flat JSON, an ampersand-joined text line, or a string map. The
 * constructor does not set netType and resourceId, so callers must assign them before serializing.
 * getUDID computes a stable per-install identifier and caches it both in the field and in a
 * private SharedPreferences file, so later instances reuse the stored value.
 */
package com.caldavel.gmsupersdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class Bean {
         /**
          * Preference key and file name used by getUDID; instance field initializers run before
          * the constructor body, so both are set when the constructor calls getUDID.
          */
         protected final String PREFS_DEVICE_ID = "gank_device_id";
         protected final String PREFS_FILE = "gank_device_id.xml";
	/**
	 * Defaults to 1 and is sent as-is unless a caller changes it; netType and resourceId stay null
	 * and 0 until assigned.
	 */
	public int operation = 1;
	public String IMEI; 
	public String IMSI;
	public String mac;
	public String mode;
	public String sdk;
	public String yxVerion;
	public String productVersion="4.0";
	public String channel_id; 
	public String product = "qipa_sdk";
	public String netType;

	public int resourceId;

	public String udid;

	/**
	 * Every getter here except getUDID is static and swallows its own failures into a fallback
	 * string, so construction does not fail on a missing service or permission.
	 */
	public Bean(Context context) {
		IMEI = getImei(context);
		IMSI = getImsi(context);
		mode = getMode();
		sdk = getSdk();
		yxVerion = getYxVersion(context);
		mac = getLocalMacAddress(context);
		channel_id = getChannelId(context);
		udid = getUDID(context);
	}

	public String getProductVersion() {
		return productVersion;
	}

	public static String getImei(Context context) {
		String ret = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception from the telephony service is ignored, leaving ret null so the check
			// below substitutes "unknown".
			ret = tm.getDeviceId();
		} catch (Exception e) {
		}

		if (ret == null || ret.length() == 0) {
			ret = "unknown";
		}

		return ret;
	}

	public static String getImsi(Context context) {
		String ret = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			ret = tm.getSubscriberId();
		} catch (Exception e) {
		}

		// Same fallback as getImei: null, empty or failed lookups all become "unknown".
		if (ret == null || ret.length() == 0) {
			ret = "unknown";
		}

		return ret;
	}

	public static String getMode() {
		return Build.MODEL;
	}

	public static String getSdk() {
		return Build.VERSION.RELEASE;
	}

	public static String getYxVersion(Context context) {
		String yxVersion = "unknown";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// A missing or empty versionName and a failed package lookup both end at "unknown";
			// only the lookup failure prints a stack trace.
			yxVersion = pi.versionName;

			if (yxVersion == null || yxVersion.length() <= 0) {
				yxVersion = "unknown";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return yxVersion;
	}

	public static int getYxVersionCode(Context context) {
		int yxVersion = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// Stays 0 if the package lookup throws.
			yxVersion = pi.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return yxVersion;
	}

	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			return info.getMacAddress();
		} catch (Exception e) {
			// This literal is returned only when an exception is thrown; whatever getMacAddress
			// returns is passed through unchanged.
			return "unkown";
		}
	}

	public static String getChannelId(Context context) {
		// Read from the manifest meta-data entry "QP_CHANNEL"; an empty value is replaced with
		// "default".
		String cid = getCustemMetaDataValue(context, "QP_CHANNEL");
		if (cid == null || cid.length() == 0) {
			cid = "default";
		}
		return cid;
	}

	private static String getCustemMetaDataValue(Context context, String name) {
		String ret = "default";
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				if (info.metaData != null) {
					Object value = info.metaData.get(name);
					// If the key is absent, value is null and toString throws a
					// NullPointerException that the catch swallows, so ret stays "default"; a
					// numeric entry such as 123 comes back as "123".
					ret = value.toString();
				}
			}
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Device fields go under "stat" and the caller's name/value pair sits beside it; org.json
	 * drops a key whose value is null, so an unset netType yields no "net_type", and any
	 * JSONException returns null.
	 */
	public String toJsonString(String name, String value) {
		try {
			JSONObject json = new JSONObject();
			JSONObject stat = new JSONObject();
			stat.put("imei", IMEI);
			stat.put("imsi", IMSI);
			stat.put("net_type", netType);
			stat.put("mode", mode);
			stat.put("sdk", sdk);
			stat.put("productVersion", productVersion);
			stat.put("mac", mac);
			stat.put("cid", channel_id);
			stat.put("product", product);
			stat.put("operation", operation);
			stat.put("resourceId", resourceId);
			json.put("stat", stat);
			json.put(name, value);
			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Flat form of the same fields, with no "stat" wrapper and no extra pair.
	 */
	public String toJsonString() {
		try {
			JSONObject json = new JSONObject();
			json.put("imei", IMEI);
			json.put("imsi", IMSI);
			json.put("net_type", netType);
			json.put("mode", mode);
			json.put("sdk", sdk);
			json.put("productVersion", productVersion);
			json.put("mac", mac);
			json.put("cid", channel_id);
			json.put("product", product);
			json.put("operation", operation);
			json.put("resourceId", resourceId);

			return json.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Values are not URL-encoded, and a null field prints as text, e.g. "net_type=null" when
	 * netType is unset; the keys here differ from the JSON ones ("system_version", "sdk_version").
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("mode=").append(mode).append("&");
		sb.append("imei=").append(IMEI).append("&");
		sb.append("net_type=").append(netType).append("&");
		sb.append("system_version=").append(sdk).append("&");
		sb.append("sdk_version=").append(productVersion).append("&");
		sb.append("mac=").append(mac);
		return sb.toString();
	}

	/**
	 * Returns a fresh map; IMSI, channel_id and resourceId are left out, and null fields are
	 * stored as null values.
	 */
	public HashMap<String, String> toMap() {
		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("imei", IMEI);
		hm.put("net_type", netType);
		hm.put("mode", mode);
		hm.put("sdk", sdk);
		hm.put("productVersion", productVersion + "");
		hm.put("mac", mac);
		hm.put("product", product);
		hm.put("operation", operation + "");
		return hm;
	}

	/**
	 * Writes into and returns the caller's map, overwriting any same-named keys, and uses
	 * "version" rather than "productVersion".
	 */
	public HashMap<String, String> toMap(HashMap<String, String> hm) {
		hm.put("imei", IMEI);
		hm.put("net_type", netType);
		hm.put("mode", mode);
		hm.put("sdk", sdk);
		hm.put("version", productVersion + "");
		hm.put("mac", mac);
		hm.put("product", product);
		hm.put("operation", operation + "");
		return hm;
	}

	/**
	 * Synchronized so concurrent callers share one computation; a value already saved in
	 * preferences always wins over recomputing.
	 */
	public synchronized String getUDID(Context context) {
		if (udid == null) {
			if (udid == null) {
				final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				final String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id != null) {
					// Use the ids previously computed and stored in the
					// prefs file
					udid = id;
				} else {

					final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

					// Use the Android ID unless it's broken, in which case
					// fallback on deviceId,
					// unless it's not available, then fallback on a random
					// number which we store
					// to a prefs file
					try {
						// A null Android ID or the one excluded literal is treated as unusable;
						// otherwise nameUUIDFromBytes gives the same UUID for the same ID on every
						// call.
						if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
							udid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
						} else {
							final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
							// With no device ID, a random UUID is used; it is saved below, so it
							// stays stable across launches.
							udid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
						}

						// Write the value out to the prefs file
						prefs.edit().putString(PREFS_DEVICE_ID, udid).commit();
					} catch (UnsupportedEncodingException e) {
						// The checked encoding exception is rethrown unchecked, so getUDID does
						// not declare it.
						throw new RuntimeException(e);
					}
				}
			}
	}
		return udid;
	}
}
