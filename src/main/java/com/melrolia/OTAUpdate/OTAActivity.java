/*
 * Runs the on-screen side of an over-the-air system update. It is a dialog-only activity that
 * shows whatever prompt it is asked for and turns the user's answer into broadcasts or service
 * starts. Requests arrive in two ways: as an EXTRA_ACTION string in the launching intent, handled
 * once in onCreate, and as broadcast actions caught by mReceiver while the activity is alive. Both
 * paths store sizes, IDs and status in fields and then call showDialog, whose onCreateDialog
 * builds the matching dialog from those fields. Nearly every exit goes through finishActivity,
 * which dismisses all dialogs and clears the KEY_OTA_ACTIVITY_ALIVE flag kept through OTAUtils.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;

import java.lang.reflect.Method;
import java.util.Calendar;

/**
 * Dialogs are managed by the activity: showDialog calls onCreateDialog only the first time an id
 * is shown in this instance, and later calls reuse that object. So each dialog's message and
 * listeners are fixed from the field values present when it was first built.
 */
public class OTAActivity extends Activity {

	/**
	 * Bundle key under which onSaveInstanceState stores m_status. When onCreate reads back a value
	 * other than STATUS_NONE, it skips the launch intent's action and only logs the status.
	 */
	private static final String KEY_STATE = "KEY_STATE";
	
	// Dialog ids
	private static final int DIALOG_CHECKING = 1;
	private static final int DIALOG_SYSTEM_UPDATE_AVAILABLE = 2;
	private static final int DIALOG_DOWNLOAD_SETTING = 3;
	private static final int DIALOG_DOWNLOAD_LATER = 4;
	private static final int DIALOG_DATA_FEE_WARNING = 5;
	private static final int DIALOG_DOWNLOADING_PROGRESS = 6; // progress dialog
															// shown while the
															// update downloads
	private static final int DIALOG_REBOOT = 7; // install prompt shown after
												// the download completes
	private static final int DIALOG_UNABLE_TO_CONNECT = 8;
	private static final int DIALOG_SYSTEM_IS_UPDATED = 9;
	private static final int DIALOG_NO_SD_CARD = 10;
	private static final int DIALOG_NO_ENOUGH_AVAILABLE_SIZE_CARD = 11;
	private static final int DIALOG_BATTERY_TOO_LOW = 12;
	private static final int DIALOG_INSTALL_LATER = 13;
	private static final int DIALOG_CANCEL_INSTALL = 14;
	private static final int DIALOG_REMOVED_SDCARD = 15;
	private static final int DIALOG_VERIFY_FILE = 16;
	private static final int DIALOG_VERIFY_FAIL = 17;
	private static final int DIALOG_UNZIP_FILE = 18;
	private static final int DIALOG_UNZIP_FAIL = 19;
	private static final int DIALOG_LOGIN_FAIL = 20;
	private static final int DIALOG_DOWNLOADING_ERROR_STRING = 21;
	private static final int DIALOG_SOFTWARE_IS_NOT_SUPPORT_OTA = 22;
	private static final int DIALOG_UPDATE_COMPLETE = 23;
	private static final int DIALOG_NO_ENOUGH_INSTALL_SIZE = 24;
	private static final int DIALOG_SYSTEM_IS_UPDATED2 = 25;
	private static final int DIALOG_NETWORK_NOT_MATCH = 26;
	private static final int DIALOG_START_UPDATE = 27;
	private static final int DIALOG_STORAGE_ENCRYPTED = 28;
	private static final int DIALOG_ROAMING_RESTRICTION = 29;
	private static final int DIALOG_SERVERPUSH_INSTALL = 30;

	/**
	 * One past the highest dialog id. finishActivity calls dismissDialog for every id from 1 up to
	 * DIALOG_MAX - 1, so a new id must stay below this value or that dialog would survive the
	 * finish.
	 */
	private static final int DIALOG_MAX = 31;

	/**
	 * Battery level from the EXTRA_BATTERY_LEVEL extra, 0 when missing.
	 * handleActionBatteryTooLowActivity stores it, and DIALOG_BATTERY_TOO_LOW formats it into its
	 * message. Being static, it is shared by every instance of the activity in the process.
	 */
	private static int mBatteryLevel = 0;
	/**
	 * Message text of DIALOG_DOWNLOADING_ERROR_STRING. handleActionDownloadFailActivity assigns it
	 * on every path before it calls showDialog for that id, because onCreateDialog reads it while
	 * building the alert.
	 */
	private static String errorString = null;
	/**
	 * ACTION_CHECKING_ACTIVITY intent prepared when a data-fee warning is requested. It copies the
	 * status, internet flag and NetworkInfo of that request so the Yes button can replay them as a
	 * broadcast.
	 */
	private static Intent m_intentCheck = null;
	/**
	 * EXTRA_SENDER of the latest download-setting request. DIALOG_DOWNLOAD_SETTING uses it to
	 * choose between the update-available titles and the plain download-setting title.
	 */
	private static String sender;
	/**
	 * ID of the update the user is being asked about, taken from the "ID" extra. Each OK button
	 * compares it with RemoteFileControl's current file ID to detect that the offered file changed
	 * while the dialog was open.
	 */
	static String strFileID = "";
	/**
	 * Copied from the ThroughSD extra of an install-size request. It selects whether
	 * DIALOG_NO_ENOUGH_INSTALL_SIZE takes the required size and path from the "File" preferences
	 * or from RemoteFileControl and the default storage.
	 */
	static boolean blThroughSD = false;
	/**
	 * Process-wide RemoteFileControl instance. It is the source of the version, sizes,
	 * description, delta flag and file ID shown in the update dialogs, and it starts the download.
	 */
	private RemoteFileControl m_objFileControl;
	public MessageHandler m_hMessageHandler = new MessageHandler();
	/**
	 * Last progress value reported. It is applied to mProgressDialog when that dialog exists, and
	 * it becomes the starting progress when the dialog is first built.
	 */
	private int currentProgress = 0;
	/**
	 * Size of the offered update. It is divided by 1024 twice for the megabyte figures in the
	 * dialogs, and it is used unscaled as the progress dialog's maximum.
	 */
	private long totalFileSize = 0;
	/**
	 * Size of a server-pushed update, kept apart from totalFileSize so that showing the push
	 * prompt does not change the size used by the normal update and progress dialogs.
	 */
	private long totalFileSizeforServerPush =0;
	/**
	 * Current step of the update as seen by this activity. Broadcasts set it through setStatus,
	 * the checking, verifying and unzipping dialogs set it when built, and it is saved across
	 * recreation.
	 */
	private int m_status = OTAUtils.STATUS_NONE;
	private OTAUtils m_utils = null;
	String downloadSettingIdx = null;
	/**
	 * Id of the dialog most recently passed to onCreateDialog, which can differ from the one last
	 * shown because managed dialogs are created only once. onUserLeaveHint reads it to decide
	 * whether leaving counts as cancelling the download setting.
	 */
	private int m_iLastDialog = 0;
	/**
	 * Fetched from the system only inside the start-update handlers, just before it cancels the
	 * ready-to-update notification.
	 */
	private NotificationManager mNotificationManager = null;
	/**
	 * References to the four progress dialogs, kept so the receiver's dismiss actions can close
	 * each one on its own. Each is set back to null after dismissal so the next onCreateDialog for
	 * that id makes a fresh ProgressDialog.
	 */
	private ProgressDialog mProgressDialog = null;
	private ProgressDialog mCheckingDialog = null;
	private ProgressDialog mVerifyDialog = null;
	private ProgressDialog mUnzipDialog = null;

