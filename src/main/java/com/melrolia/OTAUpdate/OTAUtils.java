/*
 * Keeps the OTA updater's settings and run-time status in two SharedPreferences stores behind one
 * shared instance, and holds the intent actions, extras, status codes and preference keys the
 * other components exchange. The check schedule runs in a fixed order: writeLastCheckingTime
 * stamps the current minute, then writeNextCheckingTime adds the interval chosen by
 * getCheckIntervalIdx and passes the result either to a framework broadcast or to an AlarmManager
 * alarm. The storage helpers first sync the chosen storage index to RecoveryControl, then test
 * free space against the update package. The download-setting helpers reload label and value
 * arrays from resources and prune the entries for networks the device lacks.
 */
package com.melrolia.OTAUpdate;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Apart from the constant tables, one instance carries the context and the two preference stores.
 * Its synchronized write helpers lock that same instance, which is the monitor writeCheckingTime
 * and getNextCheckingTime lock explicitly.
 */
public class OTAUtils {
	public static final String TAG = "OTAUpdate";
	public static final boolean DBG = true;
	static final boolean DBG_COMPLETE = false;
	public static final String FIRMWARE_FILE_NAME = "firmware.nb0";
	static final String STORAGE_SERVICE = "storage";
	static final int STORAGE_SDCARD = 1;
	static final int STORAGE_CACHE = 2;
	public static long m_lProgressScale = 1024;
	
	/**
	 * Intent extras are looked up by these string values, not by the Java names, so the sending
	 * and receiving sides must use the same value. EXTRA_APK_ACTION's value ends in a space, and a
	 * literal without that space will not match it.
	 */
	public static final String EXTRA_ACTION = "EXTRA_ACTION";
	static final String EXTRA_INDEX = "EXTRA_INDEX";
	static final String EXTRA_START_DOWNLOAD = "EXTRA_START_DOWNLOAD";
	static final String EXTRA_PROGRESS = "EXTRA_PROGRESS";
	static final String EXTRA_TOTALSIZE = "EXTRA_TOTALSIZE";
	static final String EXTRA_NETWORK_TYPE = "EXTRA_NETWORK_TYPE";
	static final String EXTRA_BATTERY_LEVEL = "EXTRA_BATTERY_LEVEL";
	static final String EXTRA_STATUS = "EXTRA_STATUS";
	static final String EXTRA_INTERNET = "EXTRA_INTERNET";
	static final String EXTRA_RESUME = "EXTRA_RESUME";
	static final String EXTRA_SENDER = "EXTRA_SENDER";
	static final String EXTRA_OTA_NEXT_CHECK_TIME = "EXTRA_OTA_NEXT_CHECK_TIME";

	public static final String EXTRA_APK_ID = "EXTRA_APK_ID";	
	public static final String ACTION_SET = "ACTION_SET";
	public static final String ACTION_REMOVE = "ACTION_REMOVE";
	public static final String ACTION_NONE = "ACTION_NONE";
	public static final String PARAMETER_RESOURCEID = "PARAMETER_RESOURCEID";
	public static final String PARAMETER_TOTALSIZE = "PARAMETER_TOTALSIZE";
	public static final String PARAMETER_ORDER = "PARAMETER_ORDER";
	public static final String PARAMETER_INSTALLEDTIME = "PARAMETER_INSTALLEDTIME";
	public static final String PARAMETER_APKLABEL = "PARAMETER_APKLABEL";
	public static final String PARAMETER_STATUS = "PARAMETER_STATUS";
	static final String SENDER_SERVERPUSH_INSTALL = "SENDER_SERVERPUSH_INSTALL";
	static final String SENDER_CHECK_BACKGROUND = "SENDER_CHECK_BACKGROUND";
		
	/**
	 * KEY_AUTO_UPDATE, KEY_WIFI_ONLY, KEY_ONLY_ENABLED, KEY_REMOTE_CHECK_INTERVAL and the legacy
	 * KEY_DOWNLOAD_SETTING and KEY_CHECK_INTERVAL are read from pkgSharedPref. KEY_STATUS,
	 * KEY_DOWNLOADED_*, KEY_UPGRADE_FROM_VERSION, KEY_EXPECTED_FILE_SIZE and KEY_FROM_APK_VERSION
	 * are read from statusSharedPref.
	 */
	static final String KEY_AUTO_UPDATE = "auto_update";
	static final String KEY_MANUAL_DOWNLOAD_SETTING = "manual_download_setting_key";	
	static final String KEY_WIFI_ONLY = "wifi_only";
	static final String WIMAX_STATE_CHANGED_ACTION = "android.net.wimax.STATE_CHANGED";
	static final String WIMAX_STATUS_CHANGED_ACTION = "android.net.wimax.WIMAX_STATUS_CHANGED";
	
	static final String KEY_SERVER_PUSH = "server_push_list_key";
	static final String KEY_PREF_SCREEN = "pref_screen";
	static final String KEY_ONLY_ENABLED = "only_enabled_key";
	static final String KEY_STATUS = "status";
	static final String KEY_UPGRADE_FROM_VERSION= "KEY_UPGRADE_FROM_VERSION";
	static final String KEY_DOWNLOADED_FILE_VERSION = "KEY_DOWNLOADED_FILE_VERSION";
	static final String KEY_EXPECTED_FILE_SIZE = "KEY_EXPECTED_FILE_SIZE";
	static final String KEY_FROM_APK_VERSION = "KEY_FROM_APK_VERSION";
	
