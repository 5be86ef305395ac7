/*
 * Receives system, push and in-app broadcasts and turns each into work for OTAService, starting
 * the service with an EXTRA_ACTION extra when it is not running, or broadcasting the same action
 * string for the running service to pick up when it is. onReceive builds the OTAUtils and
 * DeviceInfo helpers first, then branches on the intent action; every invoke helper relies on
 * m_utils being set by that step. Shared preference flags written by other code are read here once
 * and cleared, so each pending report or version-change check is triggered a single time. The two
 * public static fields keep process-wide state between separate broadcasts.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.WindowManager;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.File;
import java.util.Calendar;

public class OTAReceiver extends BroadcastReceiver
{
	private static final String TAG = "OTAUpdate";

	/**
	 * Preference keys written through m_utils.writeSharedPref; both are reset on boot, and the
	 * alive key is also reset before manual, background or server checks and the update-zip check.
	 */
	private static final String KEY_OTA_ACTIVITY_ALIVE = "KEY_OTA_ACTIVITY_ALIVE";
	private static final String KEY_STATUS = "status";

	/**
	 * Incoming actions matched in onReceive, which compares them with equals against
	 * intent.getAction().
	 */
	private static final String ACTION_REBOOT = "android.intent.action.ACTION_REBOOT";
	private static final String ACTION_OTA_UPDATE = "android.intent.action.OTA.UPDATE";
	private static final String ACTION_AFTER_UPGRADE = "android.intent.action.OTA.UPDATE_AFTER_UPGRADE";
	private static final String ACTION_SECRET_CODE = "android.provider.Telephony.SECRET_CODE";
	private static final String ACTION_OTA_SET_SERVER_URL = "com.melrolia.OTAUpdate.SET_SERVER_URL";
	private static final String ACTION_OTA_CHECK_NOW = "com.melrolia.OTAUpdate.CHECK_NOW";
	private static final String ACTION_C2DM_RETRY = "com.melrolia.C2DMProxy.intent.RETRY";
	private static final String ACTION_C2DM_REGISTRATION = "com.melrolia.C2DMProxy.intent.REGISTRATION";
	private static final String ACTION_C2DM_ACCOUNTADDED = "com.melrolia.C2DMProxy.intent.ACCOUNTADDED";
	private static final String ACTION_C2DM_CHECKNOW = "com.melrolia.C2DMProxy.intent.OTA_UPDATE.CheckNow";
	private static final String ACTION_C2DM_FLASHTO = "com.melrolia.C2DMProxy.intent.OTA_UPDATE.FlashTo";
	private static final String ACTION_C2DM_CHECKAPK = "com.melrolia.C2DMProxy.intent.OTA_UPDATE.CheckAPK";
	private static final String ACTION_CHECK_APP_OTA = "android.intent.action.CHECK_APP_OTA";

	/**
	 * Hosts of the secret-code intent's data URI; ENTRY_SERVER_CODE starts with
	 * TALK_WITH_SERVER_CODE but equals is used, so the two never match each other.
	 */
	private static final String TALK_WITH_SERVER_CODE = "682";
	private static final String ACME_SERVER_CODE = "874";
	private static final String ENTRY_SERVER_CODE = "682875";

	private static final String FILE_PATH_CONNECTOR = "/";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Extra keys: EXTRA_ACTION tells OTAService which job to run when it is started directly, and
	 * EXTRA_REQUEST_SENDER is read from incoming CHECK_NOW requests.
	 */
	private static final String EXTRA_ACTION = "EXTRA_ACTION";
	private static final String EXTRA_SENDER = "EXTRA_SENDER";
	private static final String EXTRA_REQUEST_SENDER = "SENDER";
	private static final String EXTRA_SERVER_URL = "URL";

	/**
	 * The only sender values a CHECK_NOW request accepts; anything else gets RESULT_CANCELED.
	 */
	private static final String SENDER_CHECK_NOW_MANUAL = "SENDER_CHECK_NOW_MANUAL";
	private static final String SENDER_CHECK_BACKGROUND = "SENDER_CHECK_BACKGROUND";
	private static final String SENDER_CHECK_FROM_SERVER = "SENDER_CHECK_FROM_SERVER";

	/**
	 * Job names; each is either put in EXTRA_ACTION for a fresh OTAService or used as the action
	 * of a broadcast to an already running one.
	 */
	private static final String ACTION_REMOVE_SD_CARD_ACTIVITY = "ACTION_REMOVE_SD_CARD_ACTIVITY";
	private static final String ACTION_CHECKING_SERVICE = "ACTION_CHECKING_SERVICE";
	private static final String ACTION_CHECK_UPDATEZIP_SERVICE = "ACTION_CHECK_UPDATEZIP_SERVICE";
	private static final String ACTION_MEDIA_MOUNTED_CHECK_SERVICE = "ACTION_MEDIA_MOUNTED_CHECK_SERVICE";
	private static final String ACTION_CHECKING_LOCAL_SERVICE = "ACTION_CHECKING_LOCAL_SERVICE";
	private static final String ACTION_SEND_UNSENDED_REPORT = "ACTION_SEND_UNSENDED_REPORT";
	private static final String ACTION_SEND_UNSENDED_CHECKREPORT = "ACTION_SEND_UNSENDED_CHECKREPORT";
	private static final String ACTION_SEND_UNSEND_APP_REEPROT_SERVICE = "ACTION_SEND_UNSEND_APP_REPORT_SERVICE";
	private static final String ACTION_CHECK_APPOTA_SERVICE = "ACTION_CHECK_APPOTA_SERVICE";
	private static final String ACTION_SEND_PACKAGEINFO_SERVICE = "ACTION_SEND_PACKAGEINFO_SERVICE";
	private static final String ACTION_SEND_NONOTAAPK_REPORT_SERVICE = "ACTION_SEND_NONOTAAPK_REPORT_SERVICE";
	private static final String ACTION_SDCARD_REMOVED_SERVICE = "ACTION_SDCARD_REMOVED_SERVICE";

	/**
	 * Static, so it lives as long as the process; media_mountedCheckingService raises it once per
	 * mount and does nothing while it is negative, and it is passed to the local checking job.
	 */
	public static int CheckUpdateZipCount = 0; //SD card in and out
	/**
	 * Set only on BOOT_COMPLETED and read before app checks; a new process starts with false until
	 * the next boot broadcast.
	 */
	public static boolean blBoot_Complete = false; //SD card in and out


	/**
	 * Rebuilt at the start of every onReceive, so no value carries over between broadcasts through
	 * these fields.
	 */
	protected DeviceInfo m_objDeviceInfo;
	private OTAUtils m_utils = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Must run before any branch, because every invoke helper and the check-now thread read
		// m_utils.
		m_utils = OTAUtils.GetInstance(context);
		m_objDeviceInfo = DeviceInfo.GetInstance(context);

		Log.d(TAG, "[OTAReceiver] recive action: " + action);

		if(ACTION_REBOOT.equals(action)) // nothing to do on reboot
		{
		}else if (Intent.ACTION_BOOT_COMPLETED.equals(action))
		{
			Log.d(TAG, "[OTAReceiver] Boot_Complete:"+blBoot_Complete);
			blBoot_Complete = true;
			Log.d(TAG, "[OTAReceiver]SET Boot_Complete:"+blBoot_Complete);


			// After a reboot no activity is open and no job is in progress, so both stored values
			// are reset.
			m_utils.writeSharedPref(KEY_OTA_ACTIVITY_ALIVE, 0);
			m_utils.writeSharedPref(KEY_STATUS, OTAUtils.STATUS_NONE);
			// check init config values
			if (m_utils.getLastCheckTime() == 0) // init value
			{
				// A last check time of 0 means the first boot; the default flags are copied in and
				// a checking time is written, so this block runs only once.
				m_utils.setWiFiOnly(CDAHandler.GetWiFiOnly(context, false));
				m_utils.setAutoUpdate(CDAHandler.GetAutoUpdate(context, true));
				m_utils.writeCheckingTime();
			}
			/********************************************************
			 * update old shared preference's values to new
			 *******************************************************/
			m_utils.ConvertOldValues();
			m_utils.SyncUsingStorage();

			/* low storage space checking */
			invokeCheckingLocalService(context,false);

			// Intent.getField throws NoSuchFieldException when the platform has no
			// ACTION_OTA_UPDATE constant; only then does the app schedule its own alarm, otherwise
			// it relies on the platform to send ACTION_OTA_UPDATE.
			try
			{
				/*
				 * dynamic checking the ACTION_OTA_UPDATE is exist or not;
				 * only set our own alarm when it doesn't exist
				 */
				Intent.class.getField("ACTION_OTA_UPDATE");
			}
			catch (Exception e)
			{
				m_utils.SetAlarm(m_utils.getNextCheckingTime());
			}

			/* register for server push */
			if (m_utils.getAutoUpdate())
			{
				ServerPush.Register(context);
			}
			m_objDeviceInfo.KeepInfoToFile();

		}
		else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connManager.getActiveNetworkInfo();
				// Connectivity broadcasts also arrive on disconnect, so all the pending work below
				// runs only when an active network reports connected and available.
				if (info != null && info.isConnected())
				{
					if (info.isAvailable())
					{
						invokeSendunsendedAPPReport(context);
						/* Send unsend check report */
						SharedPreferences reportUnsendSharedPreferences = context
								.getSharedPreferences(
										"ReportUnsend",
										Context.MODE_PRIVATE);

						// The flag is read and then removed at once, so a pending check report is
						// sent on this connection only, not on every later one.
						boolean blCheckReportUnsend = reportUnsendSharedPreferences
								.getBoolean(
										"checkreportunsend",
										false);
						reportUnsendSharedPreferences
								.edit()
								.remove("checkreportunsend")
								.commit();

						// configuration
						if (m_utils.getAutoUpdate())
						{
							Calendar objCalendar = Calendar.getInstance();
							objCalendar.setTimeInMillis(System
									.currentTimeMillis());
							// Seconds and milliseconds are dropped before comparing, so
							// 10:15:42.500 becomes 10:15:00.000; any minute past the next checking
							// time means a check was missed while offline.
							objCalendar.set(Calendar.SECOND, 0);
							objCalendar.set(Calendar.MILLISECOND, 0);
							long mSeconds = objCalendar.getTimeInMillis();
							if (mSeconds > m_utils.getNextCheckingTime())
							{
								Log
										.i(TAG,
												"[OTAReceiver] miss checking time before");
								// A missed check takes priority; the pending check report is sent
								// only when no new check is started.
								invokeCheckingService(context);

							}
							else if (blCheckReportUnsend)
							{
								invokeSendunsendedCheckReport(context);
							}
						}
						else if (blCheckReportUnsend)
						{
							invokeSendunsendedCheckReport(context);
						}

						/* Send unsend report */
						invokeSendunsendedReport(context);
						SharedPreferences VersionChangeSharedPreferences = context
								.getSharedPreferences(
										"VersionChange",
										Context.MODE_PRIVATE);

						boolean blNeedCheckbyVersionChange = VersionChangeSharedPreferences
								.getBoolean(
										"NeedCheck",
										false);
						// Cleared before the check starts so a version change triggers exactly one
						// check; StartCheckingService always calls startService, whether or not
						// the service is running.
						VersionChangeSharedPreferences
								.edit()
								.putBoolean(
										"NeedCheck",
										false).commit();
						if (blNeedCheckbyVersionChange)
						{
							Log.d(TAG, "[OTAReceiver] Version changed, need check");
							StartCheckingService(context);
						}

						SharedPreferences objPackagePreferences = context
								.getSharedPreferences(
										"PackageInfo",
										Context.MODE_PRIVATE);
						boolean blHaveSendedPackageInfo = objPackagePreferences
								.getBoolean(
										"HaveSended",
										false);
						// Package info is sent on every connection until HaveSended becomes true.
						if (!blHaveSendedPackageInfo)
						{
							invokeSendPackageInfo(context);
						}
					}
				}
		}
		else if (ACTION_OTA_UPDATE.equals(action))
		{
			invokeCheckingService(context);
		} // check for service after upgrade
		else if (ACTION_AFTER_UPGRADE.equals(action))
		{
			invokeCheckingService(context);
		}
		else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
		{
			String strUnmountPath = intent.getData().getPath();
			int iStatus = m_utils.GetStatus();
			Log.d(TAG, "[OTAReceiver] strUnmountPath:"+strUnmountPath+", iStatus:"+iStatus);

			// Only a download, verify or unzip in progress, or an available update, can be hurt by
			// removing storage; any other status is ignored.
			if (iStatus != OTAUtils.STATUS_SYSTEM_UPDATE_AVAILABLE
					&& iStatus != OTAUtils.STATUS_DOWNLOADING_PROGRESS
					&& iStatus != OTAUtils.STATUS_VERIFYING_FILE
					&& iStatus != OTAUtils.STATUS_UNZIPPING_FILE
					)
			{
				Log.d(TAG, "[OTAReceiver] ignore unnecessary status");
				return;
			}

			RemoteFileControl objFileControl = RemoteFileControl.GetInstance(context);

			m_utils.SyncUsingStorage();

			String strDownloadPath = new File(RecoveryControl.GetDefaultPackagePath(
					context,objFileControl.GetFileIsDelta())).toURI().getPath();
			Log.d(TAG, "[OTAReceiver] strDownloadPath:"+strDownloadPath);

			// Trailing slashes on both paths make the prefix test match whole directories: an
			// unmount of /mnt/sdcard becomes /mnt/sdcard/, which is a prefix of /mnt/sdcard/pkg/
			// but not of /mnt/sdcard2/pkg/.
			if (!strDownloadPath.endsWith(FILE_PATH_CONNECTOR))
				strDownloadPath += FILE_PATH_CONNECTOR;
			if (!strUnmountPath.endsWith(FILE_PATH_CONNECTOR))
				strUnmountPath += FILE_PATH_CONNECTOR;

			if (!strDownloadPath.startsWith(strUnmountPath))
			{
				Log.d(TAG, "[OTAReceiver] ignore different path");
				return;
			}

			// A running service is handed the removal and returns early, so the notification
			// cancel, activity and message below are skipped.
			if (iStatus == OTAUtils.STATUS_DOWNLOADING_PROGRESS && m_utils.isOTAServiceAlive(context)) // the service stops the download and shows the notice
			{
				context.sendBroadcast(new Intent(ACTION_SDCARD_REMOVED_SERVICE));
				return;
			}

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The update notification is dropped because the package it points to sat on the
			// removed storage.
			mNotificationManager.cancel(NOTIFICATION_ID);

			Intent intentActivity = new Intent(Intent.ACTION_MAIN);
			intentActivity.setClass(context,OTAActivity.class);
			intentActivity.putExtra(EXTRA_ACTION,
					ACTION_REMOVE_SD_CARD_ACTIVITY);
			// NEW_TASK is required to start an activity from a receiver context, which has no task
			// of its own.
			intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intentActivity);

			m_utils.writeCheckResultPref(R.string.msg_remove_sd_card_short);
		}
		else if (ACTION_SECRET_CODE.equals(action)) // for show hidden menu
		{
			Log.d(TAG, "[OTAReceiver] Show hidden menu");
			// The code is taken from the host part of the data URI; a null data URI would throw
			// here.
			String strcode = intent.getData().getHost();
			if (strcode.equals(TALK_WITH_SERVER_CODE))
			{
				OTAPreference.HideMenu(false);

				/* show preference activity */
				Intent intentActivity = new Intent(Intent.ACTION_MAIN);
				intentActivity.setClass(context,OTAPreference.class);
				intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentActivity);

			}
			else if (strcode.equals(ACME_SERVER_CODE)) // check for update zip
			{
				// The alive flag is reset before the update-zip check, as in the CHECK_NOW branch.
				m_utils.writeSharedPref(KEY_OTA_ACTIVITY_ALIVE, 0);
				Check_UpdateZip_Service(context);
			}else if (strcode.equals(ENTRY_SERVER_CODE)) {// entry server
				// new Dialog to show entry server url
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.new_app_name);

				String strServerURL = ServerProperty.GetLastLoginURL(context);
				// Lowercasing first lets the replace strip "Login.asmx" in any letter case,
				// leaving the URL up to its last slash.
				strServerURL = strServerURL.toLowerCase();
				strServerURL = strServerURL.replace("login.asmx", "");
				builder.setMessage(strServerURL);

				builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {}
						});
				AlertDialog alert = builder.create();
				// A receiver has no activity window, so the dialog needs the system alert window
				// type to be shown at all.
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(true);
				alert.show();
			}
		}
		else if (ACTION_OTA_SET_SERVER_URL.equals(action))
		{
			String strURL = intent.getStringExtra(EXTRA_SERVER_URL);
			// A missing URL extra restores the default entry server; the last argument is true
			// here and false for a given URL.
			if (strURL == null)
			{
				/* set entry server to default*/
				Log.d(TAG, "[OTAReceiver] set server URL to default");
				ServerProperty.SetEnrtyServerURL(context,
						ServerProperty.GetDefaultEnrtyServerURL(context), true);

				// The result code reaches the sender only for an ordered broadcast; both paths
				// report RESULT_OK.
				setResultCode(Activity.RESULT_OK);
				return;
			}

			Log.d(TAG, "[OTAReceiver] strURL:" + strURL);
			ServerProperty.SetEnrtyServerURL(context, strURL, false);
			setResultCode(Activity.RESULT_OK);
		}
		else if (ACTION_OTA_CHECK_NOW.equals(action))
		{
			String strSender = intent.getStringExtra(EXTRA_REQUEST_SENDER);

			// A request without the sender extra is treated as a manual check.
			if (strSender == null)
			{
				// old caller has no sender
				strSender = SENDER_CHECK_NOW_MANUAL;
			}
			if (strSender.equals(SENDER_CHECK_NOW_MANUAL) ||
					strSender.equals(SENDER_CHECK_BACKGROUND) ||
					strSender.equals(SENDER_CHECK_FROM_SERVER))
			{
				Log.d(TAG, "[OTAReceiver] strSender:" + strSender);

				m_utils.writeSharedPref(KEY_OTA_ACTIVITY_ALIVE, 0);

				// The thread needs a final copy because strSender may have been reassigned above.
				final String strFinalSender = strSender;
				// check the service state off the receiver thread
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!m_utils.isOTAServiceAlive(context)) // the
						// service is not running
						{
							Intent i = new Intent(context,OTAService.class);
							i.putExtra(EXTRA_ACTION,ACTION_CHECKING_SERVICE);
							i.putExtra(EXTRA_SENDER, strFinalSender);
							Log.d(TAG, "[OTAReceiver] startService()");
							context.startService(i);
						}
						else
						{
							Intent i = new Intent(ACTION_CHECKING_SERVICE);
							i.putExtra(EXTRA_SENDER, strFinalSender);
							Log.d(TAG, "[OTAReceiver] sendBroadcast()");
							context.sendBroadcast(i);
						}
					}
				}).start();

				// The result is set right away, before the thread has started or broadcast
				// anything.
				setResultCode(Activity.RESULT_OK);
			}
			else
			{
				setResultCode(Activity.RESULT_CANCELED);
			}
		}
		else if (ACTION_C2DM_RETRY.equals(action))

		{
			// Push registration is retried only while automatic update is on, as on boot.
			if (m_utils.getAutoUpdate())
			{
				ServerPush.Register(context);
			}
		}
		else if (ACTION_C2DM_REGISTRATION.equals(action))
		{
			ServerPush.Registration(context,intent.getExtras(),intent.getPackage());
		}
		else if (ACTION_C2DM_ACCOUNTADDED.equals(action))
		{
			if (m_utils.getAutoUpdate())
			{
				invokeCheckingService(context);
			}
		}
		else if (ACTION_C2DM_CHECKNOW.equals(action))
		{
			ServerPush.CheckNow(context,intent.getExtras());
		}
		else if (ACTION_C2DM_FLASHTO.equals(action))
		{
			ServerPush.FlashTo(context,intent.getExtras());
		}
		else if (ACTION_C2DM_CHECKAPK.equals(action))
		{
			// CheckAPK is handled exactly like CheckNow, with the same call and extras.
			ServerPush.CheckNow(context,intent.getExtras());
		}
		else if (ACTION_CHECK_APP_OTA.equals(action)){
			//care running app
			Log.d(TAG, "[OTAReceiver] Boot_Complete:"+blBoot_Complete);
			// Requests arriving before BOOT_COMPLETED in this process are dropped, not queued.
			if (!blBoot_Complete){
				Log.d(TAG, "[OTAReceiver] do nothing before Boot_Complete");
				//not do check app before boot complete

			}else{
				Intent orgIntent = new Intent();
				String strIntentType = "ACTIVITY";
				// The original intent is looked up as activity, then broadcast, then service;
				// strIntentType names the first extra found, or NOINTENT with a null intent if
				// none is present.
				orgIntent = intent.getParcelableExtra("ORG_INTENT");
				if (orgIntent == null)
				{
					strIntentType = "BROADCAST";
					orgIntent = intent.getParcelableExtra("ORG_INTENT_BROADCAST");
				}
				if (orgIntent == null)
				{
					strIntentType = "SERVICE";
					orgIntent = intent.getParcelableExtra("ORG_INTENT_SERVICE");
				}

				if (orgIntent == null){
					strIntentType = "NOINTENT";
				}

				String strPKG_NAME = intent.getStringExtra("PKG_NAME");
				// SHOW_DIALOG defaults to true when the extra is missing.
				Boolean blSHOW_DIALOG = intent.getBooleanExtra("SHOW_DIALOG", true);

				invokeCheckAPPOTA(context,orgIntent,strIntentType,strPKG_NAME,blSHOW_DIALOG);
			}
		}
		else if(Intent.ACTION_MEDIA_MOUNTED.equals(action)) //SD card in and out
		{
			Log.d(TAG, "[OTAReceiver] android.intent.action.MEDIA_MOUNTED");
			media_mountedCheckingService(context);

		}
		else if (Intent.ACTION_PACKAGE_ADDED.equals(action))
		{
			// A package-added URI has the form package:<name>, so the scheme-specific part is the
			// bare package name.
			String strname = intent.getData().getEncodedSchemeSpecificPart();
			invokeSendNonOTAAPKReport(context, strname);
		}
	}

	/**
	 * Same start-or-broadcast pattern as the other helpers, with no extras besides the job name.
	 */
	private void Check_UpdateZip_Service(Context context)
	{

		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context,OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_CHECK_UPDATEZIP_SERVICE);

			Log.d(TAG, "[OTAReceiver] startService()");
			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_CHECK_UPDATEZIP_SERVICE);

			Log.d(TAG, "[OTAReceiver] sendBroadcast()");
			context.sendBroadcast(i);
		}
	}

	private void media_mountedCheckingService(Context context){
		 // A negative count turns off all mount handling; otherwise each mount raises the count by
		 // one before the job is dispatched.
		 if (CheckUpdateZipCount < 0)
				return;
		    CheckUpdateZipCount++;

			if (!m_utils.isOTAServiceAlive(context)) // the service is not running
			{
				Intent i = new Intent(context,OTAService.class);
				i.putExtra(EXTRA_ACTION,ACTION_MEDIA_MOUNTED_CHECK_SERVICE);

				Log.d(TAG, "[OTAReceiver] startService()");
				context.startService(i);
			}
			else
			{
				Intent i = new Intent(ACTION_MEDIA_MOUNTED_CHECK_SERVICE);

				Log.d(TAG, "[OTAReceiver] sendBroadcast()");
				context.sendBroadcast(i);
			}
	}

	private void invokeCheckingService(Context context)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context,OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_CHECKING_SERVICE);
			i.putExtra(EXTRA_SENDER,SENDER_CHECK_BACKGROUND);

			Log.d(TAG, "[OTAReceiver] startService()");
			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_CHECKING_SERVICE);
			i.putExtra(EXTRA_SENDER,SENDER_CHECK_BACKGROUND);

			Log.d(TAG, "[OTAReceiver] sendBroadcast()");
			context.sendBroadcast(i);
		}
	}
	private void StartCheckingService(Context context)
	{
		Intent i = new Intent(context,OTAService.class);
		i.putExtra(EXTRA_ACTION,ACTION_CHECKING_SERVICE);
		i.putExtra(EXTRA_SENDER,SENDER_CHECK_BACKGROUND);

		Log.d(TAG, "[OTAReceiver] startService()");
		context.startService(i);
	}


	/**
	 * AfterBoot is always true here; the boot branch, its only caller in this class, passes false
	 * for the trigger flag.
	 */
	private void invokeCheckingLocalService(Context context,boolean blIstriggerbycode)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context, OTAService.class);
			i.putExtra(EXTRA_ACTION, ACTION_CHECKING_LOCAL_SERVICE);
			i.putExtra("AfterBoot", true);
			i.putExtra("Istriggerbycode",blIstriggerbycode);
			i.putExtra("CheckUpdateZipCount",CheckUpdateZipCount);
			Log.d(TAG, "[OTAReceiver] startService()");
			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_CHECKING_LOCAL_SERVICE);
			i.putExtra("AfterBoot", true);
			i.putExtra("Istriggerbycode",blIstriggerbycode);
			i.putExtra("CheckUpdateZipCount",CheckUpdateZipCount);
			Log.d(TAG, "[OTAReceiver] sendBroadcast()");
			context.sendBroadcast(i);
		}
	}

	private void invokeSendunsendedReport(Context context)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context,OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_SEND_UNSENDED_REPORT);

			Log.d(TAG, "[OTAReceiver] startService()");
			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_SEND_UNSENDED_REPORT);
			Log.d(TAG, "[OTAReceiver] sendBroadcast()");
			context.sendBroadcast(i);
		}
	}
	private void invokeSendunsendedCheckReport(Context context)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context,OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_SEND_UNSENDED_CHECKREPORT);

			Log.d(TAG, "[OTAReceiver] startService()");
			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_SEND_UNSENDED_CHECKREPORT);
			Log.d(TAG, "[OTAReceiver] sendBroadcast()");
			context.sendBroadcast(i);
		}
	}
	/**
	 * Unlike most helpers this always calls startService, even when the service is already
	 * running, so the job reaches OTAService through the EXTRA_ACTION extra.
	 */
	private void invokeSendunsendedAPPReport(Context context)
	{
		Intent i = new Intent(context,OTAService.class);
		i.putExtra(EXTRA_ACTION,ACTION_SEND_UNSEND_APP_REEPROT_SERVICE);

		Log.d(TAG, "[OTAReceiver] startService()");
		context.startService(i);
	}

	/**
	 * The same four extras go on both paths, so the service gets the same data whether it was
	 * started or was already running.
	 */
	private void invokeCheckAPPOTA(Context context, Intent orgIntent, String strIntentType, String strPKG_NAME, Boolean blSHOW_DIALOG)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context,OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_CHECK_APPOTA_SERVICE);
			i.putExtra("ORG_INTENT", orgIntent);
			i.putExtra("PKG_NAME", strPKG_NAME);
			i.putExtra("SHOW_DIALOG", blSHOW_DIALOG);
			i.putExtra("INTENT_TYPE", strIntentType);

			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_CHECK_APPOTA_SERVICE);
			i.putExtra("ORG_INTENT", orgIntent);
			i.putExtra("PKG_NAME", strPKG_NAME);
			i.putExtra("SHOW_DIALOG", blSHOW_DIALOG);
			i.putExtra("INTENT_TYPE", strIntentType);

			context.sendBroadcast(i);
		}
	}

	private void invokeSendPackageInfo(Context context)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context,OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_SEND_PACKAGEINFO_SERVICE);
			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_SEND_PACKAGEINFO_SERVICE);
			context.sendBroadcast(i);
		}
	}

	/**
	 * Called for every package added; the name is passed on as the PackageName extra.
	 */
	private void invokeSendNonOTAAPKReport(Context context, String strPackageName)
	{
		if (!m_utils.isOTAServiceAlive(context)) // the service is not running
		{
			Intent i = new Intent(context, OTAService.class);
			i.putExtra(EXTRA_ACTION,ACTION_SEND_NONOTAAPK_REPORT_SERVICE);
			i.putExtra("PackageName", strPackageName);

			context.startService(i);
		}
		else
		{
			Intent i = new Intent(ACTION_SEND_NONOTAAPK_REPORT_SERVICE);
			i.putExtra("PackageName", strPackageName);

			context.sendBroadcast(i);
		}
	}


}
