/*
 * Runs the device's update work as a chain of short steps, each triggered by an action string.
 * Commands come in two ways: as the EXTRA_ACTION extra in onStart, from startService, notification
 * PendingIntents and alarms, or as broadcasts caught by mReceiver, which accepts only senders
 * holding the APP_BROADCAST permission. The system image path runs from a server check
 * (RefreshFileInfo) through the storage check, the data fee step and the download start, then
 * DownloadComplete, verification, an optional unzip and the download-complete step, which finally
 * hands the file to RecoveryControl. App updates go through the static APKWorkStatus queue, where
 * at most one entry is BUSY and each finished or cancelled job promotes the next WAITING one. The
 * Wi-Fi, WiMAX, mobile-data and service-state listeners compare the network in use with
 * m_iUsedNetworkType and broadcast pause or resume actions back into the same chain.
 */
package com.melrolia.OTAUpdate;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.Toast;
import com.melrolia.OTAUpdate.Remote.DownloadAPKThread;
import com.melrolia.OTAUpdate.Remote.DownloadThread;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Background service behind the OTA flows. It drives the system image and APK downloads and
 * implements IDownloadStatus to receive its own progress callbacks. Notification id 1 is the
 * download progress entry; ids 3 and 4 are cleared when a new download starts.
 *
 * The update flow is driven from a status code read with getStatus() and written with
 * setStatus(). Each handler branches on that status and passes work to the next step by broadcast
 * intents or by starting OTAActivity.
 *
 * The service also shows system-level dialogs. Each message posted to its handler carries an
 * "Action" string in its data bundle that picks the dialog. Because the service has no activity
 * window, every dialog is typed as a system alert.
 *
 * The static lists below are shared with every caller in the process, not per instance.
 */
public class OTAService extends Service implements IDownloadStatus {
    /**
     * Shared RemoteFileControl obtained in onCreate, with this service passed as both Context and
     * IDownloadStatus, so check results come back through RefreshFileInfo, DownloadFail and the
     * other callbacks below. Almost every handler reads the current file's size, version, delta
     * flag and required size from it. GetFileSize and GetRequiredSize go through Long.parseLong
     * without a guard, so they must hold digits once a check has filled them.
     */
    private RemoteFileControl m_objFileControl;

    /**
     * This is static, so every instance of the service shares one download thread. stopService()
     * is the place that stops it and clears it.
     */
    private static DownloadThread m_thread = null;

    /**
     * Static, so at most one APK download thread is tracked across service instances.
     */
    private static DownloadAPKThread m_APKthread = null;

    /**
     * Set in onCreate before the receiver is registered. It wraps the persisted status, the stored
     * check result, the last error and the Wi-Fi-only and auto-update settings, and every handler
     * calls it without a null check.
     */
    private OTAUtils m_utils = null;

    /**
     * The same string is registered in initIntentFilter. Broadcasting it resets the stored status
     * to STATUS_NONE and stops the service, whatever is running.
     */
    static final String ACTION_RESET = "ACTION_RESET";

    /**
     * Who started the current flow. It decides whether screens are shown (manual and
     * progress-dialog senders) or only notifications and stored results (SENDER_CHECK_BACKGROUND,
     * SENDER_CHECK_FROM_SERVER, SENDER_SERVERPUSH_INSTALL). handleActionCheckingService replaces
     * it from EXTRA_SENDER unless a check is running, the determine-storage paths replace it when
     * the extra is present, and ACTION_REMIND_SERVICE sets it to SENDER_CHECK_BACKGROUND.
     */
    private String sender = "SENDER_CHECK_NOW_MANUAL";

    /**
     * Copied from EXTRA_RESUME by handleActionCheckingService. RefreshFileInfo tests it so that a
     * check started by handleNetworkResumeDownload for a background sender goes on to the storage
     * check instead of only posting a notification.
     */
    private boolean resume = false;

    /**
     * Network type the current download uses. It stays -1 until set, and -1 matches no
     * ConnectivityManager type, so the roaming pause in TeleListener only fires once this has been
     * set to TYPE_MOBILE.
     */
    private static int m_iUsedNetworkType = -1;

    /**
     * One list holds the listeners for both the image and the APK threads. Add and remove push it
     * to the matching thread when that thread exists.
     */
    private List<IDownloadStatus> m_aryDownloadStatus = new ArrayList<IDownloadStatus>();

    /**
     * The last Wi-Fi and WiMAX states acted on. They are static, so the values outlive one service
     * instance, and the state handlers compare against them to ignore repeated broadcasts that
     * report an unchanged state.
     */
    private static NetworkInfo.State oldWifiState = NetworkInfo.State.UNKNOWN;
    private static NetworkInfo.State oldWimaxState = NetworkInfo.State.UNKNOWN;
    /**
     * True only between a set and its matching rollback, so each rollback releases a lock at most
     * once even when stopService and handleDownloadComepleteService both call it.
     */
    private static boolean m_blWifiPolicyChanged = false;
    private static boolean m_blWimaxPolicyChanged = false;
    /**
     * Created lazily by the set methods. Being static, they are kept for the life of the process
     * and reused by every later download.
     */
    private static WifiManager.WifiLock wifiSleepPolicy = null;
    private static PowerManager.WakeLock wimaxSleepPolicy = null;

    // Notification
    private NotificationManager mNotificationManager = null;
    /**
     * The custom progress layout and the notification that holds it, rebuilt by afterStartDownload
     * and afterStartDownloadAPK. initStatusBar, SetProgress, UpdateProgress and the pause handlers
     * write into them without a null check, so those paths need a download to have been started in
     * this service instance first.
     */
    private RemoteViews expandedView = null;
    private Notification mNotification = null;

    // percentage
    /**
     * Starting at 0 forces the first progress update to redraw the notification.
     */
    private int OldPercent = 0;
    /**
     * Progress in units of OTAUtils.m_lProgressScale, the same unit as totalFileSize, so the pair
     * can go straight into setProgressBar and into the progress activity's extras.
     */
    private int currentProgress = 0;

    /**
     * The raw "level" extra of the last ACTION_BATTERY_CHANGED broadcast. It is compared directly
     * with mBatteryMin, without the broadcast's scale extra, by handleDownloadComepleteService and
     * handleActionReadyforInstall.
     */
    private int mBatteryLevel = 0;
    /**
     * handleDownloadComepleteService refuses to go on while mBatteryLevel is below this value.
     * While the level is still 0, the low-battery branch is always taken.
     */
    private int mBatteryMin = 35;

    /**
     * The package size divided by OTAUtils.m_lProgressScale and cast to int, set when
     * ACTION_START_DOWNLOAD_SERVICE starts a download. While it is 0, every percent computation
     * divides by zero in float, which gives NaN, and Math.round turns that into 0.
     */
    private int totalFileSize = 0;

    private DeviceInfo m_objDeviceInfo = null;

    boolean blfirstDownload = true;
    /**
     * The last raw value passed to UpdateProgress, stored before any percent is worked out.
     */
    int icurrent = 0;

    /**
     * Each element is one job as an array of key/value entries: PARAMETER_STATUS (BUSY or
     * WAITING), PARAMETER_RESOURCEID, PARAMETER_APKLABEL, PARAMETER_ORDER and PARAMETER_TOTALSIZE.
     * Every read in this class holds the list's own monitor.
     */
    public static ArrayList<DictionaryEntry<String, Object>[]> APKWorkStatus = new ArrayList<DictionaryEntry<String, Object>[]>();
    public static ArrayList<DictionaryEntry<String, Object>[]> InstalledAPKTimeOut = new ArrayList<DictionaryEntry<String, Object>[]>();
    /**
     * Each element is a one-entry array keyed "Must" or "Recommend" whose value is the resource
     * ID. The whole list, including any "Recommend" entries, is written to preferences only when a
     * "Must" entry is added.
     */
    public static ArrayList<DictionaryEntry<String, Object>[]> RebootbyAPKUpdate = new ArrayList<DictionaryEntry<String, Object>[]>();

    /**
     * Set before the resend thread starts and cleared by that thread when it finishes. While it is
     * true, SendUnsendAppReport does nothing, so only one resend runs at a time.
     */
    static boolean blReSendingApplog = false;
    /**
     * The same guard as blReSendingApplog, for handleActionSendunsendedReport. It is set before
     * that method's thread starts and cleared by the thread on both of its paths.
     */
    static boolean blReSendingImagelog = false;
    /**
     * Set before a package-info upload thread starts and cleared by that thread on every path.
     * ACTION_SEND_PACKAGEINFO_SERVICE returns early while it is true, so at most one upload
     * started that way runs at a time.
     */
    static boolean blSendingPackagelog = false;
    /**
     * The package this app is installing itself. ACTION_SEND_NONOTAAPK_REPORT_SERVICE skips its
     * install report when the reported package has this name, so only installs made outside this
     * app are reported that way.
     */
    public static String strInstallingPackageName = "";

    /**
     * Created once by GetPhoneStateListener. Being static, the same object is registered by every
     * onCreate and unregistered by every onDestroy, and its oldDataState survives service restarts
     * within the process.
     */
    private static PhoneStateListener mPhoneStateListener = null;
    /**
     * A per-instance service-state listener. onCreate creates and registers it, and onDestroy
     * passes it to LISTEN_NONE.
     */
    private PhoneStateListener mTeleListener = null;


    /**
     * Registered in initIntentFilter, so it is called on the main thread for every action listed
     * there. Each branch handles one action and often ends by broadcasting the next one, so the
     * update runs as a chain of calls to this method. Downloads, storage checks and uploads are
     * moved onto new threads, while several branches still call ThreadSleep or isNetworkMatch and
     * hold the main thread for a second or more.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Null when the broadcast carries no extras. Branches that read it without a null
            // check (local checking, system update available, network connected, FLASHTO, check
            // package, NONOTAAPK report) need their senders to always attach extras.
            final Bundle objExtras = intent.getExtras();
            final Intent objIntent = intent;

            // Battery broadcasts are left out of this log because one arrives each time the level
            // changes.
            if (!action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                Log.d("OTAUpdate", "[OTAService] receive Intent action: " + action + ". status: "
                        + m_utils.status2String(getStatus()));
            }
            Log.d("OTAUpdate", "[OTAService] Sender: " + getSender());

            // Each action below maps to one step, and the private handlers carry the logic so that
            // onStart can reuse several of them.
            if (action.equals("ACTION_CHECKING_SERVICE")) {
                handleActionCheckingService(intent);
            } else if (action.equals("ACTION_POST_CHECKING_SERVICE")) {
                handleActionPostCheckingService(intent);
            } else if (action.equals("ACTION_CHECKING_LOCAL_SERVICE")) {
                
                // The service is stopped at the end only when all three flags say there is nothing
                // left to do: no local result handled, no local update package found and no
                // version change to report.
                boolean blStopCheckingLocalService = false;
                boolean blStopCheckUpdatezipFile = false;
                boolean blVersionChange = false; 
               
                // Missing extras read as false and 0, so a plain broadcast searches for a local
                // package and shows no toast when none is found.
                boolean blIstriggerbycode = objExtras.getBoolean("Istriggerbycode");
                int iCheckUpdateZipCount = objExtras.getInt("CheckUpdateZipCount");
                
                DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
                // Holds the version and sub-version seen by the previous local check. The old
                // values are read first and the current ones are written straight after, so the
                // test below sees a change only on the first local check after the version
                // changes.
                SharedPreferences VersionChangeSharedPreferences = OTAService.this.getSharedPreferences("VersionChange",Context.MODE_PRIVATE );
                String strVersion =VersionChangeSharedPreferences.getString("Version", ""); 
                String strSubVersion = VersionChangeSharedPreferences.getString("SubVersion", "");
                Log.d("OTAUpdate", "[OTAService] Version: "+strVersion);
                Log.d("OTAUpdate", "[OTAService] SubVersion: "+strSubVersion);
                // Written before handleActionCheckingLocalService and the package search run, so
                // an exception in either still leaves the new version recorded.
                VersionChangeSharedPreferences.edit().putString("Version", objDeviceInfo.GetVersionWithoutCDA()).putString("SubVersion", objDeviceInfo.GetSubVersion()).commit();
                
                                
                // handleActionCheckingLocalService returns false when the local state is neither a
                // finished upgrade nor a failed one, which marks this part as having nothing to
                // do.
                if (!handleActionCheckingLocalService(intent)) {
                   blStopCheckingLocalService = true;
                }
                // The local package search runs only when storage is usable and
                // CheckUpdateZipCount is 0. Unusable storage counts as no package found.
                if (m_utils.CheckStorageState())
                {
                    if ((iCheckUpdateZipCount==0) && !handleActionCheckUpdatezipFile(blIstriggerbycode))
                    {
                        blStopCheckUpdatezipFile = true;
                    }
                }
                else
                {
                    blStopCheckUpdatezipFile = true;
                }
                SharedPreferences rebootbyUpdateSharedPreferences = OTAService.this.getSharedPreferences("RebootbyUpdate",Context.MODE_PRIVATE );
                // The prepare-to-reboot dialog sets this flag just before rebooting. It is read
                // and removed here, so the remaining-APK notification appears once, on the first
                // local check after that reboot.
                boolean blRebootbyAPK = rebootbyUpdateSharedPreferences.getBoolean("rebootbyAPKupdate", false);
                rebootbyUpdateSharedPreferences.edit().remove("rebootbyAPKupdate").commit();
                Log.d("OTAUpdate", "blRebootbyAPK:" + blRebootbyAPK);
                if(blRebootbyAPK)
                {
                    ShowRemainedAPKupdateNotification();
                }
              

                // The first half is the exact negation of the completed case in
                // handleActionCheckingLocalService; the second half asks whether the version or
                // sub-version differs from the stored pair. On the very first run the stored pair
                // is "", so any non-empty current version counts as a change.
                if (
                      (objDeviceInfo.GetVersion().equals(m_objFileControl.GetReqVersion()) || !m_utils.isLatestVersion(objDeviceInfo.GetVersion(), false,objDeviceInfo.GetSubVersion()) || !m_utils.isDownloadComplete())
                      && ( !m_objDeviceInfo.GetVersionWithoutCDA().equals(strVersion) || !m_objDeviceInfo.GetSubVersion().equals(strSubVersion)
                      )
                  )
                   
                {
                    
                    blVersionChange = true;
                    Log.d("OTAUpdate", "[OTAService] Version changed, need check");
                    Intent i = new Intent("android.intent.action.OTA.UPDATE_AFTER_UPGRADE");                      
                    sendBroadcast(i);
                    // Set on this thread before the upload thread starts, so an
                    // ACTION_SEND_PACKAGEINFO_SERVICE that arrives meanwhile returns without
                    // starting a second upload.
                    blSendingPackagelog = true;
                    
                    new Thread( new Runnable()
                    {
                        public void run()
                        {
                            
                            // HaveSended records whether the upload worked. It is false when no
                            // connected and available network exists or when SendPackageInfo
                            // fails, so a later ACTION_SEND_PACKAGEINFO_SERVICE can try again.
                            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = connManager.getActiveNetworkInfo();
                            if (info != null && info.isConnected() && info.isAvailable()) 
                            {
                                
                                if( m_objFileControl.SendPackageInfo() )
                                {
                                    SharedPreferences PackageInfoSharedPreferences = OTAService.this.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE );
                                    PackageInfoSharedPreferences.edit().putBoolean("HaveSended", true).commit();
                                }
                                else
                                {
                                    
                                    SharedPreferences PackageInfoSharedPreferences = OTAService.this.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE );
                                    PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
                                }
                                
                                
                                blSendingPackagelog = false;
                            }
                            else
                            {
                               SharedPreferences PackageInfoSharedPreferences = OTAService.this.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE );
                               PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
                                
                                blSendingPackagelog = false;
                            }
                            
                        }
                    } ).start();
                    
                    
                }
           
                // This is the private stopService, which cancels the progress notification,
                // releases both locks, stops any image thread and resets the status before calling
                // stopSelf.
                if (blStopCheckingLocalService &&
                    blStopCheckUpdatezipFile && !blVersionChange) {
                    stopService();
                }
              
            } else if (action.equals("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE")) {
                // These three senders arrive here at the end of a check. The progress-dialog and
                // server-push senders have their own branches, and any other sender fetches the
                // file directly.
                if ("SENDER_CHECK_NOW_MANUAL".equals(getSender())
                        || "SENDER_CHECK_BACKGROUND".equals(getSender())
                        || "SENDER_CHECK_FROM_SERVER".equals(getSender())) {
                    // A rooted device is warned through the handler, which builds a system dialog
                    // on the main thread. The file ID travels in the message so that the dialog's
                    // OK button can open the same update screen as the branch below.
                    if (m_objDeviceInfo.GetRootStatus()) {                      
                        final Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("Action", "ShowRootedDialog");
                        b.putString("ID", objExtras.getString("ID"));
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        Log.d("OTAUpdate", "[OTAService] Show system update UI 1");
                        // A running OTAActivity is told by broadcast. Otherwise it is started with
                        // the action in EXTRA_ACTION. Both carry the file ID and the total size in
                        // bytes.
                        if (m_utils.isOTAActivityAlive(OTAService.this)) {
                            Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                            String strFileID = objExtras.getString("ID");
                            Bundle b = new Bundle();
                            b.putString("ID", strFileID);
                            // GetFileSize must hold a decimal number here, or parseLong throws on
                            // the main thread.
                            b.putLong("EXTRA_TOTALSIZE",Long.parseLong(m_objFileControl.GetFileSize()));
                            i.putExtras(b);
                            sendBroadcast(i);
                        } else {
                            Intent i = new Intent(OTAService.this, OTAActivity.class);
                            i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                            String strFileID = objExtras.getString("ID");
                            Bundle b = new Bundle();
                            b.putString("ID", strFileID);
                            b.putLong("EXTRA_TOTALSIZE",Long.parseLong(m_objFileControl.GetFileSize()));
                            i.putExtras(b);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        // Once the screen has the offer, nothing is left running in this service,
                        // so the status returns to STATUS_NONE and the service ends.
                        setStatus(OTAUtils.STATUS_NONE);
                        stopSelf();
                    }
                } else if ("SENDER_PROGRESS_DIALOG".equals(getSender()) && !m_utils.isLatestVersion(m_objFileControl.GetFileVersion())) {
                    // The progress-dialog sender gets the update screen only when the file version
                    // is not already the latest. Otherwise it falls through to the last branch and
                    // fetches the file.
                    Log.d("OTAUpdate", "[OTAService] Show system update UI 2");
                    if (m_utils.isOTAActivityAlive(OTAService.this)) {
                        Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        b.putLong("EXTRA_TOTALSIZE",Long.parseLong(m_objFileControl.GetFileSize()));
                        i.putExtras(b);
                        sendBroadcast(i);
                    } else {
                        Intent i = new Intent(OTAService.this, OTAActivity.class);
                        i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        b.putLong("EXTRA_TOTALSIZE",Long.parseLong(m_objFileControl.GetFileSize()));
                        i.putExtras(b);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    setStatus(OTAUtils.STATUS_NONE);
                    stopSelf();
                } else if ("SENDER_SERVERPUSH_INSTALL".equals(getSender())) {
                    // A server push shows the server-push install screen instead of the plain
                    // update screen, with the same ID and size extras.
                    if (m_utils.isOTAActivityAlive(OTAService.this)) {
                        Intent i = new Intent("ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        b.putLong("EXTRA_TOTALSIZE",Long.parseLong(m_objFileControl.GetFileSize()));
                        i.putExtras(b);
                        sendBroadcast(i);
                    } else {
                        Intent i = new Intent(OTAService.this, OTAActivity.class);
                        i.putExtra("EXTRA_ACTION", "ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        b.putLong("EXTRA_TOTALSIZE",Long.parseLong(m_objFileControl.GetFileSize()));
                        i.putExtras(b);
                        startActivity(i);
                    }
                    setStatus(OTAUtils.STATUS_NONE);
                    stopSelf();
                } else {
                // get update file directly
                    Log.d("OTAUpdate", "[OTAService] Get update file directly");
                    // Any other sender goes straight to the storage check. WithoutWarning true
                    // makes checkExternalStorage broadcast ACTION_START_DOWNLOAD_SERVICE directly
                    // and skip ACTION_DATA_FEE_WARNING_SERVICE.
                    Intent i = new Intent("ACTION_DETERMINE_STORAGE_SERVICE");
                    i.putExtra("WithoutWarning", true);
                    sendBroadcast(i);
                }
            } else if (action.equals("ACTION_DETERMINE_STORAGE_SERVICE")) {
                // With no extras the flag stays false, so the data fee step is not skipped.
                boolean blWithoutWarning = false;
                if (objExtras != null) {
                    blWithoutWarning = objExtras.getBoolean("WithoutWarning", false);
                    String strsender = objExtras.getString("EXTRA_SENDER");
                    if ( strsender != null)
                    {
                        sender = strsender;
                    }
                }
                final boolean blFinalWithoutWarning = blWithoutWarning;
                // The storage checks run on a new thread, so the main thread is not held while
                // determineStorage and checkExternalStorage query storage and broadcast the next
                // step.
                new Thread(new Runnable() {
                    public void run() {
                        determineStorage(blFinalWithoutWarning);
                    }
                }).start();

            } else if (action.equals("ACTION_CHECK_AVAILABLE_SPACE_SERVICE")) {
                // No work is done for this action in this class; it is only logged.
                Log.e("OTAUpdate", "[OTAService] ACTION_CHECK_AVAILABLE_SPACE_SERVICE");
            } else if (action.equals("ACTION_DATA_FEE_WARNING_SERVICE")) {
                // dataFeeWarning goes on to ACTION_START_DOWNLOAD_SERVICE when any network is
                // active, and reports a connection failure and stops otherwise.
                dataFeeWarning();
            } else if (action.equals("ACTION_START_DOWNLOAD_SERVICE")) {
                // isNetworkMatch sleeps one second before each of up to three network reads, so
                // this test alone holds the main thread for at least a second.
                if (!isNetworkMatch()) {
                    Log.d("OTAUpdate", "[OTAService] Network is not match, cancel the download.");
                    DownloadFail(R.string.network_not_match);
                } else {
                    // A null active network is read once more after a one-second sleep before the
                    // download is failed.
                    NetworkInfo objCurrent = getNetworkType();
                    if (objCurrent == null) {
                        ThreadSleep();
                        objCurrent = getNetworkType();
                        if (objCurrent == null) {
                            Log.d("OTAUpdate", "[OTAService] ACTION_START_DOWNLOAD_SERVICE: objCurrent == null");
                            DownloadFail(R.string.network_not_match);
                            return;
                        }
                    }

                    // The status moves to STATUS_SYSTEM_UPDATE_AVAILABLE while the download is
                    // prepared. afterStartDownload raises it to STATUS_DOWNLOADING_PROGRESS once
                    // the thread runs, and handleActionCheckingService treats both as reopening
                    // the progress screen.
                    setStatus(OTAUtils.STATUS_SYSTEM_UPDATE_AVAILABLE);
                    // Recorded so that the Wi-Fi, WiMAX and mobile-data listeners can tell whether
                    // a lost or changed network is the one this download uses.
                    m_iUsedNetworkType = objCurrent.getType();

                    // The from and to versions are stored before the download starts, so later
                    // reports and the local check know which upgrade this file belongs to.
                    m_utils.writeSharedPref("KEY_UPGRADE_FROM_VERSION", m_objFileControl.GetDeviceVersion());
                    m_utils.writeSharedPref("KEY_DOWNLOADED_FILE_VERSION", m_objFileControl.GetFileVersion());

                    // Looks up this app's own package to record which app version started the
                    // download. A failure is only printed and leaves the key unwritten.
                    try {
                        PackageInfo objCurrentPackage = context.getPackageManager().getPackageInfo(
                                "com.melrolia.OTAUpdate", 0);
                        m_utils.writeSharedPref("KEY_FROM_APK_VERSION",objCurrentPackage.versionName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both locks are acquired for the length of the download. stopService and
                    // handleDownloadComepleteService release them through the rollback methods.
                    setWifiSleepPolicy();
                    setWimaxSleepPolicy();
                    // Shows a placeholder ongoing notification under OTAUtils.NOTIFICATION_ID
                    // until afterStartDownload builds the progress notification.
                    initStartDownlaodStatusBar();
                    // Sizes are kept in OTAUtils.m_lProgressScale units so they fit in an int for
                    // the progress bar. The division truncates, so a file smaller than one unit
                    // gives 0.
                    totalFileSize = (int) (Long.parseLong(m_objFileControl.GetFileSize()) / OTAUtils
                            .m_lProgressScale);

                    // A partial file left by an earlier attempt gives the starting progress.
                    // File.length returns 0 when the file does not exist, so a fresh download
                    // starts at 0.
                    File fCurrent = new File(
                            RecoveryControl
                                    .GetDefaultPackagePath(OTAService.this, m_objFileControl.GetFileIsDelta()));
                    currentProgress = (int) (fCurrent.length() / OTAUtils.m_lProgressScale);

                    // Seeds OldPercent with the resume percent. A partial file of 512 out of 2048
                    // units gives 25, so UpdateProgress redraws only when the percent moves away
                    // from 25.
                    OldPercent = Math.round(((float) currentProgress / (float) totalFileSize) * 100);

                    // After one second, a manual check opens the progress activity with
                    // EXTRA_START_DOWNLOAD true, while every other sender calls StartDownload on
                    // the file control with its sender name.
                    new Thread(new Runnable() {
                        public void run() {
                            ThreadSleep();
                            if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
                                handleDownloadProgressService(true);
                            } else {
                                m_objFileControl.StartDownload(getSender());
                            }
                        }
                    }).start();
                }
            } else if (action.equals("ACTION_AFTER_START_DOWNLOAD_SERVICE")) {
                // The intent carries the server type, URL, session, file ID, offset and file name
                // that afterStartDownload hands to the download thread.
                afterStartDownload(objIntent);
                
            } else if (action.equals("ACTION_AFTER_START_DOWNLOADAPK_SERVICE")) {
                    // The queued APK download is started only if its ID is still listed in
                    // APKWorkStatus.
                    afterStartDownloadAPK(objIntent);                          
                    
            } else if (action.equals("ACTION_CHECK_APPOTA_SERVICE")) {
                // Runs the app update check for PKG_NAME when that package is not busy in the
                // queue and its stored next check time has passed.
                CheckAPKNextCheckTime(objIntent);                                    
            } else if (action.equals("ACTION_APK_CANCEL_SERVICE")) {
                // Cancels one queued or running APK download, chosen by EXTRA_APK_ID.
                APKcancel(objIntent);          
            } else if (action.equals("ACTION_CANCEL_DOWNLOAD_SERVICE")) {
                // StopDownload cancels the progress notification, stops the image thread, resets
                // the status and asks the service to stop. stopSelf does not end this call, so the
                // cleanup below still runs.
                StopDownload();

                m_utils.writeCheckResultPref(android.R.string.cancel);
                // deleteUpdate's result is only logged. The stored versions and the completed flag
                // are cleared whatever it returns.
                boolean delSuccess = m_objFileControl.deleteUpdate();
                Log.d("OTAUpdate", "[OTAService] System update file delete(): " + delSuccess);

                m_utils.writeSharedPref("KEY_UPGRADE_FROM_VERSION", null);
                m_utils.writeSharedPref("KEY_DOWNLOADED_FILE_VERSION", null);
                m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", false);
            } else if (action.equals("ACTION_STOP_SERVICE")) {
                stopService();
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The level is only stored here. handleDownloadComepleteService and
                // handleActionReadyforInstall read it when they run.
                mBatteryLevel = intent.getIntExtra("level", 0);
            } else if (action.equals("ACTION_DOWNLOAD_COMPLETE_SERVICE")) {
                // Missing extras read as a normal completion: screens may be shown and no
                // activation is started.
                boolean blAfterBoot = false;
                boolean blBeforeReboot = false;
                if (objExtras != null) {
                    blAfterBoot = objExtras.getBoolean("AfterBoot", false);
                    blBeforeReboot = objExtras.getBoolean("BeforeReboot", false);
                }
                handleDownloadComepleteService(blAfterBoot, blBeforeReboot);
            } else if (action.equals("ACTION_DELETE_UPDATE_SERVICE")) {
                // Deleting the package and clearing its keys run on a new thread, and
                // handleDeleteUpdateFileService then stops the service.
                new Thread(new Runnable() {
                    public void run() {
                        handleDeleteUpdateFileService();
                    }
                }).start();
            } else if (action.equals("ACTION_DOWNLOADING_PROGRESS_SERVICE")) {
                // The progress screen is opened from a new thread after one second, so the sleep
                // does not hold the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        ThreadSleep();
                        handleDownloadProgressService(false);
                    }
                }).start();
            } else if (action.equals("ACTION_SDCARD_REMOVED_SERVICE")) {
            handleMediaUnmouned();
        } else if (action.equals("ACTION_PAUSE_DOWNLOAD_SERVICE")) {
            handlePauseDownload();
        } else if (action.equals("ACTION_RESUME_DOWNLOAD_SERVICE")) {
            handleResumeDownload();
        } else if (action.equals("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE")) {
            handleNetworkPauseDownload();
        } else if (action.equals("ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE")) {
            handleNetworkResumeDownload();
        } else if (action.equals("ACTION_NETWORK_CONNECTED_SERVICE")) {
            // Only statuses above STATUS_CHECKING care about a new connection. At STATUS_NONE or
            // STATUS_CHECKING there is no download to resume.
            if (getStatus() > OTAUtils.STATUS_CHECKING) {
                // EXTRA_NETWORK_TYPE names the network the sender saw. In Wi-Fi-only mode anything
                // other than TYPE_WIFI is refused, and a missing extra reads as 0.
                if (isNetworkMatch(objExtras.getInt("EXTRA_NETWORK_TYPE"))) {
                    NetworkInfo objCurrent = getNetworkType();
                    if (objCurrent == null) {
                        ThreadSleep();
                        objCurrent = getNetworkType();
                        if (objCurrent == null) {
                            Log.d("OTAUpdate", "[OTAService] ACTION_NETWORK_CONNECTED_SERVICE: objCurrent == null");
                            return;
                        }
                    }

                    // The used type follows the active network, so a later loss of this network
                    // pauses the download.
                    m_iUsedNetworkType = objCurrent.getType();

                    // The download resumes unless the device is roaming with the roaming
                    // restriction on. The restriction is looked up only while roaming.
                    if (objCurrent.isRoaming() == false
                            || (objCurrent.isRoaming() && !CDAHandler.GetRoamingRestriction(OTAService.this, false))) {
                        Intent i = new Intent("ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE");
                        sendBroadcast(i);
                    }
                } else {
                    Log.d("OTAUpdate", "[OTAService] Network is not match, DO NOT resume download.");
                }
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            // handleWifiStateChanged sleeps for several seconds on a connect, and it runs here on
            // the receiver's main thread.
            handleWifiStateChanged();
        } else if (action.equals("android.net.wimax.STATE_CHANGED")
                || action.equals("android.net.wimax.WIMAX_STATUS_CHANGED")) {
            handleWimaxStateChanged();
        } else if (action.equals("ACTION_VERIFY_FILE_PASS_SERVICE")) {
            handleVerifyFilePassService();
        } else if (action.equals("ACTION_UNZIP_FILE_SERVICE")) {
            handleActionUnzipFileService();
        } else if (action.equals("ACTION_VERIFY_FILE_SERVICE")) {
            handleActionVerifyFileService();
        } else if (action.equals("ACTION_DOWNLOAD_SETTING_SERVICE")) {
            // When the changed setting still allows the current network, nothing happens here.
            if (!isNetworkMatch()) {
                Log.d("OTAUpdate", "[OTAService] Network is not match, cancel the download.");
                DownloadFail(R.string.network_not_match);
            }  
        } else if (action.equals("ACTION_UPDATE_COMPLETE_SERVICE")) {
            stopService();                 
        } else if (action.equals(ACTION_RESET)) {
            setStatus(OTAUtils.STATUS_NONE);
            stopService();
        } else if (action.equals("ACTION_SEND_UNSENDED_REPORT")) {
            handleActionSendunsendedReport();
            
        } else if (action.equals("ACTION_SEND_UNSENDED_CHECKREPORT")) {
            handleActionSendunsendedCheckReport();
            
        } else if (action.equals("ACTION_READY_INSTALL_UPDATE")) {
            handleActionReadyforInstall();
        } else if (action.equals("ACTION_REMIND_SERVICE")) {
            // Reminders come from the force-install alarm set in
            // initRemindUpdateAvailableStatusBar or from the local check, so they are handled as a
            // background check with no screens.
            sender = "SENDER_CHECK_BACKGROUND";
            int iFailMessage = 0;
            if (objExtras != null) {
                // 0 means no failure, which is a plain update-available reminder.
                iFailMessage = objExtras.getInt("FailMessage", 0);
            }

            
            // For these two results, PackageHandler.ShowNotifyIfFound handles the reminder. Every
            // other result reposts the system update notification.
            if ((iFailMessage==R.string.query_sw_incorrect) || (iFailMessage==R.string.no_update_available))
            {                              
                PackageHandler.GetInstance(OTAService.this).ShowNotifyIfFound(iFailMessage, false, true,getSender());                       
            }
            else
            {
                // blFromRemind true means a notification is posted again only in force-install
                // mode, where the alarm is also re-armed.
                initRemindUpdateAvailableStatusBar(iFailMessage, true);
            }
            
        } else if (action.equals("ACTION_FLASHTO_SERVICE")) {
            // The incoming extras are copied after EXTRA_SENDER is set, so an EXTRA_SENDER among
            // them replaces SENDER_SERVERPUSH_INSTALL.
            Intent i = new Intent("ACTION_CHECKING_SERVICE");
            i.putExtra("EXTRA_SENDER", "SENDER_SERVERPUSH_INSTALL");
            i.putExtras(objExtras);
            sendBroadcast(i);
        } else if (action.equals("ACTION_SERVERPUSH_INSTALL_SERVICE")) {
            Log.d("OTAUpdate", "[OTAService] Show system update UI 1");
            if (m_utils.isOTAActivityAlive(OTAService.this)) {
                Intent i = new Intent("ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                Bundle b = new Bundle();
                b.putBoolean("IsServerPush", true);
                // Unlike the check branches, the ID comes from the file control's current file and
                // not from the broadcast, so a check must have filled it first.
                b.putString("ID", m_objFileControl.GetFileID());
                b.putLong("EXTRA_TOTALSIZE", Long.parseLong(m_objFileControl.GetFileSize()));
                i.putExtras(b);
                sendBroadcast(i);
            } else {
                Intent i = new Intent(OTAService.this, OTAActivity.class);
                i.putExtra("EXTRA_ACTION", "ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putBoolean("IsServerPush", true);
                b.putString("ID", m_objFileControl.GetFileID());
                b.putLong("EXTRA_TOTALSIZE", Long.parseLong(m_objFileControl.GetFileSize()));
                i.putExtras(b);
                startActivity(i);
            }
            // The install screen now owns the flow, so the status is cleared and the service is
            // stopped.
            setStatus(OTAUtils.STATUS_NONE);
            stopSelf();
        } else if (action.equals("ACTION_BEFORE_APPDETAILACTIVITY_SERVICE")) {
            // nothing to do for this action
        } else if (action.equals("ACTION_CHECK_PACKAGE_SERVICE")) {
            
            
            // PackageVersion is the installed version code recorded when the notification was
            // built. CheckPackage compares it with the current one.
            String strPackageName = objExtras.getString("PackageName");
            int iPackageVersion = objExtras.getInt("PackageVersion");
            
            // The "Notification_PendingIntent" extra holds an Intent, not a PendingIntent. It is
            // cast here and later started by CheckPackage if the package is unchanged.
            Intent intent2 = (Intent)intent.getParcelableExtra("Notification_PendingIntent");
            CheckPackage( strPackageName, iPackageVersion, intent2);
            
        } else if (action.equals("ACTION_CHECK_APKUPDATEWROKING_SERVICE")) {
            // Opens the APK list when jobs are queued, and the settings screen otherwise.
            CheckAPKupdating();
        } else if (action.equals("ACTION_APK_REINITIAL_LIST_SERVICE")) {
            // Relays the request to the APK list as a broadcast.
            Intent intent2 = new Intent("com.melrolia.OTAUpdate.APK.ReInitList");
            sendBroadcast(intent2);
            
        } else if (action.equals("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE")) {
            // Reacts to a download failure according to whether the system image or an APK was
            // downloading.
            handleDownloadingException();
        } else if (action.equals("ACTION_CHECK_APK_REBOOT_SERVICE")) {
            // The extras carry the Index, File, Label and ID of the APK file just downloaded.
            CheckAPKReboot(objExtras); 
        } else if (action.equals("ACTION_SHOW_REBOOT_FAIL_SERVICE")) {
            // Dialogs are built by the handler, so they are created on the main thread that owns
            // its Looper.
            final Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("Action", "ShowRebootFailDialog");
            msg.setData(b);
            handler.sendMessage(msg);  
        } else if (action.equals("ACTION_SEND_UNSEND_APP_REPORT_SERVICE")) {
            SendUnsendAppReport();
        } else if (action.equals("ACTION_MEDIA_MOUNTED_CHECK_SERVICE")) {
            // blIstriggerbycode false means a found package gets a notification and a missing one
            // gets no toast.
            handleActionCheckUpdatezipFile(false);
           
        } else if (action.equals("ACTION_WIFIONLY_CHECK_SERVICE")) {
            Log.d("OTAUpdate", "[OTAService] WiFiOnly():" + m_utils.getWiFiOnly());
            
            // Only paused or running downloads react to a change of the Wi-Fi-only setting. Every
            // other status is ignored.
            int Status = getStatus();
            if (Status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD
                    || Status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK) {
                if (isNetworkMatch()) {
                    handleNetworkResumeDownload();
                }                                    
            } else if (Status == OTAUtils.STATUS_DOWNLOADING_PROGRESS
                    || Status == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS) {
                if (!isNetworkMatch()) {
                    handleNetworkPauseDownload();
                }                       
            }
        } else if (action.equals("ACTION_CHECK_UPDATEZIP_SERVICE")) {
            
            // Treated as a user request: a missing package shows a toast, and a found one opens
            // the update screen.
            handleActionCheckUpdatezipFile(true);
            
        } else if (action.equals("ACTION_SEND_PACKAGEINFO_SERVICE")) {
            
            // A second request while an upload is running is dropped.
            if (blSendingPackagelog )
            {
                return;
            }
            blSendingPackagelog = true;
            new Thread( new Runnable()
            {
                public void run()
                {
                    
                    ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connManager.getActiveNetworkInfo();
                    if (info != null && info.isConnected() && info.isAvailable()) 
                    {
                        
                        if( m_objFileControl.SendPackageInfo() )
                        {
                            SharedPreferences PackageInfoSharedPreferences = OTAService.this.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE );
                            PackageInfoSharedPreferences.edit().putBoolean("HaveSended", true).commit();
                        }
                        else
                        {
                           
                            SharedPreferences PackageInfoSharedPreferences = OTAService.this.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE );
                            PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
                        }                      
                        
                        blSendingPackagelog = false;
                    }
                    else
                    {

                        SharedPreferences PackageInfoSharedPreferences = OTAService.this.getSharedPreferences("PackageInfo",Context.MODE_PRIVATE );
                        PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();                        
                        blSendingPackagelog = false;
                    }
                    
                 }
            }).start();   
        } else if (action.equals("ACTION_SEND_NONOTAAPK_REPORT_SERVICE")) {
            
            // Reports an install of a package that this app did not install itself. getString
            // returns null when PackageName is missing, and equals then throws.
            final String strName = objExtras.getString("PackageName");
            Log.d("OTAUpdate", "[OTAService] PackageName:" + strName);
            
            if (strName.equals(strInstallingPackageName))
            {
                return;
            }          
            new Thread( new Runnable()
            {
                public void run()
                {
                    
                    // The report describes an install from version "0" to the installed version
                    // code, with company 1, resource -1 and data source "Other". strToVersion
                    // stays "" if the package cannot be read.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
                    // The serial number stands in when the device ID is null or empty.
                    String strDeviceID = objDeviceInfo.GetDeviceID();
                    if (strDeviceID == null || strDeviceID.equals(""))
                        strDeviceID = objDeviceInfo.GetSerialNumber();

                    String strInternalModel = objDeviceInfo.GetInternalModel();
                    String strImageID = objDeviceInfo.GetImageID();
                    String strVersion = objDeviceInfo.GetVersionWithoutCDA();
                    String strSubVersion = objDeviceInfo.GetSubVersion();
                    
                    String strFromVersion = "0";
                    String strToVersion = "";
                    PackageManager objPM = OTAService.this.getPackageManager();
                    try {
                        PackageInfo objInfo = objPM.getPackageInfo(
                                strName, PackageManager.GET_META_DATA);
                        if (objInfo != null)
                            strToVersion = String.valueOf(objInfo.versionCode);
                    } catch (Exception e) {

                    }
                    
                    int iCompanyID = 1;
                    
                    String strTime = dateFormat.format(System.currentTimeMillis());
                   
                    // The boolean pair and the error code 0 match the values that the other app
                    // install reports in this class pass for a new report.
                    m_objFileControl.SendappReport(strDeviceID, strInternalModel, strImageID, strVersion, strSubVersion, -1,
                                                   strName,
                                                   iCompanyID, 
                                                   strFromVersion, strToVersion,
                                                   "install", 0, "Other", false,  true,  strTime);
                    
                    
                 }
            }).start();
           

        }


            }
    };

	/**
	 * Proxy for the IAutorun service currently bound. It is written by svcConn's callbacks on the
	 * main thread and read by the pre- and post-upgrade loops while they hold svcConn's monitor.
	 */
	private IAutorun service = null;


