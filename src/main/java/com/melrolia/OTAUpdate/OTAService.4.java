package com.melrolia.OTAUpdate;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melrolia.OTAUpdate.Remote.DownloadAPKThread;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.util.ArrayList;

public class OTAService extends Service implements IDownloadStatus {

	private static DownloadAPKThread m_APKthread = null;
	/**
	 * -1 matches neither TYPE_WIFI nor TYPE_WIMAX, so disconnects are ignored until a type is
	 * recorded.
	 */
	private static int m_iUsedNetworkType = -1;

	private static NetworkInfo.State oldWifiState = NetworkInfo.State.UNKNOWN;
	private static NetworkInfo.State oldWimaxState = NetworkInfo.State.UNKNOWN;

	private static boolean m_blWifiPolicyChanged = false;
	private static boolean m_blWimaxPolicyChanged = false;

	private static WifiManager.WifiLock wifiSleepPolicy = null;
	private static PowerManager.WakeLock wimaxSleepPolicy = null;


	/**
	 * Download queue shared by all instances. Access is guarded by synchronizing on the list
	 * itself, and each entry's status is BUSY or WAITING.
	 */
	public static ArrayList<DictionaryEntry<String, Object>[]> APKWorkStatus = new ArrayList<DictionaryEntry<String, Object>[]>();

