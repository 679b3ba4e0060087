/*
 * Static helpers with no shared state apart from the per-installation id stored in preferences.
 * They cover toasts, keypad conversion of phone numbers, a device name, and a device description
 * map for event parameters, which is built on getDeviceName. There is also a check for reflected
 * activity methods. getUUIDForDevice reads App.getContext(), so the application context must be
 * available before it is called.
 */
package com.caltavik.android.core.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.caltavik.android.cfgmgr.CfgMgr;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * Small helpers shared by the screens and services.
 */
public class Util {

	private static final String DEVICE_UUID_KEY = "deviceUUID";

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces each letter with its telephone keypad digit, so "1-800-FIX-LINE" becomes
	 * "1-800-349-5463". Other characters are kept.
	 */
	public static String convertPhoneLettersToNumbers(String phone) {
		final String keypad = "22233344455566677778889999";
		StringBuilder digits = new StringBuilder(phone.length());
		for (char c : phone.toCharArray()) {
			char upper = Character.toUpperCase(c);
			// Each letter indexes the keypad string by its distance from 'A'. For 'F', 'F' - 'A'
			// is 5 and charAt(5) is '3'. Lower case is folded first, so 'f' gives the same digit,
			// while digits, dashes and spaces pass through unchanged.
			digits.append(upper >= 'A' && upper <= 'Z' ? keypad.charAt(upper - 'A') : c);
		}
		return digits.toString();
	}

	/**
	 * Android 5.0 (API 21), the app's minimum, enables TLS 1.2 by default, so the builder is
	 * returned unchanged.
	 */
	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder builder) {
		return builder;
	}

	/**
	 * Manufacturer and model, with the manufacturer left out when the model already names it.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Both sides are lower-cased, so maker "Abc" with model "ABC 1" gives just "ABC 1", while
		// model "Z 2" gives "Abc Z 2".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * A random id made on first use and kept in the "settings" preferences, so it stays the same
	 * for this installation.
	 */
	public static UUID getUUIDForDevice() {
		SharedPreferences sp = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
		String uuid = sp.getString(DEVICE_UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit() writes synchronously, so the new id is already stored when it is returned.
			// Later calls then read it back instead of making another.
			sp.edit().putString(DEVICE_UUID_KEY, uuid).commit();
		}
		return UUID.fromString(uuid);
	}

	/**
	 * Event parameters that describe the device and app version.
	 */
	public static Map<String, String> getDeviceInfo() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("Device", getDeviceName());
		info.put("OS", CfgMgr.OS_NAME);
		info.put("App Version", String.valueOf(CfgMgr.APP_VERSION));
		return info;
	}

	/**
	 * True when the method, looked up on an activity's class, is declared below Activity, that is
	 * when the activity's own classes override it.
	 */
	public static boolean isMethodOverriden(Method method) {
		// Both checks are needed. A method declared on Activity itself gives false, and so does
		// one declared outside the Activity hierarchy, such as on Object.
		return Activity.class.isAssignableFrom(method.getDeclaringClass())
				&& method.getDeclaringClass() != Activity.class;
	}
}