	/**
	 * One connection object serves every bind in APKPreImageUpgrade and APKPostImageUpgrade. Its
	 * monitor is both the lock that keeps those loops from running together and the wait/notify
	 * channel for a finished bind.
	 */
	private ServiceConnection svcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// notify() must be called while holding svcConn's monitor, or it throws
			// IllegalMonitorStateException. It wakes one thread waiting on svcConn once service
			// has been set from the binder.
			synchronized (svcConn) {
				service = IAutorun.Stub.asInterface(binder);
					svcConn.notify();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect service is null again, so every use of it has to be null-checked.
			service = null;
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the service, the main
	 * thread. That keeps all dialog building on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The "Action" value selects the dialog. The remaining bundle keys differ per action
			// and are read inside each branch.
			String strAction = msg.getData().getString("Action");
			// ShowDialog offers an app update for PKG_NAME. OK opens its detail screen through
			// handlebeforeAPKDetailActivity with the original intent and type, and Cancel removes
			// the package from the stored broadcast list.
			if(strAction.equals("ShowDialog")) {
				final Intent orgIntent =
					(Intent)msg.getData().getParcelable("ORG_INTENT");
				final String strPackageName = msg.getData().getString(
					"PKG_NAME");
				final String strIntentType = msg.getData().getString("INTENT_TYPE");
				String strAPKtitle = "";

				// If the package is not installed, the lookup throws. The title then keeps its
				// initial value and the dialog is still shown.
				try{
					// The label is taken from the installed package's application info.
					PackageInfo objInfo = getPackageManager().getPackageInfo(strPackageName, PackageManager.GET_META_DATA);
					strAPKtitle = getPackageManager().getApplicationLabel(objInfo.applicationInfo).toString();
				}catch (PackageManager.NameNotFoundException e){
					e.printStackTrace();
				}

				// apk_update_available_summary must contain one format specifier, which receives
				// the title.
				String strNotificationMessage = String.format(getString(R.string.apk_update_available_summary), strAPKtitle);
				AlertDialog.Builder builder;
				// The anonymous listener below needs a final copy, because strAPKtitle is
				// reassigned above.
				final String fstrAPKtitle = strAPKtitle;
				// Use the light theme wrapper only when the setting asks for it. Any exception
				// while reading the theme falls back to the default builder.
				try {
					// ThemeControl picks a light theme only when the stored setting asks for one.
					// The same selection is repeated for every dialog below.
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				// Title, message and buttons differ per dialog; the system-alert window type and
				// non-cancelable setting are shared.
				builder.setTitle(R.string.new_app_name);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handlebeforeAPKDetailActivity(
										orgIntent, strIntentType, 
										strPackageName, fstrAPKtitle);
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel stops the service. It then drops the persisted broadcast
								// entry whose first field equals this package name, and re-saves
								// the list after each removal.
								stopSelf();
								// Re-reads the stored broadcast list, removes the entries for this
								// package and saves the list after each removal.
								ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray = PackageHandler.DeserializeAPKFromBroadcastArray(OTAService.this);
								DictionaryEntry<String, Object>[] SingleAPK;
								for (int i = 0; i < APKFromBroadcastArray.size(); i++)
								{
									SingleAPK = APKFromBroadcastArray.get(i);
									// Slot 0 of each stored entry holds the package name, as
									// handlebeforeAPKDetailActivity writes it.
									if (SingleAPK[0].GetValue().toString().equals(strPackageName))
									{
										APKFromBroadcastArray.remove(SingleAPK);
										PackageHandler.SerializeAPKFromBroadcastArray(OTAService.this, APKFromBroadcastArray);
									}
								}
							}
						});

