package com.melrolia.OTAUpdate;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.Log;
import android.widget.Toast;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Background service behind the OTA flows. It also receives download status through
 * IDownloadStatus. The static lists below are shared with every caller in the process, not per
 * instance.
 */
public class OTAService extends Service implements IDownloadStatus
{
    /**
     * Network type the current download uses. It stays -1 until set, and -1 matches no
     * ConnectivityManager type, so the roaming pause in TeleListener only fires once this has been
     * set to TYPE_MOBILE.
     */
    private static int m_iUsedNetworkType = -1;

    /**
     * Each element is one job as an array of key/value entries. The keys read here are
     * PARAMETER_RESOURCEID and PARAMETER_STATUS (BUSY or WAITING). Every read in this class holds
     * the list's own monitor.
     */
    public static ArrayList<DictionaryEntry<String, Object>[]> APKWorkStatus = new ArrayList<DictionaryEntry<String, Object>[]>();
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

    private OTAUtils m_utils = null;

    private NotificationManager mNotificationManager = null;

    /**
     * Pushes the next check time for a package to one calendar day from now. An existing
     * {PackageName, NextCheckTime} record is updated in place; otherwise a new one is appended.
     * The whole list is then written back. strPackageName must be non-null because it is the
     * receiver of equals.
     */
    private void WriteAPKNextCheckTime(String strPackageName)
    {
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
                                SingleAPK[k].SetValue(calendar.getTimeInMillis());
                            }
                        }
                    }
                }

            }
        }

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
        String strPackageName = objExtras.getString("PKG_NAME");

        // Stays "" if the package is not in the APK info. The BUSY/WAITING scan then matches only
        // a job whose resource ID is also "".
        String strID = "";
        ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
                .DeserializeAPKInfo(this);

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
        if (iPackageVersion != PackageHandler
                .GetInstalledPackageVersionCode(getPackageManager(),
                        strPackageName))
        {
            Toast.makeText(this, R.string.apk_removed,
                    Toast.LENGTH_LONG).show();

            NotificationManager m_objNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            m_objNotificationManager.cancel(strPackageName, 1);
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
        if (status == 5)
        {
            setStatus(0);
            syncStatus();

            // dismiss downloading dialog
            Intent i = new Intent("ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY");
            sendBroadcast(i);

            ThreadSleep();

            String ns = Context.NOTIFICATION_SERVICE;
            mNotificationManager = (NotificationManager) getSystemService(ns);
            mNotificationManager.cancel(1);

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
        else if (status == 15)
        {
            PackageHandler objPackageHandler = PackageHandler.GetInstance(this);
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
        PackageHandler packagehandler = PackageHandler.GetInstance(this);

        int iIndex = b.getInt("Index");
        String strFile = b.getString("File");
        String strLabel = b.getString("Label");
        int iResourceID = b.getInt("ID");

        boolean blNeedReboot = false;
        boolean blNeedRebootNow = false;

        try
        {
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
            m_objNotificationManager.cancel(1);
        }
        else
        {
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

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification nc = new Notification();
        nc.icon = R.drawable.stat_sys_ota_newdownload;
        // 16 is Notification.FLAG_AUTO_CANCEL, so tapping the notification dismisses it.
        nc.flags = 16;

        CharSequence contentTitle = getText(R.string.new_app_name);
        String strText = getString(R.string.apk_update_available);

        int iCount = 0;

        // Declared outside the loop, so an entry that lacks packageName or packageVersion reuses
        // the previous entry's value.
        String strPackageName = "";
        int iVerson = 0;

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
            if (iInstalledVersion < iVerson)
            {
                iCount += 1;
            }
        }

        if (iCount > 0)
        {
            Log.d("OTAUpdate", "Have remained APK update");

            if (iCount > 1)
                strText += " (" + iCount + ")";

            Intent i = new Intent(this, APKActivity.class);

            // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    this,
                    2,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            nc.setLatestEventInfo(this, contentTitle, strText, contentIntent);

            // Posting again with ID 3 replaces the earlier notification instead of adding a second
            // one.
            mNotificationManager.notify(3, nc);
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
     * Reacts to ServiceState 0, which is STATE_IN_SERVICE. With status 13 or 16 it may resume the
     * download; with status 5 or 15 over mobile data it may pause it when roaming is restricted.
     */
    class TeleListener extends PhoneStateListener
    {
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            // Final so the Runnable below can capture it.
            final boolean blIsRoaming = serviceState.getRoaming();

            int state = serviceState.getState();

            int status = getStatus();
            if (state == 0)
            {
                if (status == 13
                        || status == 16)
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
                    checkNetworkMatchThread.start();
                }
                else if (status == 5
                        || status == 15)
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
        String Deltasearchpattern = "";

        public updatezip(String pattern)
        {
            this.Deltasearchpattern = pattern;
        }

        @Override
        public boolean accept(File dir, String filename)
        {
            boolean blIsMatch = filename.matches(Deltasearchpattern);
            return blIsMatch;
        }
    }
}
