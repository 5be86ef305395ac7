package com.melrolia.OTAUpdate;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.util.Log;
import android.widget.RemoteViews;

import com.melrolia.OTAUpdate.Remote.DownloadAPKThread;
import com.melrolia.OTAUpdate.Remote.DownloadThread;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class OTAService extends Service implements IDownloadStatus {

    private RemoteFileControl m_objFileControl;

    private static DownloadThread m_thread = null;

    private static DownloadAPKThread m_APKthread = null;

    private OTAUtils m_utils = null;

    static final String ACTION_RESET = "ACTION_RESET";

    private String sender = "SENDER_CHECK_NOW_MANUAL";

    private boolean resume = false;

    private static int m_iUsedNetworkType = -1;

    private List<IDownloadStatus> m_aryDownloadStatus = new ArrayList<IDownloadStatus>();

    private static NetworkInfo.State oldWifiState = NetworkInfo.State.UNKNOWN;
    private static NetworkInfo.State oldWimaxState = NetworkInfo.State.UNKNOWN;
    private static boolean m_blWifiPolicyChanged = false;
    private static boolean m_blWimaxPolicyChanged = false;
    private static WifiManager.WifiLock wifiSleepPolicy = null;
    private static PowerManager.WakeLock wimaxSleepPolicy = null;

    // Notification
    private NotificationManager mNotificationManager = null;
    private RemoteViews expandedView = null;
    private Notification n = null;

    // percentage
    private int OldPercent = 0;
    private int currentProgress = 0;

    private int mBatteryLevel = 0;
    private int mBatteryMin = 35;

    private int totalFileSize = 0;

    private DeviceInfo m_objDeviceInfo = null;

    boolean blfirstDownload = true;
    int icurrent = 0;

    public static ArrayList<DictionaryEntry<String, Object>[]> APKWorkStatus = new ArrayList<DictionaryEntry<String, Object>[]>();
    public static ArrayList<DictionaryEntry<String, Object>[]> InstalledAPKTimeOut = new ArrayList<DictionaryEntry<String, Object>[]>();
    public static ArrayList<DictionaryEntry<String, Object>[]> RebootbyAPKUpdate = new ArrayList<DictionaryEntry<String, Object>[]>();

    static boolean blReSendingApplog = false;
    static boolean blReSendingImagelog = false;
    static boolean blSendingPackagelog = false;
    public static String strInstallingPackageName = "";

    private static PhoneStateListener mPhoneStateListener = null;


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Bundle objExtras = intent.getExtras();
            final Intent objIntent = intent;

            if (!action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                Log.d("OTAUpdate", "[OTAService] receive Intent action: " + action + ". status: "
                        + m_utils.status2String(getStatus()));
            }
            Log.d("OTAUpdate", "[OTAService] Sender: " + getSender());

            if (action.equals("ACTION_CHECKING_SERVICE")) {
                handleActionCheckingService(intent);
            } else if (action.equals("ACTION_POST_CHECKING_SERVICE")) {
                handleActionPostCheckingService(intent);
            } else if (action.equals("ACTION_CHECKING_LOCAL_SERVICE")) {
                
                boolean blStopCheckingLocalService = false;
                boolean blStopCheckUpdatezipFile = false;
                boolean blVersionChange = false; 
               
                boolean blIstriggerbycode = objExtras.getBoolean("Istriggerbycode");
                int iCheckUpdateZipCount = objExtras.getInt("CheckUpdateZipCount");
                
                DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
                SharedPreferences VersionChangeSharedPreferences = OTAService.this.getSharedPreferences("VersionChange",Context.MODE_PRIVATE );
                String strVersion =VersionChangeSharedPreferences.getString("Version", ""); 
                String strSubVersion = VersionChangeSharedPreferences.getString("SubVersion", "");
                Log.d("OTAUpdate", "[OTAService] Version: "+strVersion);
                Log.d("OTAUpdate", "[OTAService] SubVersion: "+strSubVersion);
                VersionChangeSharedPreferences.edit().putString("Version", objDeviceInfo.GetVersionWithoutCDA()).putString("SubVersion", objDeviceInfo.GetSubVersion()).commit();
                
                                
                if (!handleActionCheckingLocalService(intent)) {
                   blStopCheckingLocalService = true;
                }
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
                boolean blRebootbyAPK = rebootbyUpdateSharedPreferences.getBoolean("rebootbyAPKupdate", false);
                rebootbyUpdateSharedPreferences.edit().remove("rebootbyAPKupdate").commit();
                String s = Boolean.toString( blRebootbyAPK );
                Log.d("OTAUpdate", "blRebootbyAPK:" + s);
                if(blRebootbyAPK)
                {
                    ShowRemainedAPKupdateNotification();
                }
              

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
                    } ).start();
                    
                    
                    
                }
           
                if (blStopCheckingLocalService &&
                    blStopCheckUpdatezipFile && !blVersionChange) {
                    stopService();
                }
              
            } else if (action.equals("ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE")) {
                if ("SENDER_CHECK_NOW_MANUAL".equals(getSender())
                        || "SENDER_CHECK_BACKGROUND".equals(getSender())
                        || "SENDER_CHECK_FROM_SERVER".equals(getSender())) {
                    if (m_objDeviceInfo.GetRootStatus()) {                      
                        final Message msg = handler.obtainMessage();
                        Bundle b = new Bundle();
                        b.putString("Action", "ShowRootedDialog");
                        b.putString("ID", objExtras.getString("ID"));
                        msg.setData(b);
                        handler.sendMessage(msg);
                    } else {
                        Log.d("OTAUpdate", "[OTAService] Show system update UI 1");
                        if (m_utils.isOTAActivityAlive(OTAService.this)) {
                            Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                            String strFileID = objExtras.getString("ID");
                            Bundle b = new Bundle();
                            b.putString("ID", strFileID);
                            b.putInt("EXTRA_TOTALSIZE",Integer.parseInt(m_objFileControl.GetFileSize()));
                            i.putExtras(b);
                            sendBroadcast(i);
                        } else {
                            Intent i = new Intent(OTAService.this, OTAActivity.class);
                            i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                            String strFileID = objExtras.getString("ID");
                            Bundle b = new Bundle();
                            b.putString("ID", strFileID);
                            b.putInt("EXTRA_TOTALSIZE",Integer.parseInt(m_objFileControl.GetFileSize()));
                            i.putExtras(b);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        setStatus(0);
                        stopSelf();
                    }
                } else if ("SENDER_PROGRESS_DIALOG".equals(getSender()) && !m_utils.isLatestVersion(m_objFileControl.GetFileVersion())) {
                    Log.d("OTAUpdate", "[OTAService] Show system update UI 2");
                    if (m_utils.isOTAActivityAlive(OTAService.this)) {
                        Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        b.putInt("EXTRA_TOTALSIZE",Integer.parseInt(m_objFileControl.GetFileSize()));
                        i.putExtras(b);
                        sendBroadcast(i);
                    } else {
                        Intent i = new Intent(OTAService.this, OTAActivity.class);
                        i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        b.putInt("EXTRA_TOTALSIZE",Integer.parseInt(m_objFileControl.GetFileSize()));
                        i.putExtras(b);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                    setStatus(0);
                    stopSelf();
                } else if ("SENDER_SERVERPUSH_INSTALL".equals(getSender())) {
                    if (m_utils.isOTAActivityAlive(OTAService.this)) {
                        Intent i = new Intent("ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        i.putExtras(b);
                        sendBroadcast(i);
                    } else {
                        Intent i = new Intent(OTAService.this, OTAActivity.class);
                        i.putExtra("EXTRA_ACTION", "ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String strFileID = objExtras.getString("ID");
                        Bundle b = new Bundle();
                        b.putString("ID", strFileID);
                        i.putExtras(b);
                        startActivity(i);
                    }
                    setStatus(0);
                    stopSelf();
                } else {
                // get update file directly
                    Log.d("OTAUpdate", "[OTAService] Get update file directly");
                    Intent i = new Intent("ACTION_DETERMINE_STORAGE_SERVICE");
                    i.putExtra("WithoutWarning", true);
                    sendBroadcast(i);
                }
            } else if (action.equals("ACTION_DETERMINE_STORAGE_SERVICE")) {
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
                new Thread(new Runnable() {
                    public void run() {
                        determineStorage(blFinalWithoutWarning);
                    }
                }).start();

            } else if (action.equals("ACTION_CHECK_AVAILABLE_SPACE_SERVICE")) {
                Log.e("OTAUpdate", "[OTAService] ACTION_CHECK_AVAILABLE_SPACE_SERVICE");
            } else if (action.equals("ACTION_DATA_FEE_WARNING_SERVICE")) {
                dataFeeWarning();
            } else if (action.equals("ACTION_START_DOWNLOAD_SERVICE")) {
                if (!isNetworkMatch()) {
                    Log.d("OTAUpdate", "[OTAService] Network is not match, cancel the download.");
                    DownloadFail(R.string.network_not_match);
                } else {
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

                    setStatus(2);
                    m_iUsedNetworkType = objCurrent.getType();

                    m_utils.writeSharedPref("KEY_UPGRADE_FROM_VERSION", m_objFileControl.GetDeviceVersion());
                    m_utils.writeSharedPref("KEY_DOWNLOADED_FILE_VERSION", m_objFileControl.GetFileVersion());

                    try {
                        PackageInfo objCurrentPackage = context.getPackageManager().getPackageInfo(
                                "com.melrolia.OTAUpdate", 0);
                        m_utils.writeSharedPref("KEY_FROM_APK_VERSION",objCurrentPackage.versionName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    setWifiSleepPolicy();
                    setWimaxSleepPolicy();
                    initStartDownlaodStatusBar();
                    totalFileSize = (int) (Long.parseLong(m_objFileControl.GetFileSize()) / OTAUtils
                            .m_lProgressScale);

                    File fCurrent = new File(
                            RecoveryControl
                                    .GetDefaultPackagePath(OTAService.this, m_objFileControl.GetFileIsDelta()));
                    currentProgress = (int) (fCurrent.length() / OTAUtils.m_lProgressScale);

                    OldPercent = Math.round(((float) currentProgress / (float) totalFileSize) * 100);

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
                afterStartDownload(objIntent);
                
            } else if (action.equals("ACTION_AFTER_START_DOWNLOADAPK_SERVICE")) {
                    afterStartDownloadAPK(objIntent);                          
                    
            } else if (action.equals("ACTION_CHECK_APPOTA_SERVICE")) {
                CheckAPKNextCheckTime(objIntent);                                    
            } else if (action.equals("ACTION_APK_CANCEL_SERVICE")) {
                APKcancel(objIntent);          
            } else if (action.equals("ACTION_CANCEL_DOWNLOAD_SERVICE")) {
                StopDownload();

                m_utils.writeCheckResultPref(android.R.string.cancel);
                boolean delSuccess = m_objFileControl.deleteUpdate();
                Log.d("OTAUpdate", "[OTAService] System update file delete(): " + delSuccess);

                m_utils.writeSharedPref("KEY_UPGRADE_FROM_VERSION", null);
                m_utils.writeSharedPref("KEY_DOWNLOADED_FILE_VERSION", null);
                m_utils.writeSharedPref("KEY_DOWNLOADED_COMPLETE", false);
            } else if (action.equals("ACTION_STOP_SERVICE")) {
                stopService();
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                mBatteryLevel = intent.getIntExtra("level", 0);
            } else if (action.equals("ACTION_DOWNLOAD_COMPLETE_SERVICE")) {
                boolean blAfterBoot = false;
                boolean blBeforeReboot = false;
                if (objExtras != null) {
                    blAfterBoot = objExtras.getBoolean("AfterBoot", false);
                    blBeforeReboot = objExtras.getBoolean("BeforeReboot", false);
                }
                handleDownloadComepleteService(blAfterBoot, blBeforeReboot);
            } else if (action.equals("ACTION_DELETE_UPDATE_SERVICE")) {
                new Thread(new Runnable() {
                    public void run() {
                        handleDeleteUpdateFileService();
                    }
                }).start();
            } else if (action.equals("ACTION_DOWNLOADING_PROGRESS_SERVICE")) {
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
            if (getStatus() > 1) {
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

                    m_iUsedNetworkType = objCurrent.getType();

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
            if (!isNetworkMatch()) {
                Log.d("OTAUpdate", "[OTAService] Network is not match, cancel the download.");
                DownloadFail(R.string.network_not_match);
            }  
        } else if (action.equals("ACTION_UPDATE_COMPLETE_SERVICE")) {
            stopService();                 
        } else if (action.equals(ACTION_RESET)) {
            setStatus(0);
            stopService();
        } else if (action.equals("ACTION_SEND_UNSENDED_REPORT")) {
            handleActionSendunsendedReport();
            
        } else if (action.equals("ACTION_SEND_UNSENDED_CHECKREPORT")) {
            handleActionSendunsendedCheckReport();
            
        } else if (action.equals("ACTION_READY_INSTALL_UPDATE")) {
            handleActionReadyforInstall();
        } else if (action.equals("ACTION_REMIND_SERVICE")) {
            sender = "SENDER_CHECK_BACKGROUND";
            int iFailMessage = 0;
            if (objExtras != null) {
                iFailMessage = objExtras.getInt("FailMessage", 0);
            }

            
            if ((iFailMessage==R.string.query_sw_incorrect) || (iFailMessage==R.string.no_update_available))
            {                              
                PackageHandler.GetInstance(OTAService.this).ShowNotifyIfFound(iFailMessage, false, true,getSender());                       
            }
            else
            {
                initRemindUpdateAvailableStatusBar(iFailMessage, true);
            }
            
        } else if (action.equals("ACTION_FLASHTO_SERVICE")) {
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
                i.putExtras(b);
                sendBroadcast(i);
            } else {
                Intent i = new Intent(OTAService.this, OTAActivity.class);
                i.putExtra("EXTRA_ACTION", "ACTION_SERVERPUSH_INSTALL_ACTIVITY");
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                b.putBoolean("IsServerPush", true);
                i.putExtras(b);
                startActivity(i);
            }
            setStatus(0);
            stopSelf();
        } else if (action.equals("ACTION_BEFORE_APPDETAILACTIVITY_SERVICE")) {
            // nothing to do for this action
        } else if (action.equals("ACTION_CHECK_PACKAGE_SERVICE")) {
            
            
            String strPackageName = objExtras.getString("PackageName");
            int iPackageVersion = objExtras.getInt("PackageVersion");
            
            Intent intent2 = (Intent)intent.getParcelableExtra("Notification_PendingIntent");
            CheckPackage( strPackageName, iPackageVersion, intent2);
            
        } else if (action.equals("ACTION_CHECK_APKUPDATEWROKING_SERVICE")) {
            CheckAPKupdating();
        } else if (action.equals("ACTION_APK_REINITIAL_LIST_SERVICE")) {
            Intent intent2 = new Intent("com.melrolia.OTAUpdate.APK.ReInitList");
            sendBroadcast(intent2);
            
        } else if (action.equals("ACTION_HANDLE_DOWNLOADING_EXCEPTION_SERVICE")) {
            handleDownloadingException();
        } else if (action.equals("ACTION_CHECK_APK_REBOOT_SERVICE")) {
            CheckAPKReboot(objExtras); 
        } else if (action.equals("ACTION_SHOW_REBOOT_FAIL_SERVICE")) {
            final Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("Action", "ShowRebootFailDialog");
            msg.setData(b);
            handler.sendMessage(msg);  
        } else if (action.equals("ACTION_SEND_UNSEND_APP_REPORT_SERVICE")) {
            SendUnsendAppReport();
        } else if (action.equals("ACTION_MEDIA_MOUNTED_CHECK_SERVICE")) {
            handleActionCheckUpdatezipFile(false);
           
        } else if (action.equals("ACTION_WIFIONLY_CHECK_SERVICE")) {
            boolean bl = m_utils.getWiFiOnly();
            Log.d("OTAUpdate", "[OTAService] WiFiOnly():" + bl);
            
            int Status = getStatus();
            if (Status == 13
                    || Status == 16) {
                if (isNetworkMatch()) {
                    handleNetworkResumeDownload();
                }                                    
            } else if (Status == 5
                    || Status == 15) {
                if (!isNetworkMatch()) {
                    handleNetworkPauseDownload();
                }                       
            }
        } else if (action.equals("ACTION_CHECK_UPDATEZIP_SERVICE")) {
            
            handleActionCheckUpdatezipFile(true);
            
        } else if (action.equals("ACTION_SEND_PACKAGEINFO_SERVICE")) {
            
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
                    
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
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
                    PackageManager objPM = OTAService.this.getPackageManager();
                    try {
                        PackageInfo objInfo = objPM.getPackageInfo(
                                strName, PackageManager.GET_META_DATA);
                        if (objInfo != null)
                            strToVersion = String.valueOf(objInfo.versionCode);
                    } catch (Exception e) {

                    }
                    
                    int iCompanyID = 1;
                    
                    String strTime = dateFormat.format(Long.valueOf(System.currentTimeMillis()));
                   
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

}