	public static ArrayList<DictionaryEntry<String, Object>[]> RebootbyAPKUpdate = new ArrayList<DictionaryEntry<String, Object>[]>();
	private NotificationManager mNotificationManager = null;

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	@Override
	public void onDestroy() {
		Log.d("OTAUpdate", "[OTAService] onDestroy()");
		unregisterReceiver(mReceiver);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops callbacks to the listener that GetPhoneStateListener() returns.
		tm.listen(GetPhoneStateListener(), PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * The lock is created once and reused. m_blWifiPolicyChanged lets rollback release it only
	 * after an acquire.
	 */
	private synchronized void setWifiSleepPolicy() {
		if (wifiSleepPolicy == null) {
			wifiSleepPolicy = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock("com.melrolia.OTAUpdate.WifiLock");
		}
		// WifiLock is reference counted by default, and rollback releases only once, so each set
		// should be paired with one rollback.
		wifiSleepPolicy.acquire();
		Log.i("OTAUpdate", "[OTAService] setWifiSleepPolicy()");
		m_blWifiPolicyChanged = true;
	}

	private synchronized void rollbackWifiSleepPolicy() {
		if (m_blWifiPolicyChanged && (wifiSleepPolicy != null)) {
			wifiSleepPolicy.release();
			Log.i("OTAUpdate", "[OTAService] rollbackWifiSleepPolicy()");
			m_blWifiPolicyChanged = false;
		}
	}

	/**
	 * The WiMAX "sleep policy" is a partial CPU wake lock from PowerManager, not a network lock.
	 */
	private synchronized void setWimaxSleepPolicy() {
		if (wimaxSleepPolicy == null) {
			wimaxSleepPolicy = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.melrolia.OTAUpdate.WiMAXLock");
		}
		wimaxSleepPolicy.acquire();
		Log.i("OTAUpdate", "[OTAService] setWimaxSleepPolicy()");
		m_blWimaxPolicyChanged = true;
	}

	private synchronized void rollbackWimaxSleepPolicy() {
		if (m_blWimaxPolicyChanged && (wimaxSleepPolicy != null)) {
			wimaxSleepPolicy.release();
			Log.i("OTAUpdate", "[OTAService] rollbackWimaxSleepPolicy()");
			m_blWimaxPolicyChanged = false;
		}
	}

	/**
	 * Any unlisted policy logs an error and returns "UNKNOWN".
	 */
	private String wifiPolicy2String(int policy) {
		String str = "UNKNOWN";
		switch (policy) {
			case android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
				str = "WIFI_SLEEP_POLICY_DEFAULT";
				break;
			case android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER:
				str = "WIFI_SLEEP_POLICY_NEVER";
				break;
			case android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
				str = "WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED";
				break;
			default:
				Log.e("OTAUpdate", "[OTAService] wifiPolicy2String() Unknown wifi policy");
				break;
		}
		return str;
	}

	private void handleWifiStateChanged() {
		// State changes are ignored unless getStatus() is above 1.
		if (getStatus() > 1) {
			NetworkInfo info;
			NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info == null) {
				wifiState = NetworkInfo.State.UNKNOWN;
			} else {
				wifiState = info.getState();

			}//ENd else of if(info == null)


			// The same-state check and the update of oldWifiState run under one lock, so each
			// state change is acted on at most once.
			synchronized (oldWifiState)
			{
				// A repeated broadcast of an unchanged state returns here without pausing or
				// resuming anything.
				if (oldWifiState != wifiState)
				{
					Log.i("OTAUpdate", "[OTAService] Wifi state: " + State2String(wifiState));
					oldWifiState = wifiState;
				}
				else
				{
					return;
				}

				if (NetworkInfo.State.CONNECTED != wifiState)
				{
					// A disconnect only pauses the download when the download was using this
					// network type.
					if (m_iUsedNetworkType != ConnectivityManager.TYPE_WIFI) {
						Log.i("OTAUpdate", "Wifi state ignore");
					} else {
						Intent i = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
						sendBroadcast(i);
						ThreadSleep();
					}
				}
				else
				{

					ThreadSleep();
					ThreadSleep();

					int iRetry;
					// Checks the connection up to six times with a sleep before each retry. An
					// iRetry of 0 after the loop always takes the not-connected branch.
					for (iRetry = 5; !checkIfNetworkConnected() && iRetry > 0; iRetry--) {
						ThreadSleep();
					}
					if (iRetry == 0) {
						Log.i("OTAUpdate", "handleWifiStateChanged() !checkIfNetworkConnected()");
					} else {
						NetworkInfo objCurrent = getNetworkType();
						if (objCurrent == null) {
							ThreadSleep();
							objCurrent = getNetworkType();
							if (objCurrent == null) {
								Log.i("OTAUpdate", "handleWifiStateChanged() objCurrent == null");
								return;
							}
						}

						// If the active network differs from the one the download used while
						// status is 5, a pause is broadcast and the thread waits 3 s before the
						// connected broadcast below.
						if ((m_iUsedNetworkType != objCurrent.getType()) && (getStatus() == 5)) {
							Intent i = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
							sendBroadcast(i);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (isNetworkMatch()) {
							Log.i("OTAUpdate", "[OTAService] handleWifiStateChanged() ACTION_NETWORK_CONNECTED_SERVICE");
							Intent i = new Intent("ACTION_NETWORK_CONNECTED_SERVICE");
							i.putExtra("EXTRA_NETWORK_TYPE", ConnectivityManager.TYPE_WIFI);
							sendBroadcast(i);
						} else {
							Log.i("OTAUpdate", "handleWifiStateChanged() !isNetworkMatch()");
						}

					}///End else of if(iRetry == 0)
				}//// End if (NetworkInfo.State.CONNECTED != wifiState)

			}//End synchronized(oldWifiState)

		}//End if(getStatus() > 1)

	}//End private void handleWifiStateChanged()

	private void handleWimaxStateChanged() {
		if (getStatus() > 1) {
			// The WiMAX handler waits two sleeps before reading the state, whereas the Wi-Fi
			// handler reads it first.
			ThreadSleep();
			ThreadSleep();

			NetworkInfo info;
			NetworkInfo.State wimaxState = NetworkInfo.State.UNKNOWN;
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			if (info == null) {
				wimaxState = NetworkInfo.State.UNKNOWN;
			} else {
				wimaxState = info.getState();
			}

			synchronized(oldWimaxState)
			{
				if (oldWimaxState != wimaxState)
				{
					Log.i("OTAUpdate", "[OTAService] Wimax state: " + State2String(wimaxState));
					oldWimaxState = wimaxState;
				}
				else
				{
					return;
				}

				if (NetworkInfo.State.CONNECTED != wimaxState)
				{
					if (m_iUsedNetworkType != ConnectivityManager.TYPE_WIMAX) {
						Log.i("OTAUpdate", "Wimax state ignore");
					} else {
						Intent i = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
						sendBroadcast(i);
						ThreadSleep();
					}
				}
				else
				{
					ThreadSleep();
					ThreadSleep();

					int iRetry;
					for (iRetry = 5; !checkIfNetworkConnected() && iRetry > 0; iRetry--) {
						ThreadSleep();
					}
					if (iRetry == 0) {
						Log.i("OTAUpdate", "handleWimaxStateChanged() !checkIfNetworkConnected()");
					} else {
						NetworkInfo objCurrent = getNetworkType();
						if (objCurrent == null) {
							ThreadSleep();
							objCurrent = getNetworkType();
							if (objCurrent == null) {
								Log.i("OTAUpdate", "handleWimaxStateChanged() objCurrent == null");
								return;
							}
						}

						if ((m_iUsedNetworkType != objCurrent.getType()) && (getStatus() == 5)) {
							Intent i = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
							sendBroadcast(i);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (isNetworkMatch()) {
							Log.i("OTAUpdate", "[OTAService] handleWimaxStateChanged() ACTION_NETWORK_CONNECTED_SERVICE");
							Intent i = new Intent("ACTION_NETWORK_CONNECTED_SERVICE");
							i.putExtra("EXTRA_NETWORK_TYPE", ConnectivityManager.TYPE_WIMAX);
							sendBroadcast(i);
						} else {
							Log.i("OTAUpdate", "handleWimaxStateChanged() !isNetworkMatch()");
						}

					}//End else of if(iRetry == 0)
				}//////End if(NetworkInfo.State.CONNECTED != wimaxState)
			}/////End synchronized(oldWimaxState)

		} /////////End if(getStatus() > 1)
	}//////End handleWimaxStateChanged()


	/**
	 * Any state not listed, including null, maps to "UNKNOWN".
	 */
	private String State2String(NetworkInfo.State state) {
		String sState = "UNKNOWN";
		if (state == NetworkInfo.State.CONNECTED)
			sState = "CONNECTED";
		else if (state == NetworkInfo.State.CONNECTING)
			sState = "CONNECTING";
		else if (state == NetworkInfo.State.DISCONNECTED)
			sState = "DISCONNECTED";
		else if (state == NetworkInfo.State.DISCONNECTING)
			sState = "DISCONNECTING";
		else if (state == NetworkInfo.State.SUSPENDED)
			sState = "SUSPENDED";
		return sState;
	}

	/**
	 * Finds the first queue entry whose PARAMETER_STATUS equals strStatus and whose
	 * PARAMETER_RESOURCEID equals strResourceID. ACTION_REMOVE drops it, ACTION_SET marks it BUSY,
	 * and any other action only tests that it exists. Returns true on a match.
	 */
	private synchronized boolean APKWorkStatusAction(String strStatus, String strResourceID, String strAction)
	{
		synchronized (APKWorkStatus)
		{
			for (int i = 0; i < APKWorkStatus.size(); i++)
			{
				DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);
				for (int j = 0; j < aryTempArray.length; j++)
				{
					if (aryTempArray[j].GetKey().equals("PARAMETER_STATUS"))
					{
						if (aryTempArray[j].GetValue().equals(strStatus))
						{
							// Slot 0 holds the status in every entry built by setAPKWorkStatus, so
							// the ID search starts at 1.
							for (int k = 1; k < aryTempArray.length; k++)
							{
								if (aryTempArray[k].GetKey().equals("PARAMETER_RESOURCEID"))
								{
									if (aryTempArray[k].GetValue().equals(strResourceID))
									{
										if(strAction.equals("ACTION_REMOVE"))
										{
											// Returning right after the removal means the shifted
											// indexes are never read.
											APKWorkStatus.remove(i);
										}
										else if(strAction.equals("ACTION_SET"))
										{
											aryTempArray[j].SetValue("BUSY");
										}
										return true;
									}
								}
							}
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * A BUSY entry has its thread stopped, its cached file deleted and the PackageHandler counters
	 * reset, and the next entry is then started through checkAPKWorkStatus. A WAITING entry is
	 * only removed from the queue.
	 */
	private synchronized void APKcancel(Intent intent) {
		Bundle objExtras = intent.getExtras();
		PackageHandler iPackageHandler = PackageHandler.GetInstance(this);
		String strResourceID = objExtras.getString("EXTRA_APK_ID");

		synchronized (APKWorkStatus)
		{
			// ACTION_NONE only tests whether this ID is the BUSY entry.
			if(APKWorkStatusAction("BUSY", strResourceID,"ACTION_NONE"))
			{
				PackageHandler.m_iCurrent = 0;
				RemoveStatusInterfaceforAPK(this);
				RemoveStatusInterfaceforAPK(PackageHandler.GetInstance(this));

				if (m_APKthread != null)
				{
					m_APKthread.StopDownload();
					Thread tmp = m_APKthread;
					tmp.interrupt();
					if (Build.VERSION.SDK_INT < 14)
						tmp.stop();
					m_APKthread = null;
				}
				// Splitting "/cache/upgrade.apk" on "upgrade" gives "/cache/" and ".apk", so
				// resource ID 42 maps to "/cache/upgrade42.apk".
				String[] temp = "/cache/upgrade.apk".split("upgrade");
				String strFileName = temp[0] + "upgrade" + strResourceID + temp[1];
				File fUpdate = new File(strFileName);
				if (fUpdate.exists())
				{
					fUpdate.delete();
				}

				PackageHandler.m_iIndex = 0;
				PackageHandler.m_iResourceID = 0;
				PackageHandler.m_iCurrent = 0;
				PackageHandler.m_iTotalSize = 0;
				PackageHandler.m_strLabel = "";

				Intent i = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_APK_ID", strResourceID);
				i.putExtras(bundle);
				checkAPKWorkStatus(i);
			}
			else
			{
				APKWorkStatusAction("WAITING", strResourceID,"ACTION_REMOVE");
			}
		}

		// Cancelled is not reported when the cancel was caused by a network error.
		if(objExtras.getBoolean("REASON_NETWORKERROR", false) == false)
			iPackageHandler.Cancelled(Integer.valueOf(strResourceID));
	}

	/**
	 * Queues an APK download. An entry has five slots: 0 status, 1 ID, 2 label, 3 order, 4 total
	 * size. If the queue is empty, the entry becomes BUSY and downloads at once. Otherwise it is
	 * added as WAITING, unless its ID is already queued, in which case the request is dropped.
	 */
	private synchronized void setAPKWorkStatus(Intent intent)
	{

		synchronized(APKWorkStatus)
		{
			Bundle b = intent.getExtras();
			final String strFileID = b.getString("EXTRA_APK_ID");
			final String strAPKlabel = b.getString("EXTRA_APK_LABEL");
			final int iOrder = b.getInt("EXTRA_INDEX");
			// The size arrives as a string; a missing or non-numeric value throws
			// NumberFormatException here.
			final long lTotalsize = Long.valueOf(b.getString("EXTRA_APK_SIZE"));

			DictionaryEntry[] aryTempArray = new DictionaryEntry[5];
			aryTempArray[1] = new DictionaryEntry<String, Object>();
			aryTempArray[1].SetKey("PARAMETER_RESOURCEID");
			aryTempArray[1].SetValue(strFileID);

			aryTempArray[2] = new DictionaryEntry<String, Object>();
			aryTempArray[2].SetKey("PARAMETER_APKLABEL");
			aryTempArray[2].SetValue(strAPKlabel);

			aryTempArray[3] = new DictionaryEntry<String, Object>();
			aryTempArray[3].SetKey("PARAMETER_ORDER");
			aryTempArray[3].SetValue(iOrder);

			aryTempArray[4] = new DictionaryEntry<String, Object>();
			aryTempArray[4].SetKey("PARAMETER_TOTALSIZE");
			aryTempArray[4].SetValue(lTotalsize);

			if( APKWorkStatus.size() != 0)
			{
				boolean blInAPKWorkStatus = false;
				for (int i = 0; i < APKWorkStatus.size(); i++)
				{
					DictionaryEntry[] aryCheckArray = APKWorkStatus.get(i);
					for (int k = 0; k < aryCheckArray.length; k++)
					{
						if (aryCheckArray[k].GetKey().equals("PARAMETER_RESOURCEID"))
						{
							if (aryCheckArray[k].GetValue().toString().equals(strFileID))
							{
								blInAPKWorkStatus = true;
							}
						}
					}
				}

				if(blInAPKWorkStatus == false)
				{
					// Slot 0 is filled only just before adding, so every stored entry has a status
					// in slot 0.
					aryTempArray[0] = new DictionaryEntry<String, Object>();
					aryTempArray[0].SetKey("PARAMETER_STATUS");
					aryTempArray[0].SetValue("WAITING");

					APKWorkStatus.add(aryTempArray);

					PackageHandler iPackageHandler = PackageHandler.GetInstance(this);
					iPackageHandler.Waiting(Integer.valueOf(strFileID));
				}
				return;
			}

			aryTempArray[0] = new DictionaryEntry<String, Object>();
			aryTempArray[0].SetKey("PARAMETER_STATUS");
			aryTempArray[0].SetValue("BUSY");
			APKWorkStatus.add(aryTempArray);

			PackageHandler iPackageHandler = PackageHandler.GetInstance(this);
			iPackageHandler.InitialDownload(Integer.valueOf(strFileID));

			// Runs off the calling thread. It checks free space first, then the network, and only
			// then starts DownloadAPK.
			Thread loginThread = new Thread(new Runnable() {
				public void run() {

					RemoteFileControl fileControlforlogin = RemoteFileControl.GetDownloadApkInstance(OTAService.this);
					if(HaveEnoughSizeforAPKInstall(strFileID, iOrder, strAPKlabel, lTotalsize))
					{
						if(checkNetworkStatusforAPKdownload(strFileID, 0, iOrder, strAPKlabel, lTotalsize, false)){
							fileControlforlogin.DownloadAPK(strFileID, 0, iOrder, strAPKlabel, lTotalsize);
						}
					}

				}
			});
			loginThread.start();
		}

	}

	/**
	 * Removes the BUSY entry for the given ID. If the queue is then empty, it resets the status to
	 * 0 and, when a "Recommend" reboot entry exists, shows the prepare-to-reboot notification.
	 * Otherwise it promotes the first WAITING entry.
	 */
	private synchronized void checkAPKWorkStatus(Intent intent)
	{
		String strFileID = intent.getExtras().getString("EXTRA_APK_ID");

		synchronized(APKWorkStatus)
		{
			APKWorkStatusAction("BUSY", strFileID,"ACTION_REMOVE");

			Log.d("OTAUpdate", "[OTAService] checkAPKWorkStatus APKWorkStatus.size():" + APKWorkStatus.size());
			String strNextFileID = "";
			String strNextAPKlabel = "";

			int iNextOrder = 0;
			long lNextTotalsize = 0;

			if(APKWorkStatus.size() == 0)
			{
				setStatus(0);
				syncStatus();

				boolean blHaveRecommandReboot = false;

				for(int i = 0; i < RebootbyAPKUpdate.size(); i++)
				{
					// Only the key of element 0 of each reboot entry is compared.
					if(RebootbyAPKUpdate.get(i)[0].GetKey().equals("Recommend") )
					{
						blHaveRecommandReboot = true;
						break;
					}
				}

				if(blHaveRecommandReboot)
				{
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(7);
					mNotificationManager.cancel(1);

					Notification nc = new Notification();
					nc.icon = R.drawable.stat_sys_ota_finishdownload;
					// FLAG_NO_CLEAR keeps the reboot notice from being cleared by the user.
					nc.flags |= Notification.FLAG_NO_CLEAR;

					CharSequence contentTitle = getText(R.string.prepare_to_reboot);
					CharSequence contentText = "";
					Intent ncClickintent = new Intent(OTAService.this, OTAService.class);
					ncClickintent.putExtra("EXTRA_ACTION", "ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE");
					PendingIntent contentIntent = PendingIntent.getService(this, -4, ncClickintent, 0);
					nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
					mNotificationManager.notify(7, nc);

					Intent i = new Intent(OTAService.this, OTAService.class);
					i.putExtra("EXTRA_ACTION", "ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE");
					startService(i);
				}
			}
			else
			{
				// Start only the first waiting entry
				int WaitingCount = 0;
				for (int i = 0; i < APKWorkStatus.size() && WaitingCount < 1; i++)
				{
					DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);

					for (int j = 0; j < aryTempArray.length; j++)
					{
						if (aryTempArray[j].GetKey().equals("PARAMETER_STATUS"))
						{
							if (aryTempArray[j].GetValue().equals("WAITING"))
							{
								// If a field is missing, its strNext value keeps whatever was set
								// earlier.
								for (int k = 1; k < aryTempArray.length; k++)
								{
									if (aryTempArray[k].GetKey().equals("PARAMETER_RESOURCEID"))
									{
										strNextFileID = aryTempArray[k].GetValue().toString();
									}
									else if (aryTempArray[k].GetKey().equals("PARAMETER_APKLABEL"))
									{
										strNextAPKlabel = aryTempArray[k].GetValue().toString();
									}
									else if (aryTempArray[k].GetKey().equals("PARAMETER_ORDER"))
									{
										iNextOrder = Integer.valueOf(aryTempArray[k].GetValue().toString());
									}
									else if (aryTempArray[k].GetKey().equals("PARAMETER_TOTALSIZE"))
									{
										lNextTotalsize = Long.valueOf(aryTempArray[k].GetValue().toString());
									}
								}
								changeAPKWorkStatus(strNextFileID, strNextAPKlabel, iNextOrder, lNextTotalsize);
								WaitingCount = 1;
							}
						}

					}
				}
			}

			return;
		}
	}

	/**
	 * The entry is switched from WAITING to BUSY before the status check. For any status other
	 * than 15, 0 or 17 it therefore stays BUSY with no download thread started here.
	 */
	private synchronized void changeAPKWorkStatus(final String strFileID ,final String strAPKlabel ,final int iOrder ,final long lTotalsize)
	{
		synchronized(APKWorkStatus)
		{
			if(APKWorkStatusAction("WAITING", strFileID, "ACTION_SET"))
			{
				int status = getStatus();
				if( status == 15 ||
					status == 0  ||
					status == 17 )
				{
					Thread DownloadAPKThread = new Thread(new Runnable() {
						public void run() {

							RemoteFileControl fileControlforlogin = RemoteFileControl.GetDownloadApkInstance(OTAService.this);
							if(HaveEnoughSizeforAPKInstall(strFileID, iOrder, strAPKlabel, lTotalsize)){
								if(checkNetworkStatusforAPKdownload(strFileID, 0, iOrder, strAPKlabel, lTotalsize, false)){
									fileControlforlogin.DownloadAPK(strFileID, 0, iOrder, strAPKlabel, lTotalsize);
								}
							}
						}
					});
					DownloadAPKThread.start();
				}

			}

			return;
		}

	}


}