	/**
	 * Internal BroadcastReceiver through which calling activity to talk to
	 * OTAActivity
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Registered without a handler, so onReceive runs on the main thread and may call
		// showDialog and touch the dialogs directly.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sets the alive flag again for the case where finishActivity already cleared it but
			// broadcasts still arrive before the activity is destroyed.
			if (!m_utils.isOTAActivityAlive(context)) {
				m_utils.writeSharedPref("KEY_OTA_ACTIVITY_ALIVE", 1);
			}

			String action = intent.getAction();
			Log.d("OTAUpdate", "[OTAActivity] receive Intent action = "
					+ action);
			// Relays the check request to the service side as ACTION_POST_CHECKING_SERVICE,
			// copying status, internet flag and NetworkInfo, and then shows the checking spinner
			// while the answer is pending.
			if (action.equals("ACTION_CHECKING_ACTIVITY")) {
				Intent i = new Intent("ACTION_POST_CHECKING_SERVICE");
				i.putExtra("EXTRA_STATUS", intent.getIntExtra("EXTRA_STATUS", 0));
				i.putExtra("EXTRA_INTERNET", intent.getBooleanExtra("EXTRA_INTERNET", false));
				i.putExtra("NetworkInfo", (Parcelable) intent.getParcelableExtra("NetworkInfo"));
				sendBroadcast(i);
				showDialog(DIALOG_CHECKING);
			} else if (action
					.equals("ACTION_UNABLE_TO_CONNECT_ACTIVITY")) {
				showDialog(DIALOG_UNABLE_TO_CONNECT);
			} else if (action
					.equals("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY")) {
				// The ID and size are stored before showDialog because onCreateDialog reads
				// totalFileSize and strFileID while building the message and the OK handler.
				Bundle b = intent.getExtras();
				strFileID = b.getString("ID");
				totalFileSize = b.getLong("EXTRA_TOTALSIZE");
				showDialog(DIALOG_SYSTEM_UPDATE_AVAILABLE);
			} else if (action
					.equals("ACTION_SHOW_DOWNLOAD_SETTING_ACTIVITY")) {
				
				// Cleared first so a request without extras does not inherit the sender of an
				// earlier request.
				sender = null;
				Bundle b = intent.getExtras();
				if (b != null) {
					sender = b.getString("EXTRA_SENDER");
				}
				showDialog(DIALOG_DOWNLOAD_SETTING);
			} else if (action
					.equals("ACTION_CANCEL_DOWNLOAD_UPDATE_ACTIVITY")) {
				// Cancelling the update download ends this activity and broadcasts
				// ACTION_STOP_SERVICE through finishActivityandStopService. The download-setting
				// dialog's Cancel button sends this same action, so it reaches here.
				cancelUpdateDownload();
			} else if (action.equals("ACTION_NO_SD_CARD_ACTIVITY")) {
				showDialog(DIALOG_NO_SD_CARD);
			} else if (action
					.equals("ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY")) {
				showDialog(DIALOG_NO_ENOUGH_AVAILABLE_SIZE_CARD);
			} else if (action.equals("ACTION_DATA_FEE_WARNING_ACTIVITY")) {
				// Only prepares the replay intent; the check itself is not started until the user
				// accepts the data-fee warning.
				Bundle b = intent.getExtras();
				m_intentCheck = new Intent("ACTION_CHECKING_ACTIVITY");
				m_intentCheck.putExtra("EXTRA_STATUS",b.getInt("EXTRA_STATUS",0));
				m_intentCheck.putExtra("EXTRA_INTERNET",b.getBoolean("EXTRA_INTERNET", false));
				m_intentCheck.putExtra("NetworkInfo",(Parcelable) b.getParcelable("NetworkInfo"));
				showDialog(DIALOG_DATA_FEE_WARNING);
			} else if (action
					.equals("ACTION_DOWNLOADING_PROGRESS_ACTIVITY")) {
				final Bundle b = intent.getExtras();
				// The status is stored before the dialog is shown so that handleProgressDialog
				// logs the new value.
				setStatus(b.getInt("EXTRA_STATUS"));
				final String strsender = b.getString("EXTRA_SENDER");
				// When EXTRA_START_DOWNLOAD is set, the download starts on a background thread
				// after a one-second pause, so the main thread goes straight on to show the
				// progress dialog without waiting for the pause.
				if(b.getBoolean("EXTRA_START_DOWNLOAD", false)){
					Thread t = new Thread(new Runnable() {
		        	    public void run() {
		        	       try {
		        	          Thread.sleep(1000);
		        	       } catch (Exception e) { }
		        	       m_objFileControl.StartDownload(strsender);
		        	    }
		        	});
		        	t.start();					
				}
				showDialog(DIALOG_DOWNLOADING_PROGRESS);
				// mProgressDialog is normally non-null here because the showDialog call above
				// creates it on first use, or reuses the managed instance.
				if (mProgressDialog != null) {
					currentProgress = b.getInt("EXTRA_PROGRESS");
					mProgressDialog.setProgress(currentProgress);
					handleProgressDialog();
				}
			} else if (action.equals("ACTION_DOWNLOAD_COMPLETE_ACTIVITY")) {
				handleActionDownloadCompleteActivity();
			} else if (action
					.equals("ACTION_UPDATE_DOWNLOADING_PROGRESS_ACTIVITY")) {
				Bundle b = intent.getExtras();
				// The progress value is always recorded. It reaches the screen only when the
				// progress dialog exists; otherwise it waits in currentProgress until the dialog
				// is built.
				currentProgress = b.getInt("EXTRA_PROGRESS");
				Log.d("OTAUpdate",
						"UpdateProgress() in OTAActivity. iCurrent: "
								+ currentProgress);
				if (mProgressDialog != null) {
					mProgressDialog.setProgress(currentProgress);
					Log.d("OTAUpdate",
							"mProgressDialog.setProgress is called");
					handleProgressDialog();
				}
			} else if (action.equals("ACTION_DOWNLOAD_FAIL_ACTIVITY")) {
				// The whole intent is passed so the handler can choose between its StringID and
				// ErrorString extras.
				handleActionDownloadFailActivity(intent);
			} else if (action.equals("ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY")) {
				// The checking spinner is closed on its own without finishing the activity,
				// because another dialog usually follows the check.
				if (mCheckingDialog != null) {
					mCheckingDialog.dismiss();
					mCheckingDialog = null;
				}
			} else if (action.equals("ACTION_BATTERY_TOO_LOW_ACTIVITY")) {
				handleActionBatteryTooLowActivity(intent);
			} else if (action
					.equals("ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY")) {
				// The size and the ThroughSD flag must be set before showDialog, because the
				// install-size dialog computes its megabyte figure from them when it is created.
				Bundle b = intent.getExtras();
				totalFileSize = b
						.getLong("EXTRA_TOTALSIZE");
				blThroughSD = b.getBoolean("ThroughSD", false);
				showDialog(DIALOG_NO_ENOUGH_INSTALL_SIZE);
			} else if (action.equals("ACTION_REMOVE_SD_CARD_ACTIVITY")) {
				showDialog(DIALOG_REMOVED_SDCARD);
			} else if (action.equals("ACTION_VERIFY_FILE_ACTIVITY")) {
				showDialog(DIALOG_VERIFY_FILE);
			} else if (action.equals("ACTION_VERIFY_FAIL_ACTIVITY")) {
				showDialog(DIALOG_VERIFY_FAIL);
			} else if (action.equals("ACTION_UNZIP_FILE_ACTIVITY")) {
				showDialog(DIALOG_UNZIP_FILE);
			} else if (action.equals("ACTION_UNZIP_FAIL_ACTIVITY")) {
				showDialog(DIALOG_UNZIP_FAIL);
			} else if (action.equals("ACTION_ROAMING_RESTRICTION_ACTIVITY")) {
				showDialog(DIALOG_ROAMING_RESTRICTION);
			} else if (action.equals("ACTION_SYNC_STATUS_ACTIVITY")) {
				Bundle b = intent.getExtras();
				// Only the stored status changes; no dialog is shown or updated.
				setStatus(b.getInt("EXTRA_STATUS"));
			} else if (action
					.equals("ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY")) {
				// Hiding the download dialog also ends the activity, while the download itself is
				// left to the service.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				finishActivity();
			} else if (action
					.equals("ACTION_DISMISS_VERIFY_DIALOG_ACTIVITY")) {

				if (mVerifyDialog != null) {
					mVerifyDialog.dismiss();
					mVerifyDialog = null;
				}
			} else if (action
					.equals("ACTION_DISMISS_UNZIP_DIALOG_ACTIVITY")) {
				if (mUnzipDialog != null) {
					mUnzipDialog.dismiss();
					mUnzipDialog = null;
				}
			} else if (action.equals("ACTION_UPDATE_COMPLETE_ACTIVITY")) {
				showDialog(DIALOG_UPDATE_COMPLETE);
			} else if (action.equals("ACTION_START_UPDATE_ACTIVITY")) {
				showDialog(DIALOG_START_UPDATE);
			} else if(action.equals("ACTION_STORAGE_ENCRYPTED")) {
				showDialog(DIALOG_STORAGE_ENCRYPTED);
			} else if(action.equals("ACTION_SERVERPUSH_INSTALL_ACTIVITY")){
				// The push size goes into its own field so the regular totalFileSize is left
				// untouched.
				Bundle b = intent.getExtras();
				strFileID = b.getString("ID");
				totalFileSizeforServerPush = b.getLong("EXTRA_TOTALSIZE");
				showDialog(DIALOG_SERVERPUSH_INSTALL);
			} else if (action.equals("ACTION_STOP_OTAACTIVITY")){
				// Stopping from outside uses the same path as a user cancel: ACTION_STOP_SERVICE
				// is broadcast and the activity finishes.
				finishActivityandStopService();
			}
		}

	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
			// The panel theme is applied before super.onCreate so the window is created with it.
			// Any exception leaves the default theme, and a result of 0 means no theme is set.
			int iTheme = ThemeControl.GetPanelTheme(this);
			if(iTheme!=0)
				this.setTheme(iTheme);
		}catch(Exception e){}
		
		// With a light setting theme, the content behind the dialog window is dimmed to half
		// strength.
		if( ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
			Window window = this.getWindow(); 
			WindowManager.LayoutParams lp = window.getAttributes();
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			lp.dimAmount=0.5f;
			this.getWindow().setAttributes(lp); 
		}
	    super.onCreate(savedInstanceState);
		Log.d("OTAUpdate", "[OTAActivity] onCreate()");
		// The alive flag is set before any dialog appears, and onDestroy or finishActivity clears
		// it again.
		m_utils = OTAUtils.GetInstance(this);
		m_utils.writeSharedPref("KEY_OTA_ACTIVITY_ALIVE", 1);
		// The receiver is registered before the launch action runs, so broadcasts sent in reply to
		// that action, such as ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY, are not missed.
		initIntentFilter();
		// A recreated activity restores its status here, which makes the check below skip the
		// launch action instead of replaying it.
		if (savedInstanceState != null) {
			m_status = savedInstanceState.getInt(KEY_STATE);
		}
		m_objFileControl = RemoteFileControl.GetInstance(this);
		// Only a fresh activity acts on the launch intent, so a rotation or restore does not
		// resend ACTION_POST_CHECKING_SERVICE or start the download again.
		if (getStatus() == OTAUtils.STATUS_NONE) {
			Intent i = getIntent();
			Bundle b = i.getExtras();
			if (b != null) {
				// Same dispatch as mReceiver, but keyed by the EXTRA_ACTION string in the launch
				// extras. Dismiss, progress-update, sync and cancel actions have no branch here
				// because they only make sense for a running activity.
				String action = b.getString("EXTRA_ACTION");
				Log.d("OTAUpdate", "[OTAActivity] onCreate() receive action: "
						+ action);
				if (action.equals("ACTION_CHECKING_ACTIVITY")) {
					Intent i2 = new Intent("ACTION_POST_CHECKING_SERVICE");
					i2.putExtra("EXTRA_STATUS",b.getInt("EXTRA_STATUS",0));
					i2.putExtra("EXTRA_INTERNET",b.getBoolean("EXTRA_INTERNET", false));
					i2.putExtra("NetworkInfo",(Parcelable) b.getParcelable("NetworkInfo"));
					sendBroadcast(i2);
					showDialog(DIALOG_CHECKING);
				} else if (action.equals("ACTION_UNABLE_TO_CONNECT_ACTIVITY")) {
					showDialog(DIALOG_UNABLE_TO_CONNECT);
				} else if (action.equals("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY")) {
					strFileID = b.getString("ID");
					totalFileSize = b.getLong("EXTRA_TOTALSIZE");
					showDialog(DIALOG_SYSTEM_UPDATE_AVAILABLE);
				} else if (action.equals("ACTION_NO_SD_CARD_ACTIVITY")) {
					showDialog(DIALOG_NO_SD_CARD);
				} else if (action.equals("ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY")) {
					showDialog(DIALOG_NO_ENOUGH_AVAILABLE_SIZE_CARD);
				} else if (action.equals("ACTION_DATA_FEE_WARNING_ACTIVITY")) {
					m_intentCheck = new Intent("ACTION_CHECKING_ACTIVITY");
					m_intentCheck.putExtra("EXTRA_STATUS",b.getInt("EXTRA_STATUS",0));
					m_intentCheck.putExtra("EXTRA_INTERNET",b.getBoolean("EXTRA_INTERNET", false));
					m_intentCheck.putExtra("NetworkInfo",(Parcelable) b.getParcelable("NetworkInfo"));
					showDialog(DIALOG_DATA_FEE_WARNING);
				} else if (action.equals("ACTION_DOWNLOADING_PROGRESS_ACTIVITY")) {
					setStatus(b.getInt("EXTRA_STATUS"));
					currentProgress = b.getInt("EXTRA_PROGRESS");
					totalFileSize = b.getInt("EXTRA_TOTALSIZE");
					final String strsender = b.getString("EXTRA_SENDER");
					if(b.getBoolean("EXTRA_START_DOWNLOAD", false)){
						Thread t = new Thread(new Runnable() {
			        	    public void run() {
			        	       try {
			        	          Thread.sleep(1000);
			        	       } catch (Exception e) { }
			        	       m_objFileControl.StartDownload(strsender);
			        	    }
			        	});
			        	t.start();					
					}
					showDialog(DIALOG_DOWNLOADING_PROGRESS);
					if (mProgressDialog != null) {
						mProgressDialog.setProgress(currentProgress);
						handleProgressDialog();
					}
				} else if (action.equals("ACTION_DOWNLOAD_COMPLETE_ACTIVITY")) {
					handleActionDownloadCompleteActivity();
				} else if (action.equals("ACTION_DOWNLOAD_FAIL_ACTIVITY")) {
					// The launch intent is passed on because the fail and battery handlers read
					// their extras straight from an Intent.
					handleActionDownloadFailActivity(i);
				} else if (action.equals("ACTION_BATTERY_TOO_LOW_ACTIVITY")) {
					handleActionBatteryTooLowActivity(i);
				} else if (action.equals("ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY")) {
					totalFileSize = b.getLong("EXTRA_TOTALSIZE");
					blThroughSD = b.getBoolean("ThroughSD", false);
					showDialog(DIALOG_NO_ENOUGH_INSTALL_SIZE);
				} else if (action.equals("ACTION_REMOVE_SD_CARD_ACTIVITY")) {
					showDialog(DIALOG_REMOVED_SDCARD);
				} else if (action.equals("ACTION_VERIFY_FILE_ACTIVITY")) {
					showDialog(DIALOG_VERIFY_FILE);
				} else if (action.equals("ACTION_VERIFY_FAIL_ACTIVITY")) {
					showDialog(DIALOG_VERIFY_FAIL);
				} else if (action.equals("ACTION_UNZIP_FILE_ACTIVITY")) {
					showDialog(DIALOG_UNZIP_FILE);
				} else if (action.equals("ACTION_UNZIP_FAIL_ACTIVITY")) {
					showDialog(DIALOG_UNZIP_FAIL);
				} else if (action.equals("ACTION_UPDATE_COMPLETE_ACTIVITY")) {
					showDialog(DIALOG_UPDATE_COMPLETE);
				} else if (action.equals("ACTION_SHOW_DOWNLOAD_SETTING_ACTIVITY")) {
					sender = null;
					sender = b.getString("EXTRA_SENDER");
					showDialog(DIALOG_DOWNLOAD_SETTING);
				} else if (action.equals("ACTION_ROAMING_RESTRICTION_ACTIVITY")) {
					showDialog(DIALOG_ROAMING_RESTRICTION);
				} else if (action.equals("ACTION_START_UPDATE_ACTIVITY")) {
					showDialog(DIALOG_START_UPDATE);
				} else if(action.equals("ACTION_STORAGE_ENCRYPTED")) {
					showDialog(DIALOG_STORAGE_ENCRYPTED);
				} else if(action.equals("ACTION_SERVERPUSH_INSTALL_ACTIVITY")){
					strFileID = b.getString("ID");
					totalFileSizeforServerPush = b.getLong("EXTRA_TOTALSIZE");
					showDialog(DIALOG_SERVERPUSH_INSTALL);
				} else if (action.equals("ACTION_STOP_OTAACTIVITY")){
					finishActivityandStopService();
				}
			}
			else {
				// Without extras there is no action to run, so the activity stays open without a
				// dialog until a broadcast arrives.
				Log.e("OTAUpdate", "[OTAActivity] onCreate() action is null");
			}
		}
		else{
			Log.e("OTAUpdate", "[OTAActivity] status: " + m_utils.status2String(getStatus()));
		}
	}
	
	/**
	 * Only logs the current status. Every progress path calls it right after setProgress.
	 */
	private void handleProgressDialog() {
		int status = getStatus();
		Log.d("OTAUpdate", "[OTAActivity] status: " + m_utils.status2String(status));
	}

