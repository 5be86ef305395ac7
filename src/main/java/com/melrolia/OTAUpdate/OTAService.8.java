package com.melrolia.OTAUpdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class OTAService extends Service implements IDownloadStatus {

	static boolean blReSendingImagelog = false;

	private RemoteFileControl m_objFileControl;

	private OTAUtils m_utils = null;

	private NotificationManager mNotificationManager = null;
	private DeviceInfo m_objDeviceInfo = null;

	public class updatezip implements FilenameFilter {

		String Deltasearchpattern = "";

		public updatezip(String pattern) {
			this.Deltasearchpattern = pattern;
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.matches(Deltasearchpattern);
		}

	}

	private void initUpdateAvailableStatusBar(boolean blPlaySound) {
		// Get a reference to the NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		// Clear other previous notification
		mNotificationManager.cancel(1);
		mNotificationManager.cancel(4);
		mNotificationManager.cancel(3);

		// Set the icon and flags.
		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_newdownload;
		nc.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		if (blPlaySound) {
			nc.defaults |= Notification.DEFAULT_SOUND;
		}

		// Set the details and intent for the intent launched by the
		// notification.
		CharSequence contentTitle = getText(R.string.new_app_name);
		CharSequence contentText;
		if (PackageHandler.GetAPKCount(this) > 0) {
			contentText = getText(R.string.update_available);
		} else {
			contentText = getText(R.string.header_system_update_available);
		}
		nc.tickerText = contentText;
		Intent i = new Intent(this, OTAService.class);

		i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");

		i.putExtra("ID", m_objFileControl.GetFileID());
		PendingIntent contentIntent = PendingIntent.getService(this,
				-2, i, 0);

		// Set the info for the views that show in the notification panel.
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(3, nc);
	}

	private void initUpdateAvailableButFailStatusBar(int iFailMessage,
			boolean blPlaySound) {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		mNotificationManager.cancel(1);
		mNotificationManager.cancel(4);
		mNotificationManager.cancel(3);

		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_newdownload;
		nc.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		if (blPlaySound) {
			nc.defaults |= Notification.DEFAULT_SOUND;
		}

		CharSequence contentTitle;
		if (PackageHandler.GetAPKCount(this) > 0) {
			contentTitle = getText(R.string.update_available);
		} else {
			contentTitle = getText(R.string.header_system_update_available);
		}
		CharSequence contentText = getText(iFailMessage);
		nc.tickerText = contentTitle;
		Intent i = new Intent("com.melrolia.OTAUpdate.SYSTEM_UPDATE_SETTINGS");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				i, 0);

		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(3, nc);
	}

	private void initUnzipStatusBar() {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_newdownload;
		nc.flags |= Notification.FLAG_ONGOING_EVENT;

		CharSequence contentTitle = getText(R.string.header_unzipping_update_file);
		CharSequence contentText = getText(R.string.please_wait);
		nc.tickerText = contentTitle;
		Intent i = new Intent("ACTION_UNZIP_FILE_SERVICE");
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 1, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(1, nc);
	}

	private void initVerifyStatusBar() {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_newdownload;
		nc.flags |= Notification.FLAG_ONGOING_EVENT;
		CharSequence contentTitle = getText(R.string.header_verifying_update_file);
		CharSequence contentText = getText(R.string.please_wait);
		nc.tickerText = contentTitle;
		Intent i = new Intent("ACTION_VERIFY_FILE_SERVICE");
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 1, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(1, nc);
	}

	private void handleActionSendunsendedReport() {
		if (!blReSendingImagelog) {
			blReSendingImagelog = true;
			new Thread(new Runnable() {
				public void run() {
					Log.d("OTAUpdate", "handleActionSendunsendedReport");
					PackageHandler pHandler = PackageHandler
							.GetInstance(OTAService.this);
					ArrayList<DictionaryEntry<String, Object>[]> ReportUnsend = pHandler
							.DeserializeUnsendedReport(OTAService.this);
					if (ReportUnsend.size() > 0) {
						for (int i = 0; i < ReportUnsend.size(); i++) {
							DictionaryEntry<String, Object>[] LogData = ReportUnsend
									.get(i);
							String LogDeviceID = "";
							String LogInternalModel = "";
							String LogImageID = "";
							String LogFromVersion = "";
							String LogToVersion = "";
							String LogCurrentVersion = "";
							String LogErrorCode = "";
							String LogStage = "";
							String LogTime = "";
							for (int j = 0; j < LogData.length; j++) {
								if (LogData[j].GetKey().equals("DeviceID")) {
									LogDeviceID = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("InternalModel")) {
									LogInternalModel = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("ImageID")) {
									LogImageID = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("FromVersion")) {
									LogFromVersion = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("ToVersion")) {
									LogToVersion = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("CurrentVersion")) {
									LogCurrentVersion = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("ErrCode")) {
									LogErrorCode = LogData[j].GetValue()
											.toString();
								}
								if (LogData[j].GetKey().equals("Stage")) {
									LogStage = LogData[j].GetValue().toString();
								}
								if (LogData[j].GetKey().equals("Time")) {
									LogTime = LogData[j].GetValue().toString();
								}
							}
							RemoteFileControl fileControl = RemoteFileControl
									.GetInstance(OTAService.this);
							if (i == 0) {
								if (LogStage.equals("download")) {
									fileControl
											.SendReport(
													LogDeviceID,
													LogInternalModel,
													LogImageID,
													LogCurrentVersion,
													LogFromVersion,
													LogToVersion,
													Integer.valueOf(LogErrorCode),
													8,
													true,
													true,
													LogTime);
								} else if (LogStage.equals("update")) {
									fileControl
											.SendReport(
													LogDeviceID,
													LogInternalModel,
													LogImageID,
													LogCurrentVersion,
													LogFromVersion,
													LogToVersion,
													Integer.valueOf(LogErrorCode),
													14,
													true,
													true,
													LogTime);
								}
							} else {
								if (LogStage.equals("download")) {
									fileControl
											.SendReport(
													LogDeviceID,
													LogInternalModel,
													LogImageID,
													LogCurrentVersion,
													LogFromVersion,
													LogToVersion,
													Integer.valueOf(LogErrorCode),
													8,
													true,
													false,
													LogTime);
								} else if (LogStage.equals("update")) {
									fileControl
											.SendReport(
													LogDeviceID,
													LogInternalModel,
													LogImageID,
													LogCurrentVersion,
													LogFromVersion,
													LogToVersion,
													Integer.valueOf(LogErrorCode),
													14,
													true,
													false,
													LogTime);
								}
							}
						}
						blReSendingImagelog = false;
						return;
					} else {
						Log.d("OTAUpdate", "Does not have image report unsended");
						blReSendingImagelog = false;
					}
				}
			}).start();
		}
	}

	private void handleActionSendunsendedCheckReport() {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences reportforCheckUnsendSharedPreferences = getSharedPreferences(
						"CheckreportUnsend", Context.MODE_PRIVATE);
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = connManager.getActiveNetworkInfo();
				if (info != null && info.isConnected() && info.isAvailable()) {
					if (m_objFileControl.Login("Instance")) {
						m_objFileControl.UpdateCheckLog();
						reportforCheckUnsendSharedPreferences.edit().clear()
								.commit();
					}
				} else {
					reportforCheckUnsendSharedPreferences.edit()
							.putBoolean("checkreportunsend", true).commit();
				}
			}
		}).start();
	}

	private boolean handleActionCheckUpdatezipFile(boolean blIstriggerbycode) {
		Log.d("OTAUpdate", "handleActionCheckUpdatezipFile");
		m_objDeviceInfo = DeviceInfo.GetInstance(this);

		SharedPreferences fileSharedPreferences = getSharedPreferences("File",
				Context.MODE_PRIVATE);

		String strFromVersion = fileSharedPreferences.getString("FromVersion",
				"");
		String strToVersion = fileSharedPreferences.getString("ToVersion", "");
		String strDUTVersion = m_objDeviceInfo.GetVersionWithoutCDA() + "_"
				+ m_objDeviceInfo.GetImageID() + "_"
				+ m_objDeviceInfo.GetSubVersion();
		boolean blThroughSD = fileSharedPreferences.getBoolean("ThroughSD",
				false);
		Log.d("OTAUpdate", "FromVersion:" + strFromVersion);

		Log.d("OTAUpdate", "ToVersion:" + strToVersion);

		Log.d("OTAUpdate", "DUTVersion:" + strDUTVersion);

		Log.d("OTAUpdate", "ThroughSD:" + blThroughSD);
		
		if (!blIstriggerbycode && (!strDUTVersion.equals(strFromVersion)) && strDUTVersion.equals(strToVersion) && blThroughSD) {
			String strDirectory = fileSharedPreferences.getString("filedirectory", "");
			String strsearchpatternfordelete = "DontDelete.txt";
			FilenameFilter Ffilterfordelete = new updatezip(strsearchpatternfordelete);
			File fFile = new File(strDirectory);
			String strFilelistfordelete[] = fFile.list(Ffilterfordelete);
			if(strFilelistfordelete == null || strFilelistfordelete.length <= 0) {
				Log.d("OTAUpdate", "No DontDelete.txt,DELETE ");
				String strFiletoDelete = fileSharedPreferences.getString("filename", "");
				File fDel = new File(strDirectory+"/"+strFiletoDelete);
				Log.d("OTAUpdate", "file: " + fDel);
				if (fDel.exists()) {
					fDel.delete();
					Log.d("OTAUpdate", "DELETE finish ");
				}
			}
		}
		fileSharedPreferences.edit().clear().commit();
		DataStorage[] dstorage = RecoveryControl.GetStorages(this);
		String strsearchpatternforignore = "DontIgnore.txt";
		FilenameFilter Ffilterforignore = new updatezip(strsearchpatternforignore);
		String strsearchpatternfordowngrade = "UseDowngradeVersion.txt";
		FilenameFilter Ffilterfordowngrade = new updatezip(strsearchpatternfordowngrade);
		String strsearchpattern = m_objDeviceInfo.GetInternalModel() + "-" + ".*" + "-" + "0" + "-" + ".*" + "-" + ".*" + "-" + "update.zip";
		FilenameFilter Ffilter = new updatezip(strsearchpattern);
		String strFinalFilename = "";
		long lFinalFilelength = 0L;
		String strFinalFilePath = "";
		String strFileDirectory = "";
		String strTargetVersion ="";
		boolean blfindfile = false;
		boolean blIsRemovable = false;
		// Pick the newest matching update package found on any storage
		for (int i = 0; i < dstorage.length; i++) {
			File fFile = new File(dstorage[i].GetPath());
			boolean blIgnoreSameVersion = true;
			boolean blUseDowngradeVersion = false;
			
			String strFilelist[] = fFile.list(Ffilter);
			String strignore[] = fFile.list(Ffilterforignore);
			String strdowngrade[] = fFile.list(Ffilterfordowngrade);
			if (strignore != null && strignore.length > 0) {
				blIgnoreSameVersion = false;
			}
			if (strdowngrade != null && strdowngrade.length > 0) {
				blUseDowngradeVersion = true;
			}
			if (strFilelist != null) {
				for (int j = 0; j < strFilelist.length; j++) {
					String[] strSplitbyhyphen1 = strFilelist[j].split("-");
					if ((strSplitbyhyphen1.length <= 10)
							&& (strSplitbyhyphen1.length == 10 || strSplitbyhyphen1.length == 6)
							&& (strSplitbyhyphen1.length != 10 || (strSplitbyhyphen1[5].equals(m_objDeviceInfo.GetVersionWithoutCDA())
									&& strSplitbyhyphen1[7].equals(m_objDeviceInfo.GetImageID())
									&& strSplitbyhyphen1[8].equals(m_objDeviceInfo.GetSubVersion())))) {
						String strSplitbyhyphen2[] = null;
						if (strFinalFilename != "") {
							strSplitbyhyphen2 = strFinalFilename.split("-");
						}
						if ((strFinalFilename == "") 
								|| strSplitbyhyphen1[1].compareTo(strSplitbyhyphen2[1]) > 0
								|| (strSplitbyhyphen1[1].compareTo(strSplitbyhyphen2[1]) == 0
								&& strSplitbyhyphen1[4].compareTo(strSplitbyhyphen2[4]) > 0))
						{
							if ((!strSplitbyhyphen1[1].equals(m_objDeviceInfo.GetVersionWithoutCDA()) 
									|| !strSplitbyhyphen1[4].equals(m_objDeviceInfo.GetSubVersion())
									|| !blIgnoreSameVersion)
									&& ((strSplitbyhyphen1[1].compareTo(m_objDeviceInfo.GetVersionWithoutCDA()) >= 0
									&& (strSplitbyhyphen1[1].compareTo(m_objDeviceInfo.GetVersionWithoutCDA()) != 0 || strSplitbyhyphen1[4]
									.compareTo(m_objDeviceInfo.GetSubVersion()) >= 0)) || blUseDowngradeVersion)) {
								strFinalFilename = strFilelist[j];
								lFinalFilelength = new File(dstorage[i].GetPath() + "/" + strFilelist[j]).length();
								strFinalFilePath = dstorage[i].GetRootPath() + ":" + strFilelist[j];
								strFileDirectory = dstorage[i].GetPath();
								strTargetVersion = strSplitbyhyphen1[1]+"_"+strSplitbyhyphen1[3]+"_"+strSplitbyhyphen1[4];
								if(dstorage[i].IsRemovable()) {
									blIsRemovable = true;
								}
								blfindfile = true;
							}
						}

					}
				}
			}
		}
		Log.d("OTAUpdate", strFinalFilename);
		fileSharedPreferences.edit().putString("filename", strFinalFilename)
				.putString("filepath", strFinalFilePath)
				.putLong("filesize", lFinalFilelength)
				.putString("FromVersion", strDUTVersion)
				.putString("ToVersion", strTargetVersion)
				.putString("filedirectory", strFileDirectory)
				.putBoolean("IsRemovable", blIsRemovable).commit();
		
		if (blfindfile) {
			String strsearchpatternfortxt = "ota_silent_start.txt";
			FilenameFilter Ffilterfortxt = new updatezip(strsearchpatternfortxt);
			File fFile = new File(strFileDirectory);
			String strFilelistfortxt[] = fFile.list(Ffilterfortxt);
			if(strFilelistfortxt.length > 0) {
				fileSharedPreferences.edit().putBoolean("ThroughSD", true).commit();
				handleActionReadyforInstall();
			} else if (blIstriggerbycode) {
				Log.d("OTAUpdate", " no notify");
				if (!m_utils.isOTAActivityAlive(this)) {
					Log.d("OTAUpdate", "OTAActivity is not Alive");
					Intent i = new Intent(this, OTAActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("EXTRA_ACTION", "ACTION_START_UPDATE_ACTIVITY");
					startActivity(i);
				} else {
					Intent i = new Intent("ACTION_START_UPDATE_ACTIVITY");
					sendBroadcast(i);
					Log.d("OTAUpdate", "OTAActivity is Alive");
				}
			} else {
				Log.d("OTAUpdate", "send a notify");
				String ns = Context.NOTIFICATION_SERVICE;
				mNotificationManager = (NotificationManager) getSystemService(ns);
				Notification nc = new Notification();
				nc.icon = R.drawable.stat_sys_ota_newdownload;
				nc.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				CharSequence contentTitle = getText(R.string.title_system_update_ready);
				CharSequence contentText = getText(R.string.msg_system_update_ready);
				if (!m_utils.isOTAActivityAlive(this)) {
					Intent i = new Intent(this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_START_UPDATE_ACTIVITY");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 1, i, 0);
					nc.setLatestEventInfo(this, contentTitle, contentText,contentIntent);
					mNotificationManager.notify(5, nc);
				} else {
					Intent i = new Intent("ACTION_START_UPDATE_ACTIVITY");
					PendingIntent contentIntent = PendingIntent.getBroadcast(this, 3, i, 0);
					nc.setLatestEventInfo(this, contentTitle, contentText,contentIntent);
					mNotificationManager.notify(5, nc);
				}
			}
		} else {
			if (blIstriggerbycode) {
				Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	private void handleActionUnzipFileService() {
		if (m_utils.isOTAActivityAlive(this)) {
			Intent i = new Intent("ACTION_UNZIP_FILE_ACTIVITY");
			sendBroadcast(i);
		} else {
			Intent j = new Intent(this, OTAActivity.class);
			j.putExtra("EXTRA_ACTION", "ACTION_UNZIP_FILE_ACTIVITY");
			j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(j);
		}
	}

	private void handleActionVerifyFileService() {
		if (m_utils.isOTAActivityAlive(this)) {
			Intent i = new Intent("ACTION_VERIFY_FILE_ACTIVITY");
			sendBroadcast(i);
		} else {
			Intent j = new Intent(this, OTAActivity.class);
			j.putExtra("EXTRA_ACTION", "ACTION_VERIFY_FILE_ACTIVITY");
			j.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(j);
		}
	}
}