	static final String KEY_DOWNLOADED_COMPLETE = "KEY_DOWNLOADED_COMPLETE";
	static final String KEY_OTA_ACTIVITY_ALIVE = "KEY_OTA_ACTIVITY_ALIVE";
	static final String KEY_CATEGORY_SETTING = "category_setting_key";
	static final String KEY_CHECK_STATUS = "check_status_key";
	static final String KEY_CHECK_INTERVAL= "check_interval_key";
	static final String KEY_CHECK_NOW = "check_now";
	static final String KEY_DOWNLOAD_SETTING = "download_setting_key";
	static final String KEY_PRE_SERVER_PUSH = "server_pre_push_list_key";
	static final String KEY_REMOTE_CHECK_INTERVAL = "remote_check_interval_key";
	static final String KEY_AUTO_DOWNLOAD = "auto_download_key";
	static final String ACTION_DOWNLOADING_PROGRESS_ACTIVITY = "ACTION_DOWNLOADING_PROGRESS_ACTIVITY";
	static final String ACTION_CHECK_PACKAGE_SERVICE = "ACTION_CHECK_PACKAGE_SERVICE";
	static final String ACTION_DETERMINE_STORAGE_SERVICE = "ACTION_DETERMINE_STORAGE_SERVICE";
	static final String ACTION_DOWNLOAD_COMPLETE_SERVICE = "ACTION_DOWNLOAD_COMPLETE_SERVICE";
	static final String ACTION_DOWNLOAD_COMPLETE_ACTIVITY = "ACTION_DOWNLOAD_COMPLETE_ACTIVITY";
	static final String ACTION_UPDATE_DOWNLOADING_PROGRESS_SERVICE = "ACTION_UPDATE_DOWNLOADING_PROGRESS_SERVICE";
	static final String ACTION_CANCEL_DOWNLOAD_SERVICE = "ACTION_CANCEL_DOWNLOAD_SERVICE";
	static final String ACTION_CANCEL_DOWNLOAD_ACTIVITY = "ACTION_CANCEL_DOWNLOAD_ACTIVITY";
	static final String ACTION_CANCEL_DOWNLOAD_UPDATE_ACTIVITY = "ACTION_CANCEL_DOWNLOAD_UPDATE_ACTIVITY";
	static final String ACTION_VERIFY_FILE_PASS_SERVICE = "ACTION_VERIFY_FILE_PASS_SERVICE";
	static final String ACTION_VERIFY_FILE_SERVICE = "ACTION_VERIFY_FILE_SERVICE";
	static final String ACTION_VERIFY_FILE_ACTIVITY = "ACTION_VERIFY_FILE_ACTIVITY";
	static final String ACTION_UNZIP_FILE_SERVICE = "ACTION_UNZIP_FILE_SERVICE";
	static final String ACTION_UNZIP_FILE_ACTIVITY = "ACTION_UNZIP_FILE_ACTIVITY";
	static final String ACTION_UPDATE_COMPLETE_SERVICE = "ACTION_UPDATE_COMPLETE_SERVICE";
	static final String ACTION_UPDATE_COMPLETE_ACTIVITY = "ACTION_UPDATE_COMPLETE_ACTIVITY";
	static final String ACTION_DOWNLOAD_FAIL_SERVICE = "ACTION_DOWNLOAD_FAIL_SERVICE";
	static final String ACTION_DOWNLOAD_FAIL_ACTIVITY = "ACTION_DOWNLOAD_FAIL_ACTIVITY";
	static final String ACTION_UNZIP_FAIL_ACTIVITY = "ACTION_UNZIP_FAIL_ACTIVITY";
	static final String ACTION_VERIFY_FAIL_ACTIVITY = "ACTION_VERIFY_FAIL_ACTIVITY";
	static final String ACTION_UPDATE_DOWNLOADING_PROGRESS_ACTIVITY = "ACTION_UPDATE_DOWNLOADING_PROGRESS_ACTIVITY";
	static final String ACTION_CHECK_UPDATEZIP_SERVICE = "ACTION_CHECK_UPDATEZIP_SERVICE";
	static final String ACTION_READY_INSTALL_UPDATE = "ACTION_READY_INSTALL_UPDATE";
	static final String ACTION_UPDATE_CHECKING_TIME = "ACTION_UPDATE_CHECKING_TIME";
	static final String ACTION_UPDATE_SERVER_NOTICE = "ACTION_UPDATE_SERVER_NOTICE";
	static final String ACTION_CHECKING_SERVICE = "ACTION_CHECKING_SERVICE";
	static final String ACTION_CHECKING_ACTIVITY = "ACTION_CHECKING_ACTIVITY";
	static final String ACTION_CHECKING_LOCAL_SERVICE = "ACTION_CHECKING_LOCAL_SERVICE";
	static final String ACTION_POST_CHECKING_SERVICE = "ACTION_POST_CHECKING_SERVICE";
	static final String ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY = "ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY";
	static final String ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY = "ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY";
	static final String ACTION_DISMISS_VERIFY_DIALOG_ACTIVITY = "ACTION_DISMISS_VERIFY_DIALOG_ACTIVITY";
	static final String ACTION_DISMISS_UNZIP_DIALOG_ACTIVITY = "ACTION_DISMISS_UNZIP_DIALOG_ACTIVITY";
	static final String ACTION_SHOW_REBOOT_FAIL_SERVICE = "ACTION_SHOW_REBOOT_FAIL_SERVICE";
	static final String ACTION_STOP_SERVICE = "ACTION_STOP_SERVICE";
	static final String ACTION_STOP_OTAACTIVITY = "ACTION_STOP_OTAACTIVITY";
	static final String ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY = "ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY";
	static final String ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY = "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY";
	static final String ACTION_NO_SD_CARD_ACTIVITY = "ACTION_NO_SD_CARD_ACTIVITY";
	static final String ACTION_BATTERY_TOO_LOW_ACTIVITY = "ACTION_BATTERY_TOO_LOW_ACTIVITY";
	static final String ACTION_NETWORK_CONNECTED_SERVICE = "ACTION_NETWORK_CONNECTED_SERVICE";
	static final String ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE = "ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE";
	static final String ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE = "ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE";
	static final String ACTION_START_DOWNLOAD_SERVICE = "ACTION_START_DOWNLOAD_SERVICE";
	static final String ACTION_START_DOWNLOAD_ACTIVITY = "ACTION_START_DOWNLOAD_ACTIVITY";
	static final String ACTION_PAUSE_DOWNLOAD_SERVICE = "ACTION_PAUSE_DOWNLOAD_SERVICE";
	static final String ACTION_RESUME_DOWNLOAD_SERVICE = "ACTION_RESUME_DOWNLOAD_SERVICE";
	static final String ACTION_UNABLE_TO_CONNECT_ACTIVITY = "ACTION_UNABLE_TO_CONNECT_ACTIVITY";
	static final String ACTION_SHOW_DOWNLOAD_SETTING_ACTIVITY = "ACTION_SHOW_DOWNLOAD_SETTING_ACTIVITY";
	static final String ACTION_CHECK_APPOTA_AVALIABLE_ACTIVITY = "ACTION_CHECK_APPOTA_AVALIABLE_ACTIVITY";
	static final String ACTION_CHECK_APPOTA_SERVICE = "ACTION_CHECK_APPOTA_SERVICE";
	static final String ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE = "ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE";
	static final String ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY = "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY";
	static final String ACTION_REMIND_SERVICE = "ACTION_REMIND_SERVICE";
	static final String ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE = "ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE";
	static final String ACTION_SEND_PACKAGEINFO_SERVICE = "ACTION_SEND_PACKAGEINFO_SERVICE";
	static final String ACTION_START_UPDATE_ACTIVITY = "ACTION_START_UPDATE_ACTIVITY";
	static final String ACTION_SYNC_STATUS_ACTIVITY = "ACTION_SYNC_STATUS_ACTIVITY";
	static final String ACTION_DOWNLOAD_SETTING_SERVICE = "ACTION_DOWNLOAD_SETTING_SERVICE";
	static final String ACTION_DELETE_UPDATE_SERVICE = "ACTION_DELETE_UPDATE_SERVICE";
	static final String ACTION_SYNC_OTA_NEXT_CHECK_TIME = "ACTION_SYNC_OTA_NEXT_CHECK_TIME";
	public static final String ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE = "ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE";
	static final String ACTION_SEND_UNSENDED_REPORT = "ACTION_SEND_UNSENDED_REPORT";
	static final String ACTION_SEND_UNSENDED_CHECKREPORT = "ACTION_SEND_UNSENDED_CHECKREPORT";
	static final String ACTION_SEND_NONOTAAPK_REPORT_SERVICE = "ACTION_SEND_NONOTAAPK_REPORT_SERVICE";
	static final String ACTION_SEND_UNSEND_APP_REPORT_SERVICE = "ACTION_SEND_UNSEND_APP_REPORT_SERVICE";
	public static final String ACTION_CHECK_APKWORKSTATUS_SERVICE = "ACTION_CHECK_APKWORKSTATUS_SERVICE";
	static final String ACTION_CHECK_AVAILABLE_SPACE_SERVICE = "ACTION_CHECK_AVAILABLE_SPACE_SERVICE";
	static final String ACTION_DOWNLOADING_PROGRESS_SERVICE = "ACTION_DOWNLOADING_PROGRESS_SERVICE";
	static final String ACTION_DATA_FEE_WARNING_SERVICE = "ACTION_DATA_FEE_WARNING_SERVICE";
	static final String ACTION_DATA_FEE_WARNING_ACTIVITY = "ACTION_DATA_FEE_WARNING_ACTIVITY";
	public static final String ACTION_CHECK_APK_REBOOT_SERVICE = "ACTION_CHECK_APK_REBOOT_SERVICE";
	static final String ACTION_MEDIA_MOUNTED_CHECK_SERVICE ="ACTION_MEDIA_MOUNTED_CHECK_SERVICE";
	static final String ACTION_WIFIONLY_CHECK_SERVICE = "ACTION_WIFIONLY_CHECK_SERVICE";
	static final String ACTION_SERVERPUSH_INSTALL_SERVICE = "ACTION_SERVERPUSH_INSTALL_SERVICE";
	static final String ACTION_SERVERPUSH_INSTALL_ACTIVITY = "ACTION_SERVERPUSH_INSTALL_ACTIVITY";	
	public static final String ACTION_APK_REINITIAL_LIST_SERVICE = "ACTION_APK_REINITIAL_LIST_SERVICE";
	static final String ACTION_APK_CANCEL_SERVICE = "ACTION_APK_CANCEL_SERVICE";
	static final String ACTION_APK_REFRESH_SERVICE = "ACTION_APK_REFRESH_SERVICE";
	static final String ACTION_APK_INSTALL_SERVICE = "ACTION_APK_INSTALL_SERVICE";
	static final String ACTION_APK_DOWNLOAD_SERVICE = "ACTION_APK_DOWNLOAD_SERVICE";
	static final String ACTION_APK_START_NEXT_SERVICE = "ACTION_APK_START_NEXT_SERVICE";
	static final String ACTION_SDCARD_REMOVED_SERVICE = "ACTION_SDCARD_REMOVED_SERVICE";
	static final String ACTION_ROAMING_RESTRICTION_ACTIVITY = "ACTION_ROAMING_RESTRICTION_ACTIVITY"; 
	static final String ACTION_REMOVE_SD_CARD_ACTIVITY = "ACTION_REMOVE_SD_CARD_ACTIVITY";
	static final String ACTION_CHECK_APKUPDATEWROKING_SERVICE = "ACTION_CHECK_APKUPDATEWROKING_SERVICE";
	static final String ACTION_BEFORE_APPDETAILACTIVITY_SERVICE = "ACTION_BEFORE_APPDETAILACTIVITY_SERVICE";
	public static final String ACTION_AFTER_START_DOWNLOAD_SERVICE = "ACTION_AFTER_START_DOWNLOAD_SERVICE";
	public static final String ACTION_AFTER_START_DOWNLOADAPK_SERVICE = "ACTION_AFTER_START_DOWNLOADAPK_SERVICE";
	
