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
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.melrolia.OTAUpdate.Remote.DownloadAPKThread;
import com.melrolia.OTAUpdate.Remote.DownloadThread;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Service that drives the system image and APK downloads and implements IDownloadStatus to receive
 * its own progress callbacks. Notification id 1 is the download progress entry; ids 3 and 4 are
 * cleared when a new download starts.
 */
public class OTAService extends Service implements IDownloadStatus {

    /**
     * Static, so at most one image download thread is tracked across service instances.
     */
    private static DownloadThread m_thread = null;

    /**
     * Static, so at most one APK download thread is tracked across service instances.
     */
    private static DownloadAPKThread m_APKthread = null;
    private RemoteFileControl m_objFileControl;
    private OTAUtils m_utils = null;
    /**
     * One list holds the listeners for both the image and the APK threads. Add and remove push it
     * to the matching thread when that thread exists.
     */
    private List<IDownloadStatus> m_aryDownloadStatus = new ArrayList<IDownloadStatus>();
    private NotificationManager mNotificationManager = null;
    private RemoteViews expandedView = null;

    private Notification n = null;

    /**
     * Starting at 0 forces the first progress update to redraw the notification.
     */
    private int OldPercent = 0;
    private int currentProgress = 0;
    private int totalFileSize = 0;

    int icurrent = 0;

    /**
     * Returns true only when a network is connected and matches the allowed type. On a resume
     * without a connection it records status 16 and syncs without a failure broadcast. Every other
     * failure marks the APK at iorder as failed and broadcasts a cancel carrying its id, size and
     * label.
     */
    private boolean checkNetworkStatusforAPKdownload (String strFileID, long loffset, int iorder, String APKlabel, long lTotalsize, boolean blfromResume) {
        Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload() start");
        boolean NetworkOK = false;

        if (checkIfNetworkConnected() && isNetworkMatch()) {
            Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload():NetworkConnected&&NetworkMatch");
            NetworkOK = true;
        } else if (!checkIfNetworkConnected()) {

            if (blfromResume) {
                Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload():from NetworkResume but checkIfNetworkConnected() false");
                setStatus(16);
                syncStatus();
            } else {
                Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload(): checkIfNetworkConnected() false");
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
                i.putExtra("REASON_NETWORKERROR", true);
                sendBroadcast(i);
            }
        } else {
            Log.d("OTAUpdate", "[OTAService] checkNetworkStatusforAPKdownload(): isNetworkMatch() false");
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

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(3);
        mNotificationManager.cancel(4);
        Notification nc = new Notification();
        nc.icon = R.drawable.stat_sys_download_done;
        nc.flags |= Notification.FLAG_ONGOING_EVENT;

        CharSequence contentTitle = getText(R.string.header_starting_to_download_file);
        CharSequence contentText = getText(R.string.please_wait);
        Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(1, nc);
    }

    /**
     * Requires n and expandedView to be non-null. The title uses the external version when it is
     * non-empty, otherwise the file version.
     */
    private void initStatusBar() {

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        n.icon = R.drawable.stat_sys_download_done;
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        StringBuilder title = new StringBuilder();
        if (!m_objFileControl.GetExternalVersion().equals("")) {
            title.append(getText(R.string.new_app_name) + " " + m_objFileControl.GetExternalVersion());
        } else {
            title.append(getText(R.string.new_app_name) + " " + m_objFileControl.GetFileVersion());
        }

        expandedView.setTextViewText(R.id.title, title);
        expandedView.setProgressBar(R.id.progress_bar, totalFileSize, currentProgress, false);
        // With totalFileSize 0 the float division gives NaN, which Math.round turns into 0, so the
        // text reads "0%". 512 of 2048 reads "25%".
        expandedView.setTextViewText(R.id.progress_text, new StringBuilder(String.valueOf(Math.round(((float)currentProgress / (float)totalFileSize) * 100))).append("%").toString());
        expandedView.setImageViewResource(R.id.appIcon, R.drawable.stat_sys_download_done);
        n.contentView = expandedView;

        Intent i = new Intent("ACTION_DOWNLOADING_PROGRESS_SERVICE");
        n.contentIntent = PendingIntent.getBroadcast(this, 0, i, 0);
        mNotificationManager.notify(1, n);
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
        int iNewPercent = Math.round(((float)iCurrent / (float)totalFileSize) * 100);
        if (OldPercent != iNewPercent || OldPercent == 0) {
            n.icon = R.drawable.stat_sys_download;

            // n and expandedView must already be set here; only mNotificationManager is
            // null-checked.
            expandedView.setProgressBar(R.id.progress_bar, totalFileSize, iCurrent, false);
            expandedView.setTextViewText(R.id.progress_text, iNewPercent + "%");
            n.contentView = expandedView;
            if (mNotificationManager != null) {
                mNotificationManager.notify(1, n);
            }
        }
        // Updated on every call, including calls that did not redraw.
        OldPercent = iNewPercent;
        currentProgress = iCurrent;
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
            mNotificationManager.cancel(1);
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

        setStatus(0);
        stopService();
    }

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
        m_aryDownloadStatus.add(objStatus);

        if (null != m_thread) {
            m_thread.SetStatusInterface(m_aryDownloadStatus);
        }
    }

