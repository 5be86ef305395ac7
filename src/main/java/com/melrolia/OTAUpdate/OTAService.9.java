package com.melrolia.OTAUpdate;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import com.melrolia.OTAUpdate.Remote.DownloadThread;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.zip.ZipInputStream;

public class OTAService extends Service implements IDownloadStatus{
	/**
	 * This is static, so every instance of the service shares one download thread. stopService()
	 * is the place that stops it and clears it.
	 */
	private static DownloadThread m_thread = null;
	
	private DeviceInfo m_objDeviceInfo;
	private RemoteFileControl m_objFileControl;	
	private OTAUtils m_utils = null;
    private String sender = "SENDER_CHECK_NOW_MANUAL";
	private boolean resume = false;
	private NotificationManager mNotificationManager = null;
	private RemoteViews expandedView = null;

	private int mBatteryLevel = 0;
	/**
	 * handleDownloadComepleteService refuses to go on while mBatteryLevel is below this value.
	 * While the level is still 0, the low-battery branch is always taken.
	 */
	private int mBatteryMin = 35;
	
	public void StartDownload() {
	}
	
	public void DownloadFail(int iStringID) {
		Log.d("OTAUpdate", "[OTAService] DownloadFail(strID): " + getText(iStringID));
		Intent iDismiss = new Intent("ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY");
		sendBroadcast(iDismiss);
		// A lost connection pauses the download instead of failing it. No result is stored, no
		// report is sent and the service keeps running.
		if (R.string.msg_unable_to_connect_short == iStringID){
			Intent i = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
			sendBroadcast(i);
			ThreadSleep();
		}else{
			if (iStringID == R.string.query_sw_incorrect ||
				iStringID == R.string.no_update_available){
				
				boolean notification = false;
				
				// Checks started in the background, from the server, or by a server push do not
				// produce a visible notification.
				if (!getSender().equals("SENDER_CHECK_BACKGROUND") && !getSender().equals("SENDER_CHECK_FROM_SERVER")
						&& !getSender().equals("SENDER_SERVERPUSH_INSTALL"))
					notification = true;
				
				// When this returns true, the service stops at once. The result preference is not
				// written and no failure report is sent.
				if(PackageHandler.GetInstance(this).ShowNotifyIfFound(iStringID, notification, false, getSender())){
					setStatus(0);
					stopSelf();
					return;
				}
			}
			
			// The detailed message ID is mapped to the short text stored as the check result. IDs
			// not listed here are stored unchanged.
			if (R.string.no_update_available == iStringID) {
				m_utils.writeCheckResultPref(R.string.msg_system_is_update_short);
			}else if (R.string.login_fail == iStringID) {
				m_utils.writeCheckResultPref(R.string.login_fail_short);
			}else if (R.string.query_sw_incorrect == iStringID) {
				m_utils.writeCheckResultPref(R.string.msg_system_is_update_short);
			}else if (R.string.network_not_match == iStringID) {
				m_utils.writeCheckResultPref(R.string.network_not_match_short);	
			}else if (R.string.file_removed == iStringID) {
				m_utils.writeCheckResultPref(R.string.file_removed_short);
			}else if (R.string.msg_remove_sd_card == iStringID) {
				if (RecoveryControl.GetDefaultDataStorage(this).IsRemovable())
					m_utils.writeCheckResultPref(R.string.msg_remove_sd_card_short);	
				else
					m_utils.writeCheckResultPref(R.string.msg_remove_sd_card_short_2);
			}else {
				m_utils.writeCheckResultPref(iStringID);	
			}
			
			// The anonymous Runnable can only capture a final local, so the ID is copied here.
			final int iTmpStringID = iStringID;
			// report the failure to the server in the background
			Thread reportThread = new Thread(new Runnable(){
			
			public void run() {
				Log.d("OTAUpdate", "OTAService:downloadfaillog");
				m_objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
				String strDeviceID = m_objDeviceInfo.GetDeviceID();
				// The serial number is used when no device ID is available, whether null or empty.
				if (strDeviceID == null || strDeviceID.equals(""))
				{
					strDeviceID = m_objDeviceInfo.GetSerialNumber();
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				String strTime = dateFormat.format(System.currentTimeMillis());
				m_objFileControl.SendReport(strDeviceID, m_objDeviceInfo.GetInternalModel(), m_objDeviceInfo.GetImageID(),
						m_objDeviceInfo.GetVersion(), m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(), iTmpStringID, getStatus(), false, true, strTime);
				}
			});
			reportThread.start();
			ThreadSleep();
			
			if(mNotificationManager != null)
				mNotificationManager.cancel(1);
			
			if (getSender().equals("SENDER_CHECK_BACKGROUND") || getSender().equals("SENDER_CHECK_FROM_SERVER")
					|| getSender().equals("SENDER_SERVERPUSH_INSTALL")){
			}else{
				// An alive activity gets a broadcast. Otherwise the activity is started, which
				// needs FLAG_ACTIVITY_NEW_TASK when called from a service.
				if (m_utils.isOTAActivityAlive(this)){
					Intent i = new Intent("ACTION_DOWNLOAD_FAIL_ACTIVITY");
					i.putExtra("StringID", iStringID);
					sendBroadcast(i);
				}else{
					Intent i = new Intent(this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_DOWNLOAD_FAIL_ACTIVITY");
					i.putExtra("StringID", iStringID);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}				
			}	
			ThreadSleep();
			setStatus(0);	
			stopService();
		}
	}
	
	public void RefreshFileInfo(String strFileID) {
		Log.d("OTAUpdate", "[OTAService] RefreshFileInfo() sender: " + getSender());
		Intent iDismiss = new Intent("ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY");
		sendBroadcast(iDismiss);
		
		// When the latest version is already fully downloaded, completion is signalled instead of
		// offering the update again.
		if(m_utils.isLatestVersion(m_objFileControl.GetFileVersion()) && m_utils.isDownloadComplete()){
			// download is complete
			Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
			sendBroadcast(i);
		}else if("SENDER_CHECK_NOW_MANUAL".equals(getSender()) || "SENDER_PROGRESS_DIALOG".equals(getSender())){
			initRemindUpdateAvailableStatusBar(0, false);	//show notification
			Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
			Bundle b = new Bundle();
            b.putString("ID", strFileID);
            i.putExtras(b);
			sendBroadcast(i);
		}else if(!resume && ("SENDER_CHECK_BACKGROUND".equals(getSender()) ||  "SENDER_CHECK_FROM_SERVER".equals(getSender()))){
			setStatus(0);
			initRemindUpdateAvailableStatusBar(0, false);	// show notification
		}else if ("SENDER_SERVERPUSH_INSTALL".equals(getSender())){
			setStatus(0);
			initRemindUpdateAvailableStatusBar(0, false);	// show notification
		}else{
			Intent i = new Intent("ACTION_DETERMINE_STORAGE_SERVICE");
			sendBroadcast(i);
		}
	}
	
	public void SetProgress(int iMax) {
		Log.d("OTAUpdate", "[OTAService] SetProgress(" + iMax + ")");
		// The bar maximum is the file size divided by m_lProgressScale so that it fits in an int.
		// With a scale of 1024, a 3000000000-byte file gives 2929687. The iMax argument is only
		// logged, and a non-numeric size throws NumberFormatException.
		expandedView.setProgressBar(R.id.progress_bar, (int)(Long.parseLong(m_objFileControl.GetFileSize()) / OTAUtils.m_lProgressScale), 0, false);
		expandedView.setTextViewText(R.id.progress_text, "0%");
	}
	
	/**
	 * The notification is cancelled and the sleep policies are restored before the thread is
	 * stopped and the service ends with status 0.
	 */
	private void stopService(){
		Log.d("OTAUpdate", "[OTAService] stopService()");
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		rollbackWifiSleepPolicy();
		rollbackWimaxSleepPolicy();
		if (m_thread != null){
			m_thread.StopDownload();
			// A local reference is kept so the static field can be cleared after the thread is
			// told to stop. Thread.stop() is only reached below API 14.
			Thread tmp = m_thread;
			tmp.interrupt();
			// on API levels below 14 the thread is also stopped forcibly
			if (Build.VERSION.SDK_INT < 14 ){
				tmp.stop();
			}
			m_thread = null;
		}
		setStatus(0);
		stopSelf();
	}
	
	/**
	 * Extracts only the first zip entry to the unzipped nb0 path, then deletes the package and
	 * scans the result. Returns false on any I/O error.
	 */
	private boolean unzipDownloadedFile() {
		boolean blReturn = false;
		File unzipFile = null;
		try {
			unzipFile = new File(RecoveryControl.GetUnzippedNb0Path(this));
			if (unzipFile.exists()){
				MediaStorage.DeleteFile(this, unzipFile);
			}
			
			ZipInputStream zis = new ZipInputStream(new FileInputStream(
					RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta())));
			zis.getNextEntry(); // only the first entry of the zip is extracted
			
			FileOutputStream fos = new FileOutputStream(unzipFile);
			byte[] readBody = new byte[1024];
			int read = 0;
			while ((read = zis.read(readBody)) >= 0) {
				// Extraction is abandoned if the output file is deleted while it is being written.
				if(unzipFile.exists() == false){
					Log.e("OTAUpdate", "[OTAService] unzipDownloadedFile unzipFile removed!!");
					zis.close();
					return blReturn;
				}
				
				fos.write(readBody, 0, read);
				fos.flush();
			}
			fos.close();
			zis.close();
			
			// The package is deleted only after extraction finishes, so a failed unzip keeps it.
			File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta()));
			if (fUpdate.exists())
				MediaStorage.DeleteFile(this, fUpdate);
			
			MediaStorage.ScanFile(this, unzipFile.getPath());
			
			blReturn = true;
			return blReturn;
		} catch (FileNotFoundException e) {
			Log.e("OTAUpdate", "[OTAService] unzipDownloadedFile FileNotFoundException!!");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("OTAUpdate", "[OTAService] unzipDownloadedFile IOException!!");
			e.printStackTrace();
		}
		// After an exception the partial output is removed so it cannot pass for a complete image.
		if (null != unzipFile && unzipFile.exists()) {
			MediaStorage.DeleteFile(this, unzipFile);
		}
		return blReturn;
	}

	/**
	 * On a checksum mismatch the package is deleted, so a later attempt starts from scratch.
	 */
	private boolean verifyDownloadedFile() {
		boolean blReturn = false;
		File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta()));
		if (!m_objFileControl.CompareChecksum(fUpdate, m_objFileControl.GetFileChecksum())) {
			// delete the downloaded file when checksum doesn't match
			Log.w("OTAUpdate", "[OTAService] verify downloaded file fail, delete file");
			MediaStorage.DeleteFile(this, fUpdate);
		} else {
			blReturn = true;
		}
		return blReturn;
	}
	
	private boolean isNetworkMatch(int networkType){
		boolean result = true;
		
		// In Wi-Fi-only mode every other network type is rejected. Otherwise any type matches.
		if(m_utils.getWiFiOnly() && networkType != ConnectivityManager.TYPE_WIFI){
			result = false;
		}		
		return result;		
	}
	
	private synchronized boolean isNetworkMatch(){
		boolean result = false;
		NetworkInfo info = null;
		// wait before each attempt, up to 3 attempts
		for (int iRetry = 3; iRetry > 0 && info == null; iRetry--){
			ThreadSleep();
			info = getNetworkType();
		}
		
		if(info == null ){
			Log.d("OTAUpdate", "[OTAService] info == null");
			result = false;
		}else if(m_utils.getWiFiOnly() == false){
			result = true;	// any network type is available
		}else if(info.getType() == ConnectivityManager.TYPE_WIFI){
			result = true;	// WIFI is available
		}
		return result;		
	}
	
	private void handleDeleteUpdateFileService(){
		// delete update package
		boolean delSuccess = m_objFileControl.deleteUpdate();
		Log.d("OTAUpdate", "[OTAService] System update file delete(): " + delSuccess);
		// The version keys and the completed flag are cleared so the deleted package is no longer
		// treated as downloaded.
		m_utils.writeSharedPref("KEY_UPGRADE_FROM_VERSION", null);
		m_utils.writeSharedPref("KEY_DOWNLOADED_FILE_VERSION", null);
		m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", false);

		// remove the related notifications
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
		// ID 4 is the download-complete notification posted by createDownloadCompleteinStatusBar.
		mNotificationManager.cancel(4);
		
		stopService();
	}
	
	/**
	 * The checks run in order: battery, storage, free space for a delta, then the file itself.
	 * blAfterBoot suppresses every activity, and blBeforeReboot starts activation.
	 */
	private void handleDownloadComepleteService(boolean blAfterBoot, boolean blBeforeReboot){
		rollbackWifiSleepPolicy();
		rollbackWimaxSleepPolicy();
		// Status 11 and the completed flag are stored before any check, so even the low-battery
		// and low-space branches leave the package marked as downloaded. Only the missing-storage
		// branch and a failed file check go on to stop or delete.
		setStatus(11);
		m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", true);
		initRemindUpdateAvailableStatusBar(0, false);
		Log.d("OTAUpdate", "[OTAService] Battery level is " + mBatteryLevel + ", blAfterBoot = " + blAfterBoot);
		if(mBatteryLevel < mBatteryMin){
			if (!blAfterBoot){
				if (m_utils.isOTAActivityAlive(OTAService.this)){
					Intent i = new Intent("ACTION_BATTERY_TOO_LOW_ACTIVITY");
					i.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
					sendBroadcast(i);
				}else{
					Intent i = new Intent(OTAService.this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_BATTERY_TOO_LOW_ACTIVITY");
					i.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}

			}
			// store the short result message
			m_utils.writeCheckResultPref(R.string.msg_system_battery_too_low_short);
		}else if(m_utils.hasExternalStorage(true, blAfterBoot, Long.parseLong(m_objFileControl.GetRequiredSize())) == false){
			if (!blAfterBoot) {
				// no SD card is equipped
				if (!m_utils.isOTAActivityAlive(OTAService.this)) {
					Intent i = new Intent(OTAService.this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_NO_SD_CARD_ACTIVITY");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					Intent i = new Intent("ACTION_NO_SD_CARD_ACTIVITY");
					sendBroadcast(i);
				}
			}

			// store the short result message
			m_utils.writeCheckResultPref(R.string.msg_no_sd_card_short);
			stopService();
		}else if(m_objFileControl.GetFileIsDelta() && m_utils.hasEnoughAvailableSize(false, true, Long.parseLong(m_objFileControl.GetRequiredSize())) == false){
			if (!blAfterBoot) {
				if (!m_utils.isOTAActivityAlive(OTAService.this)) {
					Intent i = new Intent(OTAService.this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
					i.putExtra("EXTRA_TOTALSIZE", m_objFileControl.GetFileSize());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					Intent i = new Intent("ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
					i.putExtra("EXTRA_TOTALSIZE", m_objFileControl.GetFileSize());
					sendBroadcast(i);
				}
			}
			m_utils.writeCheckResultPref(R.string.msg_no_available_size_card_short);
		}else{
			if (!RecoveryControl.CheckDownloadedFile(this,
					m_objFileControl.GetFileIsDelta(), m_utils.GetExpectedFileSize(), m_objFileControl.GetFileIsnb0())) {
				Log.d("OTAUpdate", "Check size fail " + RecoveryControl.GetErrorMessage());
				String errorString = RecoveryControl.GetErrorMessage();
				if (m_utils.isOTAActivityAlive(OTAService.this)) {
					Intent i = new Intent("ACTION_DOWNLOAD_FAIL_ACTIVITY");
					i.putExtra("ErrorString", errorString);
					sendBroadcast(i);
				} else {
					Intent i = new Intent(OTAService.this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_DOWNLOAD_FAIL_ACTIVITY");
					i.putExtra("ErrorString", errorString);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				// A failed size check removes the package so that the next attempt downloads it
				// again.
				Intent i = new Intent("ACTION_DELETE_UPDATE_SERVICE"); // need to
																		// re-download
				sendBroadcast(i);
				m_utils.writeCheckResultPref(R.string.file_not_match_short);
			} else if (blBeforeReboot) {				
				// Activation runs off the calling thread and only after APKPreImageUpgrade
				// succeeds. A failure is only broadcast, so nothing appears unless the activity is
				// alive.
				final Thread ActiveUpdateThread = new Thread(new Runnable() {
			
					@Override
					public void run() {
						if (APKPreImageUpgrade()) {
							if (RecoveryControl.ActiveUpdate(OTAService.this, m_objFileControl.GetFileIsDelta(), m_objFileControl.GetFileIsnb0())) {
								Log.d("OTAUpdate", "Ending success");
							} else {
								Log.d("OTAUpdate", "Ending fail " + RecoveryControl.GetErrorMessage());
								String errorString = RecoveryControl.GetErrorMessage();
								Intent i = new Intent("ACTION_DOWNLOAD_FAIL_ACTIVITY");
								i.putExtra("ErrorString", errorString);
								sendBroadcast(i);
							}				
						}
					}			
				});
				
				ActiveUpdateThread.start();
			} else if (!blAfterBoot) {
				if (m_utils.isOTAActivityAlive(OTAService.this)) {
					Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_ACTIVITY");
					sendBroadcast(i);
				} else {
					Intent i = new Intent(OTAService.this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_DOWNLOAD_COMPLETE_ACTIVITY");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		}		
	}
	
	/**
	 * Replaces notifications 1 and 3 with ID 4. Tapping it restarts this service with
	 * ACTION_DOWNLOAD_COMPLETE_SERVICE.
	 */
	private void createDownloadCompleteinStatusBar(boolean blPlaySound){
    	String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager)getSystemService(ns); 
		mNotificationManager.cancel(1);
		mNotificationManager.cancel(3);    
		
		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_finishdownload;
		// When the notification is posted again, it alerts only the first time.
		nc.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		if(blPlaySound)
			nc.defaults |= Notification.DEFAULT_SOUND;
		CharSequence contentTitle = getText(R.string.title_system_update_ready);
		CharSequence contentText = getText(R.string.msg_system_update_ready);
		nc.tickerText = contentTitle;
		Intent i = new Intent(OTAService.this, OTAService.class);
		i.putExtra("EXTRA_ACTION", "ACTION_DOWNLOAD_COMPLETE_SERVICE");
		PendingIntent contentIntent = PendingIntent.getService(this, -1, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(4, nc);
	}
	
	/**
	 * Posted under ID 2 and removed when tapped. Its broadcast uses request code 4.
	 */
	private void createUpgradeCompleteinStatusBar(){
    	String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager)getSystemService(ns); 
		
		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_okdownload;
		nc.flags |= Notification.FLAG_AUTO_CANCEL;

		CharSequence contentTitle = getText(R.string.new_app_name);
		CharSequence contentText = getText(R.string.update_complete);
		Intent i = new Intent("ACTION_UPDATE_COMPLETE_SERVICE");
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 
				4, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(2, nc);
	}
	
    private String getSender(){
    	return sender;
    }
}