	static final String ACTION_FLASHTO_SERVICE = "ACTION_FLASHTO_SERVICE";
	
	static final String EXTRA_APK_SIZE = "EXTRA_APK_SIZE";
	static final String EXTRA_APK_VERSION = "EXTRA_APK_VERSION";
	static final String EXTRA_APK_CHANGELOG = "EXTRA_APK_CHANGELOG";
	static final String EXTRA_APK_INFO = "EXTRA_APK_INFO";
	static final String EXTRA_APK_ACTION = "EXTRA_APK_ACTION ";
	static final String EXTRA_APK_STATUS = "EXTRA_APK_STATUS";
	static final String EXTRA_APK_PROGRESSCURRENT = "EXTRA_APK_PROGRESSCURRENT";
	static final String EXTRA_APK_PROGRESSMAX = "EXTRA_APK_PROGRESSMAX";
	static final String EXTRA_APK_RESULT = "EXTRA_APK_RESULT";
	static final String EXTRA_APK_LABEL = "EXTRA_APK_LABEL";
	static final String EXTRA_APK_DESCRIPTION = "EXTRA_APK_DESCRIPTION";
	static final String EXTRA_APK_SCREENSHOT_COUNT = "EXTRA_APK_SCREENSHOT_COUNT";
	static final String ACTION_STORAGE_ENCRYPTED = "ACTION_STORAGE_ENCRYPTED";

	/**
	 * ANDROID_INTENT_ACTION_OTA_UPDATE_INDEX is the request code SetAlarm gives its PendingIntent.
	 * The request code is part of a PendingIntent's identity, so another getBroadcast with the
	 * same action and code would return that same pending intent.
	 */
	static final int ACTION_DOWNLOADING_PROGRESS_SERVICE_INDEX =0;
	static final int ACTION_UNZIP_FILE_SERVICE_INDEX =1;
	static final int ACTION_VERIFY_FILE_SERVICE_INDEX =2;
	static final int ACTION_START_UPDATE_ACTIVITY_INDEX =3;
	static final int ACTION_UPDATE_COMPLETE_SERVICE_INDEX =4;
	static final int ANDROID_INTENT_ACTION_OTA_UPDATE_INDEX =5;
	static final int COM_MELROLIA_C2DMPROXY_INTENT_REGISTER = 6;
	static final int COM_MELROLIA_C2DMPROXY_INTENT_UNREGISTER = 7;	

	static final int ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE_INDEX = -2;
	static final int ACTION_REMIND_SERVICE_INDEX = -3;
	static final int ACTION_DOWNLOAD_COMPLETE_SERVICE_INDEX = -1;	
	static final int ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE_INDEX = -4;
	static final int OTAActivity_INDEX = 1;
	static final int APKActivity_INDEX = 2;
	

	static final int NOTIFICATION_ID = 1;
	static final int NOTIFICATION_ID_UPDATE_COMPLETE = 2;
	static final int NOTIFICATION_ID_UPDATE_FOUND = 3;
	static final int NOTIFICATION_ID_READY_UPDATE = 4;
	static final int NOTIFICATION_ID_READY_UPDATE_WITHOUTDOWNLOAD = 5;	
	static final int NOTIFICATION_ID_APK_UPGRADE = 6;
	static final int NOTIFICATION_ID_APK_REBOOT = 7;
	static final int SYSTEM_UPDATE_SETTINGS_INDEX =0;
	
	/**
	 * Stored as an int under KEY_STATUS in statusSharedPref and read back by GetStatus.
	 * STATUS_NONE is also what GetStatus returns when nothing is stored.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_CHECKING = 1;
	public static final int STATUS_SYSTEM_UPDATE_AVAILABLE = 2;
	public static final int STATUS_DATA_FEE_WARNING = 3;
	public static final int STATUS_START_DOWNLOAD = 4;
	public static final int STATUS_DOWNLOADING_PROGRESS = 5;
	public static final int STATUS_UPDATE_DOWNLOADING_PROGRESS = 6;
	public static final int STATUS_PAUSE_DOWNLOAD = 7;
	public static final int STATUS_DOWNLOAD_COMEPLETE = 8;
	public static final int STATUS_VERIFYING_FILE = 9;
	public static final int STATUS_UNZIPPING_FILE = 10;
	public static final int STATUS_READY_TO_INSTALL = 11;
	public static final int STATUS_CANCEL_DOWNLOAD = 12;
	public static final int STATUS_NETWORK_PAUSE_DOWNLOAD = 13;
	public static final int STATUS_UPGRADE_COMPLETE = 14;
	public static final int STATUS_DOWNLOADINGAPK_PROGRESS = 15;
	public static final int STATUS_NETWORK_PAUSE_DOWNLOADAPK = 16;
	public static final int STATUS_APK_NETWORK_RESUME_CHECK = 17;

	public static final String SENDER_CHECK_FROM_SERVER = "SENDER_CHECK_FROM_SERVER";
	static final String SENDER_CHECK_NOW_MANUAL = "SENDER_CHECK_NOW_MANUAL";
	static final String SENDER_PROGRESS_DIALOG = "SENDER_PROGRESS_DIALOG";

	public static final String REASON_NETWORKERROR = "REASON_NETWORKERROR";
	
	public static final String STATUS_BUSY = "BUSY";
	public static final String STATUS_WAITING = "WAITING";

	/**
	 * Name of the status preference file. In it, LAST_CHECK and NEXT_CHECK hold epoch milliseconds
	 * as longs, and LAST_RESULT, LAST_ERROR and KEY_USING_STORAGE hold ints.
	 */
	static final String SHARED_PREF_STATUS = "STATUS";
	static final String NEXT_CHECK = "NEXT_CHECK";	
	static final String LAST_CHECK = "LAST_CHECK";
	static final String LAST_ERROR = "LAST_ERROR";
	static final String LAST_RESULT = "LAST_RESULT_INT";
	static final String KEY_USING_STORAGE = "KEY_USING_STORAGE";
	static final String KEY_SKIP_CACHE_STORAGE = "KEY_SKIP_CACHE_STORAGE";
	
	/**
	 * Selectors for getCheckingTimeStr. Any other value makes it return the string "error".
	 */
	static final int TYPE_LAST_CHECK = 1;
	static final int TYPE_NEXT_CHECK = 2;
	static final int TYPE_WIMAX = 6;
	/**
	 * Every GetInstance call replaces this, so log tags and getCheckingTimeStr formatting follow
	 * the latest caller's context. The two preference stores stay the ones opened when the
	 * instance was built.
	 */
	private Context m_context = null;
	/**
	 * Opens the file named packageName + "_preferences", which is the file default
	 * PreferenceManager storage uses, and it holds user settings. statusSharedPref holds the
	 * schedule times, the status and the download bookkeeping.
	 */
	private SharedPreferences pkgSharedPref = null;
	private SharedPreferences statusSharedPref = null;
	/**
	 * Parallel arrays: entry i is the label shown for value i. InitDownloadSettingEntries reloads
	 * both, and each UpdateDownloadSetting overload replaces both together, which keeps their
	 * indexes aligned.
	 */
	private CharSequence[] m_aryDownloadSettingEntries = null;
	private CharSequence[] m_aryDownloadSettingEntryValues = null;