	/**
	 * Registers mReceiver for all actions the activity handles
	 */
	private void initIntentFilter() {
		// Every action that mReceiver or onCreate handles must be added here, or its broadcasts
		// never arrive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CHECKING_ACTIVITY");
		filter.addAction("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
		filter.addAction("ACTION_SHOW_DOWNLOAD_SETTING_ACTIVITY");
		filter.addAction("ACTION_CANCEL_DOWNLOAD_UPDATE_ACTIVITY");
		filter.addAction("ACTION_NO_SD_CARD_ACTIVITY");
		filter.addAction("ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY");
		filter.addAction("ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
		filter.addAction("ACTION_DATA_FEE_WARNING_ACTIVITY");
		filter.addAction("ACTION_DOWNLOADING_PROGRESS_ACTIVITY");
		filter.addAction("ACTION_CANCEL_DOWNLOAD_ACTIVITY");
		filter.addAction("ACTION_DOWNLOAD_COMPLETE_ACTIVITY");
		filter.addAction("ACTION_UPDATE_DOWNLOADING_PROGRESS_ACTIVITY");
		filter.addAction("ACTION_DOWNLOAD_FAIL_ACTIVITY");
		filter.addAction("ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY");
		filter.addAction("ACTION_UNABLE_TO_CONNECT_ACTIVITY");
		filter.addAction("ACTION_BATTERY_TOO_LOW_ACTIVITY");
		filter.addAction("ACTION_REMOVE_SD_CARD_ACTIVITY");
		filter.addAction("ACTION_VERIFY_FILE_ACTIVITY");
		filter.addAction("ACTION_VERIFY_FAIL_ACTIVITY");
		filter.addAction("ACTION_UNZIP_FILE_ACTIVITY");
		filter.addAction("ACTION_UNZIP_FAIL_ACTIVITY");
		filter.addAction("ACTION_SYNC_STATUS_ACTIVITY");
		filter.addAction("ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY");
		filter.addAction("ACTION_DISMISS_VERIFY_DIALOG_ACTIVITY");
		filter.addAction("ACTION_DISMISS_UNZIP_DIALOG_ACTIVITY");
		filter.addAction("ACTION_UPDATE_COMPLETE_ACTIVITY");
		filter.addAction("ACTION_START_UPDATE_ACTIVITY");
		filter.addAction("ACTION_STORAGE_ENCRYPTED");
		filter.addAction("ACTION_ROAMING_RESTRICTION_ACTIVITY");
		filter.addAction("ACTION_SERVERPUSH_INSTALL_ACTIVITY");
		filter.addAction("ACTION_STOP_OTAACTIVITY");
		// Only senders holding the app broadcast permission can reach mReceiver. onDestroy must
		// unregister it to match this registration.
		registerReceiver(mReceiver, filter, "com.melrolia.OTAUpdate.permission.APP_BROADCAST", null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d("OTAUpdate", "[OTAActivity] onSaveInstanceState()");
		// Only the status is kept. The sizes and progress live in instance fields and are lost on
		// recreation, while static fields such as strFileID survive only as long as the process
		// does.
		outState.putInt(KEY_STATE, getStatus());
	}

	/**
	 * setStatus
	 * 
	 * @param status
	 *            int
	 */
	private void setStatus(int status) {
		m_status = status;
	}

	/**
	 * getStatus
	 * 
	 * @return int
	 */
	private int getStatus() {
		return m_status;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("OTAUpdate", "[OTAActivity] onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("OTAUpdate", "[OTAActivity] onResume()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("OTAUpdate", "[OTAActivity] onPause()");
	}

	@Override
	public void onStop() {
		Log.d("OTAUpdate", "[OTAActivity] onStop()");
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("OTAUpdate", "[OTAActivity] onNewIntent()");
		super.onNewIntent(intent);

		if(null != intent) {
			finish();
			startActivity(intent);
		}
	}

	@Override
	public void finish() {
		// Passing 0,0 after finishing removes the exit animation. That includes the finish in
		// onNewIntent, so the restart looks instant.
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d("OTAUpdate", "[OTAActivity] onUserLeaveHint()");
		if (m_iLastDialog == DIALOG_DOWNLOAD_SETTING) {
			m_utils.writeCheckResultPref(android.R.string.cancel);
			finishActivityandStopService();
		}
		else {
			finishActivity();
		}
	}

	@Override
	public void onDestroy() {
		Log.d("OTAUpdate", "[OTAActivity] onDestroy()");
		// The order matters: the receiver is unregistered and the alive flag cleared before
		// super.onDestroy, which also covers an activity destroyed without going through
		// finishActivity.
		unregisterReceiver(mReceiver);
		m_utils.writeSharedPref("KEY_OTA_ACTIVITY_ALIVE", 0);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		Log.d("OTAUpdate", "[OTAActivity] onCreateDialog()");
		// Recorded at creation time only, since a reused managed dialog does not come back through
		// this method.
		m_iLastDialog = id;
		switch (id) {
		// The spinner marks the status as checking. It can be closed only by
		// ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY or finishActivity, because setCancelable(false)
		// blocks Back.
		case DIALOG_CHECKING: {
			setStatus(OTAUtils.STATUS_CHECKING);
			if (mCheckingDialog == null) {
				mCheckingDialog = new ProgressDialog(this);
			}
			mCheckingDialog.setCanceledOnTouchOutside(false);
			mCheckingDialog.setMessage(getText(R.string.checking));
			mCheckingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCheckingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivity();
						}
					});
			mCheckingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consumes the first press of the search key so it cannot trigger search over
					// the dialog. Every dialog below installs the same key listener.
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			mCheckingDialog.setCancelable(false);
			dialog = mCheckingDialog;
			break;
		}
		case DIALOG_SYSTEM_UPDATE_AVAILABLE: {
			// Byte counts become whole megabytes by integer division. For example, 5,767,168 bytes
			// gives 5 and 700,000 bytes gives 0, which the message shows as "<1". The required
			// size is parsed from RemoteFileControl's string, and a result of 0 is shown as 1.
			long fileSize = totalFileSize / 1024 / 1024;
			long requiredSize = Long.parseLong(m_objFileControl.GetRequiredSize())/ 1024 / 1024;
			
			StringBuilder msg = new StringBuilder();
			// The external version is preferred, and the internal file version is shown only when
			// the external one is empty.
			if (!m_objFileControl.GetExternalVersion().equals("")) {
				msg.append(getText(R.string.new_app_name) + ": "+ m_objFileControl.GetExternalVersion() +"\n");
			} else {
				msg.append(getText(R.string.new_app_name) + ": "	+ m_objFileControl.GetFileVersion() +"\n");
			}
			if (fileSize != 0) {
				msg.append(getText(R.string.data_size) + ": " + fileSize + " "+ getText(R.string.mbytes) + "\n");
			} else {
				msg.append(getText(R.string.data_size) + ": <1 "+ getText(R.string.mbytes) + "\n");
			}
			if (requiredSize != 0) {
				msg.append(getText(R.string.required_size) + ": " + requiredSize 
										  + " "+ getText(R.string.mbytes)+"\n\n\n");
			} else {
				msg.append(getText(R.string.required_size) + ": 1 "+ getText(R.string.mbytes)+"\n\n\n");
			}
			// The release description is appended only when RemoteFileControl returns something
			// other than the unavailable placeholder text.
			if (!m_objFileControl.GetFileDescription().equals(getText(R.string.unavailable))) {
				msg.append(getText(R.string.new_version_desc_prompt) + "\n");
				msg.append(m_objFileControl.GetFileDescription());
			}
			
			final String message = msg.toString();
			int iTheme1 = android.R.style.Theme;
			try {
				iTheme1 = ThemeControl.GetTheme(this);
			} catch (Exception e) {
			}

			// A plain Dialog with the app's alert_dialog layout is used instead of
			// AlertDialog.Builder. The theme comes from ThemeControl.GetTheme and stays
			// android.R.style.Theme if that throws.
			dialog = new Dialog(this, iTheme1);
			dialog.setTitle(getString(R.string.new_app_name));

			dialog.setContentView(R.layout.alert_dialog);
			
			ImageView ivIcon = (ImageView) dialog.findViewById(R.id.icon);
			LinearLayout Llayout = (LinearLayout) dialog.findViewById(R.id.bottom_bar);
			
			int iIcon1 = android.R.drawable.ic_dialog_info;
			// The light theme uses the app's own info icon and a translucent bottom bar; otherwise
			// the platform icon and bar background are used.
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIcon1 = R.drawable.ic_dialog_info;
				Llayout.setBackgroundColor(Color.parseColor("#05FFFFFF"));
			} else {
				Llayout.setBackgroundResource(android.R.drawable.bottom_bar);
			}
			ivIcon.setImageResource(iIcon1);
			
			TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
			tvMessage.setText(message);
			tvMessage.setTextColor(tvMessage.getCurrentTextColor());
			// Web addresses inside the release description become tappable links, and
			// LinkMovementMethod makes the taps open them.
			tvMessage.setAutoLinkMask(Linkify.WEB_URLS);
			tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

			TextView tvTitle = (TextView) dialog.findViewById(R.id.alertTitle);
			tvTitle.setText(R.string.header_system_update_available);

			Button btnPositive = (Button) dialog.findViewById(R.id.button2);
			btnPositive.setText(android.R.string.ok);
			btnPositive.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					// A matching ID means the offer is still current, so OTAService is started
					// with ACTION_DETERMINE_STORAGE_SERVICE and this activity closes. A mismatch
					// keeps this dialog open and stacks a recheck prompt over it.
					if (strFileID.equals(m_objFileControl.GetFileID())) {
						Intent i = new Intent(OTAActivity.this, OTAService.class);
						i.putExtra("EXTRA_ACTION","ACTION_DETERMINE_STORAGE_SERVICE");
						startService(i);
						finishActivity();
					} else {
						// the offered update no longer matches the known file, offer a recheck
						AlertDialog.Builder builder = new AlertDialog.Builder(
								OTAActivity.this);
						builder.setTitle(R.string.new_app_name);
						String strNotificationMessage = getString(R.string.invalid_update_summary);

						builder.setMessage(strNotificationMessage);

						builder.setPositiveButton(R.string.recheck,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// An empty current ID sends a fresh manual check.
										// Otherwise the service is told again that an update is
										// available, this time with the newer ID, so it can offer
										// that one.
										if (m_objFileControl.GetFileID()
												.equals("")) {
											Intent i = new Intent(
													"ACTION_CHECKING_SERVICE");
											i.putExtra(
													"EXTRA_SENDER",
													"SENDER_CHECK_NOW_MANUAL");
											sendBroadcast(i);
										} else {
											Intent i = new Intent(
													"ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
											Bundle b = new Bundle();
											b.putString(
													"ID",
													m_objFileControl
															.GetFileID());
											i.putExtras(b);
											sendBroadcast(i);
										}

									}
								});
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										finishActivity();
									}
								});
						
