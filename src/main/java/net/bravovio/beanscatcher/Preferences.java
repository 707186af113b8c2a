/*
 * Persists app state in the default SharedPreferences through static getter and setter pairs, each
 * pair reading and writing one key. Values that belong to one podcast or episode use a prefix plus
 * an underscore and an identifier, so setPosition(context, 42, 1500) writes
 * PREFERENCE_KEY_POSITION_42. The previous-* and wifi keys hold one global value that each set
 * overwrites. Every setter uses apply(), which updates the in-memory map at once and writes to
 * disk in the background, so a get right after a set already sees the new value. Missing keys read
 * as an empty string or 0, except the maximum position, which reads as 100.
 */
package net.bravovio.beanscatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
	/**
	 * Private key prefixes, reached only through the methods below; changing any of these strings
	 * orphans values already saved under the old key.
	 */
	private static final String PREFERENCE_KEY_XML = "PREFERENCE_KEY_XML";
	private static final String PREFERENCE_KEY_ETAG = "PREFERENCE_KEY_ETAG";
	private static final String PREFERENCE_KEY_PREVIOUS_IDENTIFIER = "PREFERENCE_KEY_PREVIOUS_IDENTIFIER";
	private static final String PREFERENCE_KEY_PREVIOUS_ID = "PREFERENCE_KEY_PREVIOUS_ID";
	private static final String PREFERENCE_KEY_PREVIOUS_POSITION = "PREFERENCE_KEY_PREVIOUS_POSITION";
	private static final String PREFERENCE_KEY_POSITION = "PREFERENCE_KEY_POSITION";
	private static final String PREFERENCE_KEY_MAX_POSITION = "PREFERENCE_KEY_MAX_POSITION";

	/**
	 * Public keys for settings, exposed so other code can use them directly; the NOTIFY, SHOW and
	 * DOWNLOAD keys already end in an underscore.
	 */
	public static final String PREFERENCE_KEY_SETTINGS_LED = "PREFERENCE_KEY_SETTINGS_LED";
	public static final String PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC = "PREFERENCE_KEY_SETTINGS_SAVE_PUBLIC";
	public static final String PREFERENCE_KEY_PREVIOUS_WIFI_STATE = "PREFERENCE_KEY_PREVIOUS_WIFI_STATE";
	public static final String PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST = "PREFERENCE_KEY_SETTINGS_NOTIFY_PODCAST_";
	public static final String PREFERENCE_KEY_SETTINGS_SHOW_PODCAST = "PREFERENCE_KEY_SETTINGS_SHOW_PODCAST_";
	public static final String PREFERENCE_KEY_SETTINGS_DOWNLOAD_PODCAST = "PREFERENCE_KEY_SETTINGS_DOWNLOAD_PODCAST_";
	public static final String PREFERENCE_KEY_SETTINGS_REVERSE_PLAYBACK_ORDER = "PREFERENCE_KEY_SETTINGS_REVERSE_PLAYBACK_ORDER";
	public static final String PREFERENCE_KEY_SETTINGS_AUTOMATIC_PLAYBACK = "PREFERENCE_KEY_SETTINGS_AUTOMATIC_PLAYBACK";


	/**
	 * Caches a feed's XML under a key built from the identifier, so identifier abc gives
	 * PREFERENCE_KEY_XML_abc; getXml returns an empty string when nothing was stored.
	 */
	public static void setXml(Context context, String identifier, String xml) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putString(PREFERENCE_KEY_XML + "_" + identifier, xml).apply();
	}

	public static String getXml(Context context, String identifier) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(PREFERENCE_KEY_XML + "_" + identifier, "");
	}

	/**
	 * Stores the ETag for the same identifier as the XML, under a separate prefix; an empty string
	 * from getETag means none has been stored.
	 */
	public static void setETag(Context context, String identifier, String eTag) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putString(PREFERENCE_KEY_ETAG + "_" + identifier, eTag).apply();
	}

	public static String getETag(Context context, String identifier) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(PREFERENCE_KEY_ETAG + "_" + identifier, "");
	}

	/**
	 * Single global value: only the last identifier set is kept.
	 */
	public static void setPreviousFragmentIdentifier(Context context, String identifier) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putString(PREFERENCE_KEY_PREVIOUS_IDENTIFIER, identifier).apply();
	}

	public static String getPreviousFragmentIdentifier(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(PREFERENCE_KEY_PREVIOUS_IDENTIFIER, "");
	}

	/**
	 * Like the previous identifier, this is one global int; getPreviousId yields 0 until something
	 * has been stored.
	 */
	public static void setPreviousId(Context context, int id) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putInt(PREFERENCE_KEY_PREVIOUS_ID, id).apply();
	}

	public static int getPreviousId(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(PREFERENCE_KEY_PREVIOUS_ID, 0);
	}

	public static void setPreviousPosition(Context context, int position) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putInt(PREFERENCE_KEY_PREVIOUS_POSITION, position).apply();
	}

	public static int getPreviousPosition(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(PREFERENCE_KEY_PREVIOUS_POSITION, 0);
	}

	/**
	 * Keyed by an int identifier, which the item adapter supplies as the episode id; an id never
	 * stored reads back as position 0.
	 */
	public static void setPosition(Context context, int identifier, int position) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putInt(PREFERENCE_KEY_POSITION + "_" + identifier, position).apply();
	}

	public static int getPosition(Context context, int identifier) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(PREFERENCE_KEY_POSITION + "_" + identifier, 0);
	}

	/**
	 * Uses the same per-id scheme under its own prefix; the default of 100, together with a
	 * position of 0, describes an untouched bar at 0 out of 100.
	 */
	public static void setMaxPosition(Context context, int identifier, int position) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putInt(PREFERENCE_KEY_MAX_POSITION + "_" + identifier, position).apply();
	}

	public static int getMaxPosition(Context context, int identifier) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getInt(PREFERENCE_KEY_MAX_POSITION + "_" + identifier, 100);
	}

	/**
	 * Holds one string despite the parameter name identifier; it is stored under a fixed key with
	 * no suffix and reads back empty until set.
	 */
	public static void setPreviousWifiState(Context context, String identifier) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		sharedPref.edit().putString(PREFERENCE_KEY_PREVIOUS_WIFI_STATE, identifier).apply();
	}

	public static String getPreviousWifiState(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getString(PREFERENCE_KEY_PREVIOUS_WIFI_STATE, "");
	}
}
