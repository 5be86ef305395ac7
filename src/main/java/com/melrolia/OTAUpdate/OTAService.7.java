package com.melrolia.OTAUpdate;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Drives the update flow from a status code read with getStatus() and written with setStatus().
 * Each handler branches on that status and passes work to the next step by broadcast intents or by
 * starting OTAActivity.
 */
public class OTAService extends Service implements IDownloadStatus {

	// Declaration
	private RemoteFileControl m_objFileControl;
	private OTAUtils m_utils = null;
	private String sender = "SENDER_CHECK_NOW_MANUAL";
	private boolean resume = false;
	private NotificationManager mNotificationManager = null;
	private DeviceInfo m_objDeviceInfo = null;


	/**
	 * Runs once the download completes. It hides the progress UI, shows the verify notification
	 * and verifies on a separate thread, reporting the result to the server in both cases.
	 */
	@Override
	public void DownloadComplete() {
		// Dismiss the download progress notification
		if(mNotificationManager != null)
		mNotificationManager.cancel(1);
		
		Intent i = new Intent("ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY");
		this.sendBroadcast(i);
		ThreadSleep();
		initVerifyStatusBar();
		// Start verify thread
		Thread verifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ThreadSleep();
				// Status: verifying
				setStatus(9);
				//////////////////////////Verify begin//////////////////////////								
				boolean verifyResult = verifyDownloadedFile();
				// Falls back to the serial number when the device ID is null or empty.
				m_objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
				String strDeviceID = m_objDeviceInfo.GetDeviceID();
				if(strDeviceID == null || strDeviceID.equals(""))
					strDeviceID = m_objDeviceInfo.GetSerialNumber();
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				String strTime = formatter.format(System.currentTimeMillis());
				if(verifyResult) {
					Log.i("OTAUpdate", "[OTAService] Verify downloaded file: SUCCESS");
					// Error code 0 marks success; the failure reports pass a string resource ID as
					// the code.
					m_objFileControl.SendReport(strDeviceID, m_objDeviceInfo.GetInternalModel(), m_objDeviceInfo.GetImageID(), m_objDeviceInfo.GetVersion(), m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(), 0, getStatus(), false, true, strTime);
					Intent iVerify = new Intent("ACTION_VERIFY_FILE_PASS_SERVICE");
					sendBroadcast(iVerify);
				} else {
					Log.d("OTAUpdate", "[OTAService] Verify downloaded file: FAIL");
					ConnectivityManager connec = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					 // Check Connectivity
					NetworkInfo info = connec.getActiveNetworkInfo();
					SharedPreferences reportUnsendSharedPreferences = getSharedPreferences("ReportUnsend", MODE_PRIVATE);
					if (null != info && info.isConnected() && info.isAvailable())
					{
						m_objFileControl.SendReport(strDeviceID, m_objDeviceInfo.GetInternalModel(), m_objDeviceInfo.GetImageID(), m_objDeviceInfo.GetVersion(), m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(), R.string.msg_verify_fail_short, getStatus(), false, true, strTime);	
					}else {
						// No connection: keep the report to send it later
						reportUnsendSharedPreferences.edit().putBoolean("reportunsend", true).putString("FromVersion", m_utils.GetUpgradeFromVersion()).putString("ToVersion",m_utils.GetUpgradeToVersion()).putInt("ErrCode", R.string.msg_verify_fail_short).putInt("Status", getStatus()).commit();
					}
					// Background and server-initiated checks show no UI; the failure is only
					// recorded in preferences.
					if (!getSender().equals("SENDER_CHECK_BACKGROUND") && !getSender().equals("SENDER_CHECK_FROM_SERVER")) {
						// A live OTAActivity gets a broadcast; otherwise the activity is started
						// with EXTRA_ACTION, and NEW_TASK is required when starting from a
						// service.
						if (m_utils.isOTAActivityAlive(OTAService.this)) {
							Intent iFail = new Intent("ACTION_VERIFY_FAIL_ACTIVITY");
							sendBroadcast(iFail);
						} else {
							Intent iFail = new Intent(OTAService.this, OTAActivity.class);
							iFail.putExtra("EXTRA_ACTION", "ACTION_VERIFY_FAIL_ACTIVITY");
							//service must use FLAG_ACTIVITY_NEW_TASK
							iFail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
							// Start OTAActivity to launch verify fail
							startActivity(iFail);						
						}
					}
					m_utils.writeCheckResultPref(R.string.msg_verify_fail_short);					
					// Only the failure path stops the service; success continues through
					// ACTION_VERIFY_FILE_PASS_SERVICE.
					stopService();
				}
				///////////////////////Verify finished//////////////////////////
				
			}
		});
		verifyThread.start();	
	}


	/**
	 * Entry point for a check request, driven by the current status. It starts or restarts a
	 * check, re-announces download progress, re-verifies a finished download, or reshows the
	 * verify or unzip screen.
	 */
	private void handleActionCheckingService(Intent inIntent) {

		boolean hasInternet = checkIfNetworkConnected();
		NetworkInfo info = getNetworkType();


		int iStatus = getStatus();
		// Status 1: checking
		if (iStatus != 1) {
			// Sender and resume flag are taken from the intent only when no check is running, so a
			// request during status 1 keeps the running check's sender. getExtras() must be
			// non-null here.
			sender = inIntent.getExtras().getString("EXTRA_SENDER");
			resume = inIntent.getExtras().getBoolean("EXTRA_RESUME", false);
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(3);
			mNotificationManager.cancel(4);

		}



		Log.d("OTAUpdate", "[OTAService] hasInternet: " + hasInternet +
				". Sender: " + sender);
		// Covers 0, 1 and any negative status, so a request arriving during status 1 restarts the
		// flow from 0.
		if (iStatus <= 1) {        	
			// Reset to the initial status
			setStatus(0);

			// Re-read after the reset so the EXTRA_STATUS sent below carries the reset value.
			iStatus = getStatus();
			// Always reset DownloadedCompleteFlag when check update
			m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", false);
			if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
				// Cleared for manual checks. While it is null, handleActionPostCheckingService
				// sends no progress broadcast and DownloadComplete cancels no notification.
				mNotificationManager = null;
				if (!m_utils.isOTAActivityAlive(OTAService.this)) {					
					Intent i = new Intent(this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_DATA_FEE_WARNING_ACTIVITY");
					i.putExtra("EXTRA_STATUS", iStatus);
					i.putExtra("EXTRA_INTERNET", hasInternet);
					i.putExtra("NetworkInfo", info);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);				
				} else {
					Intent i = new Intent("ACTION_DATA_FEE_WARNING_ACTIVITY");
					i.putExtra("EXTRA_STATUS", iStatus);
					i.putExtra("EXTRA_INTERNET", hasInternet);
					i.putExtra("NetworkInfo", info);
					sendBroadcast(i);
				}
			} else if (getSender().equals("SENDER_SERVERPUSH_INSTALL")) {
				final String strSWID = inIntent.getExtras().getString("SWID");
				m_utils.writeCheckingTime();
				Thread t = new Thread(new Runnable() {
					public void run() {
						m_objFileControl.CheckForUpdate(strSWID);
					}
				});
				// Status goes to 1 before the worker starts, so a request that arrives meanwhile
				// sees a running check.
				setStatus(1);
				t.start();
			} else {
				Intent i = new Intent("ACTION_POST_CHECKING_SERVICE");
				i.putExtra("EXTRA_STATUS", iStatus);
				i.putExtra("EXTRA_INTERNET", hasInternet);
				i.putExtra("NetworkInfo", info);
				sendBroadcast(i);
			}
		} else if (iStatus == 2) {
			Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");			
			sendBroadcast(i);
		} else if (iStatus == 5) {
			Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");			
			sendBroadcast(i);
		} else if (iStatus == 11) {
			//Verify the downloaded file again to make sure.
			//If verify fail, re-check for update again.
			if(!RecoveryControl.CheckDownloadedFile(this, m_objFileControl.GetFileIsDelta(), 
					m_utils.GetExpectedFileSize(), m_objFileControl.GetFileIsnb0())) {
				// Resetting to 0 before re-broadcasting makes the next ACTION_CHECKING_SERVICE
				// pass take the status <= 1 branch and start a fresh check.
				setStatus(0);
				Intent i = new Intent("ACTION_CHECKING_SERVICE");
				i.putExtra("EXTRA_SENDER", getSender());
				//Copy intent's extras to the next intent
				Bundle objExtras = inIntent.getExtras();
				// Extras are copied after EXTRA_SENDER is set, so an EXTRA_SENDER already in the
				// incoming intent overwrites it.
				i.putExtras(objExtras);
				sendBroadcast(i);
			} else {
				m_utils.writeCheckingTime();
				Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
				sendBroadcast(i);
			}			
		} else if (iStatus == 7 ||
				iStatus == 13 ||
				iStatus == 15 ||
				iStatus == 16 ||
				iStatus == 17) {
			// For a manual request, statuses 15 to 17 open APKActivity, while 7 and 13 re-announce
			// progress.
			if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
				if (iStatus == 15 ||
						iStatus == 16 ||
						iStatus == 17) {
					Intent i = new Intent(this, APKActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");
					sendBroadcast(i);
				}
			} else {
				// Non-manual senders clear the stored check result before deciding what to do.
				m_utils.writeCheckResultPref(R.string.none);
				if (iStatus == 15 ||
						iStatus == 16 ||
						iStatus == 17) {
					// Statuses 15 to 17 from other senders only record the checking time; no new
					// check is started.
					m_utils.writeCheckingTime();
				} else {
					if(hasInternet) {
						Log.d("OTAUpdate", "[OTAService] before CheckForUpdate(). status: " +  m_utils.status2String(iStatus));                        
						m_utils.writeCheckingTime();
						Thread t = new Thread(new Runnable() {
							public void run() {
								m_objFileControl.CheckForUpdate("");
							}
						});
						setStatus(1);
						t.start();
					} else if (!getSender().equals("SENDER_CHECK_BACKGROUND") && !getSender().equals("SENDER_CHECK_FROM_SERVER")) {
						if (!m_utils.isOTAActivityAlive(OTAService.this)) {
							Intent iConnect = new Intent(this, OTAActivity.class);
							iConnect.putExtra("EXTRA_ACTION", "ACTION_UNABLE_TO_CONNECT_ACTIVITY");
							iConnect.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(iConnect);
						} else {
							Intent iConnect = new Intent("ACTION_UNABLE_TO_CONNECT_ACTIVITY");
							sendBroadcast(iConnect);
						}
						m_utils.writeCheckResultPref(R.string.msg_unable_to_connect_short);
					} else { //SENDER_CHECK_BACKGROUND or SENDER_CHECK_FROM_SERVER
						m_utils.writeCheckResultPref(R.string.msg_unable_to_connect_short);
					}
				}
			}    		
		} else if(iStatus == 9) {
			//Re-enter, show verify screen
			if (m_utils.isOTAActivityAlive(OTAService.this)) {
				Intent i = new Intent("ACTION_VERIFY_FILE_ACTIVITY");
				sendBroadcast(i);
			} else {
				Intent i = new Intent(OTAService.this, OTAActivity.class);
				i.putExtra("EXTRA_ACTION", "ACTION_VERIFY_FILE_ACTIVITY");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);						
			}
		} else if(iStatus == 10) {
			//Re-enter, show unzip screen
			if(m_utils.isOTAActivityAlive(OTAService.this)) {
				Intent i = new Intent("ACTION_UNZIP_FILE_ACTIVITY");
				sendBroadcast(i);							
			} else {
				Intent i = new Intent(OTAService.this, OTAActivity.class);
				i.putExtra("EXTRA_ACTION", "ACTION_UNZIP_FILE_ACTIVITY");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}else { //status is unexpected value, reset status and stop
			Log.w("OTAUpdate", "[OTAService] Unexpected status!");
			setStatus(0);
			stopService();
		}
	}

	/**
	 * Response function when check for update finished.
	 * 
	 * @param inIntent, the intent passed from previous function.
	 */
	private void handleActionPostCheckingService(Intent inIntent) {

		// Missing extras default to status 0 and no internet, which leads to the no-network
		// branch.
		int iStatus = inIntent.getIntExtra("EXTRA_STATUS", 0);
		boolean hasInternet = inIntent.getBooleanExtra("EXTRA_INTERNET", false);
		NetworkInfo info = inIntent.getParcelableExtra("NetworkInfo");
		if (iStatus == 0) {

			if (DataStorage.IsStorageEncrypted(this)) {
				Log.d("OTAUpdate", "[OTAService] DataStorage is encrypted");

				if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
					if (!m_utils.isOTAActivityAlive(OTAService.this)) {
						Intent i = new Intent(this, OTAActivity.class);
						i.putExtra("EXTRA_ACTION", "ACTION_STORAGE_ENCRYPTED");
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else {
						Intent i = new Intent("ACTION_STORAGE_ENCRYPTED");
						sendBroadcast(i);
					}
				}
				
				m_utils.writeCheckingTime();
				m_utils.writeCheckResultPref(R.string.none);
				stopService();
			} else {
				// A null NetworkInfo counts as no connection even when hasInternet is true.
				if(hasInternet && info != null) {
					if (info.isRoaming() && CDAHandler.GetRoamingRestriction(this,false)) {
						// Network is in roaming status and roaming restriction enabled
						// Alert user with warning dialog
						if (!m_utils.isOTAActivityAlive(OTAService.this)) {
							Intent i = new Intent(this, OTAActivity.class);
							i.putExtra("EXTRA_ACTION", "ACTION_ROAMING_RESTRICTION_ACTIVITY");
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);				
						} else {
							Intent i = new Intent("ACTION_ROAMING_RESTRICTION_ACTIVITY");
							sendBroadcast(i);
						}
					} else { // Roaming not restricted
						// Set before the worker starts, as in handleActionCheckingService.
						setStatus(1);
						m_utils.writeCheckingTime();
						m_utils.writeCheckResultPref(R.string.none);
						Log.d("OTAUpdate", "[OTAService] before CheckForUpdate(). status: " +  m_utils.status2String(iStatus));
						Thread t = new Thread(new Runnable() {
							public void run() {
								m_objFileControl.CheckForUpdate("");
							}
						});
						t.start();
					}
				} else { //no usable network connection
					// Either outcome leaves a flag for later: NeedCheck on a true result,
					// checkreportunsend otherwise.
					if (handleActionCheckingLocalService(inIntent)) {
						m_utils.writeCheckingTime();
						// Make sure to check update when boot up
						SharedPreferences VersionChangeSharedPreferences = getSharedPreferences("VersionChange", MODE_PRIVATE);						
						VersionChangeSharedPreferences.edit().putBoolean("NeedCheck", true).commit();
					} else {
						SharedPreferences reportUnsendSharedPreferences = getSharedPreferences("ReportUnsend", MODE_PRIVATE);
						reportUnsendSharedPreferences.edit().putBoolean("checkreportunsend", true).commit();
						
						if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
							if (!m_utils.isOTAActivityAlive(OTAService.this)) {
								Intent i = new Intent(this, OTAActivity.class);
								i.putExtra("EXTRA_ACTION", "ACTION_UNABLE_TO_CONNECT_ACTIVITY");
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
							} else {
								Intent i = new Intent("ACTION_UNABLE_TO_CONNECT_ACTIVITY");
								sendBroadcast(i);
							}
							m_utils.writeCheckResultPref(R.string.msg_unable_to_connect_short);
							stopService();
						} else {
							if (sender.equals("SENDER_CHECK_BACKGROUND")) {
								// Make sure to check update when boot up
								SharedPreferences VersionChangeSharedPreferences = getSharedPreferences("VersionChange", MODE_PRIVATE);						
								VersionChangeSharedPreferences.edit().putBoolean("NeedCheck", true).commit();
							}
			    		       
							m_utils.writeCheckResultPref(R.string.msg_unable_to_connect_short);
							stopService();
						}
					} 
				} 
			}
		} else {
			// The inner test runs only while mNotificationManager is set; a manual check clears it
			// in handleActionCheckingService.
			if(mNotificationManager != null)
				if (getSender().equals("SENDER_CHECK_NOW_MANUAL")||getSender().equals("SENDER_PROGRESS_DIALOG")) {
					Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");			
					sendBroadcast(i);		
				}
		}		
	}

	private void handleVerifyFilePassService() {
		// Cleared first so a flag left from an earlier package cannot carry over.
		m_objFileControl.RemoveFileIsnb0();
		//If file is delta, no need to unzip;
		if(m_objFileControl.GetFileIsDelta()) {
			//Save expected file size for later use.
			m_utils.writeSharedPref("KEY_EXPECTED_FILE_SIZE", RecoveryControl.GetExpectedFileSize(this, true, false));
			Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
			sendBroadcast(i);
		} else {			
			//Check if file is nb0
			boolean blIsnb0 = false;
			try {
				ZipFile zUpdate = new ZipFile(new File(RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta())));
				// The file counts as nb0 only when the archive holds exactly one entry and its
				// name ends in ".nb0". Any exception leaves blIsnb0 false, which takes the
				// no-unzip path.
				if(zUpdate.size() == 1) {
					for(Enumeration<? extends ZipEntry> e = zUpdate.entries(); e.hasMoreElements();) {
						ZipEntry ze = e.nextElement();
						if(ze.getName().endsWith(".nb0")) {
							blIsnb0 = true;					
						} else {
							m_objFileControl.SetFileIsnb0(blIsnb0);	
						}
					}
				} else {
					m_objFileControl.SetFileIsnb0(blIsnb0);
				}
			}catch(Exception e) {}
			
			if(blIsnb0) {
				//Display unzip status bar
				initUnzipStatusBar();				
								
				//Start unzip downloaded file thread
				Thread unzipThread = new Thread(new Runnable() {
					@Override
					public void run() {
						ThreadSleep();
						// Status: unzipping
						setStatus(10);
						boolean upzipResult = unzipDownloadedFile();
						// Notification 1 is cancelled on both outcomes before the result is
						// reported.
						if(mNotificationManager != null)
						mNotificationManager.cancel(1);
						if(upzipResult) {
							Log.i("OTAUpdate", "[OTAService] Unzip downloaded file: SUCCESS");
							//Save expected file size for later use.
							m_utils.writeSharedPref("KEY_EXPECTED_FILE_SIZE", RecoveryControl.GetExpectedFileSize(OTAService.this, false, true));
							Intent iComplete = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
							sendBroadcast(iComplete);
						} else {
							Log.i("OTAUpdate", "[OTAService] Unzip downloaded file: FAIL");
							if (!getSender().equals("SENDER_CHECK_BACKGROUND") && !getSender().equals("SENDER_CHECK_FROM_SERVER")) {
								if (m_utils.isOTAActivityAlive(OTAService.this)) {
									Intent iFail = new Intent("ACTION_UNZIP_FAIL_ACTIVITY");
									sendBroadcast(iFail);
								} else {
									Intent iFail = new Intent(OTAService.this, OTAActivity.class);
									iFail.putExtra("EXTRA_ACTION", "ACTION_UNZIP_FAIL_ACTIVITY");
									iFail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// Start OTAActivity to launch unzip fail
									startActivity(iFail);	
								}
							}
							m_utils.writeCheckResultPref(R.string.msg_unzip_fail_short);
							stopService();
						}
					}	        		
				});
				unzipThread.start();
			} else { // File is not nb0, no need to unzip
				//Save expected file size for later use.
				m_utils.writeSharedPref("KEY_EXPECTED_FILE_SIZE", RecoveryControl.GetExpectedFileSize(this, false, false));
				Intent iComplete = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
				sendBroadcast(iComplete);
			}
		}	
	}


	/**
	 * Remind update by show notification in reminding status. Show the fail message if iFailMessage is set.
	 * @param iFailMessage Notify failed message if not zero. iFailMessage is the resource id of the fail message
	 */
	private void initRemindUpdateAvailableStatusBar(int iFailMessage, boolean blFromRemind) {

		// Update fail message into m_utils
		m_utils.writeLastError(iFailMessage);
		// Get current status code.
		int iStatus = getStatus();

		// Get force install count
		int iForceInstall = m_objFileControl.GetFileForceInstall(); 
		int iAPKForceInstall = PackageHandler.GetInstance(this).GetAPKForceCount();
		// The larger count wins, so a file value of -1 with an APK count of 24 schedules a force
		// install after 24 hours.
		if(iForceInstall < iAPKForceInstall){
			Log.i("OTAUpdate", "Force install caused by apk");
			iForceInstall = iAPKForceInstall;
		}
		
		// Check for force install mode
		boolean blForceInstall;
		// -1 is the only value that means no force install; 0 or any positive count turns force
		// mode on.
		if (iForceInstall != -1)
			blForceInstall = true;
		else
			blForceInstall = false;

		Log.d("OTAUpdate","initRemindUpdateAvailableStatusBar - iFailMessage: " + iFailMessage + ", iStatus: " + iStatus + ", iForceInstall: "+ iForceInstall + ",sender:"+getSender());

		Intent i = new Intent(this, OTAService.class);
		i.putExtra("EXTRA_ACTION", "ACTION_REMIND_SERVICE");
		i.putExtra("FailMessage", iFailMessage);
		// Request code -3 with this same component lets am.cancel below match an alarm set by an
		// earlier call. AlarmManager compares intents with filterEquals, which ignores extras such
		// as FailMessage.
		PendingIntent contentIntent = PendingIntent.getService(this, -3, i, 0);

		// Clear previous force install alarm (if any)
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Every call first drops any pending force-install alarm; it is re-armed below only while
		// force mode still applies.
		am.cancel(contentIntent);

		// Set notification on EVERY modification of device status in normal install mode, or when reminder is alive in force install mode.
		if(!blFromRemind || blForceInstall) {
			if (iStatus == 11) {  
				// Download complete, make appropriate segue for download complete
				createDownloadCompleteinStatusBar(blForceInstall);            	
			} else if (iStatus == 0 
					|| iStatus == 1) {
				// If iFailMessage is zero, that means new available update.
				if (iFailMessage==0) {
					// Manual checks get no update-available notification from here, and
					// SENDER_PROGRESS_DIALOG is skipped below as well.
					if (!getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
						OTAUtils m_util = OTAUtils.GetInstance(this);
						long lNextCheckTime = m_util.getNextCheckingTime();
						long lTimeNow = System.currentTimeMillis();
						// Next check is already due: nothing to show here
						if(lNextCheckTime <= lTimeNow && lNextCheckTime != 0L) {
							return;
						}
						if (!getSender().equals("SENDER_PROGRESS_DIALOG")) {
							initUpdateAvailableStatusBar(blForceInstall);
						}
					}
				} else { //any kind of error occurred, we have to keep notification for this case
					initUpdateAvailableButFailStatusBar(iFailMessage, blForceInstall);
				}    		
			}
			// Set alarm for force install
			if(blForceInstall) {
				Log.i("OTAUpdate","Set force install alarm after " + iForceInstall + " hour(s)");
				Calendar objCalendar = Calendar.getInstance();
				objCalendar.setTimeInMillis(System.currentTimeMillis());
				long mSeconds = objCalendar.getTimeInMillis();

				// Converts hours to milliseconds in int arithmetic before the long add. For
				// example, 24 hours gives 24*3600*1000 = 86,400,000 ms. The int product stays in
				// range only up to 596 hours.
				am.set(AlarmManager.RTC, mSeconds+iForceInstall*3600*1000, contentIntent);
			}
		}
	}
}