	private static OTAUtils m_Instence = null;
	/**
	 * Creates the single instance lazily under the class lock. Later calls with a different
	 * context only swap m_context, so the preference stores are the ones opened through the first
	 * caller's context.
	 */
	public static synchronized OTAUtils GetInstance(Context context){
		if(m_Instence==null){
			m_Instence = new OTAUtils(context);
		}
		m_Instence.m_context = context;
		return m_Instence;
	}
	
	private OTAUtils(){
		
	}
	
	/**
	 * Mode 0 is Context.MODE_PRIVATE, so both preference files are private to the app.
	 */
	private OTAUtils(Context context){
		m_context = context;
		pkgSharedPref = m_context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
		statusSharedPref = m_context.getSharedPreferences(SHARED_PREF_STATUS, 0);
	}

	/**
	 * The order matters because writeNextCheckingTime computes from the stored LAST_CHECK, so the
	 * last time must be written first. The && skips the next-time write when the first commit
	 * fails, and holding the lock makes other threads that use the synchronized writers wait until
	 * both values are stored.
	 */
	protected boolean writeCheckingTime(){
		synchronized(m_Instence){
			return writeLastCheckingTime() && writeNextCheckingTime();
		}
	}
	
	/**
	 * Seconds and milliseconds are cleared so the stored time falls on a whole minute. For
	 * example, 10:42:37.512 is stored as 10:42:00.000, and a daily interval then schedules
	 * 10:42:00.000 on the next day.
	 */
	protected boolean writeLastCheckingTime(){
		Calendar objCalendar = Calendar.getInstance();
		objCalendar.setTimeInMillis(System.currentTimeMillis());
		objCalendar.set(Calendar.SECOND, 0);
		objCalendar.set(Calendar.MILLISECOND, 0);
		long mSeconds = objCalendar.getTimeInMillis();
		boolean blLast = writeSharedPref(LAST_CHECK, mSeconds);
		Log.i(TAG, "[" + m_context.getClass().getSimpleName() + "] writeLastCheckingTime: " + getCheckingTimeStr(TYPE_LAST_CHECK));
		return blLast;
	}

	/**
	 * Recomputes NEXT_CHECK from the stored LAST_CHECK and the interval now in force, without a
	 * new check. SetRemoteCheckInterval calls it after changing the remote interval.
	 */
	protected boolean writeNextCheckingTime(){
		return writeNextCheckingTime(getCheckIntervalIdx());
	}
	
	/**
	 * Returns 0 when nothing has been scheduled or auto update is off, because
	 * writeNextCheckingTime stores 0 in that case.
	 */
	public long getNextCheckingTime(){
		synchronized (m_Instence){
			return statusSharedPref.getLong(NEXT_CHECK, 0);
		}
	}
	
	/**
	 * commit writes synchronously and its success is returned. Changing this flag does not
	 * reschedule anything.
	 */
	public boolean setWiFiOnly(boolean blChecked){
		return pkgSharedPref.edit().putBoolean(KEY_WIFI_ONLY, blChecked).commit();
	}

	/**
	 * Returns the user's stored choice. IsWiFiOnly below works the answer out from the device's
	 * network types instead.
	 */
	public boolean getWiFiOnly(){
		return pkgSharedPref.getBoolean(KEY_WIFI_ONLY, false /* default not only wifi*/);
	}
	
	/**
	 * Only stores the flag. getCheckIntervalIdx reads it, so the schedule changes on the next
	 * writeNextCheckingTime call.
	 */
	public boolean setAutoUpdate(boolean blChecked){
		return pkgSharedPref.edit().putBoolean(KEY_AUTO_UPDATE, blChecked).commit();
	}

	public boolean getAutoUpdate(){
		return pkgSharedPref.getBoolean(KEY_AUTO_UPDATE, false); // not auto update
	}

	/**
	 * Migrates two legacy list-preference strings into booleans, and only acts when the legacy key
	 * is present. If neither key exists, nothing is written.
	 */
	public void ConvertOldValues(){
		String strDownloadSetting = "";
		if(pkgSharedPref.contains(KEY_DOWNLOAD_SETTING)){
			strDownloadSetting = pkgSharedPref.getString(KEY_DOWNLOAD_SETTING, "1");
			
			// For example, stored "0" or "2" sets Wi-Fi only to true, while "1", "3" or any other
			// string sets it to false.
			if(strDownloadSetting.equals("0") || strDownloadSetting.equals("2")){ // only wimax / wifi
				pkgSharedPref.edit().putBoolean(KEY_WIFI_ONLY, true).commit();
			}else{ // ask / always
				pkgSharedPref.edit().putBoolean(KEY_WIFI_ONLY, false).commit();
			}
			// Removing the legacy key makes the migration run once, so a second call finds the key
			// gone and skips this block.
			pkgSharedPref.edit().remove(KEY_DOWNLOAD_SETTING).commit();
		}
		
		String strCheckInterval = "";
		if(pkgSharedPref.contains(KEY_CHECK_INTERVAL)){
			strCheckInterval = pkgSharedPref.getString(KEY_CHECK_INTERVAL, "0");
			
			// Any value other than "0", such as "1" or "3", turns auto update on. The particular
			// interval is dropped, and getCheckIntervalIdx later supplies one.
			if(strCheckInterval.equals("0")){// invalid
				pkgSharedPref.edit().putBoolean(KEY_AUTO_UPDATE, false).commit();
			}else{				
				pkgSharedPref.edit().putBoolean(KEY_AUTO_UPDATE, true).commit();
			}
			pkgSharedPref.edit().remove(KEY_CHECK_INTERVAL).commit();
		}
	
}
	
	/**
	 * Accepts a server-sent interval index from 1 to 3. A new valid value is stored and the next
	 * check is rescheduled. Any other input removes a stored remote value, if there is one, and
	 * also reschedules.
	 */
	public void SetRemoteCheckInterval(String strInterval){
		try{
			// A null or non-numeric string throws NumberFormatException, which the empty catch
			// absorbs, so such input is treated like an out-of-range value.
			int iInterval = Integer.parseInt(strInterval);
			int iRemoteCheckInterval = pkgSharedPref.getInt(KEY_REMOTE_CHECK_INTERVAL, 0);
			// An unchanged value returns without rescheduling. A missing key reads as 0, so
			// passing "0" when nothing is stored also returns here and never reaches the removal
			// branch.
			if(iInterval == iRemoteCheckInterval){
				return;
			}else if(iInterval > 0 && iInterval <= 3){
				Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] SetRemoteCheckInterval - strInterval: " + strInterval);
				pkgSharedPref.edit().putInt(KEY_REMOTE_CHECK_INTERVAL, iInterval).commit();
				writeNextCheckingTime();
				return;
			}
		}catch(Exception e){
			
		}

