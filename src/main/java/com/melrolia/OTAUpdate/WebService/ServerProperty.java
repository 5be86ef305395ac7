/*
 * Keeps the server endpoint in private SharedPreferences and supplies fixed SOAP credentials. The
 * entry URL falls back to a default until one is stored. Storing one also raises a flag for each
 * login instance in a static map. IsURLUpdated reads that flag and ResetURLUpdated clears it, so
 * each instance notices the change and logs in again from the new URL. The last login URL is
 * stored separately.
 */
package com.melrolia.OTAUpdate.WebService;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.OTAUpdate.CDAHandler;

import java.util.HashMap;

/**
 * @brief server settings: SOAP namespace, account, entry server URL and login URL
 *
 * The entry URL is a base ending in "/"; the Login service is <base>Login.asmx. It is kept in the
 * app's preferences, and its default comes from CDAHandler.GetServerURL.
 */
public class ServerProperty {
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String USER_ID = "OTADevice";
	private static final String PASSWORD = "OTAPassword1";
	private static final String DEFAULT_SERVER_URL = "http://localhost/";
	private static final String LOGIN_SERVICE = "Login.asmx";
	private static final String PREFERENCE_NAME = "ServerProperty";
	/**
	 * These key strings are written to preferences as they are; changing one would make values
	 * saved under the old key unreadable.
	 */
	private static final String KEY_ENTRY_URL = "EnrtyServerURL";
	private static final String KEY_URL_SET = "ServerURLSet";
	private static final String KEY_LAST_LOGIN_URL = "LastLoginURL";
	// per instance ("Instance", "ApkInstance"): true = log in again from the entry URL
	private static HashMap<String, Boolean> m_mapURLUpdated = new HashMap<String, Boolean>();

	/**
	 * @brief SOAP namespace, ending with its separator
	 */
	public static String GetNamespace() {
		return NAMESPACE;
	}

	public static String GetUserID() {
		return USER_ID;
	}

	public static String GetPassword() {
		return PASSWORD;
	}

	/**
	 * @brief entry server URL: the base when blBase is true, else the Login service URL
	 */
	public static String GetEnrtyServerURL(Context context, boolean blBase) {
		String strURL = GetPreferences(context).getString(KEY_ENTRY_URL, null);
		// The default is computed only when nothing is stored, so a stored URL always wins.
		if (strURL == null)
			strURL = GetDefaultEnrtyServerURL(context);
		// A stored base already ends in "/", so the Login URL is the base followed directly by
		// Login.asmx.
		return blBase ? strURL : strURL + LOGIN_SERVICE;
	}

	/**
	 * @brief store the entry URL; blDefault is true when it is the reset to the default. The next
	 *        Login of every instance then starts from this URL.
	 */
	public static void SetEnrtyServerURL(Context context, String strURL, boolean blDefault) {
		// strURL must not be null. Without the added slash, the service name would be joined
		// straight onto the last path segment.
		if (!strURL.endsWith("/"))
			strURL += "/";
		// commit writes synchronously, so the new URL can be read before the flags below are
		// raised. The "set" flag is stored as the inverse of blDefault.
		GetPreferences(context).edit().putString(KEY_ENTRY_URL, strURL).putBoolean(KEY_URL_SET, !blDefault).commit();
		// Only these two instance names are flagged; any other instance name is left as it was.
		NeedURLUpdate("Instance");
		NeedURLUpdate("ApkInstance");
	}

	public static String GetDefaultEnrtyServerURL(Context context) {
		return CDAHandler.GetServerURL(context, DEFAULT_SERVER_URL);
	}

	public static boolean HasServerURL(Context context) {
		// True for any stored URL, including a reset to the default, unlike IsServerURLSet.
		return GetPreferences(context).contains(KEY_ENTRY_URL);
	}

	/**
	 * @brief true when the stored entry URL was given by the user, an intent or a test
	 */
	public static boolean IsServerURLSet(Context context) {
		return GetPreferences(context).getBoolean(KEY_URL_SET, false);
	}

	public static String GetLastLoginURL(Context context) {
		// Gives an empty string, not null, when no login URL has been stored.
		return GetPreferences(context).getString(KEY_LAST_LOGIN_URL, "");
	}

	public static void SetLastLoginURL(Context context, String strURL) {
		GetPreferences(context).edit().putString(KEY_LAST_LOGIN_URL, strURL).commit();
	}

	public static synchronized boolean IsURLUpdated(String strInstance) {
		// An instance that was never flagged, or was reset, reads as false. The map methods are
		// synchronized because the static HashMap is shared state and is not synchronized itself.
		return Boolean.TRUE.equals(m_mapURLUpdated.get(strInstance));
	}

	public static synchronized void ResetURLUpdated(String strInstance) {
		m_mapURLUpdated.put(strInstance, false);
	}

	public static synchronized void NeedURLUpdate(String strInstance) {
		m_mapURLUpdated.put(strInstance, true);
	}

	private static SharedPreferences GetPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