    public void RemoveStatusInterfaceforAPK(IDownloadStatus objStatus) {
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
        m_utils.writeSharedPref("status", status);
    }

    private synchronized int getStatus() {
        return m_utils.GetStatus();
    }

    /**
     * A network counts as connected only when the active network info is non-null, connected and
     * available.
     */
    private boolean checkIfNetworkConnected() {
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

    private NetworkInfo getNetworkType() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        return info;
    }

    private void determineStorage(boolean blWithoutWarning) {
        int storage = 1;

        switch (storage) {
        case 1:
            checkExternalStorage(blWithoutWarning);
            break;
        case 2:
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
        Log.d("OTAUpdate", "[OTAService] Check local file");

        final DeviceInfo objDeviceInfo = DeviceInfo.GetInstance(this);

        boolean Handled = false;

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

            new Thread(new Runnable() {

                @Override
                public void run() {
                    Log.d("OTAUpdate", "APKPostImageUpgrade Start");
                    APKPostImageUpgrade();
                }
            }).start();

            createUpgradeCompleteinStatusBar();
            m_utils.writeCheckResultPref(R.string.update_complete_short);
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

                    m_objFileControl.SendReport(strDeviceID, objDeviceInfo.GetInternalModel(),
                            objDeviceInfo.GetImageID(), objDeviceInfo.GetVersion(),
                            m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(), 0,
                            14, false, true, strTime);
                }
            }).start();

            // The report thread is never joined. This pause is the only step between starting it
            // and ClearFileInfo() below.
            ThreadSleep();

            boolean blAfterBoot = inIntent.getBooleanExtra("AfterBoot", false);
            if (blAfterBoot) {
                AutoTester.GetInstance(this).CreateReport(true, getString(R.string.update_complete_short));
            }

            // The return value is ignored. The call runs here only for its effect with
            // blAfterBoot.
            m_utils.hasExternalStorage(true, blAfterBoot, Long.parseLong(m_objFileControl.GetRequiredSize()));

            Intent i1= new Intent("android.intent.action.OTA.UPDATE_AFTER_UPGRADE");
            sendBroadcast(i1);

            handleDeleteUpdateFileService();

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
            String s = Boolean.toString(blRebootByUpdate);
            Log.d("OTAUpdate", "blRebootByUpdate:" + s);
            if (blRebootByUpdate == true) {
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


                        m_objFileControl.SendReport(strDeviceID, objDeviceInfo.GetInternalModel(),
                                objDeviceInfo.GetImageID(), objDeviceInfo.GetVersion(),
                                m_utils.GetUpgradeFromVersion(), m_utils.GetUpgradeToVersion(),
                                getResources().getIdentifier("upgrade_fail", "string", strpackagename),
                                14, false, true, strTime);
                    }
                }).start();
                ThreadSleep();
            }
            rebootbyUpdateSharedPreferences.edit().remove("rebootbyupdate").commit();

            boolean blAfterBoot = inIntent.getBooleanExtra("AfterBoot", false);
            if (blAfterBoot) {
                AutoTester.GetInstance(this).CreateReport(false, getString(R.string.header_install_system_software_update));
            }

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
                if (!m_objFileControl.GetReqVersion().equals(objDeviceInfo.GetVersion())) {
                    m_objFileControl.ClearFileInfo();
                    PackageHandler.RemoveAPKData(this);
                    PackageHandler.RemoveAPKScreenshot(this);
                    handleDeleteUpdateFileService();
                } else {
                    int iFailMessage = m_utils.getLastError();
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

}