		// invalid or out-of-range interval: drop any stored remote interval
		if(pkgSharedPref.contains(KEY_REMOTE_CHECK_INTERVAL)){
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] SetRemoteCheckInterval - Remove KEY_REMOTE_CHECK_INTERVAL");
			pkgSharedPref.edit().remove(KEY_REMOTE_CHECK_INTERVAL).commit();
			// Rescheduling after removal lets getCheckIntervalIdx fall back to the CDAHandler
			// interval. For example, stored 2 with input "7" removes the key and, if auto update
			// is on, recomputes using that fallback.
			writeNextCheckingTime();
		}		
	}
	
	/**
	 * Returns 0 when auto update is off, which writeNextCheckingTime treats as "no schedule".
	 * Otherwise a stored remote index from 1 to 3 takes precedence over the CDAHandler value.
	 */
	public int getCheckIntervalIdx(){
		if(getAutoUpdate()){
			int iRemoteCheckInterval = pkgSharedPref.getInt(KEY_REMOTE_CHECK_INTERVAL, 0);
			if(iRemoteCheckInterval == 0){// invalid
				int iDefault = 2;			
				// The CDAHandler result is parsed as an int with "2" passed as its default
				// argument. A non-numeric string throws NumberFormatException, which is not caught
				// here, and a parsed 0 is replaced by 2.
				int intCheckInterval = Integer.parseInt(CDAHandler.GetCheckInterval(m_context, "" + iDefault));
				if(intCheckInterval == 0){
					intCheckInterval = iDefault;					
				}
				return intCheckInterval;					
			}else{
				Log.i(TAG, "[" + m_context.getClass().getSimpleName() + "] getCheckIntervalIdx - iRemoteCheckInterval: "+iRemoteCheckInterval);
				return iRemoteCheckInterval;
			}
		}
		return 0;
	}	
	
	/**
	 * Returns 0 when no check has ever been recorded.
	 */
	protected long getLastCheckTime(){
		return statusSharedPref.getLong(LAST_CHECK, 0);
	}

	protected int GetStatus(){
		return statusSharedPref.getInt(KEY_STATUS, STATUS_NONE);
	}	
	protected boolean SetOnlyEnabled(boolean blOnlyEnabled){
		return pkgSharedPref.edit().putBoolean(KEY_ONLY_ENABLED, blOnlyEnabled).commit();
	}	
	/**
	 * Defaults to true when the key was never written.
	 */
	public boolean GetOnlyEnabled(){
		return pkgSharedPref.getBoolean(KEY_ONLY_ENABLED, true);
	}


	/**
	 * Sets NEXT_CHECK to LAST_CHECK plus the interval's length, hands the same time to
	 * syncNextCheckingTimewithFramework, and returns the commit result. An index of 0 returns
	 * false even though 0 is written.
	 */
	protected boolean writeNextCheckingTime(int checkInterval){
		long lNextTime = 0;
		boolean result = false;	

		// The base is the stored last check, not the current time, so the next check lands one
		// interval after the last one. If no check was ever recorded, the base is 0 and the result
		// is a time near the epoch, already in the past.
		long last = statusSharedPref.getLong(LAST_CHECK, 0);
		
		// An interval of 0 (auto update off) only clears the schedule: 0 is sent on and written as
		// NEXT_CHECK, so that a later boot sets no alarm, and the method returns false.
		if (checkInterval != 0) { // 1: daily, 2: weekly, 3: 30 days

			switch (checkInterval) {
				case 1:
					// 24*60*60*1000 = 86,400,000 ms, which is one day.
					lNextTime = 24*60*60*1000;
					break;
				case 2:
					// 604,800,000 ms still fits in an int, so plain int arithmetic is exact here.
					lNextTime = 7*24*60*60*1000;
					break;
				case 3:
					// Thirty days is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647).
					// The L suffix makes the product a long, and without it the multiplication
					// would wrap to a negative number.
					lNextTime = 30L*24*60*60*1000;
					break;
				// An unknown index leaves the offset at 0, so NEXT_CHECK becomes equal to
				// LAST_CHECK and is still synced and written.
				default:
					Log.e(TAG, "[" + m_context.getClass().getSimpleName() + "] unknown check interval: " + checkInterval);
					break;
			}
	
			// The framework broadcast or alarm is updated before the store. If the commit then
			// fails, the alarm or broadcast time stays in place and the caller only sees false.
			syncNextCheckingTimewithFramework(last + lNextTime);
			result = writeSharedPref(NEXT_CHECK, last + lNextTime);	 // set next time after last time
			Log.i(TAG, "[" + m_context.getClass().getSimpleName() + "] writeNextCheckingTime: " + getCheckingTimeStr(TYPE_NEXT_CHECK));
		} else {
			// sync to framework
			syncNextCheckingTimewithFramework(0);
			// The 0L selects the long overload. An int 0 would store an Integer under NEXT_CHECK,
			// and getLong on that key would then throw ClassCastException.
			writeSharedPref(NEXT_CHECK, 0L);
		}
	
		return result;
	}

	/**
	 * Formats the time with the context's locale date format and the user's 12/24-hour setting,
	 * joined by ", ". An unset time reads as 0 and formats as the epoch in the device's time zone,
	 * not as an empty string.
	 */
	public String getCheckingTimeStr(int type){
		Calendar now = Calendar.getInstance();
		String strCheckTime = "";
		
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(m_context);
		DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(m_context);            
		
		switch(type){
			case TYPE_LAST_CHECK:
				long lLast = statusSharedPref.getLong(LAST_CHECK, 0);
				now.setTimeInMillis(lLast);		
				strCheckTime = dateFormat.format(now.getTime()) + ", " + timeFormat.format(now.getTime());				
				break;
			case TYPE_NEXT_CHECK:
				long lNext = statusSharedPref.getLong(NEXT_CHECK, 0);
				now.setTimeInMillis(lNext);		
				strCheckTime = dateFormat.format(now.getTime()) + ", " +timeFormat.format(now.getTime());									
				break;
			default:
				strCheckTime = "error";
				Log.e(TAG, "[OTAPreference] unknown TYPE" + type);
				break;
		}
		
		return strCheckTime;
	}

	
	// Broadcast the next check time if the framework supports OTA updates, otherwise schedule the alarm here
	protected void syncNextCheckingTimewithFramework(long time){
		Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] syncNextCheckingTimewithFramework: " + time);
		try{
			// getField throws NoSuchFieldException when the platform Intent class has no public
			// ACTION_OTA_UPDATE field, and that exception, like any other here, sends the time to
			// SetAlarm. The literal action and extra strings equal ACTION_SYNC_OTA_NEXT_CHECK_TIME
			// and EXTRA_OTA_NEXT_CHECK_TIME, so they must change together.
			Intent.class.getField("ACTION_OTA_UPDATE");
			Intent i = new Intent("ACTION_SYNC_OTA_NEXT_CHECK_TIME");
			i.putExtra("EXTRA_OTA_NEXT_CHECK_TIME", time);
			m_context.sendBroadcast(i);
		}catch (Exception e) {
			SetAlarm(time);
		}
	}
	
	/**
	 * Every call builds the same action with the same request code and flags 0, so getBroadcast
	 * returns a PendingIntent matching any earlier one. cancel therefore removes the earlier
	 * alarm, and an alarm set here replaces the previous one instead of adding a second.
	 */
	protected void SetAlarm(long time){		
		Log.i(TAG, "[" + m_context.getClass().getSimpleName() + "] SetAlarm: " + time);		
		Intent i = new Intent("android.intent.action.OTA.UPDATE");
		PendingIntent contentIntent = PendingIntent.getBroadcast(m_context, ANDROID_INTENT_ACTION_OTA_UPDATE_INDEX, i, 0);
		AlarmManager am = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(contentIntent);
		// A time of 0 means no schedule: the old alarm is cancelled and none is set. RTC_WAKEUP
		// fires at that wall-clock time even if the device is asleep.
		if(time!=0){
			am.set(AlarmManager.RTC_WAKEUP, time, contentIntent);
		}
	}
	
	/**
	 * When cache storage is supported, adds the skip flag (1 if absent) to the stored index and
	 * then clears the flag. For example, the first call with neither key stored writes index
	 * 0+1=1, and later calls add 0 and leave it at 1 until the flag is set again.
	 */
	protected void SyncUsingStorage(){
		if(CacheStorage.SupportCache(m_context)){
			int iIndex = statusSharedPref.getInt(KEY_USING_STORAGE, 0) + statusSharedPref.getInt(KEY_SKIP_CACHE_STORAGE, 1);
			statusSharedPref.edit().putInt(KEY_USING_STORAGE, iIndex)
								   .putInt(KEY_SKIP_CACHE_STORAGE, 0)
								   .commit();
		}

		// Runs whether or not cache is supported, so RecoveryControl always receives the stored
		// index, which is 0 if it was never written.
		RecoveryControl.SetUsingStorage(statusSharedPref.getInt(KEY_USING_STORAGE, 0));
	}
	
	/**
	 * The broadcast is sent only after a successful commit, so a receiver that reads LAST_RESULT
	 * on ACTION_UPDATE_CHECKING_TIME sees the new value.
	 */
	protected boolean writeCheckResultPref(int value)
	{		
		boolean ret = false;
		if (writeSharedPref(LAST_RESULT, value))
		{
			Intent i = new Intent(ACTION_UPDATE_CHECKING_TIME);
			m_context.sendBroadcast(i);
			ret = true;
		}
				
		return ret;		
	}
	
	public boolean writeLastError(int iError)
	{	
		return writeSharedPref(LAST_ERROR, iError);
	}

	/**
	 * Returns 0 when no error has been stored.
	 */
	public int getLastError()
	{	
		return statusSharedPref.getInt(LAST_ERROR, 0);
	}
	
	/**
	 * Every writer below commits synchronously and logs the outcome. On failure it reads back what
	 * is stored, so the log shows the value still in effect, and the method returns false.
	 */
	public synchronized boolean writeSharedPref(String field, int value){
		boolean result = false;
		if(statusSharedPref.edit().putInt(field, value).commit()){
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + ". success");
			result = true;			
		}
		else{
			int now = statusSharedPref.getInt(field, 0);
			Log.e(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + "fail. Now: " + now);
		}
		return result;
	}
	
	/**
	 * Same commit-and-log pattern for booleans. The failure log reads back false when the key is
	 * absent.
	 */
	protected synchronized boolean writeSharedPref(String field, boolean value){
		boolean result = false;
		if(statusSharedPref.edit().putBoolean(field, value).commit()){
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + ". success");
			result = true;			
		}
		else{
			boolean now = statusSharedPref.getBoolean(field, false);
			Log.e(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + "fail. Now: " + now);
		}
		return result;
	}
	
	/**
	 * Same pattern for strings. The failure log shows null when the key is absent.
	 */
	protected synchronized boolean writeSharedPref(String field, String value){
		boolean result = false;
		if(statusSharedPref.edit().putString(field, value).commit()){
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + ". success");
			result = true;			
		}
		else{
			String now = statusSharedPref.getString(field, null);
			Log.e(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + "fail. Now: " + now);
		}
		return result;
	}
	
	/**
	 * Long form, used for LAST_CHECK and NEXT_CHECK. The failure log shows 0 when the key is
	 * absent.
	 */
	protected synchronized boolean writeSharedPref(String field, long value){
		boolean result = false;
		if(statusSharedPref.edit().putLong(field, value).commit()){			
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + ". success");
			result = true;
		}
		else{					
			long now = statusSharedPref.getLong(field, 0);
			Log.e(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + "fail. Now: " + now);
		}
		return result;
	}

	/**
	 * Same pattern as the status writers, but against pkgSharedPref, the settings store.
	 */
	protected synchronized boolean writePkgSharedPref(String field, String value){
		boolean result = false;
		if(pkgSharedPref.edit().putString(field, value).commit()){
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + ". success");
			result = true;			
		}
		else{
			String now = pkgSharedPref.getString(field, null);
			Log.e(TAG, "[" + m_context.getClass().getSimpleName() + "] Write " + field + ": " + value + "fail. Now: " + now);
		}
		return result;
	}

	
	/**
	 * Exact form: true only when the stored downloaded version equals version exactly.
	 */
	protected synchronized boolean isLatestVersion(String version){
		return isLatestVersion(version, true, "");
	}
	
	/**
	 * Compares the requested version against KEY_DOWNLOADED_FILE_VERSION, which reads as "" when
	 * missing. With blTotallyEqual the two strings must match exactly. Otherwise one of two prefix
	 * rules applies.
	 */
	protected synchronized boolean isLatestVersion(String version, boolean blTotallyEqual, String strSubVersion){
		boolean result = false;
		String downloadedVer = statusSharedPref.getString(KEY_DOWNLOADED_FILE_VERSION, "");
		Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Requested version: " + version + ". Downloaded version: " + downloadedVer);
		Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] blTotallyEqual: " + blTotallyEqual + ". strSubVersion: " + strSubVersion);
		if(blTotallyEqual){
			result = version.equals(downloadedVer);
		}else {
			// downloaded version is the requested one plus a three-character suffix
			if(strSubVersion.equals("") && 
					downloadedVer.startsWith(version) &&
					downloadedVer.length() - version.length() == 3){
				// For example, version "1.20.5" and stored "1.20.5_01" give true, but only when
				// strSubVersion is empty.
				result = true;
			}else{
				// Otherwise the result is true when the requested version starts with the stored
				// one, such as stored "1.20" and version "1.20.5". With nothing stored the stored
				// value is "", and every string starts with "", so this case returns true.
				result = version.startsWith(downloadedVer);
			}
		}
		return result;
	}
		
	/**
	 * Returns "" when never stored.
	 */
	protected synchronized String GetUpgradeFromVersion(){
		String from = statusSharedPref.getString(KEY_UPGRADE_FROM_VERSION, "");
		Log.d(TAG, "Upgrade from: " + from);
		return from;
	}
	
	/**
	 * Reads the same key isLatestVersion compares against, and returns "" when it is unset.
	 */
	protected synchronized String GetUpgradeToVersion(){
		String to = statusSharedPref.getString(KEY_DOWNLOADED_FILE_VERSION, "");
		Log.d(TAG, "Upgrade to: " + to);
		return to;
	}

	protected synchronized String GetFromAPKVersion(){
		String strVersion = statusSharedPref.getString(KEY_FROM_APK_VERSION, "");
		Log.d(TAG, "From APK version: " + strVersion);
		return strVersion;
	}
	
	/**
	 * Returns false until something stores true under KEY_DOWNLOADED_COMPLETE.
	 */
	protected synchronized boolean isDownloadComplete(){
		boolean status = statusSharedPref.getBoolean(KEY_DOWNLOADED_COMPLETE, false);
		Log.d(TAG, "The update file has downloaded: " + status);
		return status;
	}

	/**
	 * A result of -1 means the size was never stored, which is distinct from a recorded size of 0.
	 */
	protected synchronized long GetExpectedFileSize(){
		long expectedSize = statusSharedPref.getLong(KEY_EXPECTED_FILE_SIZE, -1);
		Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] Expected size: " + expectedSize);
		return expectedSize;
	}
	
	// Always reports the activity as not alive
	protected synchronized boolean isOTAActivityAlive(Context context){
		return false;		
	}
	
	/**
	 * Walks every running service, since Integer.MAX_VALUE means no limit on the list, and returns
	 * true at the first match.
	 */
	public synchronized boolean isOTAServiceAlive(Context context){
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		
		for (int i = 0; i < serviceList.size(); i++) {
			ActivityManager.RunningServiceInfo serviceInfo = serviceList.get(i);
			// A service counts only if it was started (bound-only services do not), and either its
			// process name or its component's short class name equals ".OTAService".
			// getShortClassName gives the leading-dot form when the class lives in the app's
			// package.
			if ((serviceInfo.started == true && serviceInfo.process.compareTo(".OTAService") ==0) || (serviceInfo.started == true && serviceInfo.service.getShortClassName().compareTo(".OTAService") ==0)  ) {
				return true;
			}
		}
		
		return false;
		
	}
	
	protected boolean CheckStorageState(){
		return RecoveryControl.CheckStorageState(m_context);
	}
	
	/**
	 * Syncs the storage index first so RecoveryControl checks the storage now selected.
	 * blAfterBoot is passed before requireWriteAccess, the reverse of this method's parameter
	 * order.
	 */
	protected boolean hasExternalStorage(boolean requireWriteAccess, boolean blAfterBoot, long fileSize) {	
		SyncUsingStorage();
		return RecoveryControl.HasExternalStorage(m_context, blAfterBoot, requireWriteAccess, fileSize);
	}
	
	/**
	 * Checks whether the volume holding the downloaded package has room to install it. The room
	 * needed is the package size, plus the largest uncompressed entry in the package, plus 5 MB.
	 */
	protected boolean hasEnoughAvailableSizeThrouSD(){
		SyncUsingStorage();
		try{
			// The directory, file name and size come from the "File" preference store. Missing
			// values read as "" and 0.
			SharedPreferences fileSharedPreferences = m_context.getSharedPreferences("File", 0);
			String strFilePath = fileSharedPreferences.getString("filedirectory", "");
			String strFileName = fileSharedPreferences.getString("filename", "");
			fileSharedPreferences.getString("filepath", "");
			long lFileSize = fileSharedPreferences.getLong("filesize", 0);

			// Require install size = package size + largest entry size + spare size
			
			ZipFile zUpdate = new ZipFile(new File(strFilePath + "/" + strFileName));			
			// An archive with no entries falls through to false, as does any exception such as a
			// missing file or an unreadable zip.
			if(zUpdate.size()>0){
				long lmaxSize = 0;
				// getSize returns -1 for an entry whose size is unknown, and -1 never exceeds
				// lmaxSize, so such entries do not count.
				for (Enumeration<? extends ZipEntry> e = zUpdate.entries(); e.hasMoreElements();) {
					ZipEntry ze = e.nextElement();
					if(ze.getSize() > lmaxSize){
						lmaxSize = ze.getSize();
					}
				}
				zUpdate.close();

				StatFs statFs = new StatFs(strFilePath);
				long blockSize = statFs.getBlockSize();		
				long availableBlocks = statFs.getAvailableBlocks();
				// Both factors are long, so the product does not overflow on large volumes.
				long availableSize = blockSize * availableBlocks;
				// For example, a 200 MB package whose largest entry is 150 MB needs 200 + 150 + 5
				// = 355 MB available.
				long lRequiredSize = lFileSize + lmaxSize + 5*1024*1024; // 5MB
				// requiredsize is stored before the check, for the notice when it fails.
				fileSharedPreferences.edit().putLong("requiredsize", lRequiredSize).commit();
				
				if(availableSize >= lRequiredSize)
				{
					return true;
				}else{
					return false;
				}
			}
		}catch(Exception e){
			return false;
		}
		return false;
	}
			
	/**
	 * Finds a mounted, writable storage with room for the part of the update not yet downloaded,
	 * and returns whether one was found. When free to choose, it records the chosen storage both
	 * in RecoveryControl and in KEY_USING_STORAGE.
	 */
	protected boolean hasEnoughAvailableSize(boolean blScanAll, boolean blIsDelta, long fileSize) {
		SyncUsingStorage();
		boolean bResult = false;
		File fDownloaded = new File(RecoveryControl.GetDefaultPackagePath(m_context, blIsDelta));
		
		DataStorage[] aryPaths = null;
		// A non-empty package at the default path means part of the download is already there, so
		// only the default storage is checked unless blScanAll forces a full scan. File.length()
		// is 0 for a missing file.
		if(!blScanAll && fDownloaded.length()!=0){
			aryPaths = new DataStorage[] {RecoveryControl.GetDefaultDataStorage(m_context)};
		}else{
			aryPaths = RecoveryControl.GetStorages(m_context);
		}

		int iFirstMount = -1;
		for(int i=0;i<aryPaths.length;i++){
			// check writable first in case mounted but not writable
			File fUpdate = new File(RecoveryControl.GetPackagePath(m_context, blIsDelta, aryPaths[i].GetPath()));
	
			// Any storage not reporting MEDIA_MOUNTED is skipped.
			if(RecoveryControl.GetStorageState(m_context, aryPaths[i].GetPath()).compareTo(Environment.MEDIA_MOUNTED)!=0){
				continue;			
			}else{
				// An existing package that cannot be written, or a path where a probe file cannot
				// be created, causes this storage to be skipped. A probe that succeeds is deleted
				// straight away so nothing is left behind.
				if(fUpdate.exists() && !fUpdate.canWrite()){
					continue;				
				}else if(!fUpdate.exists()){
					try{
						if(fUpdate.createNewFile()){
							fUpdate.delete();
						}else{// not writable
							continue;
						}
					}catch(IOException e){
						continue;
					}
					
				}

			}
	
			StatFs statFs = new StatFs(aryPaths[i].GetPath());
			long blockSize = statFs.getBlockSize();
			long blockCount = statFs.getBlockCount();
			long totalSize = blockSize * blockCount;
			// Remembers the first storage whose total capacity exceeds what is still needed, as a
			// fallback, even if that storage is too full right now.
			if(iFirstMount == -1 && totalSize > fileSize - fUpdate.length()){
				iFirstMount = i;
			}
			
			long availableBlocks = statFs.getAvailableBlocks();
			long availableSize = blockSize * availableBlocks;
			
			Log.d(TAG, "[" + m_context.getClass().getSimpleName() + "] hasEnoughAvailableSize() " + aryPaths[i].GetPath() + " - available size: " + availableSize + ". needed Size: " + (fileSize - fUpdate.length()));
			
			// The amount needed is fileSize minus what the package at this storage already holds.
			// For example, a 300 MB update with 100 MB already present needs more than 200 MB
			// free.
			if(availableSize > fileSize - fUpdate.length()){
				bResult = true;
				// The choice is recorded only when the storage is free to change. Otherwise the
				// storage holding the partial download stays selected.
				if(blScanAll || fDownloaded.length() == 0){ // nothing downloaded at default storage
					RecoveryControl.SetUsingStorage(i);
					writeSharedPref(KEY_USING_STORAGE, i);
				}
				return bResult;
			}
		}

		// No storage had room. When free to choose, the first large-enough storage is selected so
		// later steps target it, and the method still returns false.
		if( (blScanAll || fDownloaded.length() == 0) && iFirstMount != -1){			
			RecoveryControl.SetUsingStorage(iFirstMount);
			writeSharedPref(KEY_USING_STORAGE, iFirstMount);
		}
		
		return bResult;
	}

	/**
	 * Gives a log name for each status code. STATUS_UPGRADE_COMPLETE (14) has no case, so, like
	 * any unlisted value, it yields "unknown status".
	 */
	protected String status2String(int status){
		String strStatus = "unknown status";
		switch(status){
			case STATUS_NONE:
				strStatus = "STATUS_NONE";
				break;
			case STATUS_CHECKING:
				strStatus = "STATUS_CHECKING";
				break;
			case STATUS_SYSTEM_UPDATE_AVAILABLE:
				strStatus = "STATUS_SYSTEM_UPDATE_AVAILABLE";
				break;
			case STATUS_DATA_FEE_WARNING:
				strStatus = "STATUS_DATA_FEE_WARNING";
				break;
			case STATUS_START_DOWNLOAD:
				strStatus = "STATUS_START_DOWNLOAD";
				break;
			case STATUS_DOWNLOADING_PROGRESS:
				strStatus = "STATUS_DOWNLOADING_PROGRESS";
				break;
			case STATUS_UPDATE_DOWNLOADING_PROGRESS:
				strStatus = "STATUS_UPDATE_DOWNLOADING_PROGRESS";
				break;
			case STATUS_PAUSE_DOWNLOAD:
				strStatus = "STATUS_PAUSE_DOWNLOAD";
				break;
			case STATUS_DOWNLOAD_COMEPLETE:
				strStatus = "STATUS_DOWNLOAD_COMEPLETE";
				break;
			case STATUS_VERIFYING_FILE:
				strStatus = "STATUS_VERIFYING_FILE";
				break;
			case STATUS_UNZIPPING_FILE:
				strStatus = "STATUS_UNZIPPING_FILE";
				break;
			case STATUS_READY_TO_INSTALL:
				strStatus = "STATUS_READY_TO_INSTALL";
				break;
			case STATUS_CANCEL_DOWNLOAD:
				strStatus = "STATUS_CANCEL_DOWNLOAD";
				break;
			case STATUS_NETWORK_PAUSE_DOWNLOAD:
				strStatus = "STATUS_NETWORK_PAUSE_DOWNLOAD";
				break;
			case STATUS_DOWNLOADINGAPK_PROGRESS:
				strStatus = "STATUS_DOWNLOADINGAPK_PROGRESS";
				break;
			case STATUS_NETWORK_PAUSE_DOWNLOADAPK:
				strStatus = "STATUS_NETWORK_PAUSE_DOWNLOADAPK";
				break;
			case STATUS_APK_NETWORK_RESUME_CHECK:
				strStatus = "STATUS_APK_NETWORK_RESUME_CHECK";
				break;
			default:
				break;
		}
		return strStatus;
	}
	
	/**
	 * Reloads both arrays from resources on every call, then prunes entries one step at a time.
	 * Which arrays are loaded depends on whether the device reports a WiMAX network type.
	 */
	protected synchronized void InitDownloadSettingEntries(Context context){
		ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	    // This result becomes blEnable below, so a mobile entry survives only when a mobile
	    // network type exists and this returns true.
	    boolean blWithMobile = CDAHandler.Get3GModule(true);

	    if(networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIMAX){    	
	    	int iMessage = R.array.download_setting_new;
	    	// Only the labels change with a "WLAN" result; the value array is the same either way.
	    	if(CDAHandler.GetWiFiCharacter(context, "Wi-Fi").equals("WLAN")){
	    		iMessage = R.array.download_setting_new_wlan;
	    	}
	    	m_aryDownloadSettingEntries = context.getResources().getTextArray(iMessage);
    		m_aryDownloadSettingEntryValues = context.getResources().getTextArray(R.array.download_setting_values_new);
    		// remove ask
   			UpdateDownloadSetting(context, -1, "0", false);
    		// "3" is kept only when a mobile network type exists and blWithMobile is true. "4" is
    		// kept while WiMAX is still reported, the same test that chose this branch.
    		UpdateDownloadSetting(context, ConnectivityManager.TYPE_MOBILE, "3", blWithMobile);
    		UpdateDownloadSetting(context, ConnectivityManager.TYPE_WIMAX, "4");
    		// remove always
    		UpdateDownloadSetting(context);
	    }else{
	    	int iMessage = R.array.download_setting;
	    	if(CDAHandler.GetWiFiCharacter(context, "Wi-Fi").equals("WLAN")){
	    		iMessage = R.array.download_setting_wlan;
	    	}
	    	m_aryDownloadSettingEntries = context.getResources().getTextArray(iMessage);
    		m_aryDownloadSettingEntryValues = context.getResources().getTextArray(R.array.download_setting_values);	
    		// Here too "0" is removed. "1" is kept only when a mobile network type exists and
    		// blWithMobile is true, and this branch has no final trimming step.
    		UpdateDownloadSetting(context, -1, "0", false);
    		UpdateDownloadSetting(context, ConnectivityManager.TYPE_MOBILE, "1", blWithMobile);
	    }
	}

	/**
	 * Rebuilds the arrays before returning, so the result reflects the current network types. The
	 * returned array is the field itself, which the next rebuild replaces.
	 */
	protected CharSequence[] GetDownloadSettingEntries(Context context){
		InitDownloadSettingEntries(context);
		return m_aryDownloadSettingEntries;
	}
	
	protected CharSequence[] GetDownloadSettingEntryValues(Context context){
		InitDownloadSettingEntries(context);
		return m_aryDownloadSettingEntryValues;
	}

	/**
	 * Returns only the labels whose value is not "0", and leaves both fields as rebuilt.
	 */
	protected CharSequence[] GetDownloadSettingEntriesWithoutAsk(Context context){
		InitDownloadSettingEntries(context);	

		ArrayList<CharSequence> aryNewEntries = new ArrayList<CharSequence>();
		
		for(int i=0;i<m_aryDownloadSettingEntryValues.length;i++){
			if(m_aryDownloadSettingEntryValues[i].toString().compareTo("0") !=0){		
				aryNewEntries.add(m_aryDownloadSettingEntries[i]);
					
			}
		}
		CharSequence[] objNewEntries;
		
		try {
			// Array.newInstance with the CharSequence class creates a CharSequence[] of exactly
			// the list's size, which toArray fills in place. If this fails, the unfiltered labels
			// are returned.
			objNewEntries = (CharSequence[]) Array.newInstance(
					Class.forName("java.lang.CharSequence"), aryNewEntries.size());
			objNewEntries = aryNewEntries.toArray(objNewEntries);
		} catch (Exception e) {
			objNewEntries = m_aryDownloadSettingEntries;
			e.printStackTrace();
		}		
		return objNewEntries;
	}
	
	/**
	 * Short form with blEnable true, so the entry is kept whenever its network type exists.
	 */
	protected void UpdateDownloadSetting(Context context, int iNetworkType, String strEntryValue){
		UpdateDownloadSetting(context, iNetworkType, strEntryValue, true);
	}	
	
	// Removes the entry with the given value unless the network type is present and enabled; -1 always removes it
	protected void UpdateDownloadSetting(Context context, int iNetworkType, String strEntryValue, boolean blEnable){
		if(iNetworkType != -1){
    	    ConnectivityManager cm =
    	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    // getNetworkInfo returns null for a type the device lacks, so a missing network falls
    	    // through to the removal below.
    	    NetworkInfo networkInfo = cm.getNetworkInfo(iNetworkType);
    	    
    	    if(networkInfo != null && networkInfo.getType() == iNetworkType && blEnable)
    	    	return;
		}
		ArrayList<CharSequence> aryNewEntries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> aryNewValues = new ArrayList<CharSequence>();
		// Drops every entry whose value equals strEntryValue and keeps the rest in order. Label
		// and value are filtered in one pass so they stay paired, and if nothing matches both
		// arrays are rebuilt unchanged.
		for(int i=0;i<m_aryDownloadSettingEntryValues.length;i++){
			if(m_aryDownloadSettingEntryValues[i].toString().compareTo(strEntryValue) !=0){		
				aryNewEntries.add(m_aryDownloadSettingEntries[i]);
				aryNewValues.add(m_aryDownloadSettingEntryValues[i]);					
			}
		}

		CharSequence[] objNewEntries;
		CharSequence[] objNewValues;
		try {
			objNewEntries = (CharSequence[]) Array.newInstance(
					Class.forName("java.lang.CharSequence"), aryNewEntries.size());
			objNewValues = (CharSequence[]) Array.newInstance(
					Class.forName("java.lang.CharSequence"), aryNewValues.size());
			m_aryDownloadSettingEntries = aryNewEntries.toArray(objNewEntries);
			m_aryDownloadSettingEntryValues = aryNewValues.toArray(objNewValues);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	// remove always if need
	protected void UpdateDownloadSetting(Context context){

		// Copies both arrays, then removes the last entry when exactly two or three remain. For
		// example, values [a, b, c] become [a, b], and any other count is left as it is.
		ArrayList<CharSequence> aryNewEntries = new ArrayList<CharSequence>();
		ArrayList<CharSequence> aryNewValues = new ArrayList<CharSequence>();
		for(int i=0;i<m_aryDownloadSettingEntryValues.length;i++){
			aryNewEntries.add(m_aryDownloadSettingEntries[i]);
			aryNewValues.add(m_aryDownloadSettingEntryValues[i]);					
		}
		
		if(aryNewValues.size() == 2){
			aryNewValues.remove(1);
			aryNewEntries.remove(1);					
		}else if(aryNewValues.size() == 3){			
			aryNewValues.remove(2);
			aryNewEntries.remove(2);			
		}
		
		CharSequence[] objNewEntries;
		CharSequence[] objNewValues;
		try {
			objNewEntries = (CharSequence[]) Array.newInstance(
					Class.forName("java.lang.CharSequence"), aryNewEntries.size());
			objNewValues = (CharSequence[]) Array.newInstance(
					Class.forName("java.lang.CharSequence"), aryNewValues.size());
			m_aryDownloadSettingEntries = aryNewEntries.toArray(objNewEntries);
			m_aryDownloadSettingEntryValues = aryNewValues.toArray(objNewValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Works the answer out from network types only, not from the stored KEY_WIFI_ONLY choice. It
	 * returns false when WiMAX is reported. Otherwise it returns true when no mobile network type
	 * exists, or when one exists but Get3GModule returns false.
	 */
	protected boolean IsWiFiOnly(Context context){
		boolean blOnlyWiFi = false;
		ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo infoWIMAX = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		if(infoWIMAX != null && infoWIMAX.getType() == ConnectivityManager.TYPE_WIMAX){
			blOnlyWiFi = false;
		}else{
	 		NetworkInfo infoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if(infoMobile != null && infoMobile.getType() == ConnectivityManager.TYPE_MOBILE){
				boolean blWithMobile = CDAHandler.Get3GModule(true);
			    if(!blWithMobile){
			    	blOnlyWiFi = true;
			    }		
			}else{
				blOnlyWiFi = true;
			}
		}
		
		return blOnlyWiFi;
	}
}