				AlertDialog alert = builder.create();
				// A Service has no activity token, so the window must be a system alert, which
				// needs the SYSTEM_ALERT_WINDOW permission. Without it, show() fails.
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				// Back and outside taps are ignored, so the user has to pick one of the buttons.
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowReCheckDialog")) {
				// ShowReCheckDialog comes from handlebeforeAPKDetailActivity when the package is
				// missing from the cached APK info. It offers a new manual check.
				final String strPackageName = msg.getData().getString(
						"PKG_NAME");

				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.new_app_name);
				strNotificationMessage = getString(R.string.invalid_update_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(R.string.recheck,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Recheck asks the checking service for a manual check by
								// broadcast. It does not stop this service.
								Intent i = new Intent("ACTION_CHECKING_SERVICE");
								i.putExtra("EXTRA_SENDER", "SENDER_CHECK_NOW_MANUAL");
								sendBroadcast(i);
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopSelf();
								ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray = PackageHandler.DeserializeAPKFromBroadcastArray(OTAService.this);
								DictionaryEntry<String, Object>[] SingleAPK;
								for (int i = 0; i < APKFromBroadcastArray.size(); i++)
								{
									SingleAPK = APKFromBroadcastArray.get(i);
									if (SingleAPK[0].GetValue().toString().equals(strPackageName))
									{
										APKFromBroadcastArray.remove(SingleAPK);
										PackageHandler.SerializeAPKFromBroadcastArray(OTAService.this, APKFromBroadcastArray);
									}
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowDownloadExceptionDialog")) {

				// ShowDownloadExceptionDialog comes from handleDownloadingException after an image
				// download fails. Its only button stops the service.
				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.new_app_name);
				strNotificationMessage = getString(R.string.image_download_exception_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopSelf();
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowNeedRebootDialog")) 
			{
				// These four values are passed unchanged to PackageHandler.Install if the user
				// chooses to install now.
				final int iIndex = msg.getData().getInt("Index");
				final String strFile = msg.getData().getString("File");
				final String strLabel = msg.getData().getString("Label");
				final int iResourceID = msg.getData().getInt("ID");

				// ShowNeedRebootDialog comes from CheckAPKReboot for an APK whose metadata says a
				// reboot is a must. The user installs now or postpones.
				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.installation_confirmation);
				strNotificationMessage = getString(R.string.apk_need_reboot_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(R.string.install,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PackageHandler packagehandler = PackageHandler.GetInstance(OTAService.this);
								// Install receives the same values that CheckAPKReboot put into
								// the message.
								packagehandler.Install(iIndex, strFile, strLabel, iResourceID, true);
							}
						});
				builder.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// "Later" restarts this same service with an action that checks
								// the APK's work status. The resource ID travels as a string
								// extra.
								Intent i = new Intent();
								i.setClass(OTAService.this, OTAService.class);
								Bundle b = new Bundle();
								b.putString("EXTRA_ACTION", "ACTION_CHECK_APKWORKSTATUS_SERVICE");
								b.putString("EXTRA_APK_ID", String.valueOf(iResourceID));
								i.putExtras(b);
								startService(i);
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			}  else if(strAction.equals("ShowPreparetoRebootDialog")) {

				// ShowPreparetoRebootDialog is requested by the notification and the immediate
				// start that checkAPKWorkStatus issues once the queue empties with a recommended
				// reboot pending.
				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.prepare_to_reboot);
				strNotificationMessage = getString(R.string.prepare_to_reboot_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(R.string.reboot,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {  
									// The flag uses commit(), which writes synchronously, so it is
									// on disk before the reboot call runs.
									SharedPreferences rebootbyUpdateSharedPreferences = getSharedPreferences("RebootbyUpdate", Context.MODE_PRIVATE);
									rebootbyUpdateSharedPreferences.edit().putBoolean("rebootbyAPKupdate", true).commit();
									// The power service is held as a plain Object so that its
									// reboot method can be found by reflection.
									Object objPM = getSystemService(Context.POWER_SERVICE);  
									Class<?> classPower = objPM.getClass();  

									// PowerManager.reboot(String) is looked up by reflection. Any
									// failure, whether the method is missing, it throws, or
									// anything else, broadcasts the reboot-fail action.
									Method md = classPower.getMethod("reboot", String.class);  

									// "normal" is passed as the reboot reason string.
									md.invoke(objPM, "normal");  
								} catch (NoSuchMethodException e) {  
									Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
									sendBroadcast(i);
									e.printStackTrace();
								} catch (InvocationTargetException e) {  
									Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
									sendBroadcast(i);
									e.printStackTrace();  
								} catch (Exception e) {  
									Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
									sendBroadcast(i);
									e.printStackTrace();
								}  
							}
						});
				builder.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// "Later" only dismisses the dialog and leaves the service
								// running.
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowRebootFailDialog")) {

				// ShowRebootFailDialog follows a failed reflective reboot call in the dialog
				// above. OK stops the service.
				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.reboot_fail);
				strNotificationMessage = getString(R.string.reboot_fail_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopSelf();
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowRootedDialog")) {

				// ShowRootedDialog comes from ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE on a rooted
				// device. ID is the file ID to pass on if the user goes ahead.
				final String strFileID = msg.getData().getString("ID");
				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.header_warning);
				strNotificationMessage = getString(R.string.msg_root_warning);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// If OTAActivity is already running, it is told by broadcast.
								// Otherwise it is started with the same ID and total size.
								if(m_utils.isOTAActivityAlive(OTAService.this))
								{
									Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
									Bundle bundle = new Bundle();
									bundle.putString("ID",strFileID);
									// GetFileSize is parsed again here, when the user taps, so it
									// must still hold a number then.
									bundle.putLong("EXTRA_TOTALSIZE", Long.parseLong(m_objFileControl.GetFileSize()));
									i.putExtras(bundle);
									sendBroadcast(i);
								}
								else
								{
									Intent i = new Intent(OTAService.this, OTAActivity.class);
									i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
									// Starting an activity from a Service context requires
									// FLAG_ACTIVITY_NEW_TASK.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Bundle bundle = new Bundle();
									bundle.putString("ID",strFileID);
									bundle.putLong("EXTRA_TOTALSIZE", Long.parseLong(m_objFileControl.GetFileSize()));
									i.putExtras(bundle);
									startActivity(i);
								}
							}
						});
				builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// "No" tells OTAActivity to stop, by broadcast if it is alive or
								// by starting it with the stop action. The dialog is then closed
								// and the service stopped.
								if(m_utils.isOTAActivityAlive(OTAService.this))
								{
									Intent i = new Intent("ACTION_STOP_OTAACTIVITY");
									sendBroadcast(i);
								}
								else
								{
									Intent i = new Intent(OTAService.this, OTAActivity.class);
									i.putExtra("EXTRA_ACTION", "ACTION_STOP_OTAACTIVITY");
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
								}
								dialog.cancel();
								stopSelf();
							}
						});
				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			}
		}
	};

	/**
	 * Started-only service. It returns null, so binding to it yields no interface.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Singletons are fetched before the status is reset and the intent filter is set up.
	 * RemoteFileControl receives this service both as Context and as the IDownloadStatus callback.
	 * Two telephony listeners then watch data connection state and service state.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		m_objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
		m_utils = OTAUtils.GetInstance(this);

		// Any status stored by an earlier process is overwritten, so every new instance starts
		// from STATUS_NONE.
		setStatus(OTAUtils.STATUS_NONE);

		// Broadcasts to mReceiver are delivered on the main thread, which is busy in onCreate, so
		// none is handled before m_objFileControl is set on the next line.
		this.initIntentFilter();
		// After this, the static data-connection listener and a new TeleListener are registered;
		// the first drives pause and resume on mobile data, the second handles roaming and
		// returning to service.
		m_objFileControl = RemoteFileControl.GetInstance(this, this);

		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(GetPhoneStateListener(), PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
			.listen(mTeleListener = new TeleListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	/**
	 * Entry for startService and for PendingIntents from notifications and alarms. The command is
	 * the EXTRA_ACTION extra: many commands are rebroadcast so that mReceiver runs the same code,
	 * and the rest are handled here. A null intent, as a restarted sticky service receives, or a
	 * missing action stops the service.
	 */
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
					// The extras, including EXTRA_SENDER, are copied so that the receiver sees the
					// same request.
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_CHECKING_LOCAL_SERVICE")) {
					// This branch repeats the receiver's ACTION_CHECKING_LOCAL_SERVICE steps
					// directly. The intent, with any AfterBoot extra, is passed on to
					// handleActionCheckingLocalService.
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
					Log.d("OTAUpdate", "blRebootbyAPK:" + blRebootbyAPK);
					if (blRebootbyAPK) {
						ShowRemainedAPKupdateNotification();
					}

					// The nested test is the receiver's combined condition split in two. The empty
					// statement skips the report when both version and sub-version match the
					// stored pair.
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

				    		// Set before the thread starts and cleared by it on both paths, as in
				    		// the receiver.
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
					// Rebroadcast with the notification's extras, including the file ID.
					Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_DOWNLOAD_COMPLETE_SERVICE")) {
					// Extras such as AfterBoot and BeforeReboot are forwarded unchanged.
					Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_DETERMINE_STORAGE_SERVICE")) {
					// The sender is set here, and the receiver branch sets it again from the same
					// extra.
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
						// Each job's screen row is refreshed from the queue: the BUSY job shows
						// installing or progress, and every other job shows waiting.
						for (int i = 0; i < APKWorkStatus.size(); i++) {
							DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);
							for (int j = 0; j < aryTempArray.length; j++) {
								if (aryTempArray[j].GetKey()
										.equals("PARAMETER_STATUS")) {
									// The BUSY job is the one downloading or installing.
									if (aryTempArray[j].GetValue().equals("BUSY")) {
										PackageHandler packagehandler = PackageHandler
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
										// m_blInstalling is PackageHandler's shared flag. While it
										// is set, the BUSY job is shown as installing instead of
										// downloading.
										if (PackageHandler.m_blInstalling) {
											packagehandler.Installing(ibusyResourceID);
										}
										else {
											PackageHandler.m_iIndex = ibusyIndex;
											PackageHandler.m_strLabel = strbusyAPKLabel;
											File fUpdate = null;
											long loffset = 0;
											// Uses the same /cache/upgrade<ID>.apk naming as
											// APKcancel. The partial file's length, in progress
											// units, is the progress shown.
											String temp[] = "/cache/upgrade.apk".split("upgrade");
											String strFileName = temp[0] + "upgrade"
													+ ibusyResourceID + temp[1];
											fUpdate = new File(strFileName);
											if (fUpdate.exists())
												loffset = fUpdate.length();
											packagehandler.UpdateProgress((int) (loffset / OTAUtils.m_lProgressScale));
										}
									} else {
										// Any job that is not BUSY is shown as waiting.
										PackageHandler packagehandler = PackageHandler
												.GetInstance(this);
										for (int k = 1; k < aryTempArray.length; k++) {
											if (aryTempArray[k].GetKey().equals(
													"PARAMETER_RESOURCEID")) {
												packagehandler.Waiting(Integer.valueOf(aryTempArray[k].GetValue().toString()));
											}
										}
									}
								}
							}
						}
						return;
					}

				} else if (action.equals("ACTION_APK_DOWNLOAD_SERVICE")) {
					// Queues the APK described by EXTRA_APK_ID, EXTRA_APK_LABEL, EXTRA_INDEX and
					// EXTRA_APK_SIZE, which must be a String.
					setAPKWorkStatus(intent);
				} else if (action.equals("ACTION_CHECK_APKWORKSTATUS_SERVICE")) {
					// Sent by the reboot dialog's Later button and by handleDownloadingException
					// to finish the BUSY job and promote the next one.
					checkAPKWorkStatus(intent);
				} else if (action.equals("ACTION_READY_INSTALL_UPDATE")) {
					// Checks storage, free space and battery, then starts the install of the local
					// package without downloading.
					handleActionReadyforInstall();
				} else if (action.equals("ACTION_REMIND_SERVICE")) {
					// Arrives here from the force-install alarm set in
					// initRemindUpdateAvailableStatusBar and is rebroadcast to the receiver.
					Intent i = new Intent("ACTION_REMIND_SERVICE");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_FLASHTO_SERVICE")) {
					Intent i = new Intent("ACTION_CHECKING_SERVICE");
					i.putExtra("EXTRA_SENDER","SENDER_SERVERPUSH_INSTALL");
					i.putExtras(b);
					sendBroadcast(i);
				} else if (action.equals("ACTION_SERVERPUSH_INSTALL_SERVICE")) {
					// The extras are not forwarded, because the receiver reads the ID and size
					// from the file control.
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
					// Installs a downloaded APK directly from /cache/upgrade<ID>.apk. EXTRA_APK_ID
					// must be a decimal string, since Integer.valueOf parses it.
					PackageHandler packagehandler = PackageHandler.GetInstance(this);
					String strID = b.getString("EXTRA_APK_ID");
					String[] temp = "/cache/upgrade.apk".split("upgrade");
					String strFile = temp[0] + "upgrade" + strID + temp[1];
					packagehandler.Install(b.getInt("EXTRA_INDEX"), strFile, b.getString("EXTRA_APK_LABEL"),Integer.valueOf(strID), false);
				} else if (action.equals("ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE")) {
					// Requested by the prepare-to-reboot notification. The dialog itself is built
					// by the handler.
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
					Log.d("OTAUpdate", "[OTAService] WiFiOnly():" + m_utils.getWiFiOnly());
					int Status = getStatus();
					// The same decision as the receiver's ACTION_WIFIONLY_CHECK_SERVICE branch,
					// tested in the other order.
					if (Status == OTAUtils.STATUS_DOWNLOADING_PROGRESS || Status == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS) {
						if (!isNetworkMatch()) {
							handleNetworkPauseDownload();
						}	
					}
					else if (Status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD || Status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK){
						if (isNetworkMatch()) {
							handleNetworkResumeDownload();
						}
					}
				} else if (action.equals("ACTION_CHECK_UPDATEZIP_SERVICE")) {
					handleActionCheckUpdatezipFile(true);
				} else if (action.equals("ACTION_SEND_PACKAGEINFO_SERVICE")) {
		    		// Guarded like the receiver path, so a request while an upload runs is
		    		// ignored.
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
					// getString returns null when PackageName is missing, and equals then throws.
					if (!strName.equals(strInstallingPackageName))
					{
						new Thread(new Runnable() {
							@Override
							public void run() {
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"MM/dd/yyyy HH:mm:ss");
								DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
								String strDeviceID = objDeviceInfo.GetDeviceID();
								if (strDeviceID == null || strDeviceID.equals(""))
									strDeviceID = objDeviceInfo.GetSerialNumber();
								String strInternalModel = objDeviceInfo.GetInternalModel();
								String strImageID = objDeviceInfo.GetImageID();
								String strVersion = objDeviceInfo.GetVersionWithoutCDA();
								String strSubVersion = objDeviceInfo.GetSubVersion();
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

	/**
	 * Every action the receiver handles must be listed here, or its broadcast never reaches it.
	 * The receiver is registered with the APP_BROADCAST permission, so only senders holding it get
	 * through, and with a null Handler, so onReceive runs on the main thread.
	 */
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
		// These are the strings of WifiManager.WIFI_STATE_CHANGED_ACTION and
		// NETWORK_STATE_CHANGED_ACTION, which onReceive compares against.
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
		registerReceiver(mReceiver, filter, "com.melrolia.OTAUpdate.permission.APP_BROADCAST", null);
	}

	/**
	 * A public override that only delegates. The handlers use the private no-argument stopService
	 * below.
	 */
	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	/**
	 * Only undoes what onCreate registered. Threads, locks and notifications are cleaned up by the
	 * private stopService, not here.
	 */
	@Override
	public void onDestroy() {
		Log.d("OTAUpdate", "[OTAService] onDestroy()");
		unregisterReceiver(mReceiver);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE stops callbacks to both listeners that onCreate registered.
		tm.listen(GetPhoneStateListener(), PhoneStateListener.LISTEN_NONE);
		// The same static listener object that onCreate registered is unregistered, so its
		// callbacks stop.
		tm.listen(mTeleListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * The lock is created once and reused. m_blWifiPolicyChanged lets rollback release it only
	 * after an acquire.
	 */
	private synchronized void setWifiSleepPolicy() {
		// The lock is created on the first download and kept for the life of the process.
		if (wifiSleepPolicy == null) {
			wifiSleepPolicy = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock("com.melrolia.OTAUpdate.WifiLock");
		}
		// WifiLock is reference counted by default, and rollback releases only once, so each set
		// should be paired with one rollback.
		wifiSleepPolicy.acquire();
		Log.i("OTAUpdate", "[OTAService] setWifiSleepPolicy()");
		// The flag is set only after acquire returns, so a failed acquire leaves rollback with
		// nothing to release.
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
		// Created once and reused, like the Wi-Fi lock. A partial wake lock keeps the CPU running
		// while the screen is off.
		if (wimaxSleepPolicy == null) {
			wimaxSleepPolicy = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.melrolia.OTAUpdate.WiMAXLock");
		}
		// Reference counted by default, so each set must be paired with one rollback.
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
		// Used only in the log lines of handleActionCheckingLocalService.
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

	/**
	 * Called on the main thread from the receiver. On a connect it sleeps at least 3 s and up to
	 * 14 s: two fixed sleeps, up to five retries, one retry for the active network, a 3 s wait
	 * after a pause, and the one to three sleeps in isNetworkMatch.
	 */
	private void handleWifiStateChanged() {
		// State changes are ignored unless getStatus() is above 1.
		if (getStatus() > OTAUtils.STATUS_CHECKING) {
			NetworkInfo info;
			NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// Reads the Wi-Fi network itself rather than the active one, so this is Wi-Fi's state
			// even while mobile data carries traffic.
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

				// Any state other than CONNECTED counts as a loss, including UNKNOWN when no Wi-Fi
				// network exists.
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
					// iRetry of 0 may still follow a sixth check that passed, so it is asked again.
					for (iRetry = 5; !checkIfNetworkConnected() && iRetry > 0; iRetry--) {
						ThreadSleep();
					}
					if (iRetry == 0 && !checkIfNetworkConnected()) {
						Log.i("OTAUpdate", "handleWifiStateChanged() !checkIfNetworkConnected()");
					} else {
						// The active network may be of a type other than Wi-Fi, for example mobile
						// data that took over.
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
						if ((m_iUsedNetworkType != objCurrent.getType()) && (getStatus() == OTAUtils.STATUS_DOWNLOADING_PROGRESS)) {
							Intent i = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
							sendBroadcast(i);
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// isNetworkMatch checks the active network against the Wi-Fi-only setting,
						// not Wi-Fi specifically.
						if (isNetworkMatch()) {
							Log.i("OTAUpdate", "[OTAService] handleWifiStateChanged() ACTION_NETWORK_CONNECTED_SERVICE");
							Intent i = new Intent("ACTION_NETWORK_CONNECTED_SERVICE");
							// Always reports TYPE_WIFI, which the receiver's isNetworkMatch(int)
							// accepts in every mode. The real type is then read again from the
							// active network there.
							i.putExtra("EXTRA_NETWORK_TYPE", ConnectivityManager.TYPE_WIFI);
							sendBroadcast(i);
						} else {
							Log.i("OTAUpdate", "handleWifiStateChanged() !isNetworkMatch()");
						}

					}///End else of if(iRetry == 0)
				}//// End if (NetworkInfo.State.CONNECTED != wifiState)

			}//End synchronized(oldWifiState)

		}//End if(getStatus() > OTAUtils.STATUS_CHECKING)

	}//End private void handleWifiStateChanged()

	/**
	 * The same flow as handleWifiStateChanged for TYPE_WIMAX, except that the two sleeps come
	 * before the state read, so a connect costs at least 5 s and up to 16 s here.
	 */
	private void handleWimaxStateChanged() {
		if (getStatus() > OTAUtils.STATUS_CHECKING) {
			// The WiMAX handler waits two sleeps before reading the state, whereas the Wi-Fi
			// handler reads it first.
			ThreadSleep();
			ThreadSleep();

			NetworkInfo info;
			NetworkInfo.State wimaxState = NetworkInfo.State.UNKNOWN;
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			// Reads the WiMAX network itself. The info is null on devices without WiMAX, which
			// makes the state UNKNOWN.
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
					if (iRetry == 0 && !checkIfNetworkConnected()) {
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

						if ((m_iUsedNetworkType != objCurrent.getType()) && (getStatus() == OTAUtils.STATUS_DOWNLOADING_PROGRESS)) {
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
							// Reports TYPE_WIMAX, which the receiver's isNetworkMatch(int) refuses
							// in Wi-Fi-only mode, so no resume follows there.
							i.putExtra("EXTRA_NETWORK_TYPE", ConnectivityManager.TYPE_WIMAX);
							sendBroadcast(i);
						} else {
							Log.i("OTAUpdate", "handleWimaxStateChanged() !isNetworkMatch()");
						}

					}//End else of if(iRetry == 0)
				}//////End if(NetworkInfo.State.CONNECTED != wimaxState)
			}/////End synchronized(oldWimaxState)

		} /////////End if(getStatus() > OTAUtils.STATUS_CHECKING)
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
		// Callers such as APKcancel and checkAPKWorkStatus already hold both this service's
		// monitor and the list's. Java monitors are reentrant, so both are taken again here
		// without blocking.
		synchronized (APKWorkStatus)
		{
			for (int i = 0; i < APKWorkStatus.size(); i++)
			{
				DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);
				// Every slot is checked for the status key, although setAPKWorkStatus always puts
				// it in slot 0.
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
									// setAPKWorkStatus stores the ID as the String from
									// EXTRA_APK_ID, so equals against a String ID matches by text.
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
											// Changes the value in place in the stored array, so
											// the list sees the new status without being
											// rewritten.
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
		// The intent must carry extras with EXTRA_APK_ID. The value is parsed as an int for
		// Cancelled below.
		Bundle objExtras = intent.getExtras();
		PackageHandler objPackageHandler = PackageHandler.GetInstance(this);
		String strResourceID = objExtras.getString("EXTRA_APK_ID");

		synchronized (APKWorkStatus)
		{
			// ACTION_NONE only tests whether this ID is the BUSY entry.
			if(APKWorkStatusAction("BUSY", strResourceID,"ACTION_NONE"))
			{
				PackageHandler.m_iCurrent = 0;
				// Listeners come off before the thread is stopped, so the stopping thread cannot
				// report progress or failure for the cancelled job.
				RemoveStatusInterfaceforAPK(this);
				RemoveStatusInterfaceforAPK(PackageHandler.GetInstance(this));

				if (m_APKthread != null)
				{
					m_APKthread.StopDownload();
					Thread tmp = m_APKthread;
					tmp.interrupt();
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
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

				// PackageHandler's static current-job fields are cleared so that no screen keeps
				// showing the cancelled job.
				PackageHandler.m_iIndex = 0;
				PackageHandler.m_iResourceID = 0;
				PackageHandler.m_iCurrent = 0;
				PackageHandler.m_iTotalSize = 0;
				PackageHandler.m_strLabel = "";

				Intent i = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("EXTRA_APK_ID", strResourceID);
				i.putExtras(bundle);
				// checkAPKWorkStatus removes the BUSY entry for this ID and promotes the first
				// WAITING one, or resets the status when the queue is empty. The locks it takes
				// are the ones already held here.
				checkAPKWorkStatus(i);
			}
			else
			{
				// A job that never started is simply dropped from the queue, since nothing is
				// running for it.
				APKWorkStatusAction("WAITING", strResourceID,"ACTION_REMOVE");
			}
		}

		// Cancelled is not reported when the cancel was caused by a network error.
		if(objExtras.getBoolean("REASON_NETWORKERROR", false) == false)
			objPackageHandler.Cancelled(Integer.valueOf(strResourceID));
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
			// Reading and adding happen under the list's lock, so two requests cannot both find
			// the queue empty.
			Bundle b = intent.getExtras();
			final String strFileID = b.getString("EXTRA_APK_ID");
			final String strAPKlabel = b.getString("EXTRA_APK_LABEL");
			// A missing EXTRA_INDEX reads as 0.
			final int iOrder = b.getInt("EXTRA_INDEX");
			// The size arrives as a string; a missing or non-numeric value throws
			// NumberFormatException here.
			final long lTotalsize = Long.valueOf(b.getString("EXTRA_APK_SIZE"));

			// Slot 0 stays null until the entry is about to be added. It then receives the status.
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

			// Example: with an empty queue, ID "42" becomes BUSY and its download starts. A
			// following "43" is added as WAITING, and a second "42" is ignored because it is
			// already queued.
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
							// Compared through toString, so the stored ID matches whatever type it
							// holds.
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

					PackageHandler objPackageHandler = PackageHandler.GetInstance(this);
					// Shows the new job as waiting in the APK list.
					objPackageHandler.Waiting(Integer.valueOf(strFileID));
				}
				return;
			}

			// Only an empty queue reaches this point, so the new job becomes the one BUSY entry.
			aryTempArray[0] = new DictionaryEntry<String, Object>();
			aryTempArray[0].SetKey("PARAMETER_STATUS");
			aryTempArray[0].SetValue("BUSY");
			APKWorkStatus.add(aryTempArray);

			PackageHandler objPackageHandler = PackageHandler.GetInstance(this);
			// Shows the job as starting in the APK list before the space and network checks run.
			objPackageHandler.InitialDownload(Integer.valueOf(strFileID));

			// Runs off the calling thread. It checks free space first, then the network, and only
			// then starts DownloadAPK.
			Thread loginThread = new Thread(new Runnable() {
				public void run() {

					// Fetched inside the thread. The offset is 0 because a newly queued job always
					// starts from the beginning.
					RemoteFileControl fileControlforlogin = RemoteFileControl.GetDownloadApkInstance(OTAService.this);
					if(HaveEnoughSizeforAPKInstall(strFileID, iOrder, strAPKlabel, lTotalsize))
					{
						// blfromResume false means a missing connection fails and cancels the job
						// instead of waiting for the network.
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
		// The intent must carry extras. An ID that is not the BUSY one removes nothing, and the
		// rest of the method still runs.
		String strFileID = intent.getExtras().getString("EXTRA_APK_ID");

		synchronized(APKWorkStatus)
		{
			// Removing the BUSY entry is what lets a WAITING entry be promoted below.
			APKWorkStatusAction("BUSY", strFileID,"ACTION_REMOVE");

			Log.d("OTAUpdate", "[OTAService] checkAPKWorkStatus APKWorkStatus.size():" + APKWorkStatus.size());
			String strNextFileID = "";
			String strNextAPKlabel = "";

			int iNextOrder = 0;
			long lNextTotalsize = 0;

			// With the queue empty the APK flow is over, so the status returns to STATUS_NONE and
			// the activity is told.
			if(APKWorkStatus.size() == 0)
			{
				setStatus(OTAUtils.STATUS_NONE);
				syncStatus();

				boolean blHaveRecommandReboot = false;

				// RebootbyAPKUpdate collects reboot requests from CheckAPKReboot. A "Recommend"
				// request defers the reboot question until the last job has finished.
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
					// The APK reboot notice and the progress notice are cleared before the reboot
					// notice is posted.
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_APK_REBOOT);
					mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);

					Notification nc = new Notification();
					nc.icon = R.drawable.stat_sys_ota_finishdownload;
					// FLAG_NO_CLEAR keeps the reboot notice from being cleared by the user.
					nc.flags |= Notification.FLAG_NO_CLEAR;

					CharSequence contentTitle = getText(R.string.prepare_to_reboot);
					CharSequence contentText = "";
					Intent ncClickintent = new Intent(OTAService.this, OTAService.class);
					ncClickintent.putExtra("EXTRA_ACTION", "ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE");
					// Tapping restarts this service with ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE,
					// which posts the dialog.
					PendingIntent contentIntent = PendingIntent.getService(this, OTAUtils.ACTION_SHOW_PREPARE_TO_REBOOT_SERVICE_INDEX, ncClickintent, 0);
					nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
					mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_APK_REBOOT, nc);

					// The dialog is also requested right away, so it appears without a tap.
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
								// changeAPKWorkStatus marks the entry BUSY and starts its download
								// when the status allows.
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
			// ACTION_SET both tests for a WAITING entry with this ID and marks it BUSY.
			if(APKWorkStatusAction("WAITING", strFileID, "ACTION_SET"))
			{
				// Only these three statuses start a thread. STATUS_APK_NETWORK_RESUME_CHECK is the
				// one that handleNetworkResumeDownload sets.
				int status = getStatus();
				if( status == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS ||
					status == OTAUtils.STATUS_NONE  ||
					status == OTAUtils.STATUS_APK_NETWORK_RESUME_CHECK )
				{
					// The same space and network checks as setAPKWorkStatus, starting from offset
					// 0.
					Thread downloadAPKThread = new Thread(new Runnable() {
						public void run() {

							RemoteFileControl fileControlforlogin = RemoteFileControl.GetDownloadApkInstance(OTAService.this);
							if(HaveEnoughSizeforAPKInstall(strFileID, iOrder, strAPKlabel, lTotalsize)){
								if(checkNetworkStatusforAPKdownload(strFileID, 0, iOrder, strAPKlabel, lTotalsize, false)){
									fileControlforlogin.DownloadAPK(strFileID, 0, iOrder, strAPKlabel, lTotalsize);
								}
							}
						}
					});
					downloadAPKThread.start();
				}

			}

			return;
		}

	}

	
	/**
	 * Returns true only when both /cache and /data/app have room. Otherwise it marks item iorder
	 * as failed in PackageHandler and broadcasts ACTION_APK_CANCEL_SERVICE.
	 */
	private boolean HaveEnoughSizeforAPKInstall(String strFileID, int iorder, String APKlabel,
			                                    long lTotalsize)
	{
		// Each flag starts false and becomes true only when its volume has room for the APK plus
		// the buffer.
		boolean blEnoughCacheSize = false;
		boolean blEnoughStorageSize = false;
	
		// /cache holds the downloaded APK, which this class names /cache/upgrade<ID>.apk.
		StatFs statFs = new StatFs("/cache");
		long blockSize = statFs.getBlockSize();
		// getAvailableBlocks() is an int, but blockSize is a long, so the product is computed in
		// long and large volumes do not overflow.
		long availableSize = statFs.getAvailableBlocks() * blockSize;
		long lBuffer = 0x100000;//1MB
		// Both /cache and /data/app must hold the APK plus 1 MiB. For a 5 MiB APK, that means
		// 6291456 bytes free on each.
		if (availableSize >= lTotalsize + lBuffer)
		{
			blEnoughCacheSize = true;
		}
		
		// /data/app is checked as the second volume and must pass the same test.
		statFs = new StatFs("/data/app");
		blockSize = statFs.getBlockSize();
		availableSize = statFs.getAvailableBlocks() * blockSize;
		if (availableSize >= lTotalsize + lBuffer)
		{
			blEnoughStorageSize = true;
		}
		
		if (blEnoughCacheSize && blEnoughStorageSize)
		{
			return true;
		}else
		{
			// PackageHandler shows the no-space failure for item iorder before the cancel is sent.
			PackageHandler objHandler = PackageHandler.GetInstance(this);
			objHandler.DownloadFail(iorder,R.string.apk_no_avaliable_size);
			
			Intent intent = new Intent("ACTION_APK_CANCEL_SERVICE");
			intent.putExtra("EXTRA_INDEX", iorder);
			intent.putExtra("EXTRA_APK_ID", strFileID);
			intent.putExtra("EXTRA_APK_SIZE", lTotalsize);
			intent.putExtra("EXTRA_APK_LABEL", APKlabel);
			// Marked as a network error so that APKcancel skips PackageHandler.Cancelled.
			// DownloadFail has already shown this failure.
			intent.putExtra("REASON_NETWORKERROR",true);
			sendBroadcast(intent);
			return false;
		}
	}
	/**
	 * Pauses the download first, then reacts according to status. At 5, the user is told and the
	 * service stops. At 7 or 13, only the notification is cleared and the service stops. Any other
	 * status changes nothing.
	 */
	private void handleMediaUnmouned()
	{
		
		// PauseDownload stops both threads without touching the status, so the status read next
		// still says what was running.
		this.PauseDownload();
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleMediaUnmouned() status: " + this.m_utils.status2String( status ) );
		
		// 5: downloading in progress
		if( status == OTAUtils.STATUS_DOWNLOADING_PROGRESS )
		{
			// The progress notice is removed before the user is told that the card is gone.
			this.mNotificationManager = ( NotificationManager )this.getSystemService( Context.NOTIFICATION_SERVICE );
			this.mNotificationManager.cancel( OTAUtils.NOTIFICATION_ID );
			
			
			// The no-SD screen is shown by starting OTAActivity or by broadcasting to the running
			// one.
			if( this.m_utils.isOTAActivityAlive( this ) == false )
			{
				Intent objIntent = new Intent(this, OTAActivity.class);
				objIntent.putExtra("EXTRA_ACTION", "ACTION_REMOVE_SD_CARD_ACTIVITY");
		    	// A service has no activity task of its own, so the activity must be started with
		    	// FLAG_ACTIVITY_NEW_TASK.
		    	objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	this.startActivity(objIntent);
			}else
			{
				Intent intent = new Intent( "ACTION_REMOVE_SD_CARD_ACTIVITY" );
		    	this.sendBroadcast(intent);
			}
			// The short message is kept as the stored check result.
			this.m_utils.writeCheckResultPref( R.string.msg_remove_sd_card_short);
			this.stopService();
		}else if (status == OTAUtils.STATUS_PAUSE_DOWNLOAD
			   || status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD)
		{
			
			// A paused download has nothing to stop, so only its notice is removed before the
			// service ends.
			this.mNotificationManager = ( NotificationManager )this.getSystemService( Context.NOTIFICATION_SERVICE );
			this.mNotificationManager.cancel( OTAUtils.NOTIFICATION_ID );
			
			this.stopService();
		}else 
		{
			Log.i( "OTAUpdate", "[OTAService] status is NOT STATUS_DOWNLOADING_PROGRESS, DO NOTHING" );
		}
	}
	
	/**
	 * Checks run in order: storage present, room through SD, battery. Only when all pass does it
	 * start the update without downloading.
	 */
	private void handleActionReadyforInstall()
	{
		// Status 11 is set before any check, and it stays set even when a check below fails.
		this.setStatus( OTAUtils.STATUS_READY_TO_INSTALL );
    	// "File" holds the local package found by handleActionCheckUpdatezipFile. filesize is its
    	// length in bytes, or 0 when none was found.
    	SharedPreferences mInforSharePref = this.getSharedPreferences( "File", Context.MODE_PRIVATE );
    	
    	// hasExternalStorage receives the package size. A failure shows the no-SD-card screen,
    	// records the result and goes no further.
    	if( this.m_utils.hasExternalStorage( true, true, mInforSharePref.getLong( "filesize", 0 ) ) == false )
    	{
    		if( this.m_utils.isOTAActivityAlive( this ) == false )
			{
				Intent objIntent = new Intent(this, OTAActivity.class);
				objIntent.putExtra("EXTRA_ACTION", "ACTION_NO_SD_CARD_ACTIVITY");
		    	objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	this.startActivity(objIntent);
			}else
			{
				Intent intent = new Intent( "ACTION_NO_SD_CARD_ACTIVITY");
		    	this.sendBroadcast(intent);
			}
    		this.m_utils.writeCheckResultPref( R.string.msg_no_sd_card_short);
    	}else if( this.m_utils.hasEnoughAvailableSizeThrouSD() == false )
    	{
    		// Reached when hasEnoughAvailableSizeThrouSD fails. The screen is given the package
    		// size and ThroughSD true.
    		if( this.m_utils.isOTAActivityAlive( this ) == false )
			{
				Intent objIntent = new Intent(this, OTAActivity.class);
				objIntent.putExtra("EXTRA_ACTION", "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
				objIntent.putExtra("EXTRA_TOTALSIZE", mInforSharePref.getLong( "filesize", 0));
				objIntent.putExtra("ThroughSD",true);
		    	objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	this.startActivity(objIntent);
			}else
			{
				Intent intent = new Intent( "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
				intent.putExtra("EXTRA_TOTALSIZE",mInforSharePref.getLong( "filesize", 0) );
				intent.putExtra("ThroughSD",true);
		    	this.sendBroadcast(intent);
			}
    		this.m_utils.writeCheckResultPref( R.string.msg_no_available_size_card_short);
    	}else if( this.mBatteryLevel < this.mBatteryMin )
    	{
    		// A level of 0 means no battery reading has arrived yet, not an empty battery.
    		if( this.mBatteryLevel == 0 )
    		{
    			 // battery level not known yet: wait up to 30 seconds for it
    			 Thread checkbatterylevelThread = new Thread( new Runnable()
    		        {
    		        	
    		        	@Override
    		        	public void run()
    		        	{
    		        		// The loop polls every 3 seconds, at most 10 times. The first check
    		        		// comes only after the first sleep. An interruption is swallowed and
    		        		// the loop goes on.
    		        		for (int i=0; i<10; i++)
    		        		{
    		        			try 
    		        			{
    		        				Thread.sleep(3000);
    		        				if (mBatteryLevel != 0)
    		        				{
    		        					break;
    		        				}
    		        			} catch (Exception e) {
    		        				//nothing
    		        			}
    		        		}
    		        		 // A level still 0 after the wait is below 35, so it is treated as a
    		        		 // low battery.
    		        		 if( mBatteryLevel < mBatteryMin )
    		        		 {
    		     				Log.d("OTAUpdate", "mBatteryLevel:"+String.valueOf(mBatteryLevel));
    		     				if( m_utils.isOTAActivityAlive( OTAService.this) )
    		     				{
    		     					
    								Intent intent = new Intent( "ACTION_BATTERY_TOO_LOW_ACTIVITY" );
    								intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
    			        			// triggerbyCheckUpdatezip tells the activity that the request
    			        			// came from a local package install.
    			        			intent.putExtra("triggerbyCheckUpdatezip", true);
    								OTAService.this.sendBroadcast(intent);
    		     				}else
    		     				{
    								Intent intent = new Intent( OTAService.this, OTAActivity.class);
    				        		intent.putExtra("EXTRA_ACTION", "ACTION_BATTERY_TOO_LOW_ACTIVITY");
    		        				intent.putExtra("triggerbyCheckUpdatezip", true);
    				            	intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
    				            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				            	OTAService.this.startActivity(intent);
    		     				}
    		        		 }else
    		        		 {
    		        			 Log.d("OTAUpdate", "ActiveUpdateWithoutdownload in special situation");
    		        			 // Starts the local package install. Only success is logged.
    		        			 if(RecoveryControl.ActiveUpdateWithoutdownload(OTAService.this)==true)
    		        		     {
    		        				 Log.d("OTAUpdate", "Ending success");
    		        		     }
    		        		 }
    					}
		            	     
    	        });
    	      	checkbatterylevelThread.start();
    		}else
    		{
    			// Example: with mBatteryMin 35, a level of 20 shows the low-battery screen at
    			// once, while a level of 0 first waits up to 30 s for a real reading.
    			Log.d("OTAUpdate", "mBatteryLevel:"+String.valueOf(mBatteryLevel));
				if( m_utils.isOTAActivityAlive( this) )
				{
					Intent intent = new Intent( "ACTION_BATTERY_TOO_LOW_ACTIVITY" );
					intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
        			intent.putExtra("triggerbyCheckUpdatezip", true);
					this.sendBroadcast(intent);
				}else
				{
					Intent intent = new Intent( this, OTAActivity.class);
	        		intent.putExtra("EXTRA_ACTION", "ACTION_BATTERY_TOO_LOW_ACTIVITY");
    				intent.putExtra("triggerbyCheckUpdatezip", true);
	            	intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	this.startActivity(intent);
				}
    		}
    	}else 
    	{
    		Log.d("OTAUpdate", "ActiveUpdateWithoutdownload");
    		// Storage, space and battery all passed, so the local package is activated.
    		if(RecoveryControl.ActiveUpdateWithoutdownload(this)==true)
    		{
    			Log.d("OTAUpdate", "Ending success");
    		}
    	}
	}
	/**
	 * Only status 5 can be paused. It moves to 7, and the notification icon shows the
	 * finished-download image.
	 */
	private void handlePauseDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handlePauseDownload() status: " + this.m_utils.status2String( status ) );
		
		if( status == OTAUtils.STATUS_DOWNLOADING_PROGRESS )
		{
			// Only a running download can be paused this way. expandedView and mNotification were
			// built by afterStartDownload, which is what set this status.
			this.setStatus( OTAUtils.STATUS_PAUSE_DOWNLOAD );
			this.syncStatus();
			
			// update the icon
			this.expandedView.setImageViewResource( R.id.appIcon, R.drawable.stat_sys_download_done );
			this.mNotification.contentView = this.expandedView;
			this.mNotification.icon = R.drawable.stat_sys_download_done;
			
			if( this.mNotificationManager != null )
			{
				this.mNotificationManager.notify( OTAUtils.NOTIFICATION_ID, mNotification );
			}
			
			// The stored result records the download as paused.
			this.m_utils.writeCheckResultPref( R.string.pause);
						
			// The status and the notice are updated before the thread is stopped.
			this.PauseDownload();
		}else
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_DOWNLOADING_PROGRESS, DO NOT pause download" );
		}
	}
	/**
	 * At status 5 it moves to 13. At status 15 (APK download) it moves to 16, and PackageHandler
	 * pauses the current item.
	 */
	private void handleNetworkPauseDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleNetworkPauseDownload() status: " + this.m_utils.status2String( status ) );
		
		if( status == OTAUtils.STATUS_DOWNLOADING_PROGRESS )
		{
			this.setStatus( OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD );
			this.syncStatus();
			
			// The downloading dialog is dismissed, then the thread waits a second before the
			// notice changes.
			Intent intentDismiss = new Intent( "ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY" );
			this.sendBroadcast(intentDismiss);
			this.ThreadSleep();
			
			// update the icon
			this.expandedView.setImageViewResource( R.id.appIcon, R.drawable.stat_sys_download_done );
			this.mNotification.contentView = this.expandedView;
			this.mNotification.icon = R.drawable.stat_sys_download_done;
			
			if( this.mNotificationManager != null )
			{
				this.mNotificationManager.notify( OTAUtils.NOTIFICATION_ID, mNotification );
			}
			
			
			this.m_utils.writeCheckResultPref( R.string.pause);
						
			this.PauseDownload();
			
			// Runs on the receiver's main thread, where a Toast can be shown.
			Toast.makeText( this, R.string.network_not_match_short, Toast.LENGTH_LONG ).show();
		}else if (status == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS)
		{
			Log.d( "OTAUpdate", "network pause downloadapk" );
			//To change status from downloading APK to network-paused APK download
			this.setStatus( OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK );
			this.syncStatus();
			
			PackageHandler objHandler = PackageHandler.GetInstance(this);
			// m_iCurrent is PackageHandler's index of the job that is downloading now.
			objHandler.PauseDownload(PackageHandler.m_iCurrent);
			this.PauseDownload();
			
			Toast.makeText( this, R.string.network_not_match_short, Toast.LENGTH_LONG ).show();
		}
		else
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_DOWNLOADING_PROGRESS, DO NOT pause download" );
		}
	}
	/**
	 * Resuming is allowed from 7, 0 or 13. The download is restarted through the
	 * ACTION_CHECKING_SERVICE broadcast.
	 */
	private void handleResumeDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleResumeDownload() status: " + this.m_utils.status2String( status ) );
		
		if (status == OTAUtils.STATUS_PAUSE_DOWNLOAD ||
				status == OTAUtils.STATUS_NONE ||
				status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD)
		{
			// Resuming restarts the check through ACTION_CHECKING_SERVICE. The status is not
			// STATUS_CHECKING there, so the EXTRA_SENDER set below replaces sender.
			Intent intent = new Intent( "ACTION_CHECKING_SERVICE" );
			// Both background senders are reported as SENDER_CHECK_BACKGROUND. Every other sender
			// is reported as SENDER_PROGRESS_DIALOG.
			if( (this.getSender().compareTo( "SENDER_CHECK_BACKGROUND" ) == 0) || (this.getSender().compareTo( "SENDER_CHECK_FROM_SERVER")==0))
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_CHECK_BACKGROUND" );
			}else
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_PROGRESS_DIALOG" );
			}
			
			this.sendBroadcast( intent );
						
			// Holds the calling thread for one second after the broadcast.
			this.ThreadSleep();
		}else
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_PAUSE_DOWNLOAD, DO NOT resume download" );
		}
	}
	/**
	 * At 13 the firmware download is restarted by broadcast with EXTRA_RESUME. At 16 it moves to
	 * 17, and every busy APK entry resumes from its partial file.
	 */
	private void handleNetworkResumeDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleNetworkResumeDownload() status: " + this.m_utils.status2String( status ) );
		
		if (status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD )
		{
			Intent intent = new Intent( "ACTION_CHECKING_SERVICE" );
			// EXTRA_RESUME makes RefreshFileInfo skip its background notification branch, so a
			// background download that lost its network goes straight back to the storage check
			// and the download.
			intent.putExtra("EXTRA_RESUME", true);
			if( (this.getSender().compareTo( "SENDER_CHECK_BACKGROUND" ) == 0) || (this.getSender().compareTo( "SENDER_CHECK_FROM_SERVER")==0))
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_CHECK_BACKGROUND" );
			}else
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_PROGRESS_DIALOG" );
			}
			
			// Holds the calling thread for one second after the broadcast.
			this.sendBroadcast( intent );
						
			this.ThreadSleep();
		}else if (status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK )
		{
			this.setStatus( OTAUtils.STATUS_APK_NETWORK_RESUME_CHECK );
			// The APK list is told about STATUS_APK_NETWORK_RESUME_CHECK before any job restarts.
			this.syncStatus();
			
			// Defaults for a BUSY entry that lacks a key. Each found entry overwrites them.
			long loffset = 0;
			String strFileID = "";
			String strAPKlabel = "";
			int iorder = 0;
			long lTotalsize = 0;
			// The lock on the static list is held for the whole scan. The download threads are
			// only started inside it, and they run after it is released.
			synchronized(APKWorkStatus)
			{
				for (int i = 0; i < APKWorkStatus.size(); i++)
				{
					DictionaryEntry[] temparray = APKWorkStatus.get(i);
					for (int j = 0; j <temparray.length; j++)
					{
						if (((String)temparray[j].GetKey()).equals("PARAMETER_STATUS"))
						{
							if (temparray[j].GetValue().equals("BUSY") == true)
							{
								// The scan starts at index 1, so index 0 is never read as a
								// parameter. A key missing here keeps the value from an earlier
								// busy entry, or the initial default.
								for (int k = 1; k < temparray.length; k++)
								{
									if(((String)temparray[k].GetKey()).equals("PARAMETER_RESOURCEID"))
									{
										strFileID = temparray[k].GetValue().toString();
									}else if(((String)temparray[k].GetKey()).equals("PARAMETER_APKLABEL"))
									{
										strAPKlabel = temparray[k].GetValue().toString();
									}else if(((String)temparray[k].GetKey()).equals("PARAMETER_ORDER"))
									{
										// A non-numeric order or total size throws
										// NumberFormatException while the APKWorkStatus lock is
										// held.
										iorder = Integer.valueOf(temparray[k].GetValue().toString());
									}else if(((String)temparray[k].GetKey()).equals("PARAMETER_TOTALSIZE"))
									{
										lTotalsize = Long.valueOf(temparray[k].GetValue().toString());
									}
								}
								
								String strFileName = "/cache/upgrade.apk";
								String[] temp = strFileName.split("upgrade");
								// The name is built around "upgrade": "/cache/upgrade.apk" splits
								// into "/cache/" and ".apk", so an entry whose value at index 1 is
								// "3" gives "/cache/upgrade3.apk". It relies on index 1 holding
								// the file's identifier.
								strFileName = temp[0] + "upgrade" + temparray[1].GetValue().toString() + temp[1];
								
								loffset = 0;
								File objFile = new File(strFileName);
								if (objFile.exists())
								{
									// The length of the partial file becomes the resume offset, so
									// the download continues after the bytes already in /cache.
									// With no file, the offset stays 0.
									loffset = objFile.length();
								}
								// Copies are taken for the anonymous Runnable. Each busy entry
								// gets its own thread with its own values.
								String FstrFileID = strFileID;
								long Floffset = loffset;
								int Fiorder = iorder;
								String FstrAPKlabel = strAPKlabel;
								long FlTotalsize = lTotalsize;
								
								Thread checknetworktypeThread = new Thread(new Runnable()
								{
									
									@Override
									public void run()
									{
										RemoteFileControl fileControlforlogin = RemoteFileControl.GetDownloadApkInstance(OTAService.this);
										// The space check runs first. On failure it reports the
										// error and broadcasts a cancel itself, so no download or
										// network check follows.
										if(HaveEnoughSizeforAPKInstall(FstrFileID,Fiorder,FstrAPKlabel,FlTotalsize))
										{
											if(checkNetworkStatusforAPKdownload(FstrFileID, Floffset, Fiorder, FstrAPKlabel, FlTotalsize, true))
											{
												fileControlforlogin.DownloadAPK(FstrFileID, Floffset, Fiorder, FstrAPKlabel,FlTotalsize);
											}
										}
									}
								});
								
								checknetworktypeThread.start();
								
							}
						}
					}
				}
			}
				
		}else 
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_NETWORK_PAUSE_DOWNLOAD, DO NOT resume download" );
		}
	}
	/**
	 * Tells the activity the current status through ACTION_SYNC_STATUS_ACTIVITY.
	 */
	private void syncStatus()
	{
		Log.d( "OTAUpdate", "[OTAService] syncStatus(): " + this.m_utils.status2String( this.getStatus() ) );
		
		Intent intent = new Intent( "ACTION_SYNC_STATUS_ACTIVITY" );
		intent.putExtra( "EXTRA_STATUS", this.getStatus() );
    	this.sendBroadcast( intent );	
	}
	/**
	 * Opens the progress screen only when OTAActivity is not running, with progress and total in
	 * OTAUtils.m_lProgressScale units. blStartDownload is true only on the manual path of
	 * ACTION_START_DOWNLOAD_SERVICE.
	 */
	private void handleDownloadProgressService(boolean blStartDownload)
	{
		
		// When the activity is already alive, nothing is sent from here.
		if( this.m_utils.isOTAActivityAlive( this ) == false )
		{
			Intent objIntent = new Intent(this, OTAActivity.class);
			objIntent.putExtra("EXTRA_ACTION", "ACTION_DOWNLOADING_PROGRESS_ACTIVITY");
			objIntent.putExtra( "EXTRA_PROGRESS", this.currentProgress );
	    	objIntent.putExtra( "EXTRA_TOTALSIZE", this.totalFileSize );
	    		
	    	// EXTRA_STATUS carries the stored status so the screen can tell a prepared download
	    	// from a running one.
	    	objIntent.putExtra( "EXTRA_STATUS", this.getStatus() );
    	    objIntent.putExtra( "EXTRA_START_DOWNLOAD", blStartDownload );
    	    objIntent.putExtra( "EXTRA_SENDER", this.getSender() );
    	    objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	this.startActivity(objIntent);
	    }
	}
	/**
	 * Runs after the storage check when WithoutWarning was not set. Any active network leads to
	 * ACTION_START_DOWNLOAD_SERVICE, and no active network ends the flow with an unable-to-connect
	 * result.
	 */
	private void dataFeeWarning()
	{
		NetworkInfo objCurrent = this.getNetworkType();
		if( objCurrent != null )
		{	
			Log.d( "OTAUpdate", "[OTAService] dataFeeWarning(): network type: " + objCurrent.getType() );
			
			// Both branches send the same broadcast, so only a null NetworkInfo changes the
			// outcome.
			if( objCurrent.getType() != ConnectivityManager.TYPE_WIFI )
			{
				Intent intent = new Intent( "ACTION_START_DOWNLOAD_SERVICE" );
            	this.sendBroadcast( intent );
			}else  // wifi
			{
				Intent intent = new Intent( "ACTION_START_DOWNLOAD_SERVICE" );
            	this.sendBroadcast( intent );
			}
    	}else
    	{
    		Log.d( "OTAUpdate", "[OTAService] dataFeeWarning(): network type: unknown" );

    		// Background checks show no UI here. The result is still written and the service still
    		// stops.
    		if( this.getSender().equals(  "SENDER_CHECK_BACKGROUND" ) ||
    			this.getSender().equals(  "SENDER_CHECK_FROM_SERVER") )
    		{
    		}else
    		{
	    		// activity is not alive, so start it to inform the user; otherwise notify it by broadcast
	    		if (this.m_utils.isOTAActivityAlive( this ) == false )
	    		{
	    			Intent objIntent = new Intent( this, OTAActivity.class );
	    			objIntent.putExtra( "EXTRA_ACTION", "ACTION_UNABLE_TO_CONNECT_ACTIVITY" );
	    	    	objIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    	    	this.startActivity( objIntent );
      			}else 
      			{
      				Intent intent = new Intent( "ACTION_UNABLE_TO_CONNECT_ACTIVITY" );
  					this.sendBroadcast( intent );
      			}
    		}
    		
			// The result is stored and the service stopped for every sender, with or without a
			// screen.
			this.m_utils.writeCheckResultPref(R.string.msg_unable_to_connect_short);
			this.stopService();
    	}
	}
	/**
	 * Marks the download incomplete, sets status 5 and replaces any running download thread before
	 * building the notification.
	 */
	private void afterStartDownload( Intent intent )
	{
    	// Expected extras are SERVER_TYPE, URL, SESSION, ISDELTA, ID, OFFSET and FILENAME. A
    	// missing string reads as null and a missing OFFSET as 0.
    	Bundle objInput = intent.getExtras();
    	// The completed flag is cleared at once, so an interrupted download is never left marked
    	// complete.
    	this.m_utils.writeSharedPref( "KEY_DOWNLOADED_COMPLETE", false );
    	
    	this.setStatus( OTAUtils.STATUS_DOWNLOADING_PROGRESS );
       	this.syncStatus();
       	
       	//////////////////////////////////////////////////////////////////
    	// change to the progressbar style

       	// for custom notification
       	this.expandedView  = new RemoteViews( "com.melrolia.OTAUpdate", R.layout.status_bar_ongoing_event_progress_bar );
       	// A fresh notification and layout for every start, so nothing from an earlier download is
       	// carried over.
       	this.mNotification = new Notification();
    	
    	//////////////////////////////////////////////////////////////////
    
		this.RemoveStatusInterface( this );
		
		// m_thread is static, so a download started by an earlier service instance is also stopped
		// here.
		if( m_thread != null )
    	{
    		m_thread.StopDownload();
    		m_thread.interrupt();
    		// Thread.stop() is called only below API level 14. From 14 on, the thread is only
    		// asked to stop and is interrupted.
    		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    		{
    			m_thread.stop();
    		}
    		m_thread = null; //clean up
    	}
    	 // The thread comes from DownloadThread.GetInstance for the given SERVER_TYPE.
    	 m_thread = DownloadThread.GetInstance( objInput.getString( "SERVER_TYPE" ) );
         // The thread receives the shared listener list. AddStatusInterface below hands it over
         // again after adding this service.
         m_thread.SetStatusInterface( m_aryDownloadStatus );
         m_thread.SetContext( this );
         m_thread.SetWebService( objInput.getString( "URL" ), objInput.getString( "SESSION" ) );
         // ISDELTA, ID, OFFSET and FILENAME describe the file and where to continue in it.
         m_thread.Download( objInput.getBoolean( "ISDELTA" ), 
        					objInput.getString( "ID" ), 
        					objInput.getLong( "OFFSET" ),
        					objInput.getString( "FILENAME" ) );
         
         // Paired with the removal above, so the service is registered for status callbacks again
         // only after the new thread has started.
         this.AddStatusInterface( this );
         
    	// Status Bar
         this.initStatusBar();
	}
	/**
	 * Starts an APK download only for an ID listed in APKWorkStatus, replacing any running APK
	 * thread.
	 */
	private void afterStartDownloadAPK( Intent intent )
	{
		// Expected extras are ID, URL, SESSION, OFFSET, order, APKlabel and totalsize.
		Bundle objInput = intent.getExtras();
		boolean blInAPKWorkStatus = false;
		// The list is read under its own lock, as in handleNetworkResumeDownload.
		synchronized(APKWorkStatus  )
		{
			for (int i = 0; i < APKWorkStatus.size(); i++)
			{
				DictionaryEntry[] aryCheckArray = APKWorkStatus.get(i);
			
				for (int k = 0; k <aryCheckArray.length; k++)
				{
					if(((String)aryCheckArray[k].GetKey()).equals("PARAMETER_RESOURCEID"))
					{
						if (aryCheckArray[k].GetValue().toString().equals(objInput.getString("ID")))
						{
							blInAPKWorkStatus = true;
						}
					}
				}
			}
		}
		// The start request is ignored unless its ID is already listed in APKWorkStatus. In that
		// case the status stays unchanged.
		if (blInAPKWorkStatus == false)
		{
			Log.d( "OTAUpdate", "[OTAService] afterStartDownloadAPK is false" );
			return;
		}
    	// Shares the completed flag with the system image, which is cleared for every APK start as
    	// well.
    	this.m_utils.writeSharedPref( "KEY_DOWNLOADED_COMPLETE", false );
		//////////////////////////////////////////////////////////////////
    	// change to the progressbar style
    	
    	// for custom notification
    	this.expandedView  = new RemoteViews( "com.melrolia.OTAUpdate", R.layout.status_bar_ongoing_event_progress_bar );
    	this.mNotification = new Notification();

		// Both listeners come off, and only PackageHandler is added back below, so APK progress
		// goes to PackageHandler and not to this service's UpdateProgress.
		this.RemoveStatusInterfaceforAPK( this );
		this.RemoveStatusInterfaceforAPK( PackageHandler.GetInstance(this) );
		
		// A running APK thread is stopped before a new one is created, so only one APK download
		// runs through this field.
		if( m_APKthread != null )
    	{
    		m_APKthread.StopDownload();
    		m_APKthread.interrupt();
    		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH )
    		{
    			m_APKthread.stop();
    		}
    		m_APKthread = null; //clean up
    	}
		this.AddStatusInterfaceforAPK(PackageHandler.GetInstance(this));
        	
    	// The network type in use at start is recorded in the static field. It is -1 when there is
    	// no active network.
    	NetworkInfo objCurrent = this.getNetworkType();
    	if( objCurrent != null )
    	{
    		OTAService.m_iUsedNetworkType = objCurrent.getType();
    	}else
    	{
    		OTAService.m_iUsedNetworkType = -1;
    	}
    	 // A new thread object for every APK start, so no state is carried over from the previous
    	 // job.
    	 m_APKthread = new DownloadAPKThread();
    	 m_APKthread.SetStatusInterface( m_aryDownloadStatus );
         m_APKthread.SetContext( this );
         m_APKthread.SetWebService( objInput.getString( "URL" ), objInput.getString( "SESSION" ) );
         // order and APKlabel identify the row in the APK list, and totalsize the bar's maximum.
         m_APKthread.Download( objInput.getString( "ID" ), 
        		               objInput.getLong( "OFFSET" ),
        		               objInput.getInt("order"),
        		               objInput.getString("APKlabel"),
        		               objInput.getLong("totalsize") );
         // Status 15 is set only after the APK thread has been handed its work.
         this.setStatus( OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS );
  		 this.syncStatus();
	}

    /**
     * Returns true only when a network is connected and matches the allowed type. On a resume
     * without a connection it records status 16 and syncs without a failure broadcast. Every other
     * failure marks the APK at iorder as failed and broadcasts a cancel carrying its id, size and
     * label.
     */
    private boolean checkNetworkStatusforAPKdownload (String strFileID, long loffset, int iorder, String APKlabel, long lTotalsize, boolean blfromResume) {
        Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload() start");
        boolean NetworkOK = false;

        // isNetworkMatch sleeps at least one second, so this check always costs that much on the
        // download thread.
        if (checkIfNetworkConnected() && isNetworkMatch()) {
            Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload():NetworkConnected&&NetworkMatch");
            NetworkOK = true;
        } else if (!checkIfNetworkConnected()) {

            // The connection is tested again here to tell which test failed. Example: in
            // Wi-Fi-only mode on mobile data the device is connected but not matched, so the last
            // branch runs.
            if (blfromResume) {
                Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload():from NetworkResume but checkIfNetworkConnected() false");
                setStatus(OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK);
                syncStatus();
            } else {
                Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload(): checkIfNetworkConnected() false");
                // A new job fails with unable-to-connect and is cancelled. A resumed job only
                // waits for the network.
                PackageHandler.GetInstance(this).DownloadFail(iorder, R.string.msg_unable_to_connect_short);

                if (!m_utils.isOTAActivityAlive(this)) {
                    Intent in = new Intent(this, OTAActivity.class);
                    in.putExtra("EXTRA_ACTION", "ACTION_UNABLE_TO_CONNECT_ACTIVITY");
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                } else {
                    Intent in = new Intent("ACTION_UNABLE_TO_CONNECT_ACTIVITY");
                    sendBroadcast(in);
                }

                Intent i = new Intent("ACTION_APK_CANCEL_SERVICE");
                i.putExtra("EXTRA_INDEX", iorder);
                i.putExtra("EXTRA_APK_ID", strFileID);
                i.putExtra("EXTRA_APK_SIZE", lTotalsize);
                i.putExtra("EXTRA_APK_LABEL", APKlabel);
                // Marked as a network error so that APKcancel skips PackageHandler.Cancelled,
                // since DownloadFail already showed this failure.
                i.putExtra("REASON_NETWORKERROR", true);
                sendBroadcast(i);
            }
        } else {
            Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload(): isNetworkMatch() false");
    		// The network is up but not allowed, for example mobile data in Wi-Fi-only mode.
    		PackageHandler.GetInstance(this).DownloadFail(iorder, R.string.network_not_match_short);
            Intent i = new Intent("ACTION_APK_CANCEL_SERVICE");
            i.putExtra("EXTRA_INDEX", iorder);
            i.putExtra("EXTRA_APK_ID", strFileID);
            i.putExtra("EXTRA_APK_SIZE", lTotalsize);
            i.putExtra("EXTRA_APK_LABEL", APKlabel);
            i.putExtra("REASON_NETWORKERROR", true);
            sendBroadcast(i);
        }
        return NetworkOK;
    }

    /**
     * Clears notifications 3 and 4 before posting a placeholder under id 1, which initStatusBar
     * later replaces.
     */
    private void initStartDownlaodStatusBar() {

        // The found and ready notices are cleared so only the download notice remains.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);
        mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
        Notification nc = new Notification();
        nc.icon = R.drawable.stat_sys_download_done;
        // FLAG_ONGOING_EVENT keeps the notice from being swiped away while the download is
        // prepared.
        nc.flags |= Notification.FLAG_ONGOING_EVENT;

        CharSequence contentTitle = getText(R.string.header_starting_to_download_file);
        CharSequence contentText = getText(R.string.please_wait);
        Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");
        // Tapping broadcasts ACTION_DOWNLOADING_PROGRESS_SERVICE, which opens the progress screen
        // when OTAActivity is not running.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, OTAUtils.ACTION_DOWNLOADING_PROGRESS_SERVICE_INDEX, i, 0);
        nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(OTAUtils.NOTIFICATION_ID, nc);
    }

    /**
     * Requires mNotification and expandedView to be non-null. The title uses the external version
     * when it is non-empty, otherwise the file version.
     */
    private void initStatusBar() {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotification.icon = R.drawable.stat_sys_download_done;
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        StringBuilder title = new StringBuilder();
        // GetExternalVersion must not be null, since equals is called on it.
        if (!m_objFileControl.GetExternalVersion().equals("")) {
            title.append(getText(R.string.new_app_name) + " " + m_objFileControl.GetExternalVersion());
        } else {
            title.append(getText(R.string.new_app_name) + " " + m_objFileControl.GetFileVersion());
        }

        expandedView.setTextViewText(R.id.title, title);
        // false gives a determinate bar showing currentProgress out of totalFileSize units.
        expandedView.setProgressBar(R.id.progress_bar, totalFileSize, currentProgress, false);
        // With totalFileSize 0 the float division gives NaN, which Math.round turns into 0, so the
        // text reads "0%". 512 of 2048 reads "25%".
        expandedView.setTextViewText(R.id.progress_text, Math.round(((float)currentProgress / (float)totalFileSize) * 100) + "%");
        expandedView.setImageViewResource(R.id.appIcon, R.drawable.stat_sys_download_done);
        mNotification.contentView = expandedView;

        Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");
        mNotification.contentIntent = PendingIntent.getBroadcast(this, OTAUtils.ACTION_DOWNLOADING_PROGRESS_SERVICE_INDEX, i, 0);
        mNotificationManager.notify(OTAUtils.NOTIFICATION_ID, mNotification);
    }

    /**
     * Progress callback from a download thread. The notification is redrawn only when the rounded
     * percent changes or is still 0, but the activity broadcast goes out on every call. With
     * totalFileSize 1000 and iCurrent 4 the percent rounds to 0, so the notification is redrawn
     * each time.
     */
    @Override
    public void UpdateProgress(int iCurrent) {

        Log.d("OTAUpdate", "[OTAService] UpdateProgress() in DownloadService. iCurrent: " + iCurrent);

        icurrent = iCurrent;
        // The percent is computed in float. 300 of 1200 units gives 25.
        int iNewPercent = Math.round(((float)iCurrent / (float)totalFileSize) * 100);
        if (OldPercent != iNewPercent || OldPercent == 0) {
            mNotification.icon = R.drawable.stat_sys_download;

            // mNotification and expandedView must already be set here; only mNotificationManager
            // is null-checked.
            expandedView.setProgressBar(R.id.progress_bar, totalFileSize, iCurrent, false);
            expandedView.setTextViewText(R.id.progress_text, iNewPercent + "%");
            mNotification.contentView = expandedView;
            if (mNotificationManager != null) {
                mNotificationManager.notify(OTAUtils.NOTIFICATION_ID, mNotification);
            }
        }
        // Updated on every call, including calls that did not redraw.
        OldPercent = iNewPercent;
        currentProgress = iCurrent;
        // The activity receives every raw value, so its bar moves even when the notice is not
        // redrawn.
        Intent in = new Intent("ACTION_UPDATE_DOWNLOADING_PROGRESS_ACTIVITY");
        in.putExtra("EXTRA_PROGRESS", currentProgress);
        sendBroadcast(in);
    }

    /**
     * Listeners are removed before each thread is stopped so that no callbacks arrive while it
     * winds down. Unlike StopDownload, this leaves the notification and the stored status
     * untouched.
     */
    public void PauseDownload() {

        RemoveStatusInterface(this);

        if (null != m_thread) {
            Log.d("OTAUpdate", "[OTAService] m_thread.StopDownload()");
            m_thread.StopDownload();
            // A local reference is kept so the field can be cleared after interrupting.
            Thread tmp = m_thread;
            tmp.interrupt();
            // Thread.stop is only called on releases before Ice Cream Sandwich; newer ones rely on
            // StopDownload and interrupt.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tmp.stop();
            }
            m_thread = null;
        }

        // The PackageHandler listener is removed too, so no APK callbacks reach it after the
        // pause.
        RemoveStatusInterfaceforAPK(this);
        RemoveStatusInterfaceforAPK(PackageHandler.GetInstance(this));

        if (null != m_APKthread) {
            Log.d("OTAUpdate", "[OTAService] m_APKthread.StopDownload()");
            m_APKthread.StopDownload();
            Thread tmp = m_APKthread;
            tmp.interrupt();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tmp.stop();
            }
            m_APKthread = null;
        }
    }

    /**
     * Stops only the image thread; an APK download keeps running. It then resets the status to 0
     * and stops the service.
     */
    public void StopDownload() {

        if (mNotificationManager != null) {
            mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
        }

        RemoveStatusInterface(this);

        if (null != m_thread) {
            m_thread.StopDownload();
            Thread tmp = m_thread;
            tmp.interrupt();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                tmp.stop();
            }
            m_thread = null;
        }

        setStatus(OTAUtils.STATUS_NONE);
        stopService();
    }

    /**
     * Only the APK thread receives the list again. The image thread is updated by
     * AddStatusInterface and RemoveStatusInterface.
     */
    public void AddStatusInterfaceforAPK(IDownloadStatus objStatus) {
        m_aryDownloadStatus.add(objStatus);

        if (null != m_APKthread) {
            m_APKthread.SetStatusInterface(m_aryDownloadStatus);
        }
    }

    /**
     * No duplicate check: adding twice registers the listener twice, and each remove call drops
     * only one entry.
     */
    public void AddStatusInterface(IDownloadStatus objStatus) {
        // Only the image thread receives the list again. The APK thread is updated by the
        // ...forAPK variants.
        m_aryDownloadStatus.add(objStatus);

        if (null != m_thread) {
            m_thread.SetStatusInterface(m_aryDownloadStatus);
        }
    }

    public void RemoveStatusInterfaceforAPK(IDownloadStatus objStatus) {
        // List.remove drops the first equal entry and returns false when there is none, so
        // removing an absent listener does nothing.
        m_aryDownloadStatus.remove(objStatus);

        if (null != m_APKthread) {
            m_APKthread.SetStatusInterface(m_aryDownloadStatus);
        }
    }

    public void RemoveStatusInterface(IDownloadStatus objStatus) {
        m_aryDownloadStatus.remove(objStatus);

        if (null != m_thread) {
            m_thread.SetStatusInterface(m_aryDownloadStatus);
        }
    }

    /**
     * Synchronized on the service instance, together with getStatus().
     */
    private synchronized void setStatus(int status) {
        // Stored in preferences under "status", so the value outlives the process. Both accessors
        // lock this service, the same monitor as the synchronized queue methods and
        // isNetworkMatch.
        m_utils.writeSharedPref("status", status);
    }

    private synchronized int getStatus() {
        // Read through OTAUtils each time, so a status written by another component is seen at
        // once.
        return m_utils.GetStatus();
    }

    /**
     * A network counts as connected only when the active network info is non-null, connected and
     * available.
     */
    private boolean checkIfNetworkConnected() {
        // Asks for the active network only, whatever its type.
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean result = true;

        if (null == info) {
            Log.d("OTAUpdate", "[OTAService] checkIfNetworkConnected() network info is null");
            result = false;
        } else if (!info.isConnected()) {
            Log.d("OTAUpdate", "[OTAService] checkIfNetworkConnected() network is not connected");
            result = false;
        } else if (!info.isAvailable()) {
            Log.d("OTAUpdate", "[OTAService] checkIfNetworkConnected() network is not available");
            result = false;
        }

        return result;
    }

    /**
     * Returns the active NetworkInfo rather than a type, or null when no network is active.
     * Callers read getType from it.
     */
    private NetworkInfo getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    /**
     * Runs on the worker thread started by ACTION_DETERMINE_STORAGE_SERVICE, so the storage checks
     * run off the main thread.
     */
    private void determineStorage(boolean blWithoutWarning) {
        int storage = OTAUtils.STORAGE_SDCARD;

        switch (storage) {
        case OTAUtils.STORAGE_SDCARD:
            checkExternalStorage(blWithoutWarning);
            break;
        case OTAUtils.STORAGE_CACHE:
            Intent i = new Intent("ACTION_DATA_FEE_WARNING_SERVICE");
            sendBroadcast(i);
            break;
        default:
            Log.e("OTAUpdate", "[OTAService] determineStorage()."
                    + " abnormal storage: " + storage + ". DO SOMETHING");
            break;
        }
    }

    /**
     * Checks for storage first, then free space. GetRequiredSize() must parse as a long or this
     * throws. Both failures record the result and stop the service. Background and server checks
     * get a status bar reminder; otherwise the activity is started or, if it is alive, notified by
     * broadcast.
     */
    private void checkExternalStorage(boolean blWithoutWarning) {
        if (!m_utils
                .hasExternalStorage(true, false, Long.parseLong(m_objFileControl.GetRequiredSize()))) {
            if (getSender().equals("SENDER_CHECK_BACKGROUND")
                    || getSender().equals("SENDER_CHECK_FROM_SERVER")) {
                // Background checks get the update-available-but-failed notice with this message
                // when the status is STATUS_NONE or STATUS_CHECKING, because blFromRemind false
                // posts it whatever the force-install mode.
                initRemindUpdateAvailableStatusBar(R.string.msg_no_sd_card_short, false);
            } else {
                if (!m_utils.isOTAActivityAlive(this)) {
                    Intent i = new Intent(OTAService.this, OTAActivity.class);
                    i.putExtra("EXTRA_ACTION", "ACTION_NO_SD_CARD_ACTIVITY");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Intent i = new Intent("ACTION_NO_SD_CARD_ACTIVITY");
                    sendBroadcast(i);
                }
            }
            // The result is stored and the service stopped for every sender.
            m_utils.writeCheckResultPref(R.string.msg_no_sd_card_short);
            stopService();
        } else if (!m_utils.hasEnoughAvailableSize(m_objFileControl.GetFileMustUpdate(), m_objFileControl.GetFileIsDelta(), Long.parseLong(m_objFileControl.GetRequiredSize()))) {
            if (getSender().equals("SENDER_CHECK_BACKGROUND")
                    || getSender().equals("SENDER_CHECK_FROM_SERVER")) {
                initRemindUpdateAvailableStatusBar(R.string.msg_no_available_size_card_short,
                        false);
            } else {
                if (!m_utils.isOTAActivityAlive(this)) {
                    Intent i = new Intent(OTAService.this, OTAActivity.class);
                    i.putExtra("EXTRA_ACTION",
                            "ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY");
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Intent i = new Intent("ACTION_NO_ENOUGH_AVAILABLE_SIZE_ACTIVITY");
                    sendBroadcast(i);
                }
            }
            m_utils.writeCheckResultPref(R.string.msg_no_available_size_card_short);
            stopService();
        } else {
            // With enough space, this either starts the download directly or asks for the data fee
            // warning first.
            if (blWithoutWarning) {
                Intent i = new Intent("ACTION_START_DOWNLOAD_SERVICE");
                sendBroadcast(i);
            } else {
                Intent i = new Intent("ACTION_DATA_FEE_WARNING_SERVICE");
                sendBroadcast(i);
            }
        }
    }

    /**
     * Sorts the local state into three cases. Completed: the device version differs from the
     * requested one, is the latest, and the download finished. Failed: the device version equals
     * the requested one, is not the latest, and the download finished. Anything else gets the
     * after-boot cleanup below. Returns true only for the first two cases.
     */
    private boolean handleActionCheckingLocalService(final Intent inIntent) {
        // The three cases are tested in order, and only the first two change the return value.
        Log.d("OTAUpdate", "[OTAService] Check local file");

        final DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(this);

        boolean Handled = false;

        // Example: requested version "100" with the device now at "101", the latest, and the
        // download complete gives the completed case. A device still at "100" that is not the
        // latest, with the download complete, gives the failed case.
        if (!objDeviceInfo.GetVersion().equals(m_objFileControl.GetReqVersion()) && m_utils.isLatestVersion(objDeviceInfo.GetVersion(), false, objDeviceInfo.GetSubVersion()) && m_utils.isDownloadComplete()) {
            // Upgrade complete
            if (m_utils.GetFromAPKVersion().equals("")) {
                // The Wi-Fi sleep policy is put back from NEVER to the default only when no
                // from-APK version is recorded and the device is not Wi-Fi only.
                int iWifiPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 0);
                if (iWifiPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER && m_utils.IsWiFiOnly(this) == false) {
                    if (Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT)) {
                        Log.i("OTAUpdate", "[OTAService] handleActionCheckingLocalService() rollback wifi to " + wifiPolicy2String(Settings.System.WIFI_SLEEP_POLICY_DEFAULT) + " SUCCESS");
                    } else {
                        Log.i("OTAUpdate", "[OTAService] handleActionCheckingLocalService() rollback wifi to " + wifiPolicy2String(Settings.System.WIFI_SLEEP_POLICY_DEFAULT) + " FAIL");
                    }
                }
            }

            // Telling IAutorun services about the upgrade can wait up to two seconds for each
            // bind, so it runs on its own thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.d("OTAUpdate", "APKPostImageUpgrade Start");
                    APKPostImageUpgrade();
                }
            }).start();

            // Posts the upgrade-complete notice, which stops the service when tapped.
            createUpgradeCompleteinStatusBar();
            m_utils.writeCheckResultPref(R.string.update_complete_short);
            // The remote check interval is reset to "0" after an upgrade.
            m_utils.SetRemoteCheckInterval("0");

            // Needs GetVersionWithoutCDA() to have at least one character, otherwise substring(0,
            // 1) throws. Image "X", version "123" and sub-version "4" give "X_1_23_4".
            String strVersionforBlackBox = objDeviceInfo.GetImageID() + "_"
                    + objDeviceInfo.GetVersionWithoutCDA().substring(0, 1) + "_"
                    + objDeviceInfo.GetVersionWithoutCDA().substring(1) + "_"
                    + objDeviceInfo.GetSubVersion();

            // Log.fih only exists on some builds, so it is looked up by reflection
            try {
                // Any exception from the lookup or the call is swallowed, so the upgrade handling
                // continues without the log line.
                Method methodWriteFIHKernel = Log.class
                        .getMethod("fih", new Class[] {
                                String.class, String.class});
                methodWriteFIHKernel.invoke(null, "OTAUpdate::UPD", "1::" + strVersionforBlackBox);
            } catch (Exception e1) {
            }

            // The completion report is sent on its own thread, so the network call does not hold
            // the caller.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Falls back to the serial number when the device id is null or empty.
                    String strDeviceID = objDeviceInfo.GetDeviceID();
                    if (strDeviceID == null || strDeviceID.equals("")) {
                        strDeviceID = objDeviceInfo.GetSerialNumber();
                    }

                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    String strTime = dateFormat.format(System.currentTimeMillis());

                    // Error code 0 with STATUS_UPGRADE_COMPLETE reports the upgrade as finished.
                    m_objFileControl.SendReport(strDeviceID, objDeviceInfo.GetInternalModel(),
                            objDeviceInfo.GetImageID(), objDeviceInfo.GetVersion(),
                            m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(), 0,
                            OTAUtils.STATUS_UPGRADE_COMPLETE, false, true, strTime);
                }
            }).start();

            // The report thread is never joined. This pause is the only step between starting it
            // and ClearFileInfo() below.
            ThreadSleep();

            boolean blAfterBoot = inIntent.getBooleanExtra("AfterBoot", false);
            if (blAfterBoot) {
                // AutoTester receives a success report only after a boot.
                AutoTester.GetInstance(this).CreateReport(true, getString(R.string.update_complete_short));
            }

            // The return value is ignored. The call runs here only for its effect with
            // blAfterBoot.
            m_utils.hasExternalStorage(true, blAfterBoot, Long.parseLong(m_objFileControl.GetRequiredSize()));

            Intent i1= new Intent("android.intent.action.OTA.UPDATE_AFTER_UPGRADE");
            sendBroadcast(i1);

            // This also clears the stored versions and calls stopService. stopSelf does not end
            // this call, so ClearFileInfo and the upload thread below still run.
            handleDeleteUpdateFileService();

            // The file control forgets the installed file, so the next check starts clean.
            m_objFileControl.ClearFileInfo();

            // send package information and remember whether it was sent
            new Thread(new Runnable() {
                // When offline, HaveSended is first written false, but SendPackageInfo() is still
                // tried. Its result decides the final value.
                @Override
                public void run() {
                    ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connManager.getActiveNetworkInfo();
                    if(null == info || !info.isConnected() || !info.isAvailable()) {
                        SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", Context.MODE_PRIVATE);
                        PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
                    }

                    if(m_objFileControl.SendPackageInfo() == true) {
                        SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", Context.MODE_PRIVATE);
                        PackageInfoSharedPreferences.edit().putBoolean("HaveSended", true).commit();
                    } else {
                        SharedPreferences PackageInfoSharedPreferences = getSharedPreferences("PackageInfo", Context.MODE_PRIVATE);
                        PackageInfoSharedPreferences.edit().putBoolean("HaveSended", false).commit();
                    }
                }
            }).start();

            Handled = true;
        } else if (objDeviceInfo.GetVersion().equals(m_objFileControl.GetReqVersion()) && !m_utils.isLatestVersion(objDeviceInfo.GetVersion(), false, objDeviceInfo.GetSubVersion()) && m_utils.isDownloadComplete()) {
            // Upgrade fail
            SharedPreferences rebootbyUpdateSharedPreferences = getSharedPreferences("RebootbyUpdate", Context.MODE_PRIVATE);
            // A failure report is sent only when this flag is set. The flag is removed afterwards
            // either way, so each set flag produces at most one report.
            boolean blRebootByUpdate = rebootbyUpdateSharedPreferences.getBoolean("rebootbyupdate", false);
            // The flag is read here and removed after the report, whatever its value.
            Log.d("OTAUpdate", "blRebootByUpdate:" + blRebootByUpdate);
            if (blRebootByUpdate == true) {
                // Captured for the report thread, which looks up the failure string ID by name.
                final String strpackagename = getPackageName();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String strDeviceID = objDeviceInfo.GetDeviceID();
                        if (strDeviceID == null || strDeviceID.equals("")) {
                            strDeviceID = objDeviceInfo.GetSerialNumber();
                        }

                        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        String strTime = dateFormat.format(System.currentTimeMillis());


                        // getIdentifier returns 0 when no string named upgrade_fail exists, and
                        // that 0 is then sent as the error code.
                        m_objFileControl.SendReport(strDeviceID, objDeviceInfo.GetInternalModel(),
                                objDeviceInfo.GetImageID(), objDeviceInfo.GetVersion(),
                                m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(),
                                getResources().getIdentifier("upgrade_fail", "string", strpackagename),
                                OTAUtils.STATUS_UPGRADE_COMPLETE, false, true, strTime);
                    }
                }).start();
                // One second before the flag is removed and the flow goes on.
                ThreadSleep();
            }
            rebootbyUpdateSharedPreferences.edit().remove("rebootbyupdate").commit();

            boolean blAfterBoot = inIntent.getBooleanExtra("AfterBoot", false);
            if (blAfterBoot) {
                AutoTester.GetInstance(this).CreateReport(false, getString(R.string.header_install_system_software_update));
            }

            // Sending ACTION_DOWNLOAD_COMPLETE_SERVICE offers the package again, since it is still
            // present. AfterBoot is forwarded so no screen opens after a boot.
            Intent i1 = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
            i1.putExtra("AfterBoot", blAfterBoot);
            sendBroadcast(i1);
            Handled = true;
        } else {
            boolean blAfterBoot = inIntent.getBooleanExtra("AfterBoot", false);
            Log.d("OTAUpdate", "[OTAService] blAfterBoot:" + blAfterBoot);
            // After a boot with a pending requested version, a version mismatch discards all
            // downloaded image and APK data. A match sends a reminder only when force install is
            // not -1 or the last error is one of the two listed messages.
            if (blAfterBoot && !(m_objFileControl.GetReqVersion().equals("")) ) {
                // A different version means the stored file no longer applies, so the image and
                // APK data are removed and the package deleted.
                if (!m_objFileControl.GetReqVersion().equals(objDeviceInfo.GetVersion())) {
                    m_objFileControl.ClearFileInfo();
                    PackageHandler.RemoveAPKData(this);
                    PackageHandler.RemoveAPKScreenshot(this);
                    handleDeleteUpdateFileService();
                } else {
                    int iFailMessage = m_utils.getLastError();
                    // -1 means no forced install.
                    if (m_objFileControl.GetFileForceInstall() != -1) {
                        Intent i1 = new Intent("ACTION_REMIND_SERVICE");
                        i1.putExtra("FailMessage", iFailMessage);
                        Log.d("OTAUpdate", "[OTAService] sendBroadcast()");
                        sendBroadcast(i1);
                    } else if (iFailMessage == R.string.query_sw_incorrect || iFailMessage == R.string.no_update_available) {
                        Intent i1 = new Intent("ACTION_REMIND_SERVICE");
                        i1.putExtra("FailMessage", iFailMessage);
                        Log.d("OTAUpdate", "[OTAService] sendBroadcast()");
                        sendBroadcast(i1);
                    }
                }
            }
        }
        return Handled;
    }


	/**
	 * Runs once the download completes. It hides the progress UI, shows the verify notification
	 * and verifies on a separate thread, reporting the result to the server in both cases.
	 */
	@Override
	public void DownloadComplete() {
		// Dismiss the download progress notification
		if(mNotificationManager != null)
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		
		// The downloading dialog is dismissed before verifying starts.
		Intent i = new Intent("ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY");
		this.sendBroadcast(i);
		// One second for the dialog to close before the verify notice replaces the progress
		// notice.
		ThreadSleep();
		initVerifyStatusBar();
		// Start verify thread
		Thread verifyThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The verify thread waits one second before setting the status and checking the
				// file.
				ThreadSleep();
				// Status: verifying
				setStatus(OTAUtils.STATUS_VERIFYING_FILE);
				//////////////////////////Verify begin//////////////////////////								
				boolean verifyResult = verifyDownloadedFile();
				// Falls back to the serial number when the device ID is null or empty.
				m_objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
				// m_objDeviceInfo is fetched again on the worker thread before the report.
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
					// SendReport keeps the report for a later resend when it cannot log in
					m_objFileControl.SendReport(strDeviceID, m_objDeviceInfo.GetInternalModel(), m_objDeviceInfo.GetImageID(), m_objDeviceInfo.GetVersion(), m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(), R.string.msg_verify_fail_short, getStatus(), false, true, strTime);	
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

		// Connectivity is read before the status, and both are passed on with the next step as
		// EXTRA_INTERNET and NetworkInfo.
		boolean hasInternet = checkIfNetworkConnected();
		NetworkInfo info = getNetworkType();


		int iStatus = getStatus();
		// Status 1: checking
		if (iStatus != OTAUtils.STATUS_CHECKING) {
			// Sender and resume flag are taken from the intent only when no check is running, so a
			// request during status 1 keeps the running check's sender. getExtras() must be
			// non-null here.
			sender = inIntent.getExtras().getString("EXTRA_SENDER");
			resume = inIntent.getExtras().getBoolean("EXTRA_RESUME", false);
			// The found and ready notices are cleared because the new check decides what to show.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);
			mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);

		}


		Log.d("OTAUpdate", "[OTAService] hasInternet: " + hasInternet +
				". Sender: " + sender);
		// Covers 0, 1 and any negative status, so a request arriving during status 1 restarts the
		// flow from 0.
		if (iStatus <= OTAUtils.STATUS_CHECKING) {        	
			// Reset to the initial status
			setStatus(OTAUtils.STATUS_NONE);

			// Re-read after the reset so the EXTRA_STATUS sent below carries the reset value.
			iStatus = getStatus();
			// Always reset DownloadedCompleteFlag when check update
			m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", false);
			// The sender was just replaced from the intent, unless a check was already running.
			if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
				// Cleared for manual checks. While it is null, handleActionPostCheckingService
				// sends no progress broadcast and DownloadComplete cancels no notification.
				mNotificationManager = null;
				if (!m_utils.isOTAActivityAlive(OTAService.this)) {					
					Intent i = new Intent(this, OTAActivity.class);
					// A manual check shows the data fee warning screen with the status and the
					// network details.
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
				// SWID is the software ID the server push asked for. CheckForUpdate receives it
				// instead of "".
				final String strSWID = inIntent.getExtras().getString("SWID");
				m_utils.writeCheckingTime();
				Thread t = new Thread(new Runnable() {
					public void run() {
						m_objFileControl.CheckForUpdate(strSWID);
					}
				});
				// Status goes to 1 before the worker starts, so a request that arrives meanwhile
				// sees a running check.
				setStatus(OTAUtils.STATUS_CHECKING);
				t.start();
			} else {
				// Background and other senders skip the warning screen and go to the post-check
				// step with STATUS_NONE.
				Intent i = new Intent("ACTION_POST_CHECKING_SERVICE");
				i.putExtra("EXTRA_STATUS", iStatus);
				i.putExtra("EXTRA_INTERNET", hasInternet);
				i.putExtra("NetworkInfo", info);
				sendBroadcast(i);
			}
		} else if (iStatus == OTAUtils.STATUS_SYSTEM_UPDATE_AVAILABLE) {
			// A prepared download only reopens the progress screen, like a running one below.
			Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");			
			sendBroadcast(i);
		} else if (iStatus == OTAUtils.STATUS_DOWNLOADING_PROGRESS) {
			Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");			
			sendBroadcast(i);
		} else if (iStatus == OTAUtils.STATUS_READY_TO_INSTALL) {
			//Verify the downloaded file again to make sure.
			//If verify fail, re-check for update again.
			if(!RecoveryControl.CheckDownloadedFile(this, m_objFileControl.GetFileIsDelta(), 
					m_utils.GetExpectedFileSize(), m_objFileControl.GetFileIsnb0())) {
				// Resetting to 0 before re-broadcasting makes the next ACTION_CHECKING_SERVICE
				// pass take the status <= 1 branch and start a fresh check.
				setStatus(OTAUtils.STATUS_NONE);
				// The sender is kept for the fresh check, unless the copied extras carry another
				// one.
				Intent i = new Intent("ACTION_CHECKING_SERVICE");
				i.putExtra("EXTRA_SENDER", getSender());
				//Copy intent's extras to the next intent
				Bundle objExtras = inIntent.getExtras();
				// Extras are copied after EXTRA_SENDER is set, so an EXTRA_SENDER already in the
				// incoming intent overwrites it.
				i.putExtras(objExtras);
				sendBroadcast(i);
			} else {
				// The file is still valid, so the check time is recorded and the install is
				// offered again.
				m_utils.writeCheckingTime();
				Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
				sendBroadcast(i);
			}			
		} else if (iStatus == OTAUtils.STATUS_PAUSE_DOWNLOAD ||
				iStatus == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD ||
				iStatus == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS ||
				iStatus == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK ||
				iStatus == OTAUtils.STATUS_APK_NETWORK_RESUME_CHECK) {
			// For a manual request, statuses 15 to 17 open APKActivity, while 7 and 13 re-announce
			// progress.
			if (getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
				// These three statuses belong to APK downloads, which are shown in APKActivity.
				if (iStatus == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS ||
						iStatus == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK ||
						iStatus == OTAUtils.STATUS_APK_NETWORK_RESUME_CHECK) {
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
				if (iStatus == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS ||
						iStatus == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK ||
						iStatus == OTAUtils.STATUS_APK_NETWORK_RESUME_CHECK) {
					// Statuses 15 to 17 from other senders only record the checking time; no new
					// check is started.
					m_utils.writeCheckingTime();
				} else {
					// Paused image downloads with a non-manual sender are checked again on the
					// server when the network allows.
					if(hasInternet) {
						Log.d("OTAUpdate", "[OTAService] before CheckForUpdate(). status: " +  m_utils.status2String(iStatus));                        
						m_utils.writeCheckingTime();
						Thread t = new Thread(new Runnable() {
							public void run() {
								m_objFileControl.CheckForUpdate("");
							}
						});
						setStatus(OTAUtils.STATUS_CHECKING);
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
		} else if(iStatus == OTAUtils.STATUS_VERIFYING_FILE) {
			//Re-enter, show verify screen
			if (m_utils.isOTAActivityAlive(OTAService.this)) {
				// A running OTAActivity is told by broadcast. Otherwise it is started on the
				// verify screen.
				Intent i = new Intent("ACTION_VERIFY_FILE_ACTIVITY");
				sendBroadcast(i);
			} else {
				Intent i = new Intent(OTAService.this, OTAActivity.class);
				i.putExtra("EXTRA_ACTION", "ACTION_VERIFY_FILE_ACTIVITY");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);						
			}
		} else if(iStatus == OTAUtils.STATUS_UNZIPPING_FILE) {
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
			// Any status not handled above is treated as stale.
			Log.w("OTAUpdate", "[OTAService] Unexpected status!");
			setStatus(OTAUtils.STATUS_NONE);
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
		int iStatus = inIntent.getIntExtra("EXTRA_STATUS", OTAUtils.STATUS_NONE);
		// A missing EXTRA_INTERNET reads as false, which leads to the no-network branch.
		boolean hasInternet = inIntent.getBooleanExtra("EXTRA_INTERNET", false);
		// The NetworkInfo parcel put in by handleActionCheckingService. It is null when no network
		// was active.
		NetworkInfo info = inIntent.getParcelableExtra("NetworkInfo");
		// Only a fresh check with STATUS_NONE goes on. Any other status only refreshes the
		// progress screen for manual and dialog senders.
		if (iStatus == OTAUtils.STATUS_NONE) {

			// With encrypted storage no check is made. A manual sender is told, and the service
			// stops.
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
					// The service keeps running while the roaming warning is shown.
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
						setStatus(OTAUtils.STATUS_CHECKING);
						// The check time and an empty result are stored before the server is
						// asked.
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
						// Without a network the local state is checked instead. A handled result
						// means the local check already took over the flow.
						m_utils.writeCheckingTime();
						// Make sure to check update when boot up
						SharedPreferences VersionChangeSharedPreferences = getSharedPreferences("VersionChange", MODE_PRIVATE);						
						VersionChangeSharedPreferences.edit().putBoolean("NeedCheck", true).commit();
					} else {
						// checkreportunsend marks a check log to be sent later by
						// handleActionSendunsendedCheckReport.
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
							// sender is read directly here. It is the same field that getSender
							// returns.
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

	/**
	 * Runs after verification passed. A delta goes straight to completion. A full package is
	 * unzipped only when it holds a single .nb0 entry: a zip with only image.nb0 is unzipped,
	 * while a zip with two entries is used as it is.
	 */
	private void handleVerifyFilePassService() {
		// Cleared first so a flag left from an earlier package cannot carry over.
		m_objFileControl.RemoveFileIsnb0();
		//If file is delta, no need to unzip;
		if(m_objFileControl.GetFileIsDelta()) {
			//Save expected file size for later use.
			m_utils.writeSharedPref("KEY_EXPECTED_FILE_SIZE", RecoveryControl.GetExpectedFileSize(this, true, false));
			// The expected size for a delta is stored for the checks in
			// handleDownloadComepleteService and handleActionCheckingService.
			Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
			sendBroadcast(i);
		} else {			
			//Check if file is nb0
			boolean blIsnb0 = false;
			try {
				// Opens the package path for a full file, since the delta case returned above.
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
			
			// Only an .nb0 image needs extracting before completion.
			if(blIsnb0) {
				//Display unzip status bar
				initUnzipStatusBar();				
								
				//Start unzip downloaded file thread
				Thread unzipThread = new Thread(new Runnable() {
					@Override
					public void run() {
						// The unzip thread waits one second before setting the status.
						ThreadSleep();
						// Status: unzipping
						setStatus(OTAUtils.STATUS_UNZIPPING_FILE);
						boolean upzipResult = unzipDownloadedFile();
						// Notification 1 is cancelled on both outcomes before the result is
						// reported.
						if(mNotificationManager != null)
						mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
						// A failed unzip stores the result and stops the service. Screens are
						// shown only to user-started checks.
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
				// The expected size for an unpacked full package, stored for the same later
				// checks.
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
		// The larger of the image and APK force counts decides the mode.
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

		// The log line shows which of the two counts won.
		Log.d("OTAUpdate","initRemindUpdateAvailableStatusBar - iFailMessage: " + iFailMessage + ", iStatus: " + iStatus + ", iForceInstall: "+ iForceInstall + ",sender:"+getSender());

		// The same intent is used for both cancel and set, so only one force-install alarm exists
		// at a time.
		Intent i = new Intent(this, OTAService.class);
		i.putExtra("EXTRA_ACTION", "ACTION_REMIND_SERVICE");
		i.putExtra("FailMessage", iFailMessage);
		// Request code -3 with this same component lets am.cancel below match an alarm set by an
		// earlier call. AlarmManager compares intents with filterEquals, which ignores extras such
		// as FailMessage.
		PendingIntent contentIntent = PendingIntent.getService(this, OTAUtils.ACTION_REMIND_SERVICE_INDEX, i, 0);

		// Clear previous force install alarm (if any)
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Every call first drops any pending force-install alarm; it is re-armed below only while
		// force mode still applies.
		am.cancel(contentIntent);

		// Set notification on EVERY modification of device status in normal install mode, or when reminder is alive in force install mode.
		if(!blFromRemind || blForceInstall) {
			// A completed download is shown as ready to install.
			if (iStatus == OTAUtils.STATUS_READY_TO_INSTALL) {  
				// Download complete, make appropriate segue for download complete
				createDownloadCompleteinStatusBar(blForceInstall);            	
			} else if (iStatus == OTAUtils.STATUS_NONE 
					|| iStatus == OTAUtils.STATUS_CHECKING) {
				// If iFailMessage is zero, that means new available update.
				if (iFailMessage==0) {
					// Manual checks get no update-available notification from here, and
					// SENDER_PROGRESS_DIALOG is skipped below as well.
					if (!getSender().equals("SENDER_CHECK_NOW_MANUAL")) {
						OTAUtils m_util = OTAUtils.GetInstance(this);
						// A stored next time of 0 means no check is scheduled, so the notice is
						// shown.
						long lNextCheckTime = m_util.getNextCheckingTime();
						long lTimeNow = System.currentTimeMillis();
						// Next check is already due: nothing to show here
						if(lNextCheckTime <= lTimeNow && lNextCheckTime != 0L) {
							return;
						}
						// The progress-dialog sender already has a screen, so it gets no notice.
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
				// The alarm restarts this service with ACTION_REMIND_SERVICE when the hours have
				// passed.
				Log.i("OTAUpdate","Set force install alarm after " + iForceInstall + " hour(s)");
				Calendar objCalendar = Calendar.getInstance();
				objCalendar.setTimeInMillis(System.currentTimeMillis());
				long mSeconds = objCalendar.getTimeInMillis();

				// Converts hours to milliseconds in long arithmetic. For example, 24 hours gives
				// 24*3600*1000 = 86,400,000 ms.
				am.set(AlarmManager.RTC, mSeconds+iForceInstall*3600*1000L, contentIntent);
			}
		}
	}

	/**
	 * blPlaySound is the force-install state, so forced updates alert with a sound.
	 */
	private void initUpdateAvailableStatusBar(boolean blPlaySound) {
		// Get a reference to the NotificationManager
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		// Clear other previous notification
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);

		// Set the icon and flags.
		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_newdownload;
		// Assigned, not ORed, so this notice carries only FLAG_ONLY_ALERT_ONCE and can be swiped
		// away.
		nc.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		if (blPlaySound) {
			nc.defaults |= Notification.DEFAULT_SOUND;
		}

		// Set the details and intent for the intent launched by the
		// notification.
		CharSequence contentTitle = getText(R.string.new_app_name);
		CharSequence contentText;
		// The wording covers app updates whenever any APK update is cached.
		if (PackageHandler.GetAPKCount(this) > 0) {
			contentText = getText(R.string.update_available);
		} else {
			contentText = getText(R.string.header_system_update_available);
		}
		nc.tickerText = contentText;
		// Tapping restarts this service with the file ID, which onStart rebroadcasts as
		// ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE.
		Intent i = new Intent(this, OTAService.class);

		i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");

		i.putExtra("ID", m_objFileControl.GetFileID());
		PendingIntent contentIntent = PendingIntent.getService(this,
				OTAUtils.ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE_INDEX, i, 0);

		// Set the info for the views that show in the notification panel.
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND, nc);
	}

	/**
	 * The same notice as above but showing the failure text. Tapping opens the settings screen
	 * through its action string and removes the notice.
	 */
	private void initUpdateAvailableButFailStatusBar(int iFailMessage,
			boolean blPlaySound) {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) getSystemService(ns);

		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);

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
		// iFailMessage must be a string resource ID, or getText throws.
		CharSequence contentText = getText(iFailMessage);
		nc.tickerText = contentTitle;
		Intent i = new Intent("com.melrolia.OTAUpdate.SYSTEM_UPDATE_SETTINGS");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(this, OTAUtils.SYSTEM_UPDATE_SETTINGS_INDEX,
				i, 0);

		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND, nc);
	}

	/**
	 * An ongoing notice shown under the progress notice's ID while unzipping. Tapping reopens the
	 * unzip screen.
	 */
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
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, OTAUtils.ACTION_UNZIP_FILE_SERVICE_INDEX, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(OTAUtils.NOTIFICATION_ID, nc);
	}

	/**
	 * An ongoing notice shown while verifying. Tapping broadcasts ACTION_VERIFY_FILE_SERVICE,
	 * which reopens the verify screen.
	 */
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
		mNotificationManager.notify(OTAUtils.NOTIFICATION_ID, nc);
	}

	/**
	 * Sends the stored image reports on a new thread, one at a time. The stage picks
	 * STATUS_DOWNLOAD_COMEPLETE or STATUS_UPGRADE_COMPLETE.
	 */
	private void handleActionSendunsendedReport() {
		if (!blReSendingImagelog) {
			blReSendingImagelog = true;
			new Thread(new Runnable() {
				public void run() {
					Log.d("OTAUpdate", "handleActionSendunsendedReport");
					PackageHandler pHandler = PackageHandler
							.GetInstance(OTAService.this);
					// The stored reports are read once, and the loop below walks them in order.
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
							// Each report is an array of key/value entries. Unknown keys are
							// ignored, and missing ones stay "".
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
							// Only the first report passes true as the second-to-last SendReport
							// argument. Every later one passes false.
							if (i == 0) {
								// Reports with any other stage are skipped. ErrCode is parsed with
								// Integer.valueOf, so it must be a decimal string.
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
													OTAUtils.STATUS_DOWNLOAD_COMEPLETE,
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
													OTAUtils.STATUS_UPGRADE_COMPLETE,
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
													OTAUtils.STATUS_DOWNLOAD_COMEPLETE,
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
													OTAUtils.STATUS_UPGRADE_COMPLETE,
													true,
													false,
													LogTime);
								}
							}
						}
						// Cleared once every report has been handed to SendReport.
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

	/**
	 * Unlike the image reports, no running flag is kept, so each request starts its own thread.
	 */
	private void handleActionSendunsendedCheckReport() {
		new Thread(new Runnable() {
			public void run() {
				SharedPreferences reportforCheckUnsendSharedPreferences = getSharedPreferences(
						"ReportUnsend", Context.MODE_PRIVATE);
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = connManager.getActiveNetworkInfo();
				if (info != null && info.isConnected() && info.isAvailable()) {
					// The stored flag is removed only after Login succeeds and the log is sent.
					// With no network it is set again.
					if (m_objFileControl.Login("Instance")) {
						m_objFileControl.UpdateCheckLog();
						reportforCheckUnsendSharedPreferences.edit().remove("checkreportunsend")
								.commit();
					}
				} else {
					reportforCheckUnsendSharedPreferences.edit()
							.putBoolean("checkreportunsend", true).commit();
				}
			}
		}).start();
	}

	/**
	 * Looks for a local update package on every storage, stores the best one in the "File"
	 * preferences and returns true when one was found. It first deletes the previous package if it
	 * was installed from storage, unless DontDelete.txt lies beside it.
	 */
	private boolean handleActionCheckUpdatezipFile(boolean blIstriggerbycode) {
		Log.d("OTAUpdate", "handleActionCheckUpdatezipFile");
		m_objDeviceInfo = DeviceInfo.GetInstance(this);

		SharedPreferences fileSharedPreferences = getSharedPreferences("File",
				Context.MODE_PRIVATE);

		// FromVersion and ToVersion are what the previous search stored.
		String strFromVersion = fileSharedPreferences.getString("FromVersion",
				"");
		String strToVersion = fileSharedPreferences.getString("ToVersion", "");
		// The device version in the same "version_image_subversion" form as ToVersion, for example
		// "101_A_2".
		String strDUTVersion = m_objDeviceInfo.GetVersionWithoutCDA() + "_"
				+ m_objDeviceInfo.GetImageID() + "_"
				+ m_objDeviceInfo.GetSubVersion();
		boolean blThroughSD = fileSharedPreferences.getBoolean("ThroughSD",
				false);
		Log.d("OTAUpdate", "FromVersion:" + strFromVersion);

		Log.d("OTAUpdate", "ToVersion:" + strToVersion);

		Log.d("OTAUpdate", "DUTVersion:" + strDUTVersion);

		Log.d("OTAUpdate", "ThroughSD:" + blThroughSD);
		
		// Example: FromVersion "100_A_2", ToVersion "101_A_2" and the device now at "101_A_2"
		// means the stored package was installed, so it is deleted. A code-triggered call never
		// deletes.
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
		// All keys are cleared before the search. The results are written back below even when
		// nothing is found.
		fileSharedPreferences.edit().clear().commit();
		DataStorage[] dstorage = RecoveryControl.GetStorages(this);
		String strsearchpatternforignore = "DontIgnore.txt";
		FilenameFilter Ffilterforignore = new updatezip(strsearchpatternforignore);
		String strsearchpatternfordowngrade = "UseDowngradeVersion.txt";
		FilenameFilter Ffilterfordowngrade = new updatezip(strsearchpatternfordowngrade);
		// File names are matched as a regex: the model, any field, "0", three more fields and the
		// "update.zip" ending.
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
			// For each storage, DontIgnore.txt allows the same version and UseDowngradeVersion.txt
			// allows an older one.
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
					// Example: "M-101-0-A-2-update.zip" splits into six fields, with [1] the
					// version "101", [3] the image "A" and [4] the sub-version "2". Ten-field
					// names must also name the device's current version, image and sub-version at
					// [5], [7] and [8].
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
						// Keeps the newest candidate by comparing the version [1] and then the
						// sub-version [4] as strings, so "99" sorts above "100".
						if ((strFinalFilename == "") 
								|| strSplitbyhyphen1[1].compareTo(strSplitbyhyphen2[1]) > 0
								|| (strSplitbyhyphen1[1].compareTo(strSplitbyhyphen2[1]) == 0
								&& strSplitbyhyphen1[4].compareTo(strSplitbyhyphen2[4]) > 0))
						{
							// A candidate is taken if it differs from the device's version, or
							// DontIgnore.txt is present, and is not older, or
							// UseDowngradeVersion.txt is present.
							if ((!strSplitbyhyphen1[1].equals(m_objDeviceInfo.GetVersionWithoutCDA()) 
									|| !strSplitbyhyphen1[4].equals(m_objDeviceInfo.GetSubVersion())
									|| !blIgnoreSameVersion)
									&& ((strSplitbyhyphen1[1].compareTo(m_objDeviceInfo.GetVersionWithoutCDA()) >= 0
									&& (strSplitbyhyphen1[1].compareTo(m_objDeviceInfo.GetVersionWithoutCDA()) != 0 || strSplitbyhyphen1[4]
									.compareTo(m_objDeviceInfo.GetSubVersion()) >= 0)) || blUseDowngradeVersion)) {
								strFinalFilename = strFilelist[j];
								lFinalFilelength = new File(dstorage[i].GetPath() + "/" + strFilelist[j]).length();
								// filepath joins the storage root and the file name with ":".
								strFinalFilePath = dstorage[i].GetRootPath() + ":" + strFilelist[j];
								strFileDirectory = dstorage[i].GetPath();
								// The target version, in the same form as strDUTVersion, for the
								// next deletion check.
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
		// Saved for handleActionReadyforInstall and for the next deletion check. Nothing found
		// stores empty strings and size 0.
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
			// ota_silent_start.txt beside the package starts the install at once without asking.
			if(strFilelistfortxt.length > 0) {
				fileSharedPreferences.edit().putBoolean("ThroughSD", true).commit();
				handleActionReadyforInstall();
			} else if (blIstriggerbycode) {
				// A user-triggered search opens the update screen instead of posting a notice.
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
				// Otherwise a notice is posted. Tapping it starts OTAActivity or broadcasts to it,
				// depending on whether the activity was running when the notice was posted.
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
					PendingIntent contentIntent = PendingIntent.getActivity(this, OTAUtils.OTAActivity_INDEX, i, 0);
					nc.setLatestEventInfo(this, contentTitle, contentText,contentIntent);
					mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_READY_UPDATE_WITHOUTDOWNLOAD, nc);
				} else {
					Intent i = new Intent("ACTION_START_UPDATE_ACTIVITY");
					PendingIntent contentIntent = PendingIntent.getBroadcast(this, OTAUtils.ACTION_START_UPDATE_ACTIVITY_INDEX, i, 0);
					nc.setLatestEventInfo(this, contentTitle, contentText,contentIntent);
					mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_READY_UPDATE_WITHOUTDOWNLOAD, nc);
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

	/**
	 * Reopens the unzip screen when its notice is tapped.
	 */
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

	/**
	 * Reopens the verify screen when its notice is tapped.
	 */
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

	public void StartDownload() {
	}
	
	/**
	 * Called by the file control or a download thread on failure, and directly by this class. The
	 * message ID decides between a network pause and a full failure with a report.
	 */
	public void DownloadFail(int iStringID) {
		Log.d("OTAUpdate", "[OTAService] DownloadFail(strID): " + getText(iStringID));
		// Any checking dialog is dismissed first, whatever the failure.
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
				
				// Visible only for checks that the user started.
				boolean notification = false;
				
				// Checks started in the background, from the server, or by a server push do not
				// produce a visible notification.
				if (!getSender().equals("SENDER_CHECK_BACKGROUND") && !getSender().equals("SENDER_CHECK_FROM_SERVER")
						&& !getSender().equals("SENDER_SERVERPUSH_INSTALL"))
					notification = true;
				
				// When this returns true, the service stops at once. The result preference is not
				// written and no failure report is sent.
				if(PackageHandler.GetInstance(this).ShowNotifyIfFound(iStringID, notification, false, getSender())){
					setStatus(OTAUtils.STATUS_NONE);
					stopSelf();
					return;
				}
			}
			
			// The detailed message ID is mapped to the short text stored as the check result. IDs
			// not listed here are stored unchanged.
			if (R.string.no_update_available == iStringID) {
				// Example: login_fail is stored as login_fail_short, and an ID not listed is
				// stored as it is.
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
				// The removed-card text depends on whether the default storage is removable.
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
			// One second for the report thread to start before the notice and the screens change.
			ThreadSleep();
			
			if(mNotificationManager != null)
				mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
			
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
			// One more second before the status is cleared and the service stopped.
			ThreadSleep();
			setStatus(OTAUtils.STATUS_NONE);	
			stopService();
		}
	}
	
	/**
	 * Called when a check has filled the file control with the server's file info. The sender
	 * decides the next step.
	 */
	public void RefreshFileInfo(String strFileID) {
		Log.d("OTAUpdate", "[OTAService] RefreshFileInfo() sender: " + getSender());
		// The checking dialog is closed before any next step starts.
		Intent iDismiss = new Intent("ACTION_DISMISS_CHECKING_DIALOG_ACTIVITY");
		sendBroadcast(iDismiss);
		
		// When the latest version is already fully downloaded, completion is signalled instead of
		// offering the update again.
		if(m_utils.isLatestVersion(m_objFileControl.GetFileVersion()) && m_utils.isDownloadComplete()){
			// download is complete
			Intent i = new Intent("ACTION_DOWNLOAD_COMPLETE_SERVICE");
			sendBroadcast(i);
		}else if("SENDER_CHECK_NOW_MANUAL".equals(getSender()) || "SENDER_PROGRESS_DIALOG".equals(getSender())){
			// Posts the update notice, then asks the receiver to show the update screen for this
			// ID.
			initRemindUpdateAvailableStatusBar(0, false);	//show notification
			Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
			Bundle b = new Bundle();
            b.putString("ID", strFileID);
            i.putExtras(b);
			sendBroadcast(i);
		}else if(!resume && ("SENDER_CHECK_BACKGROUND".equals(getSender()) ||  "SENDER_CHECK_FROM_SERVER".equals(getSender()))){
			// A background check that was not resumed only clears the status and posts the notice.
			setStatus(OTAUtils.STATUS_NONE);
			initRemindUpdateAvailableStatusBar(0, false);	// show notification
		}else if ("SENDER_SERVERPUSH_INSTALL".equals(getSender())){
			setStatus(OTAUtils.STATUS_NONE);
			initRemindUpdateAvailableStatusBar(0, false);	// show notification
		}else{
			// Everything else, including a resumed background check, goes to the storage check
			// with the data fee step.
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
		// The notice service is fetched again, so this works even when a manual check cleared the
		// field.
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		rollbackWifiSleepPolicy();
		rollbackWimaxSleepPolicy();
		if (m_thread != null){
			m_thread.StopDownload();
			// A local reference is kept so the static field can be cleared after the thread is
			// told to stop. Thread.stop() is only reached below API 14.
			Thread tmp = m_thread;
			tmp.interrupt();
			// on API levels below 14 the thread is also stopped forcibly
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
				tmp.stop();
			}
			m_thread = null;
		}
		// The status is reset last, after the thread has been asked to stop.
		setStatus(OTAUtils.STATUS_NONE);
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
			// An older unzipped file is removed first, so the result never mixes two runs.
			unzipFile = new File(RecoveryControl.GetUnzippedNb0Path(this));
			if (unzipFile.exists()){
				MediaStorage.DeleteFile(this, unzipFile);
			}
			
			ZipInputStream zis = new ZipInputStream(new FileInputStream(
					RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta())));
			zis.getNextEntry(); // only the first entry of the zip is extracted
			
			FileOutputStream fos = new FileOutputStream(unzipFile);
			// Reads 1 KiB at a time. read returns -1 at the end of the entry.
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
			// Both streams are closed only on the success path.
			fos.close();
			zis.close();
			
			// The package is deleted only after extraction finishes, so a failed unzip keeps it.
			File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(this, m_objFileControl.GetFileIsDelta()));
			if (fUpdate.exists())
				MediaStorage.DeleteFile(this, fUpdate);
			
			// Makes the new file visible to media scanning through MediaStorage.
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
		// Compares the downloaded package's checksum with the one stored in the file control.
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
		// Starts true, so only the Wi-Fi-only test can refuse a type.
		boolean result = true;
		
		// In Wi-Fi-only mode every other network type is rejected. Otherwise any type matches.
		if(m_utils.getWiFiOnly() && networkType != ConnectivityManager.TYPE_WIFI){
			result = false;
		}		
		return result;		
	}
	
	private synchronized boolean isNetworkMatch(){
		// Needs an active network: none after three one-second waits means no match. Because the
		// method is synchronized on the service, other threads calling getStatus or setStatus wait
		// during its sleeps. Example: Wi-Fi-only mode with mobile data active returns false after
		// one second.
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
		// The deletion result is only logged. The keys below are cleared either way.
		Log.d("OTAUpdate", "[OTAService] System update file delete(): " + delSuccess);
		// The version keys and the completed flag are cleared so the deleted package is no longer
		// treated as downloaded.
		m_utils.writeSharedPref("KEY_UPGRADE_FROM_VERSION", null);
		m_utils.writeSharedPref("KEY_DOWNLOADED_FILE_VERSION", null);
		m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", false);

		// remove the related notifications
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		// ID 4 is the download-complete notification posted by createDownloadCompleteinStatusBar.
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		
		stopService();
	}
	
	/**
	 * The checks run in order: battery, storage, free space for a delta, then the file itself.
	 * blAfterBoot suppresses every activity, and blBeforeReboot starts activation.
	 */
	private void handleDownloadComepleteService(boolean blAfterBoot, boolean blBeforeReboot){
		// The locks are released first, since the download that needed them has finished.
		rollbackWifiSleepPolicy();
		rollbackWimaxSleepPolicy();
		// Status 11 and the completed flag are stored before any check, so even the low-battery
		// and low-space branches leave the package marked as downloaded. Only the missing-storage
		// branch and a failed file check go on to stop or delete.
		setStatus(OTAUtils.STATUS_READY_TO_INSTALL);
		m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", true);
		// With STATUS_READY_TO_INSTALL stored, this posts the download-complete notice.
		initRemindUpdateAvailableStatusBar(0, false);
		Log.d("OTAUpdate", "[OTAService] Battery level is " + mBatteryLevel + ", blAfterBoot = " + blAfterBoot);
		// Example: with mBatteryMin 35, a level of 34 stops here with the low-battery result while
		// the notice stays, so the install can be tried later.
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
			// blAfterBoot is passed on to hasExternalStorage as well.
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
			// Only a delta needs extra free space here. A full package skips this check.
			if (!blAfterBoot) {
				if (!m_utils.isOTAActivityAlive(OTAService.this)) {
					Intent i = new Intent(OTAService.this, OTAActivity.class);
					i.putExtra("EXTRA_ACTION", "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
					i.putExtra("EXTRA_TOTALSIZE", Long.parseLong(m_objFileControl.GetFileSize()));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				} else {
					Intent i = new Intent("ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
					i.putExtra("EXTRA_TOTALSIZE", Long.parseLong(m_objFileControl.GetFileSize()));
					sendBroadcast(i);
				}
			}
			m_utils.writeCheckResultPref(R.string.msg_no_available_size_card_short);
		}else{
			// Checks the package with the expected size saved after verification.
			if (!RecoveryControl.CheckDownloadedFile(this,
					m_objFileControl.GetFileIsDelta(), m_utils.GetExpectedFileSize(), m_objFileControl.GetFileIsnb0())) {
				Log.d("OTAUpdate", "Check size fail " + RecoveryControl.GetErrorMessage());
				// The error text is passed to the screen unchanged.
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
						// Every IAutorun service must agree first. A refusal ends the thread
						// without activation.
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
				// A normal completion shows the download-complete screen. After a boot nothing is
				// shown.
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
    	// The progress and found notices are replaced by this one.
    	String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager)getSystemService(ns); 
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);    
		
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
		// Tapping restarts the service with ACTION_DOWNLOAD_COMPLETE_SERVICE through a fixed
		// request code.
		PendingIntent contentIntent = PendingIntent.getService(this, OTAUtils.ACTION_DOWNLOAD_COMPLETE_SERVICE_INDEX, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_READY_UPDATE, nc);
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
		// Tapping broadcasts ACTION_UPDATE_COMPLETE_SERVICE, which stops the service.
		Intent i = new Intent("ACTION_UPDATE_COMPLETE_SERVICE");
		PendingIntent contentIntent = PendingIntent.getBroadcast(this, 
				OTAUtils.ACTION_UPDATE_COMPLETE_SERVICE_INDEX, i, 0);
		nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_COMPLETE, nc);
	}
	
    /**
     * Every sender test in this class goes through this accessor or reads the field directly.
     */
    private String getSender(){
    	return sender;
    }

    /**
     * Synchronized so that two callers cannot create two listeners.
     */
    private synchronized PhoneStateListener GetPhoneStateListener()
    {
        if ( mPhoneStateListener == null )
        {
    		mPhoneStateListener = new PhoneStateListener()
    		{
    			// Starts at -1 so the first callback always passes; afterwards only real state
    			// changes are handled, and repeated reports of the same state are ignored.
    			int oldDataState = -1;
    			@Override
    			public synchronized void onDataConnectionStateChanged(int dataState, int networkType)
    			{
    				// Equal states are skipped, so only real transitions do work.
    				if ( oldDataState != dataState )
    				{
    					Log.i("OTAUpdate","onDataConnectionStateChanged() dataState=" + dataState2String(dataState) + ",networkType=" + networkType );
    					oldDataState = dataState;
    					// The default label comes first, but case order does not matter in a
    					// switch. Only DATA_CONNECTED has its own case.
    					switch (dataState)
    					{
    						// Covers every state except DATA_CONNECTED (disconnected, connecting,
    						// suspended, unknown). The pause is only broadcast while the download
    						// is using mobile data.
    						default:
        						// Another network type carries the download, so the mobile loss is
        						// ignored.
        						if ( m_iUsedNetworkType != ConnectivityManager.TYPE_MOBILE )
        						{
        							Log.i("OTAUpdate","onDataConnectionStateChanged() ignore");
        							break;
        						}
    							Intent i1 = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
    							sendBroadcast(i1);
    							// Blocks the callback thread for one second; an interrupt is
    							// swallowed, so that sleep just ends early.
    							ThreadSleep();
    							break;
    						case TelephonyManager.DATA_CONNECTED:
    							// Waits two seconds for the connection to settle, then polls up to
    							// five more times, one second apart.
    							ThreadSleep();
    							ThreadSleep();
    				            // Up to five retries after the two fixed seconds.
    				            int iRetry = 5;
    				        	while(!checkIfNetworkConnected() && iRetry>0)
    				        	{
    				        		iRetry--;
    				        		ThreadSleep();
    				        	}
    				        	// Ending with iRetry at 0 may still follow a final check that
    				        	// passed, so it is asked again.
    				        	if(iRetry == 0 && !checkIfNetworkConnected())
    				        	{
    				        		Log.i("OTAUpdate","onDataConnectionStateChanged() !checkIfNetworkConnected()");
    				        		break;
    				        	}
    				        	// Read again because the active network can still be missing right
    				        	// after the connection reports up.
    				        	NetworkInfo objCurrent = getNetworkType();
    				        	if( objCurrent == null )
    				        	{
    				        		ThreadSleep();
    				        		objCurrent = getNetworkType();
        				        	if( objCurrent == null )
        				        	{
        				        		Log.i("OTAUpdate","onDataConnectionStateChanged() objCurrent == null");
        				        		break;
        				        	}
    				        	}
    				        	// If the active network differs from the one the download is using
    				        	// and the status is 5, the download is paused. The three second
    				        	// wait lets that pause land before the connected broadcast goes
    				        	// out.
    				        	if ( m_iUsedNetworkType != objCurrent.getType() && getStatus() == OTAUtils.STATUS_DOWNLOADING_PROGRESS )
    				        	{
    				        		Intent intent = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
					    			sendBroadcast( intent );
					    			try 
	            					{
										Thread.sleep(3000);
									} 
					    			catch (InterruptedException e)
									{
										e.printStackTrace();
									}
    				        	}
								// Resumes only when the active network is allowed by the
								// Wi-Fi-only setting.
								if ( isNetworkMatch() )
								{
									Log.i("OTAUpdate","[OTAService] onDataConnectionStateChanged() ACTION_NETWORK_CONNECTED_SERVICE");
									Intent i2 = new Intent("ACTION_NETWORK_CONNECTED_SERVICE");
									// Always reports TYPE_MOBILE, because this listener only hears
									// about mobile data state.
									i2.putExtra("EXTRA_NETWORK_TYPE", ConnectivityManager.TYPE_MOBILE);
									sendBroadcast(i2);
								}
        						else
        							Log.i("OTAUpdate","onDataConnectionStateChanged() !isNetworkMatch()");
    							break;
    					}
    				}
    			}
    		};
    	}
		return mPhoneStateListener;    	
    }

	/**
	 * Used only for logging; any value not listed stays "UNKNOWN".
	 */
	private String dataState2String(int dataState)
	{
		String strDataState = "UNKNOWN";
		switch( dataState )
		{
			case TelephonyManager.DATA_DISCONNECTED:
				strDataState = "DISCONNECTED";
				break;
			case TelephonyManager.DATA_CONNECTING:
				strDataState = "CONNECTING";
				break;
			case TelephonyManager.DATA_CONNECTED:
				strDataState = "CONNECTED";
				break;
			case TelephonyManager.DATA_SUSPENDED:
				strDataState = "SUSPENDED";
				break;
			case TelephonyManager.DATA_UNKNOWN:
				strDataState = "UNKNOWN";
				break;
		}
		return strDataState;
	}    
    
    /**
     * Sleeps one second on the calling thread. An interrupt is printed and ends the sleep early.
     * Many callers run on the main thread from the receiver.
     */
    private void ThreadSleep()
    {
		try
		{
			// 1 * 1000 ms is one second.
			Thread.sleep(1 * 1000);
		}catch (InterruptedException e)
		{
			e.printStackTrace();
		}    	
    }

	/**
	 * Asks each IAutorun service in turn. wait() releases the svcConn lock for at most two seconds
	 * while the bind completes. A service that does not bind in time is skipped and does not count
	 * as a failure. Only an explicit false result aborts the loop, and services after it are never
	 * asked.
	 */
	private boolean APKPreImageUpgrade()
	{
		// Held for the whole loop. wait inside releases it so that onServiceConnected can take it
		// and notify.
		synchronized(svcConn) {
			Log.d("OTAUpdate","APKPreImageUpgrade() start");
			// Any installed app can offer an IAutorun service under this action.
			Intent intent = new Intent("com.melrolia.OTAUpdate.intent.IAutorun");
			
			PackageManager objPM = getPackageManager();
			// queryIntentServices lists every service that answers the action, in the order the
			// package manager returns.
			List<ResolveInfo> aryInfo = objPM.queryIntentServices(intent, PackageManager.GET_META_DATA);
			for(int i = 0;i < aryInfo.size();i++)
			{
				ServiceInfo objInfo = aryInfo.get(i).serviceInfo;
				// The intent is made explicit for each found service before binding.
				intent.setClassName(objInfo.packageName, objInfo.name);
				// Cleared before each bind so a reference left by the previous service is never
				// mistaken for this one.
				service = null;
				// Binding goes through the application context, and unbindService below uses the
				// same one.
				getApplicationContext().bindService(intent, svcConn, Context.BIND_AUTO_CREATE);
				try 
				{
					svcConn.wait(2000);
					if ( service != null )
					{
						if (!service.PreImageUpgrade() )
						{
							Log.e("OTAUpdate",objInfo.applicationInfo.loadLabel(objPM)+"PreImageUpgrade() fail");
							getApplicationContext().unbindService(svcConn);
							return false;
						}
					}
					else
					{
						Log.d("OTAUpdate","Bind IAutorun service fail");
						// continue skips the unbindService call below.
						continue;
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				// Each bound service is unbound before the next one is asked.
				getApplicationContext().unbindService(svcConn);
			}
		}		
		Log.d("OTAUpdate","APKPreImageUpgrade() success");	
		return true;
	}

    /**
     * The broadcast goes out before any service is asked. PostImageUpgrade results are only logged
     * and never stop the loop.
     */
    private void APKPostImageUpgrade()
    {
    	//broadcast to other apk to inform "Upgrade Complete"
          Intent intent = new Intent("com.melrolia.OTAUpdate.intent.UpgradeComplete");
          // Other apps are told about the upgrade by broadcast before any IAutorun service is
          // bound.
          sendBroadcast(intent);
          Log.d("OTAUpdate","SendBroadcast: com.melrolia.OTAUpdate.intent.UpgradeComplete");    	
    	
		synchronized(svcConn) 
		{
			// A separate intent so that the broadcast above is not changed by setClassName.
			Intent intent1 = new Intent("com.melrolia.OTAUpdate.intent.IAutorun");
			
			PackageManager objPM = getPackageManager();
			List<ResolveInfo> aryInfo = objPM.queryIntentServices(intent1, PackageManager.GET_META_DATA);
			Log.d("OTAUpdate","The count of APK having IAutorun service:" + String.valueOf(aryInfo.size()));
			for(int i = 0;i < aryInfo.size();i++)
			{
				ServiceInfo objInfo = aryInfo.get(i).serviceInfo;
				intent1.setClassName(objInfo.packageName, objInfo.name);
				service = null;
				getApplicationContext().bindService(intent1, svcConn, Context.BIND_AUTO_CREATE);
				try 
				{
					svcConn.wait(2000);
					if ( service != null )
					{
						// The result is logged for each service and never stops the loop.
						boolean blPostImageUpgrade = service.PostImageUpgrade();
						Log.d("OTAUpdate",objInfo.applicationInfo.loadLabel(objPM)+",PostImageUpgrade Result:"+String.valueOf(blPostImageUpgrade));
					}
					else
					{
						Log.d("OTAUpdate","Bind IAutorun service fail");
						continue;
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				getApplicationContext().unbindService(svcConn);
			}
		}
	}
	
	/**
	 * Runs when the user accepts the ShowDialog offer. It records the package as coming from a
	 * broadcast, gathers its cached details and opens APKDetailActivity, or asks for a recheck
	 * when the package is not cached.
	 */
	private void handlebeforeAPKDetailActivity(Intent orgIntent,String strIntentType,String strPackageName,String strAPKTitle)
	{
		// The next-check record is dropped, so a later check for this package is not held back.
		RemoveAPKNextCheckTime(strPackageName);
		int iForceInstall = -1;
		// The stored list is read, extended and saved in full.
		ArrayList<DictionaryEntry<String,Object>[]> APKFromBroadcastArray = PackageHandler.DeserializeAPKFromBroadcastArray(this);
		// The key is lowercase "packagename", unlike "packageName" in the APK info. Readers of
		// this list must use this spelling. No duplicate check is made, so repeated calls append
		// repeated entries.
		DictionaryEntry<String,Object>[] SingleAPK = (DictionaryEntry<String, Object>[]) new DictionaryEntry[1];
		SingleAPK[0] = new DictionaryEntry<String, Object>();
		SingleAPK[0].SetKey("packagename");
		SingleAPK[0].SetValue(strPackageName);
		APKFromBroadcastArray.add(SingleAPK);
		PackageHandler.SerializeAPKFromBroadcastArray(this, APKFromBroadcastArray);			    			
		
		// The cached APK info supplies size, ID, version, texts, force flag and screenshot count.
		ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfoDetail = PackageHandler.DeserializeAPKInfo(this);				
		String strID = "";
		long lTotalSize = 0;
		double dSize = 0;
		String strVersion = "";
		String strDescription = "";
		String strChangeLog = "";
		String strAction = "";
		String strInfo = "";
		String strAPKStatus = "ITEM_STATUS_INFO";
		int iscreenshotcount = 0;
		int iAPKIndex = -1;
		// If several entries share the package name, the last one sets iAPKIndex, and its fields
		// overwrite earlier values.
		for ( int i= 0;i < lsAPKInfoDetail.size();i++ )
		{
			DictionaryEntry<String,Object>[] objUpdate = lsAPKInfoDetail.get(i);
			for( int j= 0;j< objUpdate.length;j++ )
			{
				if ( objUpdate[j].GetKey().equals("packageName") )
				{
					if( strPackageName.equals(objUpdate[j].GetValue().toString()) )
					{
						iAPKIndex = i;
						for( int k= 0;k< objUpdate.length;k++ )
						{
							if( objUpdate[k].GetKey().equals("bodyLength") )
							{
								// bodyLength is the APK size in bytes.
								lTotalSize = Long.valueOf(objUpdate[k].GetValue().toString());
								// Bytes to MiB, e.g. 3145728 -> 3.0.
								dSize = lTotalSize/1024.0/1024.0;
							}
							else if( objUpdate[k].GetKey().equals("ResourceID") )
							{
								strID = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("packageVersion") )
							{
								int iVerson = Integer.valueOf(objUpdate[k].GetValue().toString());
								// versionName wins whatever the key order: it always overwrites,
								// and the numeric code is only used while no name has been seen.
								if ( strVersion.equals(""))
								{
									strVersion = Integer.toString(iVerson);
								}
							}
							else if( objUpdate[k].GetKey().equals("versionName") )
							{
								strVersion = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("description") )
							{
								strDescription = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("FORCE_INSTALL") )
							{
								if ( objUpdate[k].GetValue() != null )
								{
									try
									{
										iForceInstall = Integer.valueOf(objUpdate[k].GetValue().toString());										
									}catch(Exception e)
									{
										
									}
								}
								// A missing, unparsable or non-positive value becomes 6. Just
								// having the key makes iForceInstall differ from -1, which selects
								// the "recommend" action below.
								if ( iForceInstall <= 0 )
								{
									iForceInstall = 6;
								}																
							}
							else if( objUpdate[k].GetKey().equals("changeLog") )
							{
								strChangeLog = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("screenshot") )
							{
								// The stored value is a bracketed count, e.g. "[4]" -> 4. A
								// non-numeric value throws here.
								iscreenshotcount = Integer.valueOf(objUpdate[k].GetValue().toString().replace("[", "").replace("]", "").trim());										
							}								
						}
					}							
				}
			}
		}
		
		// The installed version name is read here, and the version code below stands in when it is
		// empty.
		String strInstalledVersion = PackageHandler.GetInstalledPackageVersionName(getPackageManager(), strPackageName);
		int iInstalledVersion = PackageHandler.GetInstalledPackageVersionCode(getPackageManager(), strPackageName);
		// Falls back to the version code when the package has no version name.
		if ( strInstalledVersion.equals("") )
		{
			strInstalledVersion = Integer.toString(iInstalledVersion);
		}
		if ( iForceInstall != -1 )
		{
			strAction = getString(R.string.recommend);
		}
		if( !strInstalledVersion.equals("0"))
		{
			String strCurVersion = ", " + getString(R.string.installed_version) + " " + strInstalledVersion;
		}
				
		// Above 1 MB the size is rounded to whole MB, e.g. 2.6 -> "3". Otherwise one decimal is
		// used (0.46 -> "0.5"). If that shows "0", two decimals are used (0.04 -> "0.04").
		if (dSize > 1)
		{
			strInfo = String.valueOf(Math.round(dSize)) + " " + getString(R.string.mbytes);
		}
		else
		{		
			DecimalFormat decimalFormat=new DecimalFormat("#.#");
			String p1=decimalFormat.format(dSize);
			strInfo = p1 + " " + getString(R.string.mbytes);
			if ( p1.equals("0"))
			{
				DecimalFormat decimalFormat2=new DecimalFormat("#.##");
				String p2=decimalFormat2.format(dSize);
				strInfo = p2 + " " + getString(R.string.mbytes);
			}
		}		
		// iAPKIndex stays -1 when no cached entry has this package name.
		if ( iAPKIndex != -1 )
		{
			Intent intent = new Intent(this,APKDetailActivity.class);
			intent.putExtra("EXTRA_INDEX", iAPKIndex);
			intent.putExtra("EXTRA_APK_ID", strID);
			// The size is passed as a String, matching what setAPKWorkStatus reads with getString.
			intent.putExtra("EXTRA_APK_SIZE", String.valueOf(lTotalSize));
			intent.putExtra("EXTRA_APK_LABEL", strAPKTitle);
			intent.putExtra("EXTRA_APK_DESCRIPTION", strDescription);
			intent.putExtra("EXTRA_APK_CHANGELOG", strChangeLog);
			intent.putExtra("EXTRA_APK_INFO", strInfo);
			intent.putExtra("EXTRA_APK_VERSION", strVersion);
			intent.putExtra("EXTRA_APK_SCREENSHOT_COUNT", iscreenshotcount);
			// The key ends with a space; the receiving activity must read it with exactly this
			// string.
			intent.putExtra("EXTRA_APK_ACTION ", strAction);
			// The downloaded APK is stored as /cache/upgrade<ResourceID>.apk
			String APKFilename = "/cache/upgrade.apk";
			String[] temp;
		    final String delimiter = "upgrade";
		    // Splitting "/cache/upgrade.apk" on "upgrade" gives "/cache/" and ".apk". With
		    // ResourceID 42 the result is "/cache/upgrade42.apk".
		    temp = APKFilename.split(delimiter);
		    String strFileName = temp[0]+"upgrade"+strID+temp[1];
			File file = new File(strFileName);
			if (file.exists()) 
			{
				// An APK that is already in /cache is shown as downloaded.
				strAPKStatus = "ITEM_STATUS_DOWNLOADED";
				intent.putExtra("EXTRA_APK_RESULT", getText(R.string.downloaded));
		    }
			intent.putExtra("EXTRA_APK_STATUS", strAPKStatus);
			// The original intent and type travel on, so the detail screen can finish what the
			// broadcast asked for.
			intent.putExtra("ORG_INTENT", orgIntent);
			intent.putExtra("INTENT_TYPE", strIntentType);
			intent.putExtra("PKG_NAME", strPackageName);
			intent.putExtra("FromBroadcast", true);			
			// MULTIPLE_TASK together with NEW_TASK opens a fresh detail screen even when one is
			// already showing.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}					
		else
		{
			// The package was not found in the cached APK info, so the handler is asked to offer a
			// re-check instead.
			Message message = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("Action", "ShowReCheckDialog");
			data.putString("PKG_NAME", strPackageName);
			message.setData(data);
			handler.sendMessage(message);			
		}		
	}
	
	/**
	 * Records the next check time first. If the installed version code is already at least the
	 * cached one, that record is removed again and nothing is shown.
	 */
	private void handleCheckAPPOTAService(Intent intent)
	{
		Log.d("OTAUpdate","handleCheckAPPOTAService() start");

		Bundle b = intent.getExtras();
		// PKG_NAME must be present, because WriteAPKNextCheckTime calls equals on it.
		String strPackageName = b.getString("PKG_NAME");			
		// The next check is pushed back a day before anything else, so repeated requests within
		// the day are held back by CheckAPKNextCheckTime.
		WriteAPKNextCheckTime(strPackageName);
		Intent orgIntent = (Intent)intent.getParcelableExtra ("ORG_INTENT");
		String strIntentType = b.getString("INTENT_TYPE");
		// SHOW_DIALOG defaults to true, so a caller must opt out to suppress the dialog.
		boolean blShowDialog = b.getBoolean("SHOW_DIALOG", true);		
		int iForceInstall = -1;

		Intent i2 = new Intent(this,OTAService.class);						    	    		
		i2.putExtra("EXTRA_ACTION", "ACTION_BEFORE_APPDETAILACTIVITY_SERVICE");
		i2.putExtra("ORG_INTENT", orgIntent);
		i2.putExtra("PKG_NAME", strPackageName);
		i2.putExtra("INTENT_TYPE", strIntentType);

		// The cached info from the last app check decides whether this package has an update.
		ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfo = PackageHandler.DeserializeAPKInfo(this);
		
		// With an empty APK cache, this falls through to the system update notification. That
		// needs a file ID, status 0 and a known required size.
		if ( lsAPKInfo.size() != 0 )
		{
			boolean blAPKhaveUpdate = false;
			for ( int i= 0;i < lsAPKInfo.size();i++ )
			{
				DictionaryEntry<String,Object>[] SingleAPK = lsAPKInfo.get(i);	
				for( int j = 0;j < SingleAPK.length;j++ )
				{
					if ( SingleAPK[j].GetKey().equals("packageName"))
					{
						String strCacheAPKName = SingleAPK[j].GetValue().toString();
						if( strCacheAPKName.equals(strPackageName))
						{
							for( int k = 0;k < SingleAPK.length;k++ )
							{
								String APKParameter = SingleAPK[k].GetKey();
								if( APKParameter.equals("packageVersion"))
								{
									// parseInt throws when the cached version is not numeric.
									int iAPKversioncode = Integer.parseInt(SingleAPK[k].GetValue().toString());
									PackageManager m_objPM = getPackageManager();
									int iAPKinstalledversioncode = PackageHandler.GetInstalledPackageVersionCode(m_objPM, strPackageName);
									// Installed at or above the cached version: no update, so the
									// day's delay is removed again.
									if(iAPKinstalledversioncode >= iAPKversioncode)
									{
										Log.d("OTAUpdate",strPackageName + " version from cache: " + iAPKversioncode);
										Log.d("OTAUpdate",strPackageName + " installed version: " + iAPKinstalledversioncode);
										Log.d("OTAUpdate",strPackageName + " has installed newer version");
										RemoveAPKNextCheckTime(strPackageName);
										return;										
									}
								}
							}
							
							// Also reached when the entry has no packageVersion key, so such
							// entries always count as an update.
							blAPKhaveUpdate = true;
							for( int k = 0;k < SingleAPK.length;k++ )
							{
								String APKParameter = SingleAPK[k].GetKey();
								if( APKParameter.equals("title"))
								{
								}
								else if ( APKParameter.equals("versionName") )
								{
								}
								else if ( APKParameter.equals("ResourceID") )
								{
								}
								else if ( APKParameter.equals("FORCE_INSTALL") )
								{
									if ( SingleAPK[k].GetValue() != null )
									{
										try
										{
											iForceInstall = Integer.valueOf(SingleAPK[k].GetValue().toString());										
										}catch(Exception e)
										{
											
										}
									}
									if ( iForceInstall <= 0 )
									{
										iForceInstall = 6;
									}																
								}
							}
							// The dialog is built by the handler on the main thread.
							if ( blShowDialog )
							{
								Message message = handler.obtainMessage();
								Bundle data = new Bundle();
								data.putString("Action", "ShowDialog");
								data.putParcelable("ORG_INTENT", orgIntent);
								data.putString("PKG_NAME", strPackageName);
								data.putString("INTENT_TYPE", strIntentType);
								
								message.setData(data);
								handler.sendMessage(message);							
							}							
							// Only the first matching cache entry is used.
							break;
						}
					}
				}
				if ( blAPKhaveUpdate )
				{
					break;
				}
			}
			Log.d("OTAUpdate",strPackageName + " has update? :"+String.valueOf(blAPKhaveUpdate));						
		}
		else
		{
			int iStatus = getStatus(); 
			RemoteFileControl filecontrol = RemoteFileControl.GetInstance(this);
			String strRequiredSize = filecontrol.GetRequiredSize();
			// A required size equal to the "unavailable" text means the file info is incomplete,
			// so no notice is posted.
			boolean blEqualunavailable = strRequiredSize.equals(this.getString(R.string.unavailable)) ;
			// Needs a known file ID, no running flow and a known required size.
			if ( !filecontrol.GetFileID().equals("") && iStatus == OTAUtils.STATUS_NONE && !blEqualunavailable )
			{
				NotificationManager m_objNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);					
				Notification nc = new Notification();

				nc.icon = R.drawable.stat_sys_ota_newdownload;
				nc.flags = Notification.FLAG_ONLY_ALERT_ONCE;
				
				CharSequence contentTitle = getText(R.string.new_app_name);
				CharSequence contentText = getText(R.string.header_system_update_available);
		    	nc.tickerText = contentText;
				Intent i = new Intent(this,OTAService.class);
		    	i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
		    	i.putExtra("ID", filecontrol.GetFileID());
				// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
				// refreshes its ID extra. Notification id 3 replaces any earlier one.
				PendingIntent contentIntent = PendingIntent.getService(this, OTAUtils.ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE_INDEX, i,PendingIntent.FLAG_UPDATE_CURRENT);
				nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);				
				m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND,nc);
			}
		}		
	}
	
	/**
	 * Removes only the first record for the package and persists the list. When there is no
	 * record, nothing is written.
	 */
	private void RemoveAPKNextCheckTime(String strPackageName)
	{
		// The stored list is read fresh, so only a saved record can be removed.
		ArrayList<DictionaryEntry<String,Object>[]> APKNextCheckTimeList = PackageHandler.DeserializeAPKNextCheckTimeList(this);
		boolean blHaveNextCheckTimeRecord = false;
		for ( int i= 0;i < APKNextCheckTimeList.size();i++ )
		{
			DictionaryEntry<String,Object>[] SingleAPK = APKNextCheckTimeList.get(i);	
			for( int j = 0;j < SingleAPK.length;j++ )
			{
				if ( SingleAPK[j].GetKey().equals("PackageName"))
				{
					String strAPKName = SingleAPK[j].GetValue().toString();
					if( strAPKName.equals(strPackageName))
					{
						// Removal is by array reference. The breaks that follow stop iteration
						// over the list just modified.
						APKNextCheckTimeList.remove(SingleAPK);
						PackageHandler.SerializeAPKNextCheckTimeList(this, APKNextCheckTimeList);
						blHaveNextCheckTimeRecord = true;
						break;
					}
				}
			}
			if ( blHaveNextCheckTimeRecord )
			{
				break;
			}
		}  		
	}	    

    /**
     * Pushes the next check time for a package to one calendar day from now. An existing
     * {PackageName, NextCheckTime} record is updated in place; otherwise a new one is appended.
     * The whole list is then written back. strPackageName must be non-null because it is the
     * receiver of equals.
     */
    private void WriteAPKNextCheckTime(String strPackageName)
    {
        // The list is read fresh, changed and written back in full below.
        ArrayList<DictionaryEntry<String, Object>[]> APKNextCheckTimeList = PackageHandler
                .DeserializeAPKNextCheckTimeList(this);

        boolean blHaveNextCheckTimeRecord = false;
        for (int i = 0; i < APKNextCheckTimeList.size(); i++)
        {
            DictionaryEntry[] SingleAPK = APKNextCheckTimeList.get(i);

            for (int j = 0; j < SingleAPK.length; j++)
            {
                if (((String) SingleAPK[j].GetKey()).equals("PackageName"))
                {
                    if (strPackageName.equals(SingleAPK[j].GetValue().toString()))
                    {
                        blHaveNextCheckTimeRecord = true;

                        for (int k = 0; k < SingleAPK.length; k++)
                        {
                            if (((String) SingleAPK[k].GetKey()).equals("NextCheckTime"))
                            {
                                // java.sql.Date extends java.util.Date, so Calendar.setTime
                                // accepts it.
                                Date date = new Date(System.currentTimeMillis());

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                // Adding to DATE rolls over months (Jan 31 becomes Feb 1) and
                                // keeps the local clock time, so across a DST change the gap can
                                // be 23 or 25 hours.
                                calendar.add(Calendar.DATE, 1);

                                // The array is the one held in the list, so replacing its entry
                                // here is what gets serialized below.
                                SingleAPK[k] = new DictionaryEntry<String, Object>();
                                SingleAPK[k].SetKey("NextCheckTime");
                                // Stored as a boxed long. CheckAPKNextCheckTime reads it back
                                // through toString.
                                SingleAPK[k].SetValue(calendar.getTimeInMillis());
                            }
                        }
                    }
                }

            }
        }

        // No record was found for this package, so a new two-entry record is added.
        if (!blHaveNextCheckTimeRecord)
        {
            DictionaryEntry[] SingleAPK = new DictionaryEntry[2];
            SingleAPK[0] = new DictionaryEntry<String, Object>();
            SingleAPK[0].SetKey("PackageName");
            SingleAPK[0].SetValue(strPackageName);

            Date date = new Date(System.currentTimeMillis());

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, 1);

            SingleAPK[1] = new DictionaryEntry<String, Object>();
            SingleAPK[1].SetKey("NextCheckTime");
            SingleAPK[1].SetValue(calendar.getTimeInMillis());

            APKNextCheckTimeList.add(SingleAPK);
        }

        // Written back even when only an existing entry changed, since that entry lives inside
        // this list.
        PackageHandler.SerializeAPKNextCheckTimeList(this, APKNextCheckTimeList);
    }

    /**
     * Runs the app update check for PKG_NAME unless that app's resource is BUSY or WAITING in
     * APKWorkStatus. It runs only when auto update is on, and only if there are no stored check
     * times, no record for this package, or the stored time has passed. The intent must carry
     * extras.
     */
    private void CheckAPKNextCheckTime(Intent intent)
    {
        Bundle objExtras = intent.getExtras();
        // getString returns null when PKG_NAME is missing. The lookups below then match nothing.
        String strPackageName = objExtras.getString("PKG_NAME");

        // Stays "" if the package is not in the APK info. The BUSY/WAITING scan then matches only
        // a job whose resource ID is also "".
        String strID = "";
        ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
                .DeserializeAPKInfo(this);

        // Finds this package's ResourceID in the cached APK info, to test it against the queue.
        for (int i = 0; i < lsAPKInfo.size(); i++)
        {
            DictionaryEntry[] SingleAPK = lsAPKInfo.get(i);

            for (int j = 0; j < SingleAPK.length; j++)
            {
                if (((String) SingleAPK[j].GetKey()).equals("packageName"))
                {
                    if (SingleAPK[j].GetValue().toString().equals(strPackageName))
                    {
                        for (int k = 0; k < SingleAPK.length; k++)
                        {
                            if (((String) SingleAPK[k].GetKey()).equals("ResourceID"))
                            {
                                // If several entries match, the last ResourceID read wins.
                                strID = SingleAPK[k].GetValue().toString();
                            }
                        }

                    }
                }
            }
        }
        // The early return below leaves the synchronized block, so the lock is released before the
        // method exits.
        synchronized (APKWorkStatus)
        {
            for (int i = 0; i < APKWorkStatus.size(); i++)
            {
                DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);

                for (int j = 0; j < aryTempArray.length; j++)
                {
                    if (((String) aryTempArray[j].GetKey())
                            .equals("PARAMETER_RESOURCEID"))
                    {
                        if (aryTempArray[j].GetValue().toString().equals(strID))
                        {
                            for (int k = 0; k < aryTempArray.length; k++)
                            {
                                if (((String) aryTempArray[k].GetKey())
                                        .equals("PARAMETER_STATUS"))
                                {
                                    if (aryTempArray[k].GetValue().toString().equals("BUSY")
                                            || aryTempArray[k].GetValue().toString().equals(
                                                    "WAITING"))
                                    {
                                        Log.d("OTAUpdate",
                                                "Do not check because the APK has been working ");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With auto update off, no check is made at all.
        if (m_utils.getAutoUpdate())
        {
            ArrayList<DictionaryEntry<String, Object>[]> APKNextCheckTimeList = PackageHandler
                    .DeserializeAPKNextCheckTimeList(this);

            // No stored times at all, so the check runs now.
            if (APKNextCheckTimeList.isEmpty())
            {
                handleCheckAPPOTAService(intent);
                return;
            }

            boolean blHaveNextCheckTimeRecord = false;
            for (int i = 0; i < APKNextCheckTimeList.size(); i++)
            {
                DictionaryEntry[] SingleAPK = APKNextCheckTimeList.get(i);

                for (int j = 0; j < SingleAPK.length; j++)
                {
                    if (((String) SingleAPK[j].GetKey()).equals("PackageName"))
                    {
                        if (SingleAPK[j].GetValue().toString().equals(strPackageName))
                        {
                            blHaveNextCheckTimeRecord = true;

                            for (int k = 0; k < SingleAPK.length; k++)
                            {
                                if (((String) SingleAPK[k].GetKey()).equals("NextCheckTime"))
                                {
                                    // The time was stored as a boxed long, so it is read back
                                    // through its string form.
                                    long lNextCheckTime = Long.valueOf(SingleAPK[k].GetValue()
                                            .toString());

                                    Calendar objCalendar = Calendar.getInstance();
                                    objCalendar.setTimeInMillis(lNextCheckTime);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                                            "MM/dd/yyyy HH:mm:ss");
                                    String strNextCheckTime = dateFormat.format(objCalendar
                                            .getTime());
                                    Log.d("OTAUpdate", strPackageName + ",NextCheckTime:"
                                            + strNextCheckTime);

                                    Calendar objCalendar1 = Calendar.getInstance();
                                    objCalendar1.setTimeInMillis(System
                                            .currentTimeMillis());
                                    // The check is due when now >= the stored time. A record that
                                    // is not yet due ends the method without a check, because the
                                    // flag below is already set.
                                    if (System.currentTimeMillis() >= lNextCheckTime)
                                    {
                                        handleCheckAPPOTAService(intent);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // No record for this package, so the check runs now.
            if (!blHaveNextCheckTimeRecord)
            {
                handleCheckAPPOTAService(intent);
            }
        }
    }

    /**
     * If the installed version code no longer equals iPackageVersion, the app changed since the
     * notification was posted. The user is told, and the notification tagged with the package name
     * and ID 1 is removed. Otherwise the intent is launched.
     */
    private void CheckPackage(String strPackageName, int iPackageVersion, Intent intent)
    {
        // GetInstalledPackageVersionCode is compared with the version captured when the notice was
        // built.
        if (iPackageVersion != PackageHandler
                .GetInstalledPackageVersionCode(getPackageManager(),
                        strPackageName))
        {
            Toast.makeText(this, R.string.apk_removed,
                    Toast.LENGTH_LONG).show();

            NotificationManager m_objNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Cancels by tag and ID, matching a notice posted with the package name as its tag.
            m_objNotificationManager.cancel(strPackageName, OTAUtils.NOTIFICATION_ID);
        }
        else
        {
            // setFlags replaces any flags the intent already had. NEW_TASK is needed to start an
            // activity from a service context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Opens the APK list when any job is tracked, and the OTA settings screen otherwise.
     */
    private void CheckAPKupdating()
    {
        // Read under the list's lock, like every other access to the queue.
        synchronized (APKWorkStatus)
        {
            if (APKWorkStatus.size() != 0)
            {
                Intent i = new Intent(this, APKActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
            else
            {
                Intent i = new Intent(this, OTAPreference.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    /**
     * Handles a download failure for status codes 5 and 15; any other status is ignored. Code 5
     * resets the state, clears the dialog and notification, records a pause and stops the
     * download. Code 15 reports the APK failure and asks the service to recheck the busy job.
     */
    private void handleDownloadingException()
    {

        int status = getStatus();
        // An image download failure resets the flow. An APK failure moves the queue on.
        if (status == OTAUtils.STATUS_DOWNLOADING_PROGRESS)
        {
            setStatus(OTAUtils.STATUS_NONE);
            syncStatus();

            // dismiss downloading dialog
            Intent i = new Intent("ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY");
            sendBroadcast(i);

            ThreadSleep();

            String ns = Context.NOTIFICATION_SERVICE;
            mNotificationManager = (NotificationManager) getSystemService(ns);
            // The progress notice is removed before the exception dialog is requested.
            mNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);

            // Preference set to pause
            m_utils.writeCheckResultPref(R.string.pause);

            // The dialog is requested through handler by an "Action" string, the same way
            // CheckAPKReboot asks for its dialog.
            Message message = handler.obtainMessage();

            Bundle data = new Bundle();
            data.putString("Action", "ShowDownloadExceptionDialog");

            message.setData(data);
            handler.sendMessage(message);

            StopDownload();
        }
        else if (status == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS)
        {
            PackageHandler objPackageHandler = PackageHandler.GetInstance(this);
            // PackageHandler shows the exception for the current job.
            objPackageHandler.DownloadFail(R.string.apk_download_exception);

            String strFileID = "";
            synchronized (APKWorkStatus)
            {
                for (int i = 0; i < APKWorkStatus.size(); i++)
                {
                    DictionaryEntry[] aryTempArray = APKWorkStatus.get(i);

                    for (int j = 0; j < aryTempArray.length; j++)
                    {

                        if (((String) aryTempArray[j].GetKey())
                                .equals("PARAMETER_STATUS"))
                        {
                            // Compared without toString, so this matches only when the stored
                            // status is the String "BUSY".
                            if (aryTempArray[j].GetValue().equals("BUSY"))
                            {
                                for (int k = 1; k < aryTempArray.length; k++)
                                {
                                    if (((String) aryTempArray[k].GetKey())
                                            .equals("PARAMETER_RESOURCEID"))
                                        strFileID = aryTempArray[k].GetValue().toString();
                                }
                            }
                        }
                    }
                }
            }
            // Another start with the BUSY job's ID removes it and promotes the next job.
            Intent i = new Intent();
            i.setClass(this, OTAService.class);
            Bundle b = new Bundle();
            b.putString("EXTRA_ACTION", "ACTION_CHECK_APKWORKSTATUS_SERVICE");
            // Holds the last BUSY job's resource ID, or "" when no job is BUSY.
            b.putString("EXTRA_APK_ID", strFileID);
            i.putExtras(b);

            startService(i);
        }
    }

    /**
     * Reads the "RebootbyAPKupdate" meta-data of the downloaded archive. "Must" records the ID,
     * saves the list, marks the APK downloaded and asks for the reboot dialog. "Recommend" records
     * the ID in memory only and installs. Any other value, no meta-data, or an exception installs
     * without a reboot prompt.
     */
    private void CheckAPKReboot(Bundle b)
    {
        // The values are read from the bundle that ACTION_CHECK_APK_REBOOT_SERVICE carried.
        PackageHandler packagehandler = PackageHandler.GetInstance(this);

        int iIndex = b.getInt("Index");
        String strFile = b.getString("File");
        String strLabel = b.getString("Label");
        int iResourceID = b.getInt("ID");

        boolean blNeedReboot = false;
        boolean blNeedRebootNow = false;

        try
        {
            // Reads the manifest of the downloaded archive, with its meta-data, without installing
            // it.
            PackageInfo objInfo = getPackageManager().getPackageArchiveInfo(
                    strFile,
                    PackageManager.GET_META_DATA);

            if (objInfo != null)
            {
                ApplicationInfo objAppInfo = objInfo.applicationInfo;

                if (objAppInfo != null)
                {
                    Bundle bundle = objAppInfo.metaData;

                    if (bundle != null)
                    {
                        // Only the string meta-data "RebootbyAPKupdate" is read, and "Must" and
                        // "Recommend" are the two values acted on.
                        String strResult = bundle.getString("RebootbyAPKupdate");
                        if (strResult != null)
                        {
                            if (strResult.equals("Must"))
                            {
                                blNeedReboot = true;
                                blNeedRebootNow = true;

                                DictionaryEntry[] aryTempArray = new DictionaryEntry[1];
                                aryTempArray[0] = new DictionaryEntry<String, Object>();
                                aryTempArray[0].SetKey("Must");
                                aryTempArray[0].SetValue(iResourceID);

                                // Kept in the static list, which checkAPKWorkStatus scans for
                                // "Recommend" entries when the queue empties.
                                RebootbyAPKUpdate.add(aryTempArray);

                                SharedPreferences rebootbyUpdateSharedPreferences = getSharedPreferences(
                                        "RebootbyUpdate", MODE_PRIVATE);

                                try
                                {
                                    // The old value is removed and the new one put in two separate
                                    // commits. The saved value is the serialized list as a whole.
                                    rebootbyUpdateSharedPreferences.edit()
                                            .remove("MustRebootAPKID").commit();
                                    rebootbyUpdateSharedPreferences.edit()
                                            .putString(
                                                    "MustRebootAPKID",
                                                    ObjectSerializer
                                                            .serialize(RebootbyAPKUpdate))
                                            .commit();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else if (strResult.equals("Recommend"))
                            {
                                blNeedReboot = true;
                                blNeedRebootNow = false;
                                DictionaryEntry[] aryTempArray = new DictionaryEntry[1];
                                aryTempArray[0] = new DictionaryEntry<String, Object>();
                                aryTempArray[0].SetKey("Recommend");
                                aryTempArray[0].SetValue(iResourceID);

                                // Held in memory only, unlike a "Must" entry, which is also saved
                                // below it.
                                RebootbyAPKUpdate.add(aryTempArray);
                            }
                            else
                            {
                                blNeedReboot = false;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            blNeedReboot = false;
            blNeedRebootNow = false;
        }

        // blNeedRebootNow is only set together with blNeedReboot, so this branch is taken only for
        // "Must".
        if (blNeedReboot && blNeedRebootNow)
        {
            // Marks the job as downloaded. The install waits for the dialog's answer.
            packagehandler.Downloaded(iResourceID);

            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("Action", "ShowNeedRebootDialog");
            data.putInt("Index", iIndex);
            data.putString("File", strFile);
            data.putString("Label", strLabel);
            data.putInt("ID", iResourceID);
            data.putBoolean("RebootNow", blNeedRebootNow);

            message.setData(data);
            handler.sendMessage(message);

            NotificationManager m_objNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification ID 1 is also the one cleared when a download fails.
            m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
        }
        else
        {
            // Installs at once when no reboot must follow.
            packagehandler.Install(iIndex, strFile, strLabel, iResourceID, true);
        }
    }

    /**
     * Counts the APK info entries whose installed version code is lower than the listed one. If
     * any are found, it posts notification 3, which opens APKActivity.
     */
    private void ShowRemainedAPKupdateNotification()
    {
        Log.d("OTAUpdate", "ShowRemainedAPKupdateNotification()");

        // A local manager, separate from the field of the same name.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification nc = new Notification();
        nc.icon = R.drawable.stat_sys_ota_newdownload;
        // Tapping the notification dismisses it.
        nc.flags = Notification.FLAG_AUTO_CANCEL;

        CharSequence contentTitle = getText(R.string.new_app_name);
        String strText = getString(R.string.apk_update_available);

        int iCount = 0;

        // Declared outside the loop, so an entry that lacks packageName or packageVersion reuses
        // the previous entry's value.
        String strPackageName = "";
        int iVerson = 0;

        // The cached APK info from the last app check.
        ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
                .DeserializeAPKInfo(this);

        for (int i = 0; i < lsAPKInfo.size(); i++)
        {
            DictionaryEntry[] objCurrent = lsAPKInfo.get(i);

            for (int j = 0; j < objCurrent.length; j++)
            {
                if (((String) objCurrent[j].GetKey()).equals("packageName"))
                {
                    strPackageName = objCurrent[j].GetValue().toString();
                }
                else if (((String) objCurrent[j].GetKey()).equals("packageVersion"))
                {
                    // Throws NumberFormatException if the stored version is not numeric.
                    iVerson = Integer.valueOf(objCurrent[j].GetValue().toString());
                }
            }

            int iInstalledVersion = PackageHandler.GetInstalledPackageVersionCode(
                    getPackageManager(), strPackageName);
            // A package that is not installed counts if its code is below the cached one.
            if (iInstalledVersion < iVerson)
            {
                iCount += 1;
            }
        }

        if (iCount > 0)
        {
            Log.d("OTAUpdate", "Have remained APK update");

            // Example: three outdated apps give the text with " (3)" appended, and one gives the
            // plain text.
            if (iCount > 1)
                strText += " (" + iCount + ")";

            Intent i = new Intent(this, APKActivity.class);

            // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    OTAUtils.APKActivity_INDEX,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            nc.setLatestEventInfo(this, contentTitle, strText, contentIntent);

            // Posting again with ID 3 replaces the earlier notification instead of adding a second
            // one.
            mNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND, nc);
        }
        else
        {
            Log.d("OTAUpdate", "Do not have remained APK update");
        }

    }

    /**
     * Resends every stored app report on a background thread. Each report is rebuilt from its
     * keys, and any key that is missing keeps the default set below.
     */
    private void SendUnsendAppReport()
    {
        // Only one resend runs at a time, and the flag is cleared by the thread when it ends.
        if (blReSendingApplog == false)
        {
            blReSendingApplog = true;
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    Log.d("OTAUpdate", "SendUnsendAppReport");

                    PackageHandler.GetInstance(OTAService.this);
                    ArrayList<DictionaryEntry<String, Object>[]> AppReportUnsend = PackageHandler
                            .DeserializeAppUnsendedReport(OTAService.this);

                    // Nothing stored means only the flag is cleared.
                    if (AppReportUnsend.size() > 0)
                    {
                        Log.d("OTAUpdate", "Have app report unsended");

                        for (int i = 0; i < AppReportUnsend.size(); i++)
                        {
                            DictionaryEntry[] app = AppReportUnsend.get(i);

                            String strDeviceID = "";
                            String strInternalModel = "";
                            String strImageID = "";
                            String strVersion = "";
                            String strSubVersion = "";

                            String strPackageName = "";
                            String strFromVersion = "";
                            String strToVersion = "";
                            String strStage = "";
                            int iErrorCode = 0;
                            String strDataSource = "";
                            // Defaults used when a report lacks the key: company 1, resource -1,
                            // error code 0, and "" for strings.
                            int iCompanyID = 1;
                            int iResourceID = -1;
                            String strTime = "";

                            for (int j = 0; j < app.length; j++)
                            {
                                if (((String) app[j].GetKey()).equals("PackageName"))
                                {
                                    strPackageName = app[j].GetValue().toString();
                                    Log.d("OTAUpdate", strPackageName);
                                }
                                else if (((String) app[j].GetKey()).equals("FromVersion"))
                                {
                                    strFromVersion = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("ToVersion"))
                                {
                                    strToVersion = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("ResourceID"))
                                {
                                    // ResourceID, CompanyID and ErrCode must be decimal strings,
                                    // because Integer.valueOf parses them.
                                    iResourceID = Integer.valueOf(app[j].GetValue().toString());
                                }
                                else if (((String) app[j].GetKey()).equals("CompanyID"))
                                {
                                    iCompanyID = Integer.valueOf(app[j].GetValue().toString());
                                }
                                else if (((String) app[j].GetKey()).equals("ErrCode"))
                                {
                                    iErrorCode = Integer.valueOf(app[j].GetValue().toString());
                                }
                                else if (((String) app[j].GetKey()).equals("Stage"))
                                {
                                    strStage = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("DataSource"))
                                {
                                    strDataSource = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("Time"))
                                {
                                    strTime = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("DeviceID"))
                                {
                                    strDeviceID = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("InternalModel"))
                                {
                                    strInternalModel = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("ImageID"))
                                {
                                    strImageID = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("Version"))
                                {
                                    strVersion = app[j].GetValue().toString();
                                }
                                else if (((String) app[j].GetKey()).equals("SubVersion"))
                                {
                                    strSubVersion = app[j].GetValue().toString();
                                }
                            }

                            RemoteFileControl fileControl = RemoteFileControl
                                    .GetInstance(OTAService.this);
                            // Only the first report is sent with the second-to-last flag true; all
                            // the others pass false.
                            if (i == 0)
                                fileControl.SendappReport(
                                        strDeviceID,
                                        strInternalModel,
                                        strImageID,
                                        strVersion,
                                        strSubVersion,
                                        iResourceID,
                                        strPackageName,
                                        iCompanyID,
                                        strFromVersion,
                                        strToVersion,
                                        strStage,
                                        iErrorCode,
                                        strDataSource,
                                        true,
                                        true,
                                        strTime);
                            else

                                fileControl.SendappReport(
                                        strDeviceID,
                                        strInternalModel,
                                        strImageID,
                                        strVersion,
                                        strSubVersion,
                                        iResourceID,
                                        strPackageName,

                                        iCompanyID,
                                        strFromVersion,
                                        strToVersion,
                                        strStage,
                                        iErrorCode,
                                        strDataSource,
                                        true,
                                        false,
                                        strTime);
                        }

                        // Cleared after every stored report has been passed to SendappReport.
                        blReSendingApplog = false;
                    }
                    else
                    {
                        Log.d("OTAUpdate", "Does not have app report unsended");
                        blReSendingApplog = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Reacts to ServiceState.STATE_IN_SERVICE. With status 13 or 16 it may resume the
     * download; with status 5 or 15 over mobile data it may pause it when roaming is restricted.
     */
    class TeleListener extends PhoneStateListener
    {
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            // Final so the Runnable below can capture it.
            final boolean blIsRoaming = serviceState.getRoaming();

            // The state is compared with STATE_IN_SERVICE below.
            int state = serviceState.getState();

            // The stored status picks between resuming a network pause and pausing a running
            // download.
            int status = getStatus();
            // Any other service state, such as out of service, emergency only or power off, is
            // ignored.
            if (state == ServiceState.STATE_IN_SERVICE)
            {
                if (status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOAD
                        || status == OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK)
                {
                    // The network match runs on a new thread, so the telephony callback returns at
                    // once.
                    Thread checkNetworkMatchThread = new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (isNetworkMatch())
                            {
                                // Equivalent to "not roaming, or roaming without restriction". The
                                // restriction is only looked up while roaming.
                                if ((blIsRoaming
                                        && !CDAHandler.GetRoamingRestriction(OTAService.this, false)) ||
                                        blIsRoaming == false)
                                {
                                    Intent intent = new Intent(
                                            "ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE");
                                    sendBroadcast(intent);
                                }
                            }
                        }
                    });
                    // The thread ends after one check and is not kept.
                    checkNetworkMatchThread.start();
                }
                else if (status == OTAUtils.STATUS_DOWNLOADING_PROGRESS
                        || status == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS)
                {
                    // Only a download over mobile data is paused for roaming; any other network
                    // type is left running.
                    if (m_iUsedNetworkType == ConnectivityManager.TYPE_MOBILE)
                    {
                        if (blIsRoaming)
                        {
                            if (CDAHandler.GetRoamingRestriction(OTAService.this, false))
                            {
                                Intent intent = new Intent(
                                        "ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
                                sendBroadcast(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts file names that match the regex as a whole, because String.matches needs a full
     * match. The pattern is a regex, so a literal dot must be escaped, as in "update\\.zip". An
     * invalid pattern throws PatternSyntaxException on the first accept call.
     */
    public class updatezip implements java.io.FilenameFilter
    {
        /**
         * Holds the regex passed to the constructor.
         */
        String Deltasearchpattern = "";

        /**
         * Takes the pattern unchanged. Callers build it from the model name or from a fixed file
         * name.
         */
        public updatezip(String pattern)
        {
            this.Deltasearchpattern = pattern;
        }

        @Override
        public boolean accept(File dir, String filename)
        {
            return filename.matches(Deltasearchpattern);
        }
    }
}
