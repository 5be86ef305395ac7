package com.melrolia.OTAUpdate;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class OTAService extends Service implements IDownloadStatus {
	private RemoteFileControl m_objFileControl;
	private OTAUtils m_utils = null;
	private String sender = "SENDER_CHECK_NOW_MANUAL";
	private DeviceInfo m_objDeviceInfo = null;
	public static ArrayList<DictionaryEntry<String, Object>[]> APKWorkStatus = new ArrayList<DictionaryEntry<String, Object>[]>();
	public static String strInstallingPackageName = "";
	
	static boolean blSendingPackagelog = false;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		String action = null;

		if (intent == null) {
			Log.e("OTAUpdate", "[OTAService] onCreate() intent is null");
			stopService();
		} else {
			Bundle b = intent.getExtras();
			if (b != null) {
				action = b.getString("EXTRA_ACTION");
				Log.d("OTAUpdate", "[OTAService] onStart() receive action: " + action
						+ ". status: " + m_utils.status2String(getStatus()));
				if (action == null) {
					Log.e("OTAUpdate", "[OTAService] onCreate() action is null");
					stopService();
					return;
				}

				if (action.equals("ACTION_CHECKING_SERVICE")) {
					Intent i = new Intent("ACTION_CHECKING_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_CHECKING_LOCAL_SERVICE")) {
					boolean blIstriggerbycode = b.getBoolean("Istriggerbycode");
					int iCheckUpdateZipCount = b.getInt("CheckUpdateZipCount");
					boolean blStopCheckingLocalService = false;
					boolean blStopCheckUpdatezipFile = false;
					boolean blVersionChange = false;


					DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(this);
					SharedPreferences VersionChangeSharedPreferences = getSharedPreferences("VersionChange", MODE_PRIVATE);
					String strVersion = VersionChangeSharedPreferences.getString("Version", "");
					String strSubVersion = VersionChangeSharedPreferences.getString("SubVersion", "");
					Log.d("OTAUpdate", "[OTAService] Version: " + strVersion);
					Log.d("OTAUpdate", "[OTAService] SubVersion: " + strSubVersion);

					VersionChangeSharedPreferences.edit()
					.putString("Version", objDeviceInfo.GetVersionWithoutCDA())
					.putString("SubVersion", objDeviceInfo.GetSubVersion())
					.commit();

					if (!handleActionCheckingLocalService(intent))
						blStopCheckingLocalService = true;


					if (m_utils.CheckStorageState()) {
						if (iCheckUpdateZipCount == 0) {
							if (!handleActionCheckUpdatezipFile(blIstriggerbycode))
								blStopCheckUpdatezipFile = true;
						}
					}
					else
						blStopCheckUpdatezipFile = true;

					SharedPreferences rebootbyUpdateSharedPreferences = getSharedPreferences("RebootbyUpdate", MODE_PRIVATE);
					boolean blRebootbyAPK = rebootbyUpdateSharedPreferences.getBoolean("rebootbyAPKupdate", false);
					rebootbyUpdateSharedPreferences.edit().remove("rebootbyAPKupdate").commit();
					String s = Boolean.toString(blRebootbyAPK);
					Log.d("OTAUpdate", "blRebootbyAPK:"+s);
					if (blRebootbyAPK) {
						ShowRemainedAPKupdateNotification();
					}

					if (objDeviceInfo.GetVersion().equals(m_objFileControl.GetReqVersion()) ||
						!m_utils.isLatestVersion(objDeviceInfo.GetVersion(), false, objDeviceInfo.GetSubVersion()) || 
						!m_utils.isDownloadComplete())
					{
						if (m_objDeviceInfo.GetVersionWithoutCDA().equals(strVersion) && 
							m_objDeviceInfo.GetSubVersion().equals(strSubVersion))
							;
						else {
							blVersionChange = true;
							Log.d("OTAUpdate", "[OTAService] Version changed, need check");
							Intent i = new Intent("android.intent.action.OTA.UPDATE_AFTER_UPGRADE");
							sendBroadcast(i);

				    		blSendingPackagelog = true;
				    		new Thread(new Runnable() {
								@Override
								public void run() {
									ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
									NetworkInfo info = connManager.getActiveNetworkInfo();
									if(info != null && info.isConnected() && info.isAvailable())
									{	            		
										if (m_objFileControl.SendPackageInfo()) {
											SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", MODE_PRIVATE);
											PackageInfoSharedPreferences.edit().putBoolean("HaveSended", true).commit();
										}
										else {
											SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", MODE_PRIVATE);
											PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
										}
										blSendingPackagelog = false;
									}	
									else {
						    			SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", MODE_PRIVATE);
						    			PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
						    			blSendingPackagelog = false;
						    		}	
								};
				    		}).start();
						}
					}
					if (blStopCheckingLocalService && blStopCheckUpdatezipFile && !blVersionChange)
						stopService();
				} else if (action.equals("ACTION_APK_CANCEL_SERVICE")) {
					APKcancel(intent);
				} else if (action.equals("ACTION_CHECK_APPOTA_SERVICE")) {
					CheckAPKNextCheckTime(intent);
				} else if (action.equals("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE")) {
					Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_DOWNLOAD_COMPLETE_SERVICE")) {
					Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_DETERMINE_STORAGE_SERVICE")) {
					String strsender = b.getString("EXTRA_SENDER");
					if (strsender != null)
						sender = strsender;
					Intent i = new Intent("ACTION_DETERMINE_STORAGE_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_SEND_UNSENDED_REPORT")) {
					handleActionSendunsendedReport();
				} else if (action.equals("ACTION_SEND_UNSENDED_CHECKREPORT")) {
					handleActionSendunsendedCheckReport();
				} else if (action.equals("ACTION_APK_REFRESH_SERVICE")) {
					// Re-publish the progress of busy APK downloads and mark the others as waiting
					synchronized (APKWorkStatus) {
						for (int i = 0; i < APKWorkStatus.size(); i++) {
							DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);
							for (int j = 0; j < aryTempArray.length; j++) {
								if (aryTempArray[j].GetKey()
										.equals("PARAMETER_STATUS")) {
									if (aryTempArray[j].GetValue().equals("BUSY")) {
										PackageHandler handler = PackageHandler
												.GetInstance(this);
										int ibusyResourceID = 0;
										int ibusyIndex = 0;
										String strbusyAPKLabel = "";
										for (int k = 1; k < aryTempArray.length; k++) {
											if (aryTempArray[k].GetKey().equals(
													"PARAMETER_RESOURCEID")) {
												ibusyResourceID = Integer.valueOf(aryTempArray[k].GetValue().toString());
											}
											else if (aryTempArray[k].GetKey().equals(
													"PARAMETER_ORDER")) {
												ibusyIndex = Integer.valueOf(aryTempArray[k].GetValue().toString());
											}
											else if (aryTempArray[k].GetKey().equals(
													"PARAMETER_APKLABEL")) {
												strbusyAPKLabel = aryTempArray[k].GetValue().toString();
											}
										}
										if (PackageHandler.m_blInstalling) {
											handler.Installing(ibusyResourceID);
										}
										else {
											PackageHandler.m_iIndex = ibusyIndex;
											PackageHandler.m_strLabel = strbusyAPKLabel;
											File fUpdate = null;
											long loffset = 0;
											String temp[] = "/cache/upgrade.apk".split("upgrade");
											String strFileName = temp[0] + "upgrade"
													+ ibusyResourceID + temp[1];
											fUpdate = new File(strFileName);
											if (fUpdate.exists())
												loffset = fUpdate.length();
											handler.UpdateProgress((int) (loffset / OTAUtils.m_lProgressScale));
										}
									} else {
										PackageHandler handler = PackageHandler
												.GetInstance(this);
										for (int k = 1; k < aryTempArray.length; k++) {
											if (aryTempArray[k].GetKey().equals(
													"PARAMETER_RESOURCEID")) {
												handler.Waiting(Integer.valueOf(aryTempArray[k].GetValue().toString()));
											}
										}
									}
								}
							}
						}
						return;
					}

				} else if (action.equals("ACTION_APK_DOWNLOAD_SERVICE")) {
					setAPKWorkStatus(intent);
				} else if (action.equals("ACTION_CHECK_APKWORKSTATUS_SERVICE")) {
					checkAPKWorkStatus(intent);
				} else if (action.equals("ACTION_READY_INSTALL_UPDATE")) {
					handleActionReadyforInstall();
				} else if (action.equals("ACTION_REMIND_SERVICE")) {
					Intent i = new Intent("ACTION_REMIND_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_FLASHTO_SERVICE")) {
					Intent i = new Intent("ACTION_CHECKING_SERVICE");
					i.putExtra("EXTRA_SENDER","SENDER_SERVERPUSH_INSTALL");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_SERVERPUSH_INSTALL_SERVICE")) {
					Intent i = new Intent("ACTION_SERVERPUSH_INSTALL_SERVICE");
					sendBroadcast(i);
				} else if (action.equals("ACTION_BEFORE_APPDETAILACTIVITY_SERVICE")) {
					;
				} else if (action.equals("ACTION_CHECK_PACKAGE_SERVICE")) {
					String strPackageName = b.getString("PackageName");
					int iPackageVersion = b.getInt("PackageVersion");
					Intent intent2 = (Intent) intent.getParcelableExtra("Notification_PendingIntent");
					CheckPackage(strPackageName, iPackageVersion, intent2);
				} else if (action.equals("ACTION_CHECK_APKUPDATEWROKING_SERVICE")) {
					CheckAPKupdating();
				} else if (action.equals("ACTION_APK_INSTALL_SERVICE")) {
					PackageHandler packagehandler = PackageHandler.GetInstance(this);
					String strID = b.getString("EXTRA_APK_ID");
					String[] temp = "/cache/upgrade.apk".split("upgrade");
					String strFile = temp[0] + "upgrade" + strID + temp[1];
					packagehandler.Install(b.getInt("EXTRA_INDEX"), strFile, b.getString("EXTRA_APK_LABEL"),Integer.valueOf(strID), false);
				} else if (action.equals("ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE")) {
					Message message = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("Action", "ShowPreparetoRebootDialog");
					message.setData(data);
					handler.sendMessage(message);
				} else if (action.equals("ACTION_SEND_UNSEND_APP_REPORT_SERVICE")) {
					SendUnsendAppReport();
				} else if (action.equals("ACTION_MEDIA_MOUNTED_CHECK_SERVICE")) {
					handleActionCheckUpdatezipFile(false);
				} else if (action.equals("ACTION_WIFIONLY_CHECK_SERVICE")) {
					boolean bl = m_utils.getWiFiOnly();
					Log.d("OTAUpdate", "[OTAService] WiFiOnly():" + bl);
					int Status = getStatus();
					if (Status == 5 || Status == 15) {
						if (!isNetworkMatch()) {
							handleNetworkPauseDownload();
						}	
					}
					else if (Status == 13 || Status == 16){
						if (isNetworkMatch()) {
							handleNetworkResumeDownload();
						}
					}
				} else if (action.equals("ACTION_CHECK_UPDATEZIP_SERVICE")) {
					handleActionCheckUpdatezipFile(true);
				} else if (action.equals("ACTION_SEND_PACKAGEINFO_SERVICE")) {
		    		if (!blSendingPackagelog) {
		    			blSendingPackagelog = true;
			    		new Thread(new Runnable() {
							@Override
							public void run() {
								ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
								NetworkInfo info = connManager.getActiveNetworkInfo();
								if(info != null && info.isConnected() && info.isAvailable())
								{	            		
									if (m_objFileControl.SendPackageInfo()) {
										SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", MODE_PRIVATE);
										PackageInfoSharedPreferences.edit().putBoolean("HaveSended", true).commit();
									}
									else {
										SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", MODE_PRIVATE);
										PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
									}
									blSendingPackagelog = false;
								}	
								else {
					    			SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", MODE_PRIVATE);
					    			PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
					    			blSendingPackagelog = false;
					    		}	
							};
			    		}).start();
		    		}
				}
				else if (action.equals("ACTION_SEND_NONOTAAPK_REPORT_SERVICE")) {
					String strName = b.getString("PackageName");
					Log.d("OTAUpdate", "[OTAService] PackageName:" + strName);
					if (!strName.equals(strInstallingPackageName))
					{
						new Thread(new Runnable() {
							@Override
							public void run() {
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"MM/dd/yyyy HH:mm:ss");
								DeviceInfo m_objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
								String strDeviceID = m_objDeviceInfo.GetDeviceID();
								if (strDeviceID == null || strDeviceID.equals(""))
									strDeviceID = m_objDeviceInfo.GetSerialNumber();
								String strInternalModel = m_objDeviceInfo.GetInternalModel();
								String strImageID = m_objDeviceInfo.GetImageID();
								String strVersion = m_objDeviceInfo.GetVersionWithoutCDA();
								String strSubVersion = m_objDeviceInfo.GetSubVersion();
								String strFromVersion = "0";
								String strToVersion = "";
								
								PackageManager objPM = getPackageManager();
								try {
									PackageInfo objInfo = objPM.getPackageInfo(strName, PackageManager.GET_META_DATA);
									if (objInfo != null) {
										strToVersion = String.valueOf(objInfo.versionCode);
									}
								} catch (Exception e) 
								{
									;
								}
								
								int iCompanyID = 1;
								String strTime = dateFormat.format(System.currentTimeMillis());
								m_objFileControl.SendappReport(strDeviceID, strInternalModel, strImageID, strVersion, strSubVersion, -1, strName, iCompanyID, strFromVersion, strToVersion, "install", 0, "Other", false, true, strTime);
							}
						}).start();
					}
				}
			} else {
				Log.e("OTAUpdate", "[OTAService] onCreate() action is null");
				stopService();
			}
		}
	}

	private void initIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CHECKING_SERVICE");
		filter.addAction("ACTION_POST_CHECKING_SERVICE");
		filter.addAction("ACTION_CHECKING_LOCAL_SERVICE");
		filter.addAction("ACTION_CHECK_AVAILABLE_SPACE_SERVICE");
		filter.addAction("ACTION_DETERMINE_STORAGE_SERVICE");
		filter.addAction("ACTION_DATA_FEE_WARNING_SERVICE");
		filter.addAction("ACTION_AFTER_START_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_CANCEL_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_START_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
		filter.addAction("ACTION_STOP_SERVICE");
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("ACTION_DOWNLOAD_COMPLETE_SERVICE");
		filter.addAction("ACTION_DELETE_UPDATE_SERVICE");
		filter.addAction("ACTION_DOWNLOADING_PROGRESS_SERVICE");
		filter.addAction("ACTION_SDCARD_REMOVED_SERVICE");
		filter.addAction("ACTION_PAUSE_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_RESUME_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_NETWORK_CONNECTED_SERVICE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wimax.WIMAX_STATUS_CHANGED");
		filter.addAction("android.net.wimax.STATE_CHANGED");
		filter.addAction("ACTION_VERIFY_FILE_PASS_SERVICE");
		filter.addAction("ACTION_UNZIP_FILE_SERVICE");
		filter.addAction("ACTION_VERIFY_FILE_SERVICE");
		filter.addAction("ACTION_DOWNLOAD_SETTING_SERVICE");
		filter.addAction("ACTION_UPDATE_COMPLETE_SERVICE");
		filter.addAction("ACTION_RESET");
		filter.addAction("ACTION_SEND_UNSENDED_REPORT");
		filter.addAction("ACTION_SEND_UNSENDED_CHECKREPORT");
		filter.addAction("ACTION_READY_INSTALL_UPDATE");
		filter.addAction("ACTION_AFTER_START_DOWNLOADAPK_SERVICE");
		filter.addAction("ACTION_APK_DOWNLOAD_SERVICE");
		filter.addAction("ACTION_APK_CANCEL_SERVICE");
		filter.addAction("ACTION_APK_REFRESH_SERVICE");
		filter.addAction("ACTION_REMIND_SERVICE");
		filter.addAction("ACTION_FLASHTO_SERVICE");
		filter.addAction("ACTION_SERVERPUSH_INSTALL_SERVICE");
		filter.addAction("ACTION_CHECK_APPOTA_SERVICE");
		filter.addAction("ACTION_BEFORE_APPDETAILACTIVITY_SERVICE");
		filter.addAction("ACTION_CHECK_PACKAGE_SERVICE");
		filter.addAction("ACTION_CHECK_APKUPDATEWROKING_SERVICE");
		filter.addAction("ACTION_APK_REINITIAL_LIST_SERVICE");
		filter.addAction("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE");
		filter.addAction("ACTION_CHECK_APK_REBOOT_SERVICE");
		filter.addAction("ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE");
		filter.addAction("ACTION_SHOW_REBOOT_FAIL_SERVICE");
		filter.addAction("ACTION_SEND_UNSEND_APP_REPORT_SERVICE");
		filter.addAction("ACTION_MEDIA_MOUNTED_CHECK_SERVICE");
		filter.addAction("ACTION_WIFIONLY_CHECK_SERVICE");
		filter.addAction("ACTION_CHECK_UPDATEZIP_SERVICE");
		filter.addAction("ACTION_SEND_PACKAGEINFO_SERVICE");
		filter.addAction("ACTION_SEND_NONOTAAPK_REPORT_SERVICE");
		registerReceiver(mReceiver, filter);
	}

}