						final AlertDialog alert = builder.create();
						// The recheck prompt uses a system-alert window type and cannot be
						// cancelled with Back, so the user must choose recheck or cancel.
						alert.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alert.setCancelable(false);
						alert.show();

					}

				}
			});

			Button btnNegative = (Button) dialog.findViewById(R.id.button1);
			btnNegative.setText(R.string.later);
			btnNegative.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					// Later and Back both close the activity and record the check result as
					// cancelled, without stopping the service.
					finishActivity();
					m_utils.writeCheckResultPref(android.R.string.cancel);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishActivity();
					m_utils.writeCheckResultPref(android.R.string.cancel);
				}
			});

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			dialog.setCanceledOnTouchOutside(false);
			// AutoTester receives the OK button, so an automated run can press it once.
			AutoTester.GetInstance(this).TouchOnce(btnPositive, this);
			break;
		}
		case DIALOG_DOWNLOAD_SETTING: {
			AlertDialog.Builder downloadSettingAlert = new AlertDialog.Builder(this);
			// Prompts that come from a background check or from the server get an update-available
			// title, naming app updates when PackageHandler counts any APKs. Requests from other
			// senders get the plain download-setting title.
			if (sender != null
					&& (sender.compareTo("SENDER_CHECK_BACKGROUND") == 0 || sender
							.compareTo("SENDER_CHECK_FROM_SERVER") == 0)) {
				if (PackageHandler.GetAPKCount(this) > 0) {
					downloadSettingAlert.setTitle(R.string.update_available);
				} else {
					downloadSettingAlert.setTitle(R.string.header_system_update_available);
				}
			} else {
				downloadSettingAlert.setTitle(R.string.header_download_setting);
			}
			// OK without a tap keeps the entry shown chosen, the first
			downloadSettingIdx = m_utils.GetDownloadSettingEntryValues(this)[0].toString();
			downloadSettingAlert.setSingleChoiceItems(m_utils.GetDownloadSettingEntriesWithoutAsk(this), 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// the entry values, as the entries, come without the "ask" entry
							CharSequence[] objValues = m_utils.GetDownloadSettingEntryValues(OTAActivity.this);
							downloadSettingIdx = objValues[item].toString();
						}
					});
			downloadSettingAlert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The chosen value is saved as manual_download_setting_key before
							// ACTION_DETERMINE_STORAGE_SERVICE is broadcast, so the storage step
							// can read the choice.
							m_utils.writePkgSharedPref("manual_download_setting_key", downloadSettingIdx);
							Log.d("OTAUpdate", "[OTAActivity] downloadSettingIdx = "+ downloadSettingIdx);
							Intent i = new Intent("ACTION_DETERMINE_STORAGE_SERVICE");
							sendBroadcast(i);
							finishActivity();
						}
					});
	
			downloadSettingAlert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The cancel broadcast also reaches this activity's own receiver,
							// which stops the service and finishes, so this handler does not
							// finish by itself.
							Intent i = new Intent("ACTION_CANCEL_DOWNLOAD_UPDATE_ACTIVITY");
							sendBroadcast(i);
							m_utils.writeCheckResultPref(android.R.string.cancel);
						}
					});
	
			downloadSettingAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Intent i = new Intent("ACTION_CANCEL_DOWNLOAD_UPDATE_ACTIVITY");
					sendBroadcast(i);
					m_utils.writeCheckResultPref(android.R.string.cancel);
				}
			});
	
			AlertDialog ad = downloadSettingAlert.create();
			ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			ad.setCanceledOnTouchOutside(false);
			dialog = ad;
			break;
		}
		case DIALOG_DOWNLOAD_LATER:
			// The next scheduled check time is formatted with the device's own time and date
			// formats, joined as "time,date", and inserted into the msg_download_later template.
			long nextTime = m_utils.getNextCheckingTime();
			Calendar now = Calendar.getInstance();

			// Follow system date/time settings
			java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(this);
			java.text.DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(this);
			now.setTimeInMillis(nextTime);
			StringBuffer buffer = new StringBuffer();
			buffer.append(timeFormat.format(now.getTime())).append(",")
					.append(dateFormat.format(now.getTime()));
			String downloadLaterMsg = String.format(
					getString(R.string.msg_download_later), buffer);
			int iIconalert4 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert4 = R.drawable.ic_dialog_alert;
			}
			AlertDialog downloadLaterAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.header_download_later)
					.setMessage(downloadLaterMsg)
					.setIcon(iIconalert4)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Acknowledging the later-download notice, by OK or Back,
									// stops the service as well as closing the activity.
									finishActivityandStopService();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivityandStopService();
								}
							}).create();
			downloadLaterAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			downloadLaterAlert.setCanceledOnTouchOutside(false);
			
			dialog = downloadLaterAlert;
			break;
		case DIALOG_DATA_FEE_WARNING:
			int iWarningMessage = R.string.new_data_fee_warning;
			// The WLAN wording is picked when CDAHandler reports "WLAN" as the Wi-Fi name; any
			// other answer keeps the generic data-fee text.
			if(CDAHandler.GetWiFiCharacter(this, "Wi-Fi").equals("WLAN")){
				iWarningMessage = R.string.wlan_data_fee_warning;
			}

			int iIcon2 = android.R.drawable.ic_dialog_info;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIcon2 = R.drawable.ic_dialog_info;
			}
			AlertDialog dataFeeWarning = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(iWarningMessage)
					.setIcon(iIcon2)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									// Yes replays m_intentCheck, whose ACTION_CHECKING_ACTIVITY is
									// handled by this activity's receiver. That receiver forwards
									// the check to the service and shows the checking spinner.
									Thread t = new Thread(new Runnable() {
							        	public void run() {
							        		sendBroadcast(m_intentCheck);
							        	}
						        	});
									t.start();
									
								}

							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finishActivityandStopService();
									m_utils.writeCheckResultPref(android.R.string.cancel);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate", "[OTAActivity] DATA_FEE_WARNING cancel press!");
									finishActivityandStopService();
									m_utils.writeCheckResultPref(android.R.string.cancel);
								}
							}).create();
			dataFeeWarning.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			dataFeeWarning.setCanceledOnTouchOutside(false);
			// The dialog is shown here, before being returned, because an AlertDialog builds its
			// buttons only when first shown; otherwise findViewById below could not find button1
			// for AutoTester.
			dataFeeWarning.show();
			
			AutoTester.GetInstance(this).TouchOnce(dataFeeWarning.findViewById(android.R.id.button1), this);
			dialog = dataFeeWarning;
			break;
		case DIALOG_DOWNLOADING_PROGRESS:
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setTitle(getText(R.string.header_downloading_update));
			
			// The message names the storage volume and the package path for the delta or full
			// file. On removable storage it is preceded by the warning not to remove the card.
			DataStorage objUsingStorage = RecoveryControl.GetDefaultDataStorage(OTAActivity.this);
			if(objUsingStorage.IsRemovable())
				mProgressDialog.setMessage(getText(R.string.msg_do_not_remove_sd_card)+
										   "\n("+
										   objUsingStorage.GetVolumeDescription(OTAActivity.this)+
									       ": "+
									       RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta())+
									       ")");
			else
				mProgressDialog.setMessage("("+objUsingStorage.GetVolumeDescription(OTAActivity.this)+
						   ": "+
							RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta())+
						    ")");

			int iIcon3 = android.R.drawable.ic_dialog_info;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIcon3 = R.drawable.ic_dialog_info;
			}
			mProgressDialog.setIcon(iIcon3);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Hide closes only the activity and leaves the download running. Cancel first
			// broadcasts ACTION_CANCEL_DOWNLOAD_SERVICE and then closes.
			mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE,
					getText(R.string.hide),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finishActivity();
						}
					});

			mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							cancelDownload();
							finishActivity();

						}
					});

			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Log.d("OTAUpdate",
									"[OTAActivity] Downloading progress dialog setOnCancelListener press!");
							finishActivity();
						}
					});
			// The maximum is the byte size cast to int, and the starting progress is the last
			// value received, so a dialog built late still shows how far the download has come.
			mProgressDialog.setMax((int) totalFileSize);
			Log.d("OTAUpdate", "Create dialog: currentProgress: " + currentProgress);
			mProgressDialog.setProgress(currentProgress);
			mProgressDialog.show();
			handleProgressDialog();
			// setProgressNumberFormat is looked up by reflection
			try {
	            // setProgressNumberFormat is looked up at run time so this code still runs where
	            // the method does not exist. In that case the exception is printed and the default
	            // number format stays.
	            Method md;
	            md = mProgressDialog.getClass().getMethod("setProgressNumberFormat", String.class);
	            md.invoke(mProgressDialog, "%s/%s KB(s)");                
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			dialog = mProgressDialog;
			break;
		case DIALOG_REBOOT: {
			// The install text is built from the version, then a storage sentence (variant 3 on
			// Wi-Fi-only devices, otherwise 2 for removable storage and 4 for internal), then the
			// agreement, root and responsibility paragraphs.
			StringBuilder rebootMsg = new StringBuilder();
			rebootMsg.append(getText(R.string.msg_install_system_software_update_1));
			if(!m_objFileControl.GetExternalVersion().equals("")) {
				rebootMsg.append (" " + m_objFileControl.GetExternalVersion() + "\n\n");
			} else {
				rebootMsg.append (" " + m_objFileControl.GetFileVersion() + "\n\n");
			}
			
			if(!m_utils.IsWiFiOnly(this)){
				if(RecoveryControl.GetDefaultDataStorage(this).IsRemovable())
					rebootMsg.append(getText(R.string.msg_install_system_software_update_2));
				else
					rebootMsg.append(getText(R.string.msg_install_system_software_update_4));
			}
			else
				rebootMsg.append(getText(R.string.msg_install_system_software_update_3));

			rebootMsg.append(getText(R.string.msg_agree_message));
			rebootMsg.append(getText(R.string.msg_root_message));
			rebootMsg.append(getText(R.string.msg_responsibility_message));

			LayoutInflater inflater = this.getLayoutInflater();
			View objView = inflater.inflate(R.layout.upgrade_agree, null);
			
			// message
			TextView objMessageAgree = (TextView) objView.findViewById(R.id.text_upgrade_message);
			objMessageAgree.setText(rebootMsg.toString());

			final CheckBox objCheckAgree = (CheckBox) objView.findViewById(R.id.check_upgrade_agree);

			AlertDialog rebootDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.header_install_system_software_update)
					.setView(objView)
					.setPositiveButton(R.string.button_install_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Install Now is refused on encrypted storage by showing
									// DIALOG_STORAGE_ENCRYPTED. Otherwise the service receives
									// ACTION_DOWNLOAD_COMPLETE_SERVICE with BeforeReboot set to
									// true.
									if(DataStorage.IsStorageEncrypted(OTAActivity.this)) {
										showDialog(DIALOG_STORAGE_ENCRYPTED);
									} else {
										Intent i = new Intent(
												"ACTION_DOWNLOAD_COMPLETE_SERVICE");
										i.putExtra("BeforeReboot", true);
										sendBroadcast(i);
									}

								}
							})
					.setNeutralButton(R.string.button_install_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"cancel on Dialog reboot");
									finishActivity();
								}
							}).create();
			rebootDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			rebootDialog.setCanceledOnTouchOutside(false);
			// Shown before returning so the positive button exists and can be disabled right away,
			// before the user sees it enabled.
			rebootDialog.show();

			// install stays disabled until the user ticks the agreement box
			final Button objButton1 = (Button) rebootDialog
					.findViewById(android.R.id.button1);
			objButton1.setEnabled(false);
			objCheckAgree
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            objButton1.setEnabled(isChecked);
                            if (isChecked) {
                                // keep the auto test running across the reboot
                                AutoTester.GetInstance(OTAActivity.this).KeepTestingAfterReboot();
                                AutoTester.GetInstance(OTAActivity.this).TouchOnce(objButton1, OTAActivity.this);
                            }
                        }

                    });
			
			// AutoTester ticks the agreement box, and the listener above then keeps the test alive
			// and taps Install Now.
			AutoTester.GetInstance(this).TouchOnce(objCheckAgree, this);
			dialog = rebootDialog;
			break;
		}
		case DIALOG_UPDATE_COMPLETE: {
			final AlertDialog updateCompleteAlert;

			int iIcon5 = android.R.drawable.ic_dialog_info;
			if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIcon5 = R.drawable.ic_dialog_info;
			}
			updateCompleteAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(R.string.update_complete)
					.setIcon(iIcon5)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivity();

								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivity();
								}
					    }).create();
			updateCompleteAlert
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			updateCompleteAlert.setCanceledOnTouchOutside(false);

			dialog = updateCompleteAlert;
			break;
		}
		case DIALOG_START_UPDATE:{
			final AlertDialog start_updateDialog;
			// The install offer comes from a file already described in the "File" preferences,
			// without a download. The OK handler also writes ThroughSD to those preferences.
			SharedPreferences fileSharedPreferences = getSharedPreferences("File",Context.MODE_PRIVATE);
			String strfilename = fileSharedPreferences.getString("filename", "");
			Log.d("OTAUpdate", "show dialog");
			// A stored name is shortened to its second and fifth hyphen-separated parts joined by
			// a dot, so "a-B-c-d-E" becomes "B.E". An empty name is shown as it is.
			if(!"".equals(strfilename))
			{
				// show the 2nd and 5th hyphen-separated parts of the file name
				String[] strSplitbyhyphen = strfilename.split("-");
				strfilename = strSplitbyhyphen[1] + "." +strSplitbyhyphen[4];		
			}
			
			StringBuilder start_updateMsg = new StringBuilder();
			start_updateMsg.append(getText(R.string.msg_install_system_software_update_1));
			start_updateMsg.append(" "+strfilename+"\n\n");

			if(!m_utils.IsWiFiOnly(this)){
				if(RecoveryControl.GetDefaultDataStorage(this).IsRemovable())
					start_updateMsg.append(getText(R.string.msg_install_system_software_update_2));
				else
					start_updateMsg.append(getText(R.string.msg_install_system_software_update_4));
			}
			else
				start_updateMsg.append(getText(R.string.msg_install_system_software_update_3));

			start_updateMsg.append(getText(R.string.msg_agree_message));
			start_updateMsg.append(getText(R.string.msg_root_message));
			start_updateMsg.append(getText(R.string.msg_responsibility_message));

			LayoutInflater inflater = this.getLayoutInflater();
			View objView = inflater.inflate(R.layout.upgrade_agree, null);
			
			// message
			TextView objMessageAgree = (TextView) objView.findViewById(R.id.text_upgrade_message);
			objMessageAgree.setText(start_updateMsg.toString());

			final CheckBox objCheckAgree = (CheckBox) objView.findViewById(R.id.check_upgrade_agree);

			start_updateDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.header_install_system_software_update)
					.setView(objView)
					.setPositiveButton(R.string.button_install_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.d("OTAUpdate","INSTALL NOW");
									// ThroughSD is committed before the install request, so the
									// install step knows the package came from the stored file and
									// not from a download.
									fileSharedPreferences.edit().putBoolean("ThroughSD", true).commit();
									// A running service gets the request as a broadcast; otherwise
									// OTAService is started with the same action as EXTRA_ACTION.
									if (m_utils.isOTAServiceAlive(OTAActivity.this)) {
										Intent i = new Intent(
												"ACTION_READY_INSTALL_UPDATE");
										sendBroadcast(i);
									} else {
										Intent i = new Intent(OTAActivity.this,
												OTAService.class);
										i.putExtra("EXTRA_ACTION","ACTION_READY_INSTALL_UPDATE");
										startService(i);
									}

								}
							})
					.setNeutralButton(R.string.button_install_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Declining the install, by Later or Back, removes the
									// ready-to-update notification before the activity closes.
									String ns = Context.NOTIFICATION_SERVICE;
									mNotificationManager = (NotificationManager) getSystemService(ns);
									mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE_WITHOUTDOWNLOAD);
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"cancel on Dialog start_update");
									String ns = Context.NOTIFICATION_SERVICE;
									mNotificationManager = (NotificationManager) getSystemService(ns);
									mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE_WITHOUTDOWNLOAD);
									finishActivity();
								}
							}).create();
			start_updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			start_updateDialog.setCanceledOnTouchOutside(false);
			start_updateDialog.show();

			// install stays disabled until the user ticks the agreement box
			final Button objButton2 = (Button) start_updateDialog
					.findViewById(android.R.id.button1);
			objButton2.setEnabled(false);
			objCheckAgree
					.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            objButton2.setEnabled(isChecked);
                            if (isChecked) {
                                // keep the auto test running across the reboot
                                AutoTester.GetInstance(OTAActivity.this).KeepTestingAfterReboot();
                                AutoTester.GetInstance(OTAActivity.this).TouchOnce(objButton2, OTAActivity.this);
                            }
                        }

                    });
			
			AutoTester.GetInstance(this).TouchOnce(objCheckAgree, this);
			dialog = start_updateDialog;
			break;
		}
		case DIALOG_UNABLE_TO_CONNECT:
			int iMessage = R.string.msg_unable_to_connect;
			// The Wi-Fi-only text applies when either the stored flag or the device check reports
			// Wi-Fi only. Otherwise a WLAN-named device gets the WLAN variant.
			if(m_utils.getWiFiOnly() || m_utils.IsWiFiOnly(this)){
				iMessage = R.string.msg_unable_to_connect_2;
			}
			else{
				if(CDAHandler.GetWiFiCharacter(this, "Wi-Fi").equals("WLAN"))
					iMessage = R.string.msg_unable_to_connect_wlan;
			}
			int iIconalert1 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert1 = R.drawable.ic_dialog_alert;
			}
			
			AlertDialog unableConnectAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.header_unable_to_connect)
					.setMessage(iMessage)
					.setIcon(iIconalert1)
					.setPositiveButton(R.string.button_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Settings opens from a background thread, to the wireless
									// settings screen below API 14 and the general settings screen
									// otherwise. The activity finishes immediately without
									// waiting.
									Thread t = new Thread(new Runnable() {
									    public void run() {
											String strAction = android.provider.Settings.ACTION_SETTINGS;
									        if (Build.VERSION.SDK_INT < 14) {
									        	strAction = android.provider.Settings.ACTION_WIRELESS_SETTINGS;
									        }								    
										
											Intent i = new Intent(strAction);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
											| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(i);
									    }
									});
									t.start();							
									finishActivity();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivity();
								}
							}).create();
			unableConnectAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			unableConnectAlert.setCanceledOnTouchOutside(false);
			// An unsuccessful result is reported to AutoTester with the dialog title. The other
			// error dialogs below report their message text the same way.
			AutoTester.GetInstance(this).CreateReport(false, getString(R.string.header_unable_to_connect));
			dialog = unableConnectAlert;
			break;
		case DIALOG_SYSTEM_IS_UPDATED:
			int iIcon4 = android.R.drawable.ic_dialog_info;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIcon4 = R.drawable.ic_dialog_info;
			}
			
			AlertDialog systemIsUpdateAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.header_system_is_update)
					.setMessage(R.string.msg_system_is_update)
					.setIcon(iIcon4)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Confirming that the system is up to date stops the service,
									// since there is nothing left to do.
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivityandStopService();
						}
					}).create();
			systemIsUpdateAlert
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			systemIsUpdateAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.header_system_is_update));
			dialog = systemIsUpdateAlert;
			break;
		case DIALOG_NO_SD_CARD:
			int iIconalert5 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert5 = R.drawable.ic_dialog_alert;
			}
			AlertDialog noSdCardAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(R.string.msg_no_sd_card)
					.setIcon(iIconalert5)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivity();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivity();
								}
							}).create();
			noSdCardAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			noSdCardAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false, getString(R.string.msg_no_sd_card));
			dialog = noSdCardAlert;
			break;
		case DIALOG_NO_ENOUGH_AVAILABLE_SIZE_CARD: {
			// The required megabytes use integer division and are raised to 1 when they come out
			// as 0. For example, "1048575" bytes gives 0 and is shown as 1.
			long lRequiredSize = Long.parseLong(m_objFileControl.GetRequiredSize()) / 1024
					/ 1024;
			if (lRequiredSize == 0) {
				lRequiredSize = 1;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(lRequiredSize);
			String noSizeMsg = String.format(
					getString(R.string.msg_no_available_size_card), sb);
			
			DataStorage objStorage = RecoveryControl.GetDefaultDataStorage(OTAActivity.this);
			// Internal storage uses the second message template. Both variants append the volume
			// description and the default storage path in parentheses.
			if(!objStorage.IsRemovable()){
				noSizeMsg = String.format(getString(R.string.msg_no_available_size_card_2), sb);
				noSizeMsg += "\n("+objStorage.GetVolumeDescription(OTAActivity.this)+
				": "+
				RecoveryControl.GetDefaultStorage(OTAActivity.this)+
				")";
			}				
			else{
				noSizeMsg += "\n("+objStorage.GetVolumeDescription(OTAActivity.this)+
				": "+
				RecoveryControl.GetDefaultStorage(OTAActivity.this)+
				")";
			}
			int iIconalert6 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert6 = R.drawable.ic_dialog_alert;
			}
			AlertDialog noAvaialbleSizeAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(noSizeMsg)
					.setIcon(iIconalert6)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivityandStopService();
								}
							}).create();
			noAvaialbleSizeAlert
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			noAvaialbleSizeAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false, noSizeMsg);
			dialog = noAvaialbleSizeAlert;
			break;
		}
		case DIALOG_BATTERY_TOO_LOW:
			// The stored battery level is formatted into the message, and the only button
			// postpones the install by closing the activity.
			StringBuffer battery = new StringBuffer();
			battery.append(mBatteryLevel);
			String batteryMsg = String.format(
					getString(R.string.msg_system_battery_too_low), battery);
			final AlertDialog BatteryDialog;
			BatteryDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(batteryMsg)
					.setPositiveButton(R.string.button_install_later,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"cancel on Dialog reboot");
									finishActivity();
								}
							}).create();
			BatteryDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			BatteryDialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false, batteryMsg);
			dialog = BatteryDialog;
			break;
		case DIALOG_INSTALL_LATER:
			AlertDialog InstallLaterDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.header_install_later)
					.setMessage(R.string.msg_install_later)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"cancel on Dialog reboot");
									finishActivity();
								}
							}).create();
			InstallLaterDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			InstallLaterDialog.setCanceledOnTouchOutside(false);
			dialog = InstallLaterDialog;
			break;
		case DIALOG_CANCEL_INSTALL:
			// OK deletes the downloaded update and records a cancelled result. The Cancel button
			// sends ACTION_DOWNLOAD_COMPLETE_SERVICE to go back to the download-complete handling
			// instead.
			AlertDialog cancelInstallDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.header_cancel_install)
					.setMessage(R.string.msg_cancel_install)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent i = new Intent("ACTION_DELETE_UPDATE_SERVICE");
									sendBroadcast(i);
									m_utils.writeCheckResultPref(android.R.string.cancel);
									finishActivity();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
									sendBroadcast(i);	
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"[OTAActivity] cancel button press!");
									finishActivity();
								}
							}).create();
			cancelInstallDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			cancelInstallDialog.setCanceledOnTouchOutside(false);
			dialog = cancelInstallDialog;
			break;
		case DIALOG_REMOVED_SDCARD:
			String strMessage = getString(R.string.msg_remove_sd_card);
			
			DataStorage objRemovedStorage = RecoveryControl.GetDefaultDataStorage(OTAActivity.this);
			// Removable storage keeps the removed-card text; internal storage switches to the
			// second variant. Both append the volume and default storage path.
			if(!objRemovedStorage.IsRemovable()){
				strMessage = getString(R.string.msg_remove_sd_card_2);
				strMessage += "\n("+objRemovedStorage.GetVolumeDescription(OTAActivity.this)+
						": "+
						RecoveryControl.GetDefaultStorage(OTAActivity.this)+
						")";
			}
			else {
				strMessage += "\n("+objRemovedStorage.GetVolumeDescription(OTAActivity.this)+
						": "+
						RecoveryControl.GetDefaultStorage(OTAActivity.this)+
						")";
			}
			
			AlertDialog removeSDDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(strMessage)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"cancel on Dialog reboot");
									finishActivity();
								}
							}).create();
			removeSDDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			removeSDDialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false, strMessage);
			dialog = removeSDDialog;
			break;
		case DIALOG_VERIFY_FILE:
			// Like the checking spinner, this one sets the status and is closed by
			// ACTION_DISMISS_VERIFY_DIALOG_ACTIVITY. Unlike the checking spinner, it stays
			// cancelable, and cancelling it finishes the activity.
			setStatus(OTAUtils.STATUS_VERIFYING_FILE);
			if (mVerifyDialog == null) {
				mVerifyDialog = new ProgressDialog(this);
			}
			mVerifyDialog.setCanceledOnTouchOutside(false);
			mVerifyDialog.setMessage(getText(R.string.verifying));
			mVerifyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mVerifyDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivity();
						}
					});
			mVerifyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			dialog = mVerifyDialog;
			break;
		case DIALOG_VERIFY_FAIL:
			AlertDialog verifyFailDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(R.string.msg_verify_fail)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivity();
								}
							}).create();
			verifyFailDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			verifyFailDialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.msg_verify_fail));
			dialog = verifyFailDialog;
			break;
		case DIALOG_UNZIP_FILE:
			// The unzip spinner sets STATUS_UNZIPPING_FILE and is closed by
			// ACTION_DISMISS_UNZIP_DIALOG_ACTIVITY. Cancelling it finishes the activity.
			setStatus(OTAUtils.STATUS_UNZIPPING_FILE);
			if (mUnzipDialog == null) {
				mUnzipDialog = new ProgressDialog(this);
			}
			mUnzipDialog.setCanceledOnTouchOutside(false);
			mUnzipDialog.setMessage(getText(R.string.unzipping));
			mUnzipDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mUnzipDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivity();
						}
					});
			mUnzipDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			dialog = mUnzipDialog;
			break;
		case DIALOG_UNZIP_FAIL:
			AlertDialog unzipFailDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(R.string.msg_unzip_fail)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									finishActivity();
								}
							}).create();
			unzipFailDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			unzipFailDialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.msg_unzip_fail));
			dialog = unzipFailDialog;
			break;
		case DIALOG_LOGIN_FAIL:
			int iIconalert3 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert3 = R.drawable.ic_dialog_alert;
			}
			AlertDialog loginFailAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(R.string.login_fail)
					.setIcon(iIconalert3)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// A login failure ends the whole update session by stopping
									// the service.
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivityandStopService();
						}
					}).create();
			loginFailAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			loginFailAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.login_fail));
			dialog = loginFailAlert;
			break;
		case DIALOG_DOWNLOADING_ERROR_STRING:
			// The download dialog is closed before the error alert appears, so the two never
			// overlap.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			int iIconalert7 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert7 = R.drawable.ic_dialog_alert;
			}
			AlertDialog downloadingFailAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(errorString)
					.setIcon(iIconalert7)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivityandStopService();
						}
					}).create();
			downloadingFailAlert
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			downloadingFailAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false, errorString);
			dialog = downloadingFailAlert;
			break;
		case DIALOG_SOFTWARE_IS_NOT_SUPPORT_OTA:
			int iIconalert8 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert8 = R.drawable.ic_dialog_alert;
			}
			AlertDialog notSupportAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(R.string.software_version_is_not_support_ota)
					.setIcon(iIconalert8)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// An unsupported software version also ends the session by
									// stopping the service.
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivityandStopService();
						}
					}).create();
			notSupportAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			notSupportAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.software_version_is_not_support_ota));
			dialog = notSupportAlert;
			break;
		case DIALOG_NO_ENOUGH_INSTALL_SIZE: {
			long lInstallSize;
			// The figure is required megabytes minus file megabytes, each truncated on its own and
			// 0 raised to 1. For example, 314,572,800 required and 125,829,120 total give 300 -
			// 120 = 180.
			if(blThroughSD){
				final SharedPreferences fileSharedPreferences = getSharedPreferences("File", MODE_PRIVATE);
				lInstallSize = fileSharedPreferences.getLong("requiredsize", 0) / 1024
						/ 1024 - totalFileSize/ 1024  / 1024;
			}
			else{
				lInstallSize = Long.parseLong(m_objFileControl.GetRequiredSize()) / 1024
					/ 1024 - totalFileSize/ 1024  / 1024;
			}
				
			if (lInstallSize == 0) {
				lInstallSize = 1;
			}
			StringBuffer objSB = new StringBuffer();
			objSB.append(lInstallSize);
			String strSizeMsg =
				String.format(getString(R.string.msg_no_available_size_card), objSB);
			
			// The stored-file path takes both the message template and the path from the "File"
			// preferences, keyed on the IsRemovable preference. The download path asks the default
			// data storage instead.
			if(blThroughSD){
				final SharedPreferences fileSharedPreferences = getSharedPreferences("File", MODE_PRIVATE);
				String strFilePath = fileSharedPreferences.getString("filedirectory","");
				
				if(fileSharedPreferences.getBoolean("IsRemovable", false)){
					strSizeMsg +=
						"\n("+getString(R.string.using_external_storage)+
						": "+strFilePath+
						")";
				}
				else{
					strSizeMsg = String.format(getString(R.string.msg_no_available_size_card_2), objSB);
					strSizeMsg +=
						"\n("+getString(R.string.using_internal_storage)+
						": "+strFilePath+
						")";
				}	
			}	
			else{
				DataStorage obStorage = RecoveryControl.GetDefaultDataStorage(OTAActivity.this);
				if(!obStorage.IsRemovable()){
					strSizeMsg = String.format(getString(R.string.msg_no_available_size_card_2), objSB);
					strSizeMsg += "\n("+obStorage.GetVolumeDescription(OTAActivity.this)+
							": "+
							RecoveryControl.GetDefaultStorage(OTAActivity.this)+
							")";
				}
				else {
					strSizeMsg += "\n("+obStorage.GetVolumeDescription(OTAActivity.this)+
						": "+
						RecoveryControl.GetDefaultStorage(OTAActivity.this)+
						")";
				}
			}
				
			AlertDialog objSizeDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setMessage(strSizeMsg)
					.setPositiveButton(R.string.button_install_later,
							new DialogInterface.OnClickListener() {
								// Postponing the install only closes the activity; the service
								// keeps running.
								public void onClick(DialogInterface dialog,
										int id) {
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Log.d("OTAUpdate",
											"cancel on Dialog reboot");
									finishActivity();
								}
							}).create();
			objSizeDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			objSizeDialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this)
					.CreateReport(false, strSizeMsg);
			dialog = objSizeDialog;
			break;
		}
		case DIALOG_SYSTEM_IS_UPDATED2:
			int iIconalert2 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert2 = R.drawable.ic_dialog_alert;
			}			
			AlertDialog systemIsUpdate = new AlertDialog.Builder(this)
					.setTitle(R.string.header_system_is_update)
					.setMessage(R.string.msg_system_is_update)
					.setIcon(iIconalert2)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivityandStopService();
						}
					}).create();
			systemIsUpdate
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			systemIsUpdate.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.header_system_is_update));
			dialog = systemIsUpdate;
			break;
		case DIALOG_NETWORK_NOT_MATCH:{
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// The title says WLAN only or Wi-Fi only, following the name CDAHandler reports. Any
			// open download dialog is closed first.
			int iTitle = R.string.wifi_only;
			if(CDAHandler.GetWiFiCharacter(this, "Wi-Fi").equals("WLAN")){
				iTitle = R.string.wlan_only;
			}
			
			int iIconalert9 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert9 = R.drawable.ic_dialog_alert;
			}
			AlertDialog NetworkNotMatchAlert = new AlertDialog.Builder(this)
					.setTitle(iTitle)
					.setMessage(R.string.network_not_match)
					.setIcon(iIconalert9)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finishActivityandStopService();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishActivityandStopService();
						}
					}).create();
			NetworkNotMatchAlert
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_SEARCH
									&& event.getRepeatCount() == 0) {
								return true;
							}
							return false;
						}
					});
			NetworkNotMatchAlert.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.network_not_match));
			dialog = NetworkNotMatchAlert;
			break;
		}
		case DIALOG_STORAGE_ENCRYPTED:{
			int iIconalert10 = android.R.drawable.ic_dialog_alert;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIconalert10 = R.drawable.ic_dialog_alert;
			}
			AlertDialog EncryptedDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.new_app_name)
					.setIcon(iIconalert10)
					.setMessage(R.string.msg_storage_encrypted)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// On encrypted storage the prepared update is deleted and the
									// check is recorded as cancelled, whether the user presses OK
									// or Back.
									Intent i = new Intent("ACTION_DELETE_UPDATE_SERVICE");
									sendBroadcast(i);
									m_utils.writeCheckResultPref(android.R.string.cancel);
									finishActivity();
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									Intent i = new Intent("ACTION_DELETE_UPDATE_SERVICE");
									sendBroadcast(i);
									m_utils.writeCheckResultPref(android.R.string.cancel);
									finishActivity();
								}
							}).create();
			EncryptedDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			EncryptedDialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).CreateReport(false,
					getString(R.string.msg_storage_encrypted));
			dialog = EncryptedDialog;
			break;
		}
		case DIALOG_ROAMING_RESTRICTION:
			final AlertDialog	RoamingRestrictionWarning = new AlertDialog.Builder(this)
					.setTitle(R.string.roaming_restriction)
					.setMessage(R.string.roaming_restriction_summary)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Roaming restriction allows only one answer, which stops the service.
							finishActivityandStopService();
						}
					})
					.create();
			RoamingRestrictionWarning.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			RoamingRestrictionWarning.setCanceledOnTouchOutside(false);
			RoamingRestrictionWarning.show();
			dialog = RoamingRestrictionWarning;
			break;
		case DIALOG_SERVERPUSH_INSTALL:
			// The megabyte rules match the update-available dialog, but the size comes from
			// totalFileSizeforServerPush.
			long fileSize = totalFileSizeforServerPush / 1024 / 1024;
			long requiredSize = Long.parseLong(m_objFileControl.GetRequiredSize())/ 1024 / 1024;
			
			StringBuilder msg = new StringBuilder();
			
			// show the image id as well when the pushed update targets another image
			if (!DeviceInfo.GetInstance(this).GetImageID().equals(
					m_objFileControl.GetImageID())) {
				// When the device's image ID differs from the pushed file's, the version line ends
				// with the file's image ID in parentheses.
				if (!m_objFileControl.GetExternalVersion().equals("")) {
					msg.append(getText(R.string.new_app_name)
							+ ": "
							+ m_objFileControl.GetExternalVersion() + "("
							+ m_objFileControl.GetImageID() + ")\n");
				} else {
					msg.append(getText(R.string.new_app_name)
							+ ": "
							+ m_objFileControl.GetFileVersion() + "("
							+ m_objFileControl.GetImageID() + ")\n");
				}
			} else {
				if (!m_objFileControl.GetExternalVersion().equals("")) {
					msg.append(getText(R.string.new_app_name) + ": "
							+ m_objFileControl.GetExternalVersion()
							+ "\n");
				} else {
					msg.append(getText(R.string.new_app_name) + ": "
							+ m_objFileControl.GetFileVersion() + "\n");
				}
			}
			if (fileSize != 0) {
				msg.append(getText(R.string.data_size) + ": " + fileSize + " "
						+ getText(R.string.mbytes) + "\n");
			} else {
				msg.append(getText(R.string.data_size) + ": <1 "
						+ getText(R.string.mbytes) + "\n");
			}
			if (requiredSize != 0) {
				msg.append(getText(R.string.required_size) + ": " + requiredSize
						+ " " + getText(R.string.mbytes) + "\n\n\n");
			} else {
				msg.append(getText(R.string.required_size) + ": 1 "
						+ getText(R.string.mbytes) + "\n\n\n");
			}
			if (!m_objFileControl.GetFileDescription().equals(
					getText(R.string.unavailable))) {
				msg.append(getText(R.string.new_version_desc_prompt) + "\n");
				msg.append(m_objFileControl.GetFileDescription());
			}
			
			final String message = msg.toString();
			int iTheme = android.R.style.Theme;
			try {
				iTheme = ThemeControl.GetTheme(this);
			} catch (Exception e) {
			}

			dialog = new Dialog(this, iTheme);
			dialog.setTitle(getString(R.string.new_app_name));

			dialog.setContentView(R.layout.alert_dialog);
			
			ImageView ivIcon = (ImageView) dialog.findViewById(R.id.icon);
			
			int iIcon = android.R.drawable.ic_dialog_info;
			if(ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this))) {
				iIcon = R.drawable.ic_dialog_info;
			}
			ivIcon.setImageResource(iIcon);
			
			TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
			tvMessage.setText(message);
			tvMessage.setTextColor(tvMessage.getCurrentTextColor());
			tvMessage.setAutoLinkMask(Linkify.WEB_URLS);
			tvMessage.setMovementMethod(LinkMovementMethod.getInstance());

			TextView tvTitle = (TextView) dialog.findViewById(R.id.alertTitle);
			tvTitle.setText(R.string.header_system_update_available);

			Button btnPositive = (Button) dialog.findViewById(R.id.button2);
			btnPositive.setText(android.R.string.ok);
			btnPositive.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					// Same check as the regular offer, but the service is started with
					// EXTRA_SENDER set to SENDER_CHECK_FROM_SERVER, so it knows the download was
					// pushed.
					if (strFileID.equals(m_objFileControl.GetFileID())) {
						Intent i = new Intent(OTAActivity.this, OTAService.class);
						i.putExtra("EXTRA_ACTION","ACTION_DETERMINE_STORAGE_SERVICE");
						i.putExtra("EXTRA_SENDER", "SENDER_CHECK_FROM_SERVER");
						startService(i);
						finishActivity();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								OTAActivity.this);
						builder.setTitle(R.string.new_app_name);
						String strNotificationMessage = getString(R.string.invalid_update_summary);

						builder.setMessage(strNotificationMessage);

						builder.setPositiveButton(R.string.recheck,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
											// A recheck after a pushed offer also keeps the server
											// sender, unlike the manual sender used by the regular
											// dialog.
											if (m_objFileControl.GetFileID().equals("")) 
												{
														Intent i = new Intent("ACTION_CHECKING_SERVICE");
														i.putExtra("EXTRA_SENDER","SENDER_CHECK_FROM_SERVER");
														sendBroadcast(i);
												
												} 
											else 
												{
														Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
														Bundle b = new Bundle();
														b.putString("ID",m_objFileControl.GetFileID());
														i.putExtras(b);
														sendBroadcast(i);
												}
									}
								});
						
						builder.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										finishActivity();
									}
								});
						AlertDialog alert = builder.create();
						alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alert.setCancelable(false);
						alert.show();

					}

				}
			});

			Button btnNegative = (Button) dialog.findViewById(R.id.button1);
			btnNegative.setText(R.string.later);
			btnNegative.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					finishActivity();
					m_utils.writeCheckResultPref(android.R.string.cancel);
				}
			});

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finishActivity();
					m_utils.writeCheckResultPref(android.R.string.cancel);
				}
			});

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH
							&& event.getRepeatCount() == 0) {
						return true;
					}
					return false;
				}
			});
			
			dialog.setCanceledOnTouchOutside(false);
			AutoTester.GetInstance(this).TouchOnce(btnPositive, this);
			
			break;
		default:
			// An unknown id only logs and returns null, so showDialog shows nothing for it.
			Log.d("OTAUpdate", "[OTAActivity] onCreateDialog unexpected id"
					+ id);
		}
		return dialog;
	}

	/**
	 * cancelUpdateDownload Cancel update downloading
	 */
	private void cancelUpdateDownload() {
		// Cancelling the update download is the same as stopping the service and closing the
		// activity.
		finishActivityandStopService();
	}

	/**
	 * finishActivityandStopService Finish activity and stop OTAService
	 */
	private void finishActivityandStopService() {
		Log.d("OTAUpdate", "[OTAActivity] finishActivityandStopService()");
		// ACTION_STOP_SERVICE is broadcast before finishing, so the stop request is sent even if
		// the activity is gone right after.
		Intent i = new Intent("ACTION_STOP_SERVICE");
		sendBroadcast(i);
		finishActivity();
	}

	/**
	 * cancelDownload Cancel downloading
	 */
	private void cancelDownload() {
		// Only tells the service to cancel. Callers finish the activity themselves.
		Intent i = new Intent("ACTION_CANCEL_DOWNLOAD_SERVICE");
		sendBroadcast(i);
	}

	/**
	 * finishActivity Finish activity and dismiss all dialogs
	 */
	private void finishActivity() {
		Log.d("OTAUpdate", "[OTAActivity] finishActivity()");

		// The tracked progress dialogs are dismissed and nulled first, so later broadcasts do not
		// touch dismissed objects.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if (mCheckingDialog != null) {
			mCheckingDialog.dismiss();
			mCheckingDialog = null;
		}
		if (mVerifyDialog != null) {
			mVerifyDialog.dismiss();
			mVerifyDialog = null;
		}
		if (mUnzipDialog != null) {
			mUnzipDialog.dismiss();
			mUnzipDialog = null;
		}
		// Every managed id is dismissed. dismissDialog throws IllegalArgumentException for an id
		// that was never shown, and that exception is ignored.
		for (int i = 1; i < DIALOG_MAX; i++) {
			try {
				dismissDialog(i);
			} catch (IllegalArgumentException e) {
			}
		}

		// The alive flag is cleared before finish so the flag reads 0 as soon as the activity
		// starts closing.
		m_utils.writeSharedPref("KEY_OTA_ACTIVITY_ALIVE", 0);
		finish();
	}

	private void handleActionDownloadCompleteActivity() {
		// The download dialog is closed before the install prompt so only DIALOG_REBOOT remains on
		// screen.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		showDialog(DIALOG_REBOOT);
	}

	private void handleActionDownloadFailActivity(Intent intent) {
		// StringID takes priority over ErrorString. Known string IDs map to dedicated dialogs, and
		// any other ID becomes errorString for the generic error alert.
		if(intent.getExtras().containsKey("StringID")){
			int iStringID = intent.getExtras().getInt("StringID", 0);
			Log.e("OTAUpdate", "[OTAActivity] error string: "+getString(iStringID));

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if(R.string.no_update_available == iStringID){
				showDialog(DIALOG_SYSTEM_IS_UPDATED);
			}
			else if(R.string.login_fail == iStringID){
				showDialog(DIALOG_LOGIN_FAIL);
			}
			else if(R.string.query_sw_incorrect == iStringID){
				showDialog(DIALOG_SYSTEM_IS_UPDATED2);
			}
			else if(R.string.msg_remove_sd_card == iStringID){
				showDialog(DIALOG_REMOVED_SDCARD);
			}
			else if(R.string.network_not_match == iStringID){
				showDialog(DIALOG_NETWORK_NOT_MATCH);
			}
			else if(R.string.update_not_ready == iStringID){
				// An update that is not ready names its version in parentheses: the external
				// version if set, otherwise the file version, unless that equals the unavailable
				// placeholder, in which case only the message is shown.
				if (!m_objFileControl.GetExternalVersion().equals("")) {
					errorString = getString(iStringID) + " ("
							+ m_objFileControl.GetExternalVersion() + ")";
				} else {
					String strVersion = m_objFileControl.GetFileVersion();
					if (strVersion.equals(getString(R.string.unavailable))) {
						errorString = getString(iStringID);
					} else {
						errorString = getString(iStringID) + " ("
								+ strVersion + ")";
					}
				}			
				showDialog(DIALOG_DOWNLOADING_ERROR_STRING);
			}
			else{
				errorString = getString(iStringID);
				showDialog(DIALOG_DOWNLOADING_ERROR_STRING);
			}
		}
		else if(intent.getExtras().containsKey("ErrorString")){
			// A free-form error text is shown as it is in the generic error alert.
			String strErrorString = intent.getExtras().getString("ErrorString");
			Log.e("OTAUpdate", "[OTAActivity] error string: "+strErrorString);
			errorString = strErrorString;
			showDialog(DIALOG_DOWNLOADING_ERROR_STRING);
		}	
	}

	private void handleActionBatteryTooLowActivity(Intent i) {
		// The level is stored before showDialog, and the download dialog is closed so the battery
		// prompt replaces it.
		mBatteryLevel = i.getIntExtra("EXTRA_BATTERY_LEVEL", 0);
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		showDialog(DIALOG_BATTERY_TOO_LOW);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("OTAUpdate", "[OTAActivity] onConfigurationChanged()");
	}
	

}
