/*
 * Talks to the OTA update web services for the app. A singleton picks a server-specific subclass,
 * logs in, and chooses the fastest URL for each service. It checks for a newer firmware image or
 * delta package, stores the chosen file's metadata in the "FileInformation" preferences, and hands
 * the transfer to a download service by broadcast. It also queries preload APK updates, sends OTA,
 * app and package reports, queues reports that fail, and verifies local packages by MD5. Login
 * must run first, because it copies one session cookie into every web service object that Check,
 * the downloads and the reports use.
 */
package com.melrolia.OTAUpdate.Remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.OTAUpdate.CDAHandler;
import com.melrolia.OTAUpdate.CacheStorage;
import com.melrolia.OTAUpdate.DataStorage;
import com.melrolia.OTAUpdate.DeviceInfo;
import com.melrolia.OTAUpdate.IDownloadStatus;
import com.melrolia.OTAUpdate.IFirmware;
import com.melrolia.OTAUpdate.MediaStorage;
import com.melrolia.OTAUpdate.OTAPreference;
import com.melrolia.OTAUpdate.OTAService;
import com.melrolia.OTAUpdate.OTAUtils;
import com.melrolia.OTAUpdate.PackageHandler;
import com.melrolia.OTAUpdate.R;
import com.melrolia.OTAUpdate.RecoveryControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import com.melrolia.OTAUpdate.Services.FileHandlerWebService;
import com.melrolia.OTAUpdate.Services.LogWebService;
import com.melrolia.OTAUpdate.Services.LoginWebService;
import com.melrolia.OTAUpdate.Services.ParseValue;
import com.melrolia.OTAUpdate.Services.PingWebService;
import com.melrolia.OTAUpdate.Services.ResourcesWebService;
import com.melrolia.OTAUpdate.Services.SWImageWebService;
import com.melrolia.OTAUpdate.WebService.ResponseFile;
import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RemoteFileControl {
    /**
     * Singleton for update checks and firmware downloads. Its subclass and web service objects are
     * fixed on the first GetInstance call; its context-bound fields are replaced on every call.
     */
    private static RemoteFileControl m_instance = null;
    /**
     * Second, independent singleton used for APK downloads. It keeps its own service objects,
     * cookie and chosen URLs apart from the firmware instance.
     */
    private static RemoteFileControl m_instanceDownloadApk = null;
    /**
     * Static, so it is one flag for every instance: a CheckForUpdate on either singleton blocks a
     * concurrent check on the other.
     */
    private static boolean m_blChecking = false;
    /**
     * Proxy settings read once from CDAHandler and then reused by every web service object either
     * singleton builds. A port of -1 marks the pair as not yet loaded.
     */
    private static String m_strProxyHost = null;
    private static int m_iProxyPort = -1;

    protected DeviceInfo m_objDeviceInfo;
    protected Context m_context;
    protected IDownloadStatus m_objDownload;
    private SharedPreferences m_objStoredFile;
    private LoginWebService m_serviceLogin;
    private LogWebService m_serviceLog;
    private FileHandlerWebService m_serviceFileHandler;
    private SWImageWebService m_serviceSWImage;
    private PingWebService m_servicePing;
    private ResourcesWebService m_serviceResources;
    private OTAUtils m_OTAUtilsInstence = null;
    /**
     * Resource ID of the string describing the last failure. Login, Check and their helpers set
     * it; CheckForUpdate and StartDownload pass it to IDownloadStatus.DownloadFail.
     */
    protected int m_iLastErrorMessage;

    /**
     * File ID captured by StartDownload from the stored metadata. Download sends it in the
     * broadcast as "ID".
     */
    protected String m_strID;
    protected String m_strServerType;
    /**
     * Number of bytes already present in the local package. StartDownload sets it, and Download
     * sends it as "OFFSET" so the download service can resume.
     */
    protected long m_lOffset;
    /**
     * Starts true and is only read through SupportOnlyEnabled; no method here changes it.
     */
    protected boolean m_blOnlyEnabledMenu=true;

    /**
     * Session cookie from the last successful SetAccount. It is copied into every service object
     * so they all share one session; an empty string means no session.
     */
    private String m_strCookieContainer = "";

    /**
     * Protected, so instances come only from the factory methods below or from subclass
     * constructors.
     */
    protected RemoteFileControl() {}

    /**
     * Builds the firmware singleton lazily. The server type string from CDAHandler chooses the
     * subclass, and any value other than the two known ones falls back to
     * RemoteFileControl_Default. The subclass and service objects are created once. The context,
     * device info, preferences and OTAUtils are overwritten on every call, so the context passed
     * most recently is the one all later operations use.
     */
    public static synchronized RemoteFileControl GetInstance(Context context) {

        if (m_instance == null) {
            String strServerType = CDAHandler.GetServerType(context, "default");
            if (strServerType.equals("huawei")) {
                m_instance = new RemoteFileControl_Huawei();
            }
            else if (strServerType.equals("lenovo")) {
            	m_instance = new RemoteFileControl_Lenovo();
            }
            else {
                m_instance = new RemoteFileControl_Default();
            }
            // Kept so GetServerType can return it and Download can send it as SERVER_TYPE.
            m_instance.m_strServerType = strServerType;

            // Whichever singleton is created first loads the proxy settings; the other reuses the
            // same static values.
            if (m_strProxyHost == null || m_iProxyPort == -1) {
                m_strProxyHost = CDAHandler.GetProxyHost(context);
                m_iProxyPort = CDAHandler.GetProxyPort(context);
            }
            // Each service gets its own object with the same proxy. Their URLs and cookies stay
            // unset until Login and RedirectService fill them in.
            m_instance.m_serviceLogin = new LoginWebService(m_strProxyHost, m_iProxyPort);
            m_instance.m_serviceLog = new LogWebService(m_strProxyHost, m_iProxyPort);
            m_instance.m_serviceFileHandler = new FileHandlerWebService(m_strProxyHost, m_iProxyPort);
            m_instance.m_serviceSWImage = new SWImageWebService(m_strProxyHost, m_iProxyPort);
            m_instance.m_servicePing = new PingWebService(m_strProxyHost, m_iProxyPort);
            m_instance.m_serviceResources = new ResourcesWebService(m_strProxyHost, m_iProxyPort);
        }
        // Runs even when the instance already existed, so a call with a new context rebinds the
        // shared object to it.
        m_instance.m_context = context;
        m_instance.m_objDeviceInfo = DeviceInfo.GetInstance(context);
        m_instance.m_objStoredFile = context.getSharedPreferences("FileInformation", context.MODE_PRIVATE);
        m_instance.m_OTAUtilsInstence = OTAUtils.GetInstance(context);
        return m_instance;
    }

    /**
     * Same construction as GetInstance, but it returns a separate object. DownloadAPK logs in with
     * the tag "ApkInstance", so the two objects keep separate URL-update state in ServerProperty.
     */
    public static synchronized RemoteFileControl GetDownloadApkInstance(Context context) {

        if (m_instanceDownloadApk == null) {
            String strServerType = CDAHandler.GetServerType(context, "default");
            if (strServerType.equals("huawei")) {
                m_instanceDownloadApk = new RemoteFileControl_Huawei();
            }
            else if (strServerType.equals("lenovo")) {
            	m_instanceDownloadApk = new RemoteFileControl_Lenovo();
            }
            else {
                m_instanceDownloadApk = new RemoteFileControl_Default();
            }
            m_instanceDownloadApk.m_strServerType = strServerType;

            // Shares the static proxy fields with GetInstance, so only the first singleton built
            // triggers the CDAHandler reads.
            if (m_strProxyHost == null || m_iProxyPort == -1) {
                m_strProxyHost = CDAHandler.GetProxyHost(context);
                m_iProxyPort = CDAHandler.GetProxyPort(context);
            }
            m_instanceDownloadApk.m_serviceLogin = new LoginWebService(m_strProxyHost, m_iProxyPort);
            m_instanceDownloadApk.m_serviceLog = new LogWebService(m_strProxyHost, m_iProxyPort);
            m_instanceDownloadApk.m_serviceFileHandler = new FileHandlerWebService(m_strProxyHost, m_iProxyPort);
            m_instanceDownloadApk.m_serviceSWImage = new SWImageWebService(m_strProxyHost, m_iProxyPort);
            m_instanceDownloadApk.m_servicePing = new PingWebService(m_strProxyHost, m_iProxyPort);
            m_instanceDownloadApk.m_serviceResources = new ResourcesWebService(m_strProxyHost, m_iProxyPort);
        }
        m_instanceDownloadApk.m_context = context;
        m_instanceDownloadApk.m_objDeviceInfo = DeviceInfo.GetInstance(context);
        m_instanceDownloadApk.m_objStoredFile = context.getSharedPreferences("FileInformation", context.MODE_PRIVATE);
        m_instanceDownloadApk.m_OTAUtilsInstence = OTAUtils.GetInstance(context);
        return m_instanceDownloadApk;
    }

    public String GetServerType() {
        return m_strServerType;
    }

    public boolean SupportOnlyEnabled() {
    	return m_blOnlyEnabledMenu;
    }

    /**
     * Overload that also installs the IDownloadStatus callback on the shared instance.
     * CheckForUpdate, StartDownload and the full SetFile all call m_objDownload. At least one call
     * to this overload must have happened, or they dereference null.
     */
    public static synchronized RemoteFileControl GetInstance(Context context, IDownloadStatus objDownload) {
        RemoteFileControl objCurrent = RemoteFileControl.GetInstance(context);
        objCurrent.m_objDownload = objDownload;
        return objCurrent;
    }

    /**
     * An empty string means no file has been chosen. StartDownload relies on this to decide
     * whether to fail or to run Check first.
     */
    public String GetFileID() {
        return m_objStoredFile.getString("ID", "");
    }

    /**
     * Writes all metadata of the chosen file in one commit, with the two sizes stored as decimal
     * strings. It then tells the callback which file ID is now current, so m_objDownload must be
     * set before Check reaches this point.
     */
    protected void SetFile(boolean blIsDelta, String strID, String strReqVersion, String strVersion,
        String strDescription, long lSize, long lRequiredSize, String strChecksum, int iForceInstall, String strImageID, String strServerPushTargetID,String strExternalVersion) {
        m_objStoredFile.edit().putBoolean("IsDelta",  blIsDelta).
                putString("ID",strID).
                putString("RequireVersion", strReqVersion).
                putString("Version", strVersion).
                putString("Description", strDescription).
                putString("Size", Long.toString(lSize)).
                putString("RequiredSize", Long.toString(lRequiredSize)).
                putString("Checksum", strChecksum).
                putInt("ForceInstall", iForceInstall).
                putString("ImageID", strImageID).
                putString("ServerPushTargetID", strServerPushTargetID).
                putString("ExternalVersion", strExternalVersion).commit();
        m_objDownload.RefreshFileInfo(strID);
    }
    
    /**
     * Partial record for an image that exists but has no usable package. Only the ID, version and
     * external version are written, and the callback is not notified.
     */
    protected void SetFile(String strID, String strVersion, String strExternalVersion) {
        m_objStoredFile.edit().putString("ID", strID).
        putString("Version", strVersion).
        putString("ExternalVersion", strExternalVersion).commit();
    }

    public void SetFileIsnb0(boolean blIsnb0) {
        m_objStoredFile.edit().putBoolean("Isnb0",  blIsnb0).commit();
    }

    public void RemoveFileIsnb0() {
        m_objStoredFile.edit().remove("Isnb0").commit();
    }

    /**
     * Writes the flag that GetFileMustUpdate reads. When it is true, StartDownload deletes an
     * existing local package and restarts from offset 0.
     */
    protected void SetFile(boolean blMustUpdate) {
        m_objStoredFile.edit().putBoolean("FileMustUpdate", blMustUpdate).commit();
    }

    /**
     * Removes every key, including FileMustUpdate, Isnb0 and ForceInstall. Afterwards each getter
     * returns its default, for example GetFileMustUpdate returns true and GetFileID returns "".
     */
    public void ClearFileInfo() {
        m_objStoredFile.edit().clear().commit();
    }

    /**
     * Removed at the start of each CheckForUpdate, so a check that finds nothing does not leave an
     * earlier force-install value behind.
     */
    public void RemoveForceInstall() {
        m_objStoredFile.edit().remove("ForceInstall").commit();
    }

    public boolean GetFileMustUpdate() {
        // Defaults to true when the key is absent, for example right after ClearFileInfo. A
        // missing flag is therefore treated as "download from scratch".
        return m_objStoredFile.getBoolean("FileMustUpdate", true);
    }

    protected boolean GetFileBroken() {
        // No method in this file writes FileBroken, so through this class alone it returns its
        // default of true.
        return m_objStoredFile.getBoolean("FileBroken", true);
    }

    public String GetReqVersion() {
        return m_objStoredFile.getString("RequireVersion", "");
    }

    public String GetFileVersion() {
        // Falls back to the localized "unavailable" text when no file has been stored.
        return m_objStoredFile.getString("Version", m_context.getString(R.string.unavailable));
    }

    public String GetDeviceVersion() {
        return m_objDeviceInfo.GetVersion();
    }

    public String GetFileDescription() {
        return m_objStoredFile.getString("Description", m_context.getString(R.string.unavailable));
    }

    public String GetFileSize() {
        // The only getter that takes the instance lock. Callers parse the result with
        // Long.parseLong, which is why the default is "0" rather than the "unavailable" text.
        synchronized(this) {
        return m_objStoredFile.getString("Size", "0");
        }
    }

    public String GetRequiredSize() {
        return m_objStoredFile.getString("RequiredSize", m_context.getString(R.string.unavailable));
    }

    public String GetFileChecksum() {
        return m_objStoredFile.getString("Checksum", "");
    }

    public boolean GetFileIsDelta() {
        // Defaults to true, so with cleared metadata the delta package path from RecoveryControl
        // is assumed.
        return m_objStoredFile.getBoolean("IsDelta", true);
    }

    public boolean GetFileIsnb0() {
        return m_objStoredFile.getBoolean("Isnb0", true);
    }

    public int GetFileForceInstall() {
        // Returns -1 when Check stored none or after RemoveForceInstall. Check itself stores
        // either -1 or a positive value.
        return m_objStoredFile.getInt("ForceInstall", -1);
    }

    public String GetImageID() {
        return m_objStoredFile.getString("ImageID", "");
    }

    public String GetServerPushTargetID() {
        return m_objStoredFile.getString("ServerPushTargetID", "");
    }
    
    public String GetExternalVersion() {
        return m_objStoredFile.getString("ExternalVersion", "");
    }

    /**
     * Runs at most one check at a time. It claims the static flag, logs in with tag "Instance",
     * runs Check, reports any failure through the callback, and releases the flag. A successful
     * check is reported only through SetFile's RefreshFileInfo call.
     */
    public void CheckForUpdate(String strSWID) {
        // A call made while another check is running returns without checking.
        if (m_blChecking == false) {
            boolean blRun = false;
            // The flag is tested again under the lock, so two threads that both passed the
            // unlocked test cannot both start a check.
            synchronized(this) {
                if (m_blChecking == false) {
                    m_blChecking = true;
                    blRun = true;
                }
            }
            if (blRun == true) {
                // Cleared before the network work, so a failed or empty check leaves no stale
                // force-install value.
                RemoveForceInstall();
                boolean blLogin = Login("Instance");

                // Check runs while this object's lock is held, so Login and CheckServiceURL calls
                // from other threads on the same instance wait until it finishes.
                synchronized(this) {
                    // If check fail, report download fail
                    if (blLogin == false || Check(strSWID) == false)
                        m_objDownload.DownloadFail(m_iLastErrorMessage);
                    // Cleared on both success and failure, so the next CheckForUpdate can run.
                    m_blChecking = false;
                }
            }
        }
    }

    /**
     * Returns true once all service objects share a session that holds the "DLImage" right. If the
     * instance tag is not flagged for a URL update and a login URL exists, it first tries to keep
     * the current session. Otherwise, or if that fails, it resets to the entry server and logs in
     * again. Every false return leaves the reason in m_iLastErrorMessage, except a failed reuse
     * attempt, which falls through to a fresh login.
     */
    public synchronized boolean Login(String strInstance) {
        Log.d("OTAUpdate", "[RemoteFileControl] Login() start!!");
        // Check if already set url.
        if (ServerProperty.IsURLUpdated(strInstance) == false && m_serviceLogin.GetURL() != "") {
            m_serviceLogin.SetCookieContainer(m_strCookieContainer);

            // Short-circuit: a successful ping of the current login URL skips RedirectService.
            // Only an unreachable login URL makes it fetch the service list again with the old
            // cookie.
            if ((CheckServiceURL(m_strCookieContainer) == true || RedirectService() == true)) {
                // The access-right query doubles as a session check: null means the old cookie is
                // no longer accepted, and execution falls through to a fresh login.
                String[] aryRight = m_serviceLogin.GetAccessRight();
                if (aryRight != null) {
                    if (CheckAccessRight(aryRight) == true) {
                        Log.d("OTAUpdate", "[RemoteFileControl] Already login");
                        return true;
                    }
                }
            }

            // If current service fail, reset m_serviceLogin URL.
            m_serviceLogin.SetURL(ServerProperty.GetEnrtyServerURL(m_context, false));
            // The entry server URL is recorded as the last login URL before the fresh login, so
            // ServerProperty reflects the URL actually being used.
            ServerProperty.SetLastLoginURL(m_context, m_serviceLogin.GetURL());
            Log.d("OTAUpdate", "[RemoteFileControl] Reset m_serviceLogin URL to " + m_serviceLogin.GetURL());
        } else {
            // Reset m_serviceLogin URL to the entry server.
            m_serviceLogin.SetURL(ServerProperty.GetEnrtyServerURL(m_context, false));
            ServerProperty.SetLastLoginURL(m_context, m_serviceLogin.GetURL());
            Log.d("OTAUpdate", "[RemoteFileControl] m_serviceLogin.GetURL() " + m_serviceLogin.GetURL());
            // Clears the tag's flag, so a later Login can take the reuse path again.
            ServerProperty.ResetURLUpdated(strInstance);
        }

        // The old cookie is dropped before SetAccount, so the new login does not carry the
        // previous session.
        m_strCookieContainer = "";
        m_serviceLogin.SetCookieContainer(m_strCookieContainer);
        if (m_serviceLogin.SetAccount(ServerProperty.GetUserID(), ServerProperty.GetPassword()) == false) {
            m_iLastErrorMessage = R.string.login_fail;
            return false;
        }
        else {
            // On success the new cookie goes to every service, including ping, so all later calls
            // run in the same session.
            m_strCookieContainer = m_serviceLogin.GetCookieContainer();
            m_serviceSWImage.SetCookieContainer(m_strCookieContainer);
            m_servicePing.SetCookieContainer(m_strCookieContainer);
            m_serviceFileHandler.SetCookieContainer(m_strCookieContainer);
            m_serviceLog.SetCookieContainer(m_strCookieContainer);
            m_serviceResources.SetCookieContainer(m_strCookieContainer);
            // Service URLs are fetched after every fresh login. If that fails, the tag is flagged
            // with NeedURLUpdate, so the next Login starts again from the entry server instead of
            // reusing these URLs.
            if (RedirectService() == false) {

                // Set flag means the URL needs update on next login
                ServerProperty.NeedURLUpdate(strInstance);
                m_iLastErrorMessage = R.string.login_fail;
                return false;
            }

            String[] aryRight = m_serviceLogin.GetAccessRight();
            if (aryRight == null) {
                m_iLastErrorMessage = R.string.get_access_right_fail;
                return false;
            }

            // CheckAccessRight sets m_iLastErrorMessage itself, so nothing more is needed here.
            if (CheckAccessRight(aryRight) == false)
                return false;
        }

        return true;
    }

    // Query service URLs and keep the fastest responding one for each service
    protected boolean RedirectService() {
        // On a _Redirect_ entry it logs in again at the new login URL, calls itself for that
        // server's list, and ignores the rest of the current list. Returns false if the URL list
        // cannot be fetched or the redirected login fails.
        Log.d("OTAUpdate", "[RemoteFileControl] RedirectService() start!!");
        // Set device info headers
        m_serviceLogin.AddHeader("GetServiceURL_InternalModel",m_objDeviceInfo.GetInternalModel());
        m_serviceLogin.AddHeader("GetServiceURL_ImageID", m_objDeviceInfo.GetImageID());
        m_serviceLogin.AddHeader("GetServiceURL_Version", m_objDeviceInfo.GetVersionWithoutCDA());
        m_serviceLogin.AddHeader("GetServiceURL_SubVersion", m_objDeviceInfo.GetSubVersion());
        m_serviceLogin.AddHeader("GetServiceURL_CDAVersion", m_objDeviceInfo.GetCDAVersion());
        m_serviceLogin.AddHeader("GetServiceURL_MCC", m_objDeviceInfo.GetSimMCC());
        m_serviceLogin.AddHeader("GetServiceURL_MNC", m_objDeviceInfo.GetSimMNC());
        // Falls back to the serial number when the device ID is null or empty. The header is
        // omitted when both are empty.
        String strDeviceID = m_objDeviceInfo.GetDeviceID();
        if (strDeviceID == null || strDeviceID.equals("")) {
        	strDeviceID = m_objDeviceInfo.GetSerialNumber();
        }
        if (strDeviceID != null && !strDeviceID.equals("")) {
        	m_serviceLogin.AddHeader("GetServiceURL_DeviceID", strDeviceID);
        }
        // Get service URL
        DictionaryEntry<String, String>[] aryURL = m_serviceLogin.GetServiceURL();

        // Cleared before the null check, so the device headers are not sent again on later
        // login-service calls, even after a failure.
        m_serviceLogin.ClearHeader();
        if (aryURL == null) {
            m_iLastErrorMessage = R.string.get_service_url_fail;
            return false;
        }

        // Each best time starts at Long.MAX_VALUE, so the first URL of each kind always wins.
        // Because of <=, a tie goes to the later entry. Example: Login URLs pinging 120, 80, 80
        // leave the third one selected.
        long lLoginResponse = Long.MAX_VALUE;
        long lSWImageResponse = Long.MAX_VALUE;
        long lFileHandlerResponse = Long.MAX_VALUE;
        long lLogResponse = Long.MAX_VALUE;
        long lResourcesResponse = Long.MAX_VALUE;
        for (int i = 0; i < aryURL.length; i++) {
            String strKey = aryURL[i].GetKey();
            String strURL = aryURL[i].GetValue();

            // If service provides new login URL, then must redirect login before get other URL
            if (ServerProperty.IsServerURLSet(m_context)==false && strKey.compareTo("_Redirect_")==0) {
                m_serviceLogin.SetURL(strURL.replace("_Redirect_", "Login"));
                ServerProperty.SetLastLoginURL(m_context, m_serviceLogin.GetURL());
                Log.d("OTAUpdate", "[RemoteFileControl] m_serviceLogin.GetURL() (Redirect) " + m_serviceLogin.GetURL());
                m_strCookieContainer = "";
                m_serviceLogin.SetCookieContainer(m_strCookieContainer);
                if (m_serviceLogin.SetAccount(ServerProperty.GetUserID(), ServerProperty.GetPassword()) == false) {
                    m_iLastErrorMessage = R.string.login_fail;
                    return false;
                }else{
                    m_strCookieContainer = m_serviceLogin.GetCookieContainer();
                    m_serviceSWImage.SetCookieContainer(m_strCookieContainer);
                    m_servicePing.SetCookieContainer(m_strCookieContainer);
                    m_serviceFileHandler.SetCookieContainer(m_strCookieContainer);
                    m_serviceLog.SetCookieContainer(m_strCookieContainer);
                    m_serviceResources.SetCookieContainer(m_strCookieContainer);
                    // The recursive call builds the URLs from the new server's list. The break
                    // then stops processing the entries of the old list.
                    if(RedirectService() == false){
                        return false;
                    }else{
                        break;
                    }
                }

            }

            // Login @ Redirect is not the same URL as Login, must ping
            if (strKey.compareTo("Login") == 0) {
                m_servicePing.SetURL(strURL);
                long lNew = m_servicePing.Ping();
                if (lNew <= lLoginResponse) {
                    m_serviceLogin.SetURL(strURL);
                    ServerProperty.SetLastLoginURL(m_context, m_serviceLogin.GetURL());
                    lLoginResponse = lNew;
                }
            }
            else if (strKey.compareTo("SWImage") == 0) {
                m_servicePing.SetURL(strURL);

                // @ Redirect may not be the same URL as each service URL
                long lNew = lLoginResponse;
                if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "").equals(
                    strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
                    lNew = m_servicePing.Ping();
                }

                // Same keep-the-fastest rule as for Login, tracked separately per service.
                if (lNew <= lSWImageResponse) {
                    m_serviceSWImage.SetURL(strURL);
                    lSWImageResponse = lNew;
                }
            }
            else if (strKey.compareTo("FileHandler") == 0) {
                m_servicePing.SetURL(strURL);

                // @ Redirect may not be the same URL as each service URL
                long lNew = lLoginResponse;
                if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "").equals(
                    strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
                    lNew = m_servicePing.Ping();
                }

                // Same comparison for the file handler URL, which Download and DownloadAPK later
                // pass to the download services.
                if (lNew <= lFileHandlerResponse) {
                    m_serviceFileHandler.SetURL(strURL);
                    lFileHandlerResponse = lNew;
                }
            }
            else if (strKey.compareTo("Log") == 0) {
                m_servicePing.SetURL(strURL);

                // @ Redirect may not be the same URL as each service URL
                long lNew = lLoginResponse;
                if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "").equals(
                    strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
                    lNew = m_servicePing.Ping();
                }

                // Log URL chosen the same way. It serves the check, OTA, app and package reports.
                if (lNew <= lLogResponse) {
                    m_serviceLog.SetURL(strURL);
                    lLogResponse= lNew;
                }
            }
            else if (strKey.compareTo("Resources") == 0) {
                m_servicePing.SetURL(strURL);

                // @ Redirect may not be the same URL as each service URL
                long lNew = lLoginResponse;
                if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "").equals(
                    strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
                    lNew = m_servicePing.Ping();
                }

                // Resources URL chosen the same way. CheckAPKupdate and QueryResource use it.
                if (lNew <= lResourcesResponse) {
                    m_serviceResources.SetURL(strURL);
                    lResourcesResponse= lNew;
                }
            }
        }

        // Returns true even when the list lacks some service kind; that service keeps whatever URL
        // it had before.
        return true;
    }
    
    // Check whether the current login URL still responds with the given session
    protected synchronized boolean CheckServiceURL(String strCookieContainer) {
        // Returns false when no login URL is set. Otherwise it installs the given cookie on the
        // service objects, pings the login URL, and treats any result other than Long.MAX_VALUE as
        // reachable.
        Log.d("OTAUpdate", "[RemoteFileControl] CheckServiceURL() start!!");
        if(m_serviceLogin.GetURL() !=""){
            m_serviceLogin.SetCookieContainer(strCookieContainer);
            m_serviceFileHandler.SetCookieContainer(strCookieContainer);
            m_serviceLog.SetCookieContainer(strCookieContainer);
            m_serviceSWImage.SetCookieContainer(strCookieContainer);
            m_serviceResources.SetCookieContainer(strCookieContainer);
            m_servicePing.SetURL(m_serviceLogin.GetURL());
            if(m_servicePing.Ping() != Long.MAX_VALUE){
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only the host parts, case-insensitively; scheme, port and path are ignored. A URL
     * that fails to parse makes the result false.
     */
    protected boolean SameTwoHosts(String strURL1, String strURL2) {
        try {
            URL objURL1 = new URL(strURL1);
            URL objURL2 = new URL(strURL2);
            if (objURL1.getHost().toLowerCase().equals(objURL2.getHost().toLowerCase())) {
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Requires an exact, case-sensitive "DLImage" among the rights. An empty array fails and sets
     * without_access_right.
     */
    protected boolean CheckAccessRight(String[] aryRight) {
        boolean blHasRight = false;
        int i;
        for (i = 0; i < aryRight.length; i++)

            if (aryRight[i].compareTo("DLImage") == 0) {
                blHasRight = true;
                break;
            }

        if (blHasRight == false) {
            m_iLastErrorMessage = R.string.without_access_right;
            return false;
        }

        return true;
    }

    /**
     * Finds the file to download. It resets earlier APK and resume state, identifies the current
     * image, picks a target image (pushed or latest), prefers a delta package from current to
     * target, falls back to the full image, and stores the result with SetFile. Each false return
     * leaves the reason in m_iLastErrorMessage. Several "nothing to update" paths also run
     * CheckAPKupdate, so APK updates are still looked for when there is no firmware update.
     */
    protected boolean Check(String strSWID) {
        Log.d("OTAUpdate", "[RemoteFileControl] Check() start!!");

        OTAPreference.blHaveCreate = false;

        // APK data, screenshots, reboot markers and resume data from a previous check are
        // discarded before querying, so results cannot mix with an earlier check.
        PackageHandler.RemoveAPKData(m_context);

        PackageHandler.RemoveAPKScreenshot(m_context);

        OTAService.RebootbyAPKUpdate.clear();

        SharedPreferences RebootbyUpdateSharedPreferences = m_context.getSharedPreferences("RebootbyUpdate", Context.MODE_PRIVATE);
        RebootbyUpdateSharedPreferences.edit().remove("MustRebootAPKID").commit();

        SharedPreferences Resume = m_context.getSharedPreferences("Resume", Context.MODE_PRIVATE);
        Resume.edit().clear().commit();

        // The previous file ID is captured before ClearFileInfo, so the must-update decision
        // further down can compare old and new IDs.
        String strOldFileID = GetFileID();
        ClearFileInfo();

        //Query current image info.
        DictionaryEntry<String,Object>[][] aryImageCurrent = m_serviceSWImage.QueryImageData(new String[] {"ID", "BuildLevel"},  m_objDeviceInfo.GetCurrentSWConditions());
        if (aryImageCurrent == null) {
            // The check log is sent even when the query fails, so the server still records the
            // check attempt.
            this.UpdateCheckLog();
            m_iLastErrorMessage = R.string.query_sw_fail;
            return false;
        }

        if(aryImageCurrent.length != 1) {
            this.UpdateCheckLog();
            m_iLastErrorMessage = R.string.query_sw_incorrect;
            CheckAPKupdate();
            return false;
        }

        String strCurrentID = "";
        for (int i = 0; i < aryImageCurrent[0].length; i++) {
            String strKey = aryImageCurrent[0][i].GetKey();
            if (strKey.compareTo("ID") == 0) {
                strCurrentID = aryImageCurrent[0][i].GetValue().toString();
            }
            else if (strKey.compareTo("BuildLevel") == 0) {
                String strBuildLevel = aryImageCurrent[0][i].GetValue().toString();
                // The BuildLevel of the current image sets the remote check interval in OTAUtils.
                m_OTAUtilsInstence.SetRemoteCheckInterval(strBuildLevel);
            }
        }

        this.UpdateCheckLog();
        String strtheNewID = null;
        int iForceInstall = -1;

        // A non-empty strSWID is a server-pushed target ID and is used as given. An empty strSWID
        // means the latest applicable image must be found.
        if (!strSWID.equals("")) {
            strtheNewID = strSWID;
            DictionaryEntry<String,Object>[] aryActionInfo = m_serviceSWImage.QueryImageActions(strtheNewID, m_objDeviceInfo.getNewSWConditionsWithDictionaryEntries());
            if (aryActionInfo == null) {
                m_iLastErrorMessage = R.string.query_sw_fail;
                return false;
            }

            // One or two action entries are accepted. Zero means no update, and more than two is
            // reported as an incorrect query.
            if (aryActionInfo.length != 1 && aryActionInfo.length != 2) {
                if (aryActionInfo.length == 0)
                    m_iLastErrorMessage = R.string.no_update_available;
                else
                    m_iLastErrorMessage = R.string.query_sw_incorrect;

                CheckAPKupdate();
                return false;
            }

            for (int i = 0; i < aryActionInfo.length; i++) {
                if (aryActionInfo[i].GetKey().equals("id")) {
                    int iID = -1;
                    try {
                        iID = Integer.parseInt(aryActionInfo[i].GetValue().toString());
                        // An action id of -1 returns true with the file info already cleared, so
                        // CheckForUpdate reports no failure. An id that is not a number is
                        // ignored.
                        if(iID == -1){
                            return true;
                        }
                    } catch(Exception e) {
                    }
                }
                else if (aryActionInfo[i].GetKey().equals("FORCE_INSTALL")) {
                	if (aryActionInfo[i].GetValue() != null)
		                try {
		                    iForceInstall = Integer.parseInt(aryActionInfo[i].GetValue().toString());
		                } catch(Exception e) {
		                }
                    // Any FORCE_INSTALL that is non-positive, null or not a number becomes 6.
                    // Example: "0" gives 6, "3" stays 3. A null value skips the parse but still
                    // reaches this test with -1, which also gives 6.
                    if(iForceInstall>0){
                        //Has value
                    }else{
                        iForceInstall = 6;
                    }
                }
            }
        }
        else {
            // The latest-action query may return null; the code then falls back to the image query
            // below.
            DictionaryEntry<String,Object>[] aryLatestInfo = m_serviceSWImage.QueryLatestImageAction(m_objDeviceInfo.getNewSWConditionsWithDictionaryEntries());

            if (aryLatestInfo != null) {
                for (int i = 0; i < aryLatestInfo.length; i++) {
                    if (aryLatestInfo[i].GetKey().equals("id")) {
                        strtheNewID = aryLatestInfo[i].GetValue().toString();
                    }
                    else if (aryLatestInfo[i].GetKey().equals("FORCE_INSTALL")) {
                    	if (aryLatestInfo[i].GetValue() != null)
	                    try {
	                        iForceInstall = Integer.parseInt(aryLatestInfo[i].GetValue().toString());
	                    } catch(Exception e) {
	                    }
                        if(iForceInstall>0){
                            //Has value
                        }else{
                            iForceInstall = 6;
                        }
                    }
                }
            }

            if (strtheNewID == null) {
                // Fallback when no action named an ID: the newest image for the device, ordered by
                // Version, then SubVersion, then CDAVersion, descending, limited to one row.
                DictionaryEntry<String,Object>[][] thearyImageNew = m_serviceSWImage.QueryImageData(new String[] {"ID"},
                    m_objDeviceInfo.GetNewSWConditions(), 1, "Version DESC, SubVersion DESC, CDAVersion DESC");
                if (thearyImageNew == null) {
                    m_iLastErrorMessage = R.string.query_sw_fail;
                    return false;
                }

                if(thearyImageNew.length != 1) {
                    if (thearyImageNew.length == 0) {
                        ClearFileInfo();
                        m_iLastErrorMessage = R.string.no_update_available;
                    }
                    else
                        m_iLastErrorMessage = R.string.query_sw_incorrect;
                    CheckAPKupdate();
                    return false;
                }

                strtheNewID = thearyImageNew[0][0].GetValue().toString();
            }

            // Only the latest-image path rejects a target equal to the current image or equal to
            // "-1". A pushed strSWID skips this test.
            if (strCurrentID.compareTo(strtheNewID) == 0  || strtheNewID.equals("-1")) {
                ClearFileInfo();
                m_iLastErrorMessage = R.string.no_update_available;
                CheckAPKupdate();
                return false;
            }
        }

        // Built from the default locale, for example "en" and "US" give "en-US". It is sent as
        // Accept-Language so the image description comes back localized.
        String strLocale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        Log.i("OTAUpdate", "[RemoteFileControl] Accept-Language: " + strLocale);
        m_serviceSWImage.AddHeader("Accept-Language", strLocale);
        // The target image is read by ID with all fields needed for the stored metadata.
        DictionaryEntry<String,Object>[][] aryImageNew = m_serviceSWImage.QueryImageData(new String[] {"ID", "Version", "Description", "FileName", "SubVersion", "CDAVersion", "ImageID", "ExternalVersion"}, "ID = " + strtheNewID);
        if (aryImageNew == null) {
            m_iLastErrorMessage = R.string.query_sw_fail;
            return false;
        }

        if(aryImageNew.length != 1) {
            if (aryImageNew.length == 0) {
                ClearFileInfo();
                m_iLastErrorMessage = R.string.no_update_available;
            }
            else
                m_iLastErrorMessage = R.string.query_sw_incorrect;
            CheckAPKupdate();
            return false;
        }

        // All fields default to empty, and a null value keeps the default, so later concatenation
        // never sees null.
        String strNewID = "", strNewVersion = "", strNewDescription = "", strNewFileName = "", strNewImageID = "";
        String strNewSubVersion = "", strNewCDAVersion = "", strNewExternalVersion = "";
        for (int i = 0; i < aryImageNew[0].length; i++) {
            String strKey = aryImageNew[0][i].GetKey();
            if (strKey.compareTo("ID") == 0)
                strNewID = aryImageNew[0][i].GetValue().toString();
            else if (strKey.compareTo("Version") == 0)
                strNewVersion = aryImageNew[0][i].GetValue().toString();
            else if (strKey.compareTo("Description") == 0) {
                if (aryImageNew[0][i].GetValue() != null)
                    strNewDescription = aryImageNew[0][i].GetValue().toString();
            }
            else if (strKey.compareTo("FileName") == 0) {
                if (aryImageNew[0][i].GetValue() != null)
                    strNewFileName = aryImageNew[0][i].GetValue().toString();
            }
            else if (strKey.compareTo("SubVersion") == 0) {
                if (aryImageNew[0][i].GetValue() != null)
                    strNewSubVersion = aryImageNew[0][i].GetValue().toString();
            }
            else if (strKey.compareTo("CDAVersion") == 0) {
                if (aryImageNew[0][i].GetValue() != null)
                    strNewCDAVersion = aryImageNew[0][i].GetValue().toString();
            }
            else if (strKey.compareTo("ImageID") == 0) {
                if (aryImageNew[0][i].GetValue() != null)
                    strNewImageID = aryImageNew[0][i].GetValue().toString();
            }
            else if (strKey.compareTo("ExternalVersion") == 0) {
                if (aryImageNew[0][i].GetValue() != null)
                    strNewExternalVersion = aryImageNew[0][i].GetValue().toString();
            }
        }

        // Delta is assumed until the update-package query shows otherwise.
        boolean blIsDelta = true;

        String strNewFileID = "";

        // Looks for an update package whose PreVersion is the current image ID and whose
        // NextVersion is the target ID.
        DictionaryEntry<String,Object>[][] aryUpdate = m_serviceSWImage.QueryUpdateData(new String[] {"ID,FileName"}, "PreVersion = " + strCurrentID + " AND NextVersion = " + strNewID);

        if (aryUpdate == null) {
            m_iLastErrorMessage = R.string.query_sw_fail;
            return false;
        }

        // Several rows mean no update. Zero rows fall back to the full image, but only if the
        // target's FileName contains "zip".
        if(aryUpdate.length != 1) {
            if (aryUpdate.length != 0)
            { // do not get update package ID
                ClearFileInfo();
                m_iLastErrorMessage = R.string.no_update_available;
                CheckAPKupdate();
                return false;
            }

            // The "zip" test matches anywhere in the name, for example "image.zip" passes and ""
            // fails. On failure only the ID and version are stored and update_not_ready is
            // returned.
            if (strNewFileName.indexOf("zip") == -1) { // do not get update profile
                ClearFileInfo();
                m_iLastErrorMessage = R.string.update_not_ready;
                // set SW info
                String strSWVersion = strNewVersion+"."+strNewCDAVersion+strNewSubVersion;
                SetFile(strNewID, strSWVersion, strNewExternalVersion);
                return false;
            }

            // get full profile
            blIsDelta = false;
            strNewFileID = strNewID;
        }
        else {
            // With one row the package ID becomes the file ID. An empty or null FileName switches
            // to the full image, whose ID is the target image ID.
            for (int j=0; j<aryUpdate[0].length; j++) {
                String strKey = aryUpdate[0][j].GetKey();
                if (strKey.compareTo("ID") == 0)
                    strNewFileID = aryUpdate[0][j].GetValue().toString();
                if (strKey.compareTo("FileName") == 0) {
                    if (aryUpdate[0][j].GetValue() != null) {
                        if (aryUpdate[0][j].GetValue().toString().equals("")) {
                            blIsDelta = false;
                            strNewFileID = strNewID;
                        }
                        else
                            aryUpdate[0][j].GetValue().toString();
                    }
                    else {
                        blIsDelta = false;
                        strNewFileID = strNewID;
                    }
                }
            }
        }

        // try to get update description, could be different from latest image description
        DictionaryEntry<String,Object>[][] aryUpdateforDescription = m_serviceSWImage.QueryUpdateData(new String[] {"ID,Description"}, "PreVersion = " + strCurrentID + " AND NextVersion = " + strNewID);
        // Only a single row with a non-empty Description replaces the image description; a failed
        // query leaves it unchanged.
        if (aryUpdateforDescription != null && aryUpdateforDescription.length == 1) {
            for (int j=0; j<aryUpdateforDescription[0].length; j++) {
                String strKey = aryUpdateforDescription[0][j].GetKey();
                if (strKey.compareTo("Description") == 0) {
                    if (aryUpdateforDescription[0][j].GetValue() != null) {
                        if (!aryUpdateforDescription[0][j].GetValue().toString().equals("")) {
                            strNewDescription = aryUpdateforDescription[0][j].GetValue().toString();
                        }
                    }
                }
            }
        }

        // Size and checksum come from the update-package record for a delta and from the
        // software-image record otherwise, both keyed by strNewFileID.
        DictionaryEntry<String,String>[] aryFileInfo = null;
        if (blIsDelta == true) {
            aryFileInfo = m_serviceFileHandler.GetUpdatePackageInfo(strNewFileID);
        }
        else {
            aryFileInfo = m_serviceFileHandler.GetSoftwareImageInfo(strNewFileID);
        }

        if (aryFileInfo == null) {
            m_iLastErrorMessage = R.string.query_sw_fail;
            return false;
        }

        // -1 marks a missing Length or MaxFileLength entry.
        long lNewTotalLength = -1, lNewRequiredLength = -1;
        String strNewTotalChecksum = "";
        for (int i = 0; i < aryFileInfo.length; i++) {
            String strKey = aryFileInfo[i].GetKey();
            if (strKey.compareTo("Length") == 0)
                lNewTotalLength = Long.parseLong(aryFileInfo[i].GetValue().toString());
            else if (strKey.compareTo("Checksum") == 0)
                strNewTotalChecksum = aryFileInfo[i].GetValue().toString();
            else if (strKey.compareTo("MaxFileLength") == 0)
                lNewRequiredLength = Long.parseLong(aryFileInfo[i].GetValue().toString());
        }
        // The space requirement is MaxFileLength + Length + 5242880 when MaxFileLength is given,
        // otherwise 4 × Length. Example: MaxFileLength 300 and Length 1000 give 5244180; no
        // MaxFileLength and Length 1000 give 4000.
        if (lNewRequiredLength != -1) {
            lNewRequiredLength += (lNewTotalLength + 5242880);
        }
        else {
            lNewRequiredLength = lNewTotalLength*4;
        }

        // For a different file than before, a local update.zip whose MD5 matches clears the
        // must-update flag. Otherwise the flag is set, so StartDownload discards the existing
        // local package.
        if (strNewFileID.compareTo(strOldFileID) != 0) {
            if(CheckImageChecksum(strNewTotalChecksum)==true){
                //if image is the original image
                SetFile(false);
            }else{
                //if image is not original image set must update to true that need reget origin image
                SetFile(true);
            }
        } else {
            // For the same file ID, both outcomes store false, keeping a partial download for
            // resume. The checksum test still runs because a match selects the storage in
            // RecoveryControl.
            if(CheckImageChecksum(strNewTotalChecksum)==true)
                SetFile(false);
            else
                SetFile(false);
        }

        // An empty description is replaced by the localized no_description text before storing.
        if (strNewDescription.compareTo("") == 0)
            strNewDescription = m_context.getString(R.string.no_description);

        String strSWVersion = strNewVersion+"."+strNewCDAVersion+strNewSubVersion;
        // The device's current version is stored as RequireVersion and strSWID as
        // ServerPushTargetID (empty on the latest-image path). This SetFile also fires
        // RefreshFileInfo.
        SetFile(blIsDelta, strNewFileID, m_objDeviceInfo.GetVersion(), strSWVersion, strNewDescription, lNewTotalLength,
            lNewRequiredLength, strNewTotalChecksum, iForceInstall, strNewImageID, strSWID, strNewExternalVersion);
        return true;
    }

    /**
     * Scans the RecoveryControl storages in order for a file named exactly "update.zip" whose MD5
     * matches. The first match makes that storage index the one in use and persists it as
     * KEY_USING_STORAGE. Directories that return a null listing are skipped.
     */
    protected boolean CheckImageChecksum(String strNewTotalChecksum) {
        DataStorage[] dstorage = RecoveryControl.GetStorages(m_context);

        for (int i = 0; i < dstorage.length; i++) {
            File fFile = new File(dstorage[i].GetPath());
            String[] strFilelist = fFile.list();
            if (strFilelist != null) {
                for (int j = 0; j < strFilelist.length; j++) {
                    if (strFilelist[j].equals("update.zip")) {
                        File file = new File(dstorage[i].GetPath()+"/"+strFilelist[j]);
                        if (CompareChecksum(file, strNewTotalChecksum)) {
                            RecoveryControl.SetUsingStorage(i);

                            // Store into SharedPreferences
                            OTAUtils.GetInstance(m_context).writeSharedPref("KEY_USING_STORAGE",i);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts or resumes the firmware download: logs in, makes sure file metadata exists, works out
     * the resume offset from the local file, then calls Download. Every failure goes to the
     * callback with m_iLastErrorMessage.
     */
    public void StartDownload(String strsender) {
        if (Login("Instance") == false) {
            m_objDownload.DownloadFail(m_iLastErrorMessage);
        }
        else {
            // When started by "SENDER_CHECK_FROM_SERVER" with no stored file, it fails with
            // query_sw_fail instead of checking. Any other sender runs Check("") to find a file.
            if (GetFileID().length() == 0 && strsender.equals("SENDER_CHECK_FROM_SERVER") ){
                m_iLastErrorMessage = R.string.query_sw_fail;
                m_objDownload.DownloadFail(m_iLastErrorMessage);
                return;
            }else if (GetFileID().length() == 0 && Check("") == false) {
                m_objDownload.DownloadFail(m_iLastErrorMessage);
                return;
            }

            m_strID = GetFileID();
            m_lOffset = 0;

            // The local path depends on the stored delta flag, so the delta package and the full
            // image have separate files.
            File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(m_context, GetFileIsDelta()));
            if (fUpdate.exists() == false) {
                Download();
            }
            else if (GetFileMustUpdate() == true) {
                MediaStorage.DeleteFile(m_context, fUpdate);
                Download();
            }
            else {
                // The existing file length becomes the resume offset; an empty file simply
                // downloads from 0.
                m_lOffset = fUpdate.length();
                if (m_lOffset == 0) {
                    Download();
                }
                else {
                    String strChecksum = "";
                    // The server computes the checksum of its first m_lOffset bytes, and it is
                    // compared with the whole local file. Example: a 4096-byte local file is
                    // checked against the server's checksum of bytes 0 to 4095. A mismatch
                    // restarts from offset 0.
                    if (GetFileIsDelta() == true) {
                        //get checksum from the beginning to specified offset
                        strChecksum = m_serviceFileHandler.GetUpdatePackageChecksum(m_strID, m_lOffset);
                    }
                    else {
                        strChecksum = m_serviceFileHandler.GetSoftwareImageChecksum(m_strID, m_lOffset);
                    }

                    if (CompareChecksum(fUpdate, strChecksum) == false) {
                    	Log.w("OTAUpdate", "Check sum fail. Redownload directly.");
                        m_lOffset = 0;
                        Download();
                    }
                    else {
                        // Both branches call Download with the current offset, so even a file
                        // whose length equals the stored size goes through the download service.
                        if (m_lOffset == Long.parseLong(GetFileSize()))
                        {
                            Download();
                        }
                        else
                        {
                            Download();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file's MD5, as uppercase hex, equals the given checksum after it is
     * uppercased and stripped of hyphens. Example: "ab-cd-…" is compared as "ABCD…". A null or
     * empty checksum, or a read or digest error, returns false.
     */
    public boolean CompareChecksum(File fLocal, String strChecksum) {
        if (strChecksum == null || strChecksum.compareTo("") == 0)
            return false;

        strChecksum = strChecksum.toUpperCase();
        try
        {
            MessageDigest objSMD5 = MessageDigest.getInstance("MD5");
            FileInputStream streamLocal = new FileInputStream(fLocal);
            int iCount;
            // Reads in 16384-byte blocks. The last short block uses a buffer of exactly the
            // remaining length, so the digest never includes stale bytes left over from the
            // previous block.
            int iBlockSize = 1024*16;
            byte[] byData = new byte[iBlockSize];
            long lRemain = fLocal.length();
            while (lRemain > 0) {
                if (lRemain < iBlockSize) {
                    byte[] byTemp = new byte[(int)lRemain];
                    iCount = streamLocal.read(byTemp, 0, byTemp.length);
                    objSMD5.update(byTemp);
                }
                else {
                    iCount = streamLocal.read(byData, 0, byData.length);
                    objSMD5.update(byData);
                }
                lRemain -= iCount;
            }
            streamLocal.close();
            byte[] aryResult = objSMD5.digest();

            // Removing hyphens lets the server checksum arrive either with or without group
            // separators.
            String strRemote = strChecksum.replace("-", "");
            String strLocal = ByteToHex(aryResult);
            Log.i("OTAUpdate", "Remote: " + strRemote + " (Total " + GetFileSize() + "), Local: " + strLocal + " (Current " + fLocal.length() + ")");

            if (strRemote.compareTo(strLocal) == 0) {
                return true;
            }
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    //Change transfer Byte to Hex for checksum
    protected String ByteToHex(byte[] aryByte) {
        // Writes each byte as two uppercase hex digits, high nibble first. Masking with 0x0F drops
        // sign extension, so -1 becomes "FF" and 0x3A becomes "3A".
        char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
            };
        char[] aryChar = new char[aryByte.length * 2];
        for (int i = 0; i < aryByte.length; i++)
        {
            aryChar[i * 2] = hexDigit[(aryByte[i] >> 4) & 0x0F];
            aryChar[i * 2 + 1] = hexDigit[aryByte[i] & 0x0F];
        }
        return new String(aryChar);
    }

    /**
     * Hands the transfer to the download service by broadcast. It deletes the package of the other
     * kind, marks the package files to keep, clears the must-update flag, and sends the URL,
     * session, file ID, offset and target path. Login must have run, since the URL and cookie come
     * from the file handler service object.
     */
    protected void Download() {
        Log.d("OTAUpdate", "[RemoteFileControl] Download()");
        // The negated delta flag selects the other kind's path, so only one kind of package stays
        // on storage.
        File fDelete = new File(RecoveryControl.GetDefaultPackagePath(m_context, !GetFileIsDelta()));
        if (fDelete.exists()) {
            MediaStorage.DeleteFile(m_context,fDelete);
        }
        // Marks the delta, full and unzipped paths as kept in CacheStorage before the transfer;
        // deleteUpdate releases them again.
        KeepFiles();
        // Cleared so that a later StartDownload resumes this file instead of deleting it.
        SetFile(false);
        Intent objIntent = new Intent("ACTION_AFTER_START_DOWNLOAD_SERVICE");
        Bundle objInput = new Bundle();

        objInput.putString("SERVER_TYPE", m_strServerType);
        objInput.putBoolean("ISDELTA", GetFileIsDelta());
        // URL and cookie are read from the file handler service after Login, so the receiver
        // downloads in the current session.
        objInput.putString("URL", m_serviceFileHandler.GetURL());
        objInput.putString("SESSION", m_serviceFileHandler.GetCookieContainer());
        objInput.putString("ID", m_strID);
        objInput.putLong("OFFSET", m_lOffset);
        objInput.putString("FILENAME", RecoveryControl.GetDefaultPackagePath(m_context, GetFileIsDelta()));

        objIntent.putExtras(objInput);
        m_context.sendBroadcast(objIntent);
    }

    /**
     * Starts one APK download by broadcast after logging in with tag "ApkInstance". The order and
     * label are passed through so the receiver can tell concurrent APK downloads apart.
     */
    public void DownloadAPK(String strFileID, long loffset, int iorder, String APKlabel,long lTotalsize)
    {
        // Login holds this object's lock, so APK downloads on the same instance log in one at a
        // time.
        if(Login("ApkInstance") == true)
        {
            Intent objIntent = new Intent("ACTION_AFTER_START_DOWNLOADAPK_SERVICE");
            Bundle objInput = new Bundle();

            objInput.putString("URL", m_serviceFileHandler.GetURL());
            Log.d("OTAUpdate", "[RemoteFileControl] DownloadAPK URL:" + m_serviceFileHandler.GetURL());
            objInput.putString("SESSION", m_serviceFileHandler.GetCookieContainer());
            objInput.putString("ID", strFileID);
            objInput.putLong("OFFSET", loffset);
            objInput.putInt("order", iorder);
            objInput.putString("APKlabel", APKlabel);
            objInput.putLong("totalsize", lTotalsize);

            objIntent.putExtras(objInput);
            m_context.sendBroadcast(objIntent);
        }
        else
        {
            // On login failure, failure is reported only when OTAService.APKWorkStatus has an
            // entry whose PARAMETER_RESOURCEID equals strFileID. With no such entry nothing is
            // reported.
            boolean InwaitingStaus = false;

            // The shared status list is locked while scanned, so other threads cannot change it
            // mid-loop.
            synchronized(OTAService.APKWorkStatus) {
                for(int i = 0;i < OTAService.APKWorkStatus.size();i++)
                {
                    DictionaryEntry<String, Object>[] aryCheckArray = OTAService.APKWorkStatus.get(i);
                    for(int k = 0; k < aryCheckArray.length; k++)
                    {
                        if (aryCheckArray[k].GetKey().equals("PARAMETER_RESOURCEID") && aryCheckArray[k].GetValue().toString().equals(strFileID))
                        {
                            InwaitingStaus = true;
                        }
                    }
                }
            }

            if(InwaitingStaus == true)
            {
                PackageHandler handler = PackageHandler.GetInstance(m_context);
                handler.DownloadFail(iorder,R.string.remote_file_fail);

                // Asks OTAService to re-check the APK work status for this file ID after the
                // failure was reported.
                Intent i = new Intent();
                i.setClass(m_context, OTAService.class);
                Bundle b = new Bundle();
                b.putString("EXTRA_ACTION", "ACTION_CHECK_APKWORKSTATUS_SERVICE");
                b.putString("EXTRA_APK_ID", strFileID);
                i.putExtras(b);
                m_context.startService(i);
            }
        }
    }

    /**
     * Deletes the delta package, the full image, the unzipped image and the recovery command file,
     * if present. The result is true only if every existing file was deleted; missing files count
     * as success. All three package paths are then released from CacheStorage, whether or not the
     * deletes succeeded.
     */
    public boolean deleteUpdate() {
        boolean result = true;
        File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(m_context, true));
        if (fUpdate.exists())
            result = MediaStorage.DeleteFile(m_context, fUpdate);

        File fNb0 = new File(RecoveryControl.GetDefaultPackagePath(m_context, false));
        if (fNb0.exists())
            result &= MediaStorage.DeleteFile(m_context, fNb0);

        File unzipFile = new File(RecoveryControl.GetUnzippedNb0Path(m_context));
        if (unzipFile.exists())
            result &= MediaStorage.DeleteFile(m_context, unzipFile);

        // The command file is deleted with File.delete rather than MediaStorage.
        if (RecoveryControl.m_fCommand.exists())
            result &= RecoveryControl.m_fCommand.delete();

        Log.d("OTAUpdate", "[RemoteFileControl] ReleaseFile");
        CacheStorage.ReleaseFile(m_context, fUpdate);
        CacheStorage.ReleaseFile(m_context, fNb0);
        CacheStorage.ReleaseFile(m_context, unzipFile);

        return result;
    }

    /**
     * Marks the same three package paths as kept in CacheStorage, the counterpart of the release
     * in deleteUpdate.
     */
    public void KeepFiles() {
        File fUpdate = new File(RecoveryControl.GetDefaultPackagePath(m_context, true));
        File fNb0 = new File(RecoveryControl.GetDefaultPackagePath(m_context, false));
        File unzipFile = new File(RecoveryControl.GetUnzippedNb0Path(m_context));

        Log.d("OTAUpdate", "[RemoteFileControl] KeepFile");
        CacheStorage.KeepFile(m_context, fUpdate);
        CacheStorage.KeepFile(m_context, fNb0);
        CacheStorage.KeepFile(m_context, unzipFile);
    }

    /**
     * Sends one app report through the Log service. If login is needed and fails, or the send
     * fails, a 14-field copy (adding ResourceID and Time) is queued through PackageHandler. On a
     * successful resend the matching queued copy is removed. Returns false only when a report was
     * queued. The sent data has 13 fields: ResourceID is only in the queued copy and is used for
     * matching.
     */
    public boolean SendappReport(String strDeviceID, String strInternalModel, String strImageID, String strVersion, String strSubVersion,
                                  int iResourceID, String strPackageName, int iCompanyID, String strFromVersion, String strToVersion, String strStage,
                                  int iErrorCode, String strDataSource,boolean blIsResend, boolean blNeedLogin, String strTime)
    {
    	Log.d("OTAUpdate", "[RemoteFileControl] SendappReport");
        try{
            DictionaryEntry<String, Object>[] objID = null;
            DictionaryEntry<String, Object>[] objData = new DictionaryEntry[13];
            ArrayList<DictionaryEntry<String, Object>[]> AppReportUnsend;

            objData[0] = new DictionaryEntry<String, Object>();
            objData[0].SetKey("DeviceID");
            objData[0].SetValue(strDeviceID);

            objData[1] = new DictionaryEntry<String, Object>();
            objData[1].SetKey("InternalModel");
            objData[1].SetValue(strInternalModel);

            objData[2] = new DictionaryEntry<String, Object>();
            objData[2].SetKey("ImageID");
            objData[2].SetValue(strImageID);

            objData[3] = new DictionaryEntry<String, Object>();
            objData[3].SetKey("Version");
            objData[3].SetValue(strVersion);

            objData[4] = new DictionaryEntry<String, Object>();
            objData[4].SetKey("SubVersion");
            objData[4].SetValue(strSubVersion);

            objData[5] = new DictionaryEntry<String, Object>();
            objData[5].SetKey("PackageName");
            objData[5].SetValue(strPackageName);

            objData[6] = new DictionaryEntry<String, Object>();
            objData[6].SetKey("CompanyID");
            objData[6].SetValue(iCompanyID);

            objData[7] = new DictionaryEntry<String, Object>();
            objData[7].SetKey("FromVersion");
            objData[7].SetValue(strFromVersion);

            objData[8] = new DictionaryEntry<String, Object>();
            objData[8].SetKey("ToVersion");
            objData[8].SetValue(strToVersion);

            objData[9] = new DictionaryEntry<String, Object>();
            objData[9].SetKey("Stage");
            objData[9].SetValue(strStage);

            objData[10] = new DictionaryEntry<String, Object>();
            objData[10].SetKey("ErrCode");
            objData[10].SetValue(iErrorCode);

            // Message rules: 0 gives "success", 1 gives "AutoRun_fail", 2 gives "Reboot_fail", any
            // other positive code gives its resource entry name, and a negative code gives the
            // entry name of install_fail.
            String strErrorMsg = "success";
            objData[11] = new DictionaryEntry<String, Object>();
            objData[11].SetKey("ErrMessage");
            if(iErrorCode > 0 && (iErrorCode != 1 && iErrorCode != 2))
            {
                Resources objCurrentResources = m_context.getResources();
                // A copy of the configuration is changed to Locale.US, so the context's own
                // Resources object is left untouched.
                Configuration objConfig = new Configuration(objCurrentResources.getConfiguration());
                Locale objOldLocale = objConfig.locale;
                objConfig.locale = Locale.US;
                Resources objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
                strErrorMsg = objNewResources.getResourceEntryName(iErrorCode);
                objConfig.locale = objOldLocale;
                objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
            }
            else if(iErrorCode < 0)
            {
                Resources objCurrentResources = m_context.getResources();
                Configuration objConfig = new Configuration(objCurrentResources.getConfiguration());
                Locale objOldLocale = objConfig.locale;
                objConfig.locale = Locale.US;
                Resources objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
                strErrorMsg = objNewResources.getResourceEntryName(R.string.install_fail);
                objConfig.locale = objOldLocale;
                objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
            }
            else if(iErrorCode == 1)
            {
                strErrorMsg = "AutoRun_fail";
            }
            else if(iErrorCode == 2)
            {
                strErrorMsg = "Reboot_fail";
            }

            objData[11].SetValue(strErrorMsg);

            objData[12] = new DictionaryEntry<String, Object>();
            objData[12].SetKey("DataSource");
            objData[12].SetValue(strDataSource);

            // The returned instance is discarded; only the call itself is needed before the queue
            // is read.
            PackageHandler.GetInstance(m_context);
            // The queue is loaded first, so a new entry can be appended and the whole list written
            // back.
            AppReportUnsend = PackageHandler.DeserializeAppUnsendedReport(m_context);

            // Queues only when a login is needed, fails, and this is not a resend. A resend with
            // failed login still tries to send and then returns true.
            if (blNeedLogin == true && Login( "Instance") == false && !blIsResend)
            {
                // Keep the report for sending later
                DictionaryEntry<String, Object>[] appforResend = new DictionaryEntry[14];
                // The queued copy uses the same keys as the sent data plus ResourceID and Time,
                // which the resend match compares.
                appforResend[0] = new DictionaryEntry<String, Object>();
                appforResend[0].SetKey("DeviceID");
                appforResend[0].SetValue(strDeviceID);
                appforResend[1] = new DictionaryEntry<String, Object>();
                appforResend[1].SetKey("InternalModel");
                appforResend[1].SetValue(strInternalModel);
                appforResend[2] = new DictionaryEntry<String, Object>();
                appforResend[2].SetKey("ImageID");
                appforResend[2].SetValue(strImageID);
                appforResend[3] = new DictionaryEntry<String, Object>();
                appforResend[3].SetKey("Version");
                appforResend[3].SetValue(strVersion);
                appforResend[4] = new DictionaryEntry<String, Object>();
                appforResend[4].SetKey("SubVersion");
                appforResend[4].SetValue(strSubVersion);
                appforResend[5] = new DictionaryEntry<String, Object>();
                appforResend[5].SetKey("ResourceID");
                appforResend[5].SetValue(iResourceID);
                appforResend[6] = new DictionaryEntry<String, Object>();
                appforResend[6].SetKey("PackageName");
                appforResend[6].SetValue(strPackageName);
                appforResend[7] = new DictionaryEntry<String, Object>();
                appforResend[7].SetKey("CompanyID");
                appforResend[7].SetValue(iCompanyID);
                appforResend[8] = new DictionaryEntry<String, Object>();
                appforResend[8].SetKey("FromVersion");
                appforResend[8].SetValue(strFromVersion);
                appforResend[9] = new DictionaryEntry<String, Object>();
                appforResend[9].SetKey("ToVersion");
                appforResend[9].SetValue(strToVersion);
                appforResend[10] = new DictionaryEntry<String, Object>();
                appforResend[10].SetKey("ErrCode");
                appforResend[10].SetValue(iErrorCode);
                appforResend[11] = new DictionaryEntry<String, Object>();
                appforResend[11].SetKey("Stage");
                appforResend[11].SetValue(strStage);
                appforResend[12] = new DictionaryEntry<String, Object>();
                appforResend[12].SetKey("DataSource");
                appforResend[12].SetValue(strDataSource);
                appforResend[13] = new DictionaryEntry<String, Object>();
                appforResend[13].SetKey("Time");
                appforResend[13].SetValue(strTime);
                // The whole list is written back with the new entry appended.
                AppReportUnsend.add(appforResend);
                PackageHandler.SerializeAppUnsendedReport(m_context, AppReportUnsend);
                return false;
            }

            // Sent with no ID entries and replace set to false, so each report is added as a new
            // entry.
            if(m_serviceLog.ReportLog(LogWebService.LogType.App,  objID, objData, false) == true)
            {
                // After a successful resend, the queue is searched for the entry with identical
                // fields, including ResourceID and Time, and it is removed.
                if(blIsResend == true)
                {
                    for(int i = 0;i < AppReportUnsend.size();i++)
                    {
                        DictionaryEntry<String, Object>[] app = AppReportUnsend.get(i);

                        // Keys missing from a queued entry stay "", so they match only empty
                        // arguments.
                        String LogDeviceID = "", LogInternalModel = "", LogImageID = "", LogVersion = "", LogSubVersion = "", LogResourceID = "", LogPackageName = "", LogCompanyID = "";
                        String LogFromVersion = "", LogToVersion = "",LogErrorCode = "",LogStage = "", LogTime = "";
                        for(int j = 0; j < app.length;j++)
                        {
                            if(app[j].GetKey().equals("DeviceID"))
                            {
                                LogDeviceID = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("InternalModel"))
                            {
                                LogInternalModel = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("ImageID"))
                            {
                                LogImageID = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("Version"))
                            {
                                LogVersion = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("SubVersion"))
                            {
                                LogSubVersion = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("ResourceID"))
                            {
                                LogResourceID = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("PackageName"))
                            {
                                LogPackageName = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("CompanyID"))
                            {
                                LogCompanyID = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("FromVersion"))
                            {
                                LogFromVersion = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("ToVersion"))
                            {
                                LogToVersion = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("ErrCode"))
                            {
                                LogErrorCode = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("Stage"))
                            {
                                LogStage = app[j].GetValue().toString();
                            }
                            if(app[j].GetKey().equals("Time"))
                            {
                                LogTime = app[j].GetValue().toString();
                            }
                        }

                        // Numeric fields are compared through String.valueOf, since the queued
                        // Integers come back via toString. Example: iResourceID 42 matches a
                        // stored "42". DataSource is not compared.
                        if(LogDeviceID.equals(strDeviceID) && LogInternalModel.equals(strInternalModel)
                                && LogImageID.equals(strImageID) && LogVersion.equals(strVersion)
                                && LogSubVersion.equals(strSubVersion) && LogResourceID.equals(String.valueOf(iResourceID))
                                && LogPackageName.equals(strPackageName) && LogCompanyID.equals(String.valueOf(iCompanyID))
                                && LogFromVersion.equals(strFromVersion) && LogToVersion.equals(strToVersion)
                                && LogErrorCode.equals(String.valueOf(iErrorCode)) && LogStage.equals(strStage)
                                && LogTime.equals(strTime))
                        {
                            // The queue is rewritten immediately after each removal.
                            AppReportUnsend.remove(i);
                            PackageHandler.SerializeAppUnsendedReport(m_context, AppReportUnsend);
                        }
                    }
                }
                return true;
            }
            else
            {
                // save data when sending the report fails
                if(!blIsResend)
                {
                    // Only a first send is queued on failure; a failed resend already has its
                    // queued entry.
                    DictionaryEntry<String, Object>[] appforResend = new DictionaryEntry[14];
                    appforResend[0] = new DictionaryEntry<String, Object>();
                    appforResend[0].SetKey("DeviceID");
                    appforResend[0].SetValue(strDeviceID);
                    appforResend[1] = new DictionaryEntry<String, Object>();
                    appforResend[1].SetKey("InternalModel");
                    appforResend[1].SetValue(strInternalModel);
                    appforResend[2] = new DictionaryEntry<String, Object>();
                    appforResend[2].SetKey("ImageID");
                    appforResend[2].SetValue(strImageID);
                    appforResend[3] = new DictionaryEntry<String, Object>();
                    appforResend[3].SetKey("Version");
                    appforResend[3].SetValue(strVersion);
                    appforResend[4] = new DictionaryEntry<String, Object>();
                    appforResend[4].SetKey("SubVersion");
                    appforResend[4].SetValue(strSubVersion);
                    appforResend[5] = new DictionaryEntry<String, Object>();
                    appforResend[5].SetKey("ResourceID");
                    appforResend[5].SetValue(iResourceID);
                    appforResend[6] = new DictionaryEntry<String, Object>();
                    appforResend[6].SetKey("PackageName");
                    appforResend[6].SetValue(strPackageName);
                    appforResend[7] = new DictionaryEntry<String, Object>();
                    appforResend[7].SetKey("CompanyID");
                    appforResend[7].SetValue(iCompanyID);
                    appforResend[8] = new DictionaryEntry<String, Object>();
                    appforResend[8].SetKey("FromVersion");
                    appforResend[8].SetValue(strFromVersion);
                    appforResend[9] = new DictionaryEntry<String, Object>();
                    appforResend[9].SetKey("ToVersion");
                    appforResend[9].SetValue(strToVersion);
                    appforResend[10] = new DictionaryEntry<String, Object>();
                    appforResend[10].SetKey("ErrCode");
                    appforResend[10].SetValue(iErrorCode);
                    appforResend[11] = new DictionaryEntry<String, Object>();
                    appforResend[11].SetKey("Stage");
                    appforResend[11].SetValue(strStage);
                    appforResend[12] = new DictionaryEntry<String, Object>();
                    appforResend[12].SetKey("DataSource");
                    appforResend[12].SetValue(strDataSource);
                    appforResend[13] = new DictionaryEntry<String, Object>();
                    appforResend[13].SetKey("Time");
                    appforResend[13].SetValue(strTime);
                    AppReportUnsend.add(appforResend);
                    PackageHandler.SerializeAppUnsendedReport(m_context, AppReportUnsend);
                    return false;
                }
            }

        }catch(Exception e){
        }
        // Reached after an exception or a failed resend, and both return true.
        return true;
    }

    /**
     * Sends one OTA report. Statuses below STATUS_START_DOWNLOAD are skipped with true.
     * STATUS_UPGRADE_COMPLETE uses stage "update"; everything else uses "download". It uses the
     * same login, queue and resend rules as SendappReport with a 10-field stored copy, but returns
     * false after an exception or a failed resend.
     */
    public boolean SendReport(String strDeviceID, String strInternalModel, String strImageID, String strCurrentVersion,
        String strFromVersion, String strTargerVersion, int iErrorCode, int iStatus, boolean blIsResend, boolean blNeedLogin, String strTime)
    {
        try{
            String strStage = "download";
            // Skipped reports return true, so callers do not treat them as failures.
            if(iStatus < OTAUtils.STATUS_START_DOWNLOAD)
            {
                Log.d("OTAUpdate", "[RemoteFileControl] Skip SendReport because iStatus < STATUS_START_DOWNLOAD");
                return true;
            }
            else if(iStatus == OTAUtils.STATUS_UPGRADE_COMPLETE)
            { // send report update
                strStage = "update";
            }
            DictionaryEntry<String, Object>[] objID = null;

            DictionaryEntry<String, Object>[] objData = new DictionaryEntry[9];
            ArrayList<DictionaryEntry<String, Object>[]> ReportUnsend;
            objData[0] = new DictionaryEntry<String, Object>();
            objData[0].SetKey("DeviceID");
            objData[0].SetValue(strDeviceID);

            objData[1] = new DictionaryEntry<String, Object>();
            objData[1].SetKey("InternalModel");
            objData[1].SetValue(strInternalModel);

            objData[2] = new DictionaryEntry<String, Object>();
            objData[2].SetKey("ImageID");
            objData[2].SetValue(strImageID);

            objData[3] = new DictionaryEntry<String, Object>();
            objData[3].SetKey("FromVersion");
            objData[3].SetValue(strFromVersion);

            objData[4] = new DictionaryEntry<String, Object>();
            objData[4].SetKey("ToVersion");
            objData[4].SetValue(strTargerVersion);

            objData[5] = new DictionaryEntry<String, Object>();
            objData[5].SetKey("CurrentVersion");
            objData[5].SetValue(strCurrentVersion);

            objData[6] = new DictionaryEntry<String, Object>();
            objData[6].SetKey("ErrCode");
            objData[6].SetValue(iErrorCode);

            String strErrorMsg = "success";
            // Every non-zero code is looked up as a string resource entry name in a Locale.US
            // resources object. A code that is not a resource ID makes the lookup throw, and the
            // catch returns false.
            if (iErrorCode != 0)
            {
                Resources objCurrentResources = m_context.getResources();
                Configuration objConfig = new Configuration(objCurrentResources.getConfiguration());
                Locale objOldLocale = objConfig.locale;
                objConfig.locale = Locale.US;
                Resources objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
                strErrorMsg = objNewResources.getResourceEntryName(iErrorCode);
                objConfig.locale = objOldLocale;
                objNewResources = new Resources(objCurrentResources.getAssets(), objCurrentResources.getDisplayMetrics(), objConfig);
            }

            objData[7] = new DictionaryEntry<String, Object>();
            objData[7].SetKey("ErrMessage");
            objData[7].SetValue(strErrorMsg);

            objData[8] = new DictionaryEntry<String, Object>();
            objData[8].SetKey("Stage");
            objData[8].SetValue(strStage);

            // Replace stays false, so each OTA report is added instead of overwriting an earlier
            // one.
            boolean blReplace = false;

            PackageHandler.GetInstance(m_context);
            ReportUnsend = PackageHandler.DeserializeUnsendedReport(m_context);

            // Same queueing rule as in SendappReport: login needed, login failed, not a resend.
            if (blNeedLogin == true && Login( "Instance") == false && !blIsResend)
            { // keep the report for sending later
                // Stored copy: the nine sent fields plus Time.
                DictionaryEntry<String, Object>[] LogData = new DictionaryEntry[10];
                LogData[0] = new DictionaryEntry<String, Object>();
                LogData[0].SetKey("DeviceID");
                LogData[0].SetValue(strDeviceID);
                LogData[1] = new DictionaryEntry<String, Object>();
                LogData[1].SetKey("InternalModel");
                LogData[1].SetValue(strInternalModel);
                LogData[2] = new DictionaryEntry<String, Object>();
                LogData[2].SetKey("ImageID");
                LogData[2].SetValue(strImageID);
                LogData[3] = new DictionaryEntry<String, Object>();
                LogData[3].SetKey("FromVersion");
                LogData[3].SetValue(strFromVersion);
                LogData[4] = new DictionaryEntry<String, Object>();
                LogData[4].SetKey("ToVersion");
                LogData[4].SetValue(strTargerVersion);
                LogData[5] = new DictionaryEntry<String, Object>();
                LogData[5].SetKey("CurrentVersion");
                LogData[5].SetValue(strCurrentVersion);
                LogData[6] = new DictionaryEntry<String, Object>();
                LogData[6].SetKey("ErrCode");
                LogData[6].SetValue(iErrorCode);
                LogData[7] = new DictionaryEntry<String, Object>();
                LogData[7].SetKey("ErrMessage");
                LogData[7].SetValue(strErrorMsg);
                LogData[8] = new DictionaryEntry<String, Object>();
                LogData[8].SetKey("Stage");
                LogData[8].SetValue(strStage);
                LogData[9] = new DictionaryEntry<String, Object>();
                LogData[9].SetKey("Time");
                LogData[9].SetValue(strTime);
                ReportUnsend.add(LogData);
                PackageHandler.SerializeUnsendedReport(m_context, ReportUnsend);
                return false;
            }

            // Sent with LogType.OTA and no ID entries.
            if(m_serviceLog.ReportLog(LogWebService.LogType.OTA,  objID, objData, blReplace) == true) { // send report success
                if(blIsResend == true) { // send report success
                    //check if in unsend array
                    for(int i = 0;i < ReportUnsend.size();i++)
                    {
                        // Each queued entry is read back field by field for comparison with the
                        // arguments.
                        DictionaryEntry<String, Object>[] LogData = ReportUnsend.get(i);

                        String LogDeviceID = "", LogInternalModel = "", LogImageID = "", LogFromVersion = "", LogToVersion = "", LogCurrentVersion = "",
                            LogErrorCode = "", LogStage = "", LogTime = "";
                        for(int j = 0; j < LogData.length;j++)
                        {
                            if(LogData[j].GetKey().equals("DeviceID"))
                            {
                                LogDeviceID = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("InternalModel"))
                            {
                                LogInternalModel = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("ImageID"))
                            {
                                LogImageID = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("FromVersion"))
                            {
                                LogFromVersion = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("ToVersion"))
                            {
                                LogToVersion = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("CurrentVersion"))
                            {
                                LogCurrentVersion = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("ErrCode"))
                            {
                                LogErrorCode = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("Stage"))
                            {
                                LogStage = LogData[j].GetValue().toString();
                            }
                            if(LogData[j].GetKey().equals("Time"))
                            {
                                LogTime = LogData[j].GetValue().toString();
                            }
                        }

                        // Match covers every stored field except ErrMessage, which follows from
                        // ErrCode. Time tells apart otherwise identical reports.
                        if(LogDeviceID.equals(strDeviceID) && LogInternalModel.equals(strInternalModel)
                                && LogImageID.equals(strImageID) && LogFromVersion.equals(strFromVersion) && LogToVersion.equals(strTargerVersion)
                                && LogCurrentVersion.equals(strCurrentVersion)
                                && LogErrorCode.equals(String.valueOf(iErrorCode)) && LogStage.equals(strStage) && LogTime.equals(strTime))
                        {
                            // The queue is rewritten immediately after each removal.
                            ReportUnsend.remove(i);
                            PackageHandler.SerializeUnsendedReport(m_context, ReportUnsend);
                        }
                    }
                    return true;
                }
                return true;
            }
            else{
                // save data when sending the report fails
                if(blIsResend != true){
                    // On a failed first send, the report is queued with the same 10-field layout
                    // as the login-failure path.
                    DictionaryEntry<String, Object>[] LogData = new DictionaryEntry[10];
                    LogData[0] = new DictionaryEntry<String, Object>();
                    LogData[0].SetKey("DeviceID");
                    LogData[0].SetValue(strDeviceID);
                    LogData[1] = new DictionaryEntry<String, Object>();
                    LogData[1].SetKey("InternalModel");
                    LogData[1].SetValue(strInternalModel);
                    LogData[2] = new DictionaryEntry<String, Object>();
                    LogData[2].SetKey("ImageID");
                    LogData[2].SetValue(strImageID);
                    LogData[3] = new DictionaryEntry<String, Object>();
                    LogData[3].SetKey("FromVersion");
                    LogData[3].SetValue(strFromVersion);
                    LogData[4] = new DictionaryEntry<String, Object>();
                    LogData[4].SetKey("ToVersion");
                    LogData[4].SetValue(strTargerVersion);
                    LogData[5] = new DictionaryEntry<String, Object>();
                    LogData[5].SetKey("CurrentVersion");
                    LogData[5].SetValue(strCurrentVersion);
                    LogData[6] = new DictionaryEntry<String, Object>();
                    LogData[6].SetKey("ErrCode");
                    LogData[6].SetValue(iErrorCode);
                    LogData[7] = new DictionaryEntry<String, Object>();
                    LogData[7].SetKey("ErrMessage");
                    LogData[7].SetValue(strErrorMsg);
                    LogData[8] = new DictionaryEntry<String, Object>();
                    LogData[8].SetKey("Stage");
                    LogData[8].SetValue(strStage);
                    LogData[9] = new DictionaryEntry<String, Object>();
                    LogData[9].SetKey("Time");
                    LogData[9].SetValue(strTime);
                    ReportUnsend.add(LogData);
                    PackageHandler.SerializeUnsendedReport(m_context, ReportUnsend);
                    return false;
                }
            }

        }catch(Exception e){
        }
        // An exception or a failed resend ends here with false.
        return false;
    }

    /**
     * Sends the OTACheck log, keyed by device ID, with replace set to true. It holds model, image,
     * version, app version, check interval and next check time. The next check time is shifted
     * from the device clock to the server clock. Nothing is sent when the server time cannot be
     * read, unless the interval is manual.
     */
    public void UpdateCheckLog() {
        // The ID entry holds only the device ID (or the serial number as fallback), and the server
        // uses it as the key for the replaced record.
        DictionaryEntry<String, Object>[] objID = new DictionaryEntry[1];
		String strDeviceID = m_objDeviceInfo.GetDeviceID();
        if (strDeviceID == null || strDeviceID.equals("")) {
        	strDeviceID = m_objDeviceInfo.GetSerialNumber();
        }
        objID[0] = new DictionaryEntry<String, Object>();
        objID[0].SetKey("DeviceID");
        objID[0].SetValue(strDeviceID);

        DictionaryEntry<String, Object>[] objData = new DictionaryEntry[10];

        objData[0] = new DictionaryEntry<String, Object>();
        objData[0].SetKey("InternalModel");
        objData[0].SetValue(m_objDeviceInfo.GetInternalModel());

        objData[1] = new DictionaryEntry<String, Object>();
        objData[1].SetKey("ImageID");
        objData[1].SetValue(m_objDeviceInfo.GetImageID());

        objData[2] = new DictionaryEntry<String, Object>();
        objData[2].SetKey("Version");
        objData[2].SetValue(m_objDeviceInfo.GetVersionWithoutCDA());

        //  Add OTAAPK Version
        PackageManager manager = m_context.getPackageManager();
        PackageInfo info;
        String strOTAAPKVersion = null;
        try {
            // The version name of this app's own package; it stays null if the lookup throws.
            info = manager.getPackageInfo(m_context.getPackageName(), 0);
            strOTAAPKVersion = info.versionName;
			Log.i("OTAUpdate","[RemoteFileControl] UpdateCheckLog() - strOTAAPKVersion:"+strOTAAPKVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        objData[3] = new DictionaryEntry<String, Object>();
        objData[3].SetKey("OTAAPKVersion");
        objData[3].SetValue(strOTAAPKVersion);

        // Index mapping: 0 is manual and sends 0 with a null next time; 1 sends 1; 2 sends 7; 3
        // sends 30.
        int iCheckInterval = m_OTAUtilsInstence.getCheckIntervalIdx();
        long ltemp;
        Calendar objCalendar = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String strNextCheckTime;
        boolean blGetSQLServerTimesuccess = true;
        Date serverDate;
        // The server time string is parsed with the Date(String) constructor.
        String strServerTime = m_serviceLog.GetSQLServerTime();

        if (strServerTime != null && !strServerTime.equals(""))
            serverDate = new Date(strServerTime);
        else
        {
            // The Date(0) placeholder only avoids null. With the flag false, the report is skipped
            // unless the manual case sets it back to true.
            blGetSQLServerTimesuccess = false;
            //to avoid null point exception
            serverDate = new Date(0);
        }

        // The device clock is sampled once and used as the reference for the shift below.
        java.util.Date clientDate = new java.util.Date(System.currentTimeMillis());
        switch(iCheckInterval)
        {
            case 0: // Manual
                objData[4] = new DictionaryEntry<String, Object>();
                objData[4].SetKey("CheckInterval");
                objData[4].SetValue(iCheckInterval);

                strNextCheckTime = null;
                objData[5] = new DictionaryEntry<String, Object>();
                objData[5].SetKey("NextCheckTime");
                objData[5].SetValue(strNextCheckTime);

                // A manual interval sends no time, so it is reported even without the server time.
                blGetSQLServerTimesuccess = true;
                break;
            case 1: // Every Day
                objData[4] = new DictionaryEntry<String, Object>();
                objData[4].SetKey("CheckInterval");
                objData[4].SetValue(1);

                ltemp = m_OTAUtilsInstence.getNextCheckingTime();
                objCalendar.setTimeInMillis(ltemp);
                // Next time on the server clock = device next time − device now + server now.
                // Example: next 10:00, device now 09:00 and server now 09:05 give 10:05, formatted
                // as MM/dd/yyyy HH:mm:ss.
                strNextCheckTime = dateFormat.format(objCalendar.getTime().getTime() - clientDate.getTime() + serverDate.getTime());
                objData[5] = new DictionaryEntry<String, Object>();
                objData[5].SetKey("NextCheckTime");
                objData[5].SetValue(strNextCheckTime);
                break;
            case 2: // Once a week
                objData[4] = new DictionaryEntry<String, Object>();
                objData[4].SetKey("CheckInterval");
                objData[4].SetValue(7);

                ltemp = m_OTAUtilsInstence.getNextCheckingTime();
                objCalendar.setTimeInMillis(ltemp);
                strNextCheckTime = dateFormat.format(objCalendar.getTime().getTime() - clientDate.getTime() + serverDate.getTime());
                objData[5] = new DictionaryEntry<String, Object>();
                objData[5].SetKey("NextCheckTime");
                objData[5].SetValue(strNextCheckTime);
                break;
            case 3: // Once a month
                objData[4] = new DictionaryEntry<String, Object>();
                objData[4].SetKey("CheckInterval");
                objData[4].SetValue(30);

                ltemp = m_OTAUtilsInstence.getNextCheckingTime();
                objCalendar.setTimeInMillis(ltemp);
                strNextCheckTime = dateFormat.format(objCalendar.getTime().getTime() - clientDate.getTime() + serverDate.getTime());
                objData[5] = new DictionaryEntry<String, Object>();
                objData[5].SetKey("NextCheckTime");
                objData[5].SetValue(strNextCheckTime);
                break;
            // Any other index leaves entries 4 and 5 null in the sent data.
            default:
                break;
        }

        objData[6] = new DictionaryEntry<String, Object>();
        objData[6].SetKey("SubVersion");
        objData[6].SetValue(m_objDeviceInfo.GetSubVersion());

        objData[7] = new DictionaryEntry<String, Object>();
        objData[7].SetKey("MCC");
        objData[7].SetValue(m_objDeviceInfo.GetSimMCC());

        objData[8] = new DictionaryEntry<String, Object>();
        objData[8].SetKey("MNC");
        objData[8].SetValue(m_objDeviceInfo.GetSimMNC());

        objData[9] = new DictionaryEntry<String, Object>();
        objData[9].SetKey("SKUID");
        objData[9].SetValue(m_objDeviceInfo.GetSKUID());

        // The flag is false only when the server time was missing and the interval was not manual.
        if (blGetSQLServerTimesuccess)
        {
            boolean blReplace = true;
            m_serviceLog.ReportLog(LogWebService.LogType.OTACheck,  objID, objData, blReplace);
        }
    }

    // Query preload APK updates from the resources service
    private boolean CheckAPKupdate()
    {
		// Looks up preload APKs for this device on the resources service, reads their fields, and
		// keeps those installed APKs whose IFirmware service says they are not the latest. It
		// saves them with SerializeAPKInfo and returns true if any were found. Returns false when
		// none qualify or a query returns nothing.
		Log.d("OTAUpdate", "[RemoteFileControl] CheckAPKupdate() start");
        String strDeviceID = m_objDeviceInfo.GetDeviceID();
        if (strDeviceID == null || strDeviceID.equals("")) {
        	strDeviceID = m_objDeviceInfo.GetSerialNumber();
        }
        // The locale is reused below as the "Locale" entry of each APK record.
        String strLocale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        Log.i("OTAUpdate", "[RemoteFileControl] Accept-Language: " + strLocale);
        m_serviceResources.AddHeader("Accept-Language", strLocale);
        int ireturnvalue = 0;
        // In only-enabled mode an extra enabled = "1" condition comes first and shifts the others
        // by one; otherwise nine conditions are sent.
        if(m_OTAUtilsInstence.GetOnlyEnabled())// query only enabled APKs
        {
            DictionaryEntry<String,Object>[] objConditions = new DictionaryEntry[10];

            objConditions[0] = new DictionaryEntry<String,Object>();
            objConditions[0].SetKey("enabled");
            objConditions[0].SetValue("1");


            objConditions[1] = new DictionaryEntry<String,Object>();
            // A non-empty company group is sent; otherwise companyId "1" is used.
            if(!m_objDeviceInfo.GetCompanyGroup().equals(""))
            {
                objConditions[1].SetKey("companyGroup");
                objConditions[1].SetValue(m_objDeviceInfo.GetCompanyGroup());
            }
            else
            {
                objConditions[1].SetKey("companyId");
                objConditions[1].SetValue("1");
            }

            objConditions[2] = new DictionaryEntry<String,Object>();
            objConditions[2].SetKey("minSdkVersion");
            objConditions[2].SetValue(Build.VERSION.SDK_INT);

            objConditions[3] = new DictionaryEntry<String,Object>();
            objConditions[3].SetKey("minFihApiLevel");
            // Sent as an empty string.
            objConditions[3].SetValue("");

            objConditions[4] = new DictionaryEntry<String,Object>();
            objConditions[4].SetKey("project");
            // Project key joined with "_": internal model, image ID, version without CDA, and
            // sub-version, in that order.
            objConditions[4].SetValue(m_objDeviceInfo.GetInternalModel()+"_"+m_objDeviceInfo.GetImageID()+"_"+m_objDeviceInfo.GetVersionWithoutCDA()+"_"+m_objDeviceInfo.GetSubVersion());

            objConditions[5] = new DictionaryEntry<String,Object>();
            objConditions[5].SetKey("targetDensity");
            objConditions[5].SetValue(m_objDeviceInfo.GetDensity());

            objConditions[6]= new DictionaryEntry<String,Object>();
            objConditions[6].SetKey("MCC");
            objConditions[6].SetValue(m_objDeviceInfo.GetSimMCC());

            objConditions[7]= new DictionaryEntry<String,Object>();
            objConditions[7].SetKey("MNC");
            objConditions[7].SetValue(m_objDeviceInfo.GetSimMNC());

            objConditions[8] = new DictionaryEntry<String,Object>();
            objConditions[8].SetKey("DeviceID");
            objConditions[8].SetValue(strDeviceID);

            objConditions[9] = new DictionaryEntry<String,Object>();
            objConditions[9].SetKey("SKUID");
            objConditions[9].SetValue(m_objDeviceInfo.GetSKUID());

            // The return value is used as the number of matches: only a positive count continues,
            // and it becomes the length passed to GetResourceList.
            ireturnvalue = m_serviceResources.QueryResourceList(FileHandlerWebService.FileType.PreloadApp, 0, 50, objConditions, null, null);
        }
        else
        {
            DictionaryEntry<String,Object>[] objConditions = new DictionaryEntry[9];

            objConditions[0] = new DictionaryEntry<String,Object>();
            if(!m_objDeviceInfo.GetCompanyGroup().equals(""))
            {
                objConditions[0].SetKey("companyGroup");
                objConditions[0].SetValue(m_objDeviceInfo.GetCompanyGroup());
            }
            else
            {
                objConditions[0].SetKey("companyId");
                objConditions[0].SetValue("1");
            }

            objConditions[1] = new DictionaryEntry<String,Object>();
            objConditions[1].SetKey("minSdkVersion");
            objConditions[1].SetValue(Build.VERSION.SDK_INT);

            objConditions[2] = new DictionaryEntry<String,Object>();
            objConditions[2].SetKey("minFihApiLevel");
            objConditions[2].SetValue("");

            objConditions[3] = new DictionaryEntry<String,Object>();
            objConditions[3].SetKey("project");
            objConditions[3].SetValue(m_objDeviceInfo.GetInternalModel()+"_"+m_objDeviceInfo.GetImageID()+"_"+m_objDeviceInfo.GetVersionWithoutCDA()+"_"+m_objDeviceInfo.GetSubVersion());

            objConditions[4] = new DictionaryEntry<String,Object>();
            objConditions[4].SetKey("targetDensity");
            objConditions[4].SetValue(m_objDeviceInfo.GetDensity());

            objConditions[5]= new DictionaryEntry<String,Object>();
            objConditions[5].SetKey("MCC");
            objConditions[5].SetValue(m_objDeviceInfo.GetSimMCC());

            objConditions[6]= new DictionaryEntry<String,Object>();
            objConditions[6].SetKey("MNC");
            objConditions[6].SetValue(m_objDeviceInfo.GetSimMNC());

            objConditions[7] = new DictionaryEntry<String,Object>();
            objConditions[7].SetKey("DeviceID");
            objConditions[7].SetValue(strDeviceID);

            objConditions[8] = new DictionaryEntry<String,Object>();
            objConditions[8].SetKey("SKUID");
            objConditions[8].SetValue(m_objDeviceInfo.GetSKUID());

            ireturnvalue = m_serviceResources.QueryResourceList(FileHandlerWebService.FileType.PreloadApp, 0, 50, objConditions, null, null);
        }
        Log.d("OTAUpdate", String.valueOf(ireturnvalue));
        // Zero or a negative value means no APK list to process.
        if(ireturnvalue > 0)
        {

            Long [] ResourceIDs = m_serviceResources.GetResourceList(FileHandlerWebService.FileType.PreloadApp, 0, ireturnvalue);
            if(ResourceIDs!=null)
            {
                ArrayList<DictionaryEntry<String, Object>[]> APKInfo = new ArrayList<DictionaryEntry<String, Object>[]>();
                PackageHandler handler = PackageHandler.GetInstance(m_context);
                String[] strField = {"bodyLength", "icon", "packageName", "packageVersion", "title", "versionName", "description", "changeLog", "screenshot", "companyId"};

                // Field values are requested for all resource IDs in one call. Entry i of the
                // result is paired with ResourceIDs[i].
                DictionaryEntry<String,Object>[] ResourceReturn = m_serviceResources.QueryResource(FileHandlerWebService.FileType.PreloadApp, ResourceIDs, strField);
                if(ResourceReturn!=null)
                {
                    for(int i = 0;i < ResourceReturn.length; i++)
                    {
                        DictionaryEntry<String,Object>[] temparray = ParseValue.ParseDictionaryEntryArray(ResourceReturn[i].GetValue());
                        // Three slots are added at the end: length-3 is FromVersion, length-2
                        // ResourceID, length-1 Locale. Example: 10 parsed fields give a 13-entry
                        // array using indices 10, 11 and 12.
                        DictionaryEntry<String,Object>[] temparray1 = new DictionaryEntry[temparray.length + 3];
                        for(int j = 0;j < temparray.length;j++)
                        {
                            temparray1[j] = temparray[j];
                        }
                        temparray1[temparray1.length - 2] = new DictionaryEntry<String,Object>();
                        temparray1[temparray1.length - 2].SetKey("ResourceID");
                        temparray1[temparray1.length - 2].SetValue(ResourceIDs[i]);

                        temparray1[temparray1.length - 1] = new DictionaryEntry<String,Object>();
                        temparray1[temparray1.length - 1].SetKey("Locale");
                        temparray1[temparray1.length - 1].SetValue(strLocale);

                        temparray1[temparray1.length - 3] = new DictionaryEntry<String,Object>();
                        temparray1[temparray1.length - 3].SetKey("FromVersion");
                        // HasNewerInstalled sees the record before FromVersion has a value. -1
                        // drops the APK; any other value is stored as the installed version code.
                        int iInstalledVersionCode = handler.HasNewerInstalled(temparray1);
                        if(iInstalledVersionCode != -1)
                        {
                            temparray1[temparray1.length - 3].SetValue(String.valueOf(iInstalledVersionCode));

                            String strPackageName = "";
                            int iVersionCode = 0;
                            String strPackageTitle = "";
                            String strVersionName = "";
                            // Package name, version code, title and version name are pulled out
                            // for the IFirmware query.
                            for(int j = 0;j < temparray1.length;j++)
                            {
                                if(temparray1[j].GetKey().equals("packageName"))
                                    strPackageName = temparray1[j].GetValue().toString();
                                else if(temparray1[j].GetKey().equals("packageVersion"))
                                    iVersionCode = Integer.valueOf((temparray1[j].GetValue()).toString());
                                else if(temparray1[j].GetKey().equals("title"))
                                    strPackageTitle = temparray1[j].GetValue().toString();
                                else if(temparray1[j].GetKey().equals("versionName"))
                                    strVersionName = temparray1[j].GetValue().toString();
                            }

                            // The APK is listed only when its own IFirmware service answers that
                            // it is not the latest. A failed or missing bind returns false, so
                            // such APKs are listed.
                            if(!IsLatestFirmware(strPackageName,iVersionCode,strPackageTitle,strVersionName))
                                APKInfo.add(temparray1);
                        }
                    }

                    // The saved list replaces earlier APK info only when at least one APK
                    // qualified.
                    if(APKInfo.size() > 0)
                    {
                        PackageHandler.SerializeAPKInfo(m_context, APKInfo);
                        return true;
                    }
                }
            }
        }


        return false;
    }

    /**
     * Adds the Accept-Language header, then fetches the APK file from the file handler service
     * starting at lOffset.
     */
    public ResponseFile GetAPKFile(String strFileID, long lOffset)
    {
        String strLocale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        Log.i("OTAUpdate", "[RemoteFileControl] Accept-Language: " + strLocale);
        m_serviceFileHandler.AddHeader("Accept-Language", strLocale);
        return m_serviceFileHandler.GetAPKFile(strFileID, lOffset);
    }

    /**
     * Adds the Accept-Language header, then passes the query to the resources service unchanged.
     */
    public DictionaryEntry<String,Object>[] QueryResource(FileHandlerWebService.FileType objFileType, Long[] ResourceIDs, String[] Fields)
    {
        String strLocale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        Log.i("OTAUpdate", "[RemoteFileControl] Accept-Language: " + strLocale);
        m_serviceResources.AddHeader("Accept-Language", strLocale);
        return m_serviceResources.QueryResource(objFileType, ResourceIDs, Fields);
    }

    /**
     * Passes the query straight to the resources service without adding a locale header.
     */
    public long QueryNewerResource(FileHandlerWebService.FileType objFileType, String strPackageName, int iPackageVersion,  DictionaryEntry<String,Object>[] objConditions)
    {
        return m_serviceResources.QueryNewerResource(objFileType,strPackageName,iPackageVersion,objConditions);
    }

    /**
     * Asks the IFirmware service inside strPackageName whether the given version is the latest. It
     * binds only when exactly one service in that package answers the intent action. It then waits
     * up to 2000 ms on svcConn for onServiceConnected. The whole exchange holds the svcConn lock,
     * so only one query runs at a time.
     */
    private boolean IsLatestFirmware(String strPackageName, int iVersionCode, String strPackageTitle, String strVersionName)
    {
    	synchronized(svcConn){
    	Log.d("OTAUpdate","IsLatestFirmware() Start");
        boolean Result = false;
        // Restricting the intent to the package stops a service from another package from
        // answering for it.
        Intent intent = new Intent("com.melrolia.OTAUpdate.intent.IFirmware");
        intent.setPackage(strPackageName);

        List<ResolveInfo> IFirmware = m_context.getPackageManager().queryIntentServices(intent,PackageManager.GET_META_DATA);
        if (IFirmware != null && IFirmware.size() == 1)
        {
            // Reset before binding, so a binder left over from an earlier call cannot be mistaken
            // for a new connection.
            service= null;

            m_context.bindService(intent,svcConn,Context.BIND_AUTO_CREATE);

            try{
                // wait releases the svcConn lock, letting onServiceConnected enter and notify. A
                // timeout or early wake-up is detected by service still being null.
                svcConn.wait(2000L);
                if(service != null)
                {
                    Result = service.IsLatest(strPackageTitle, strVersionName, iVersionCode);
                    m_context.unbindService(svcConn);
                    return Result;
                }else{
                	Log.d("OTAUpdate","Bind IFirmware service fail");
                	return Result;
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            // Reached only after an exception during the wait or the remote call.
            m_context.unbindService(svcConn);
        }
        return Result;
    	}
    }

    /**
     * Written by the connection callback under the svcConn lock and read after the wait.
     */
    private IFirmware service = null;
    /**
     * One connection object serves every query and is also the lock used by IsLatestFirmware and
     * the callback.
     */
    private ServiceConnection svcConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	synchronized(svcConn) {
	            // Set and notified under the same lock the waiter holds around wait, so the notify
	            // cannot happen before the wait begins.
	            service = IFirmware.Stub.asInterface(binder);
	            svcConn.notify();
        	}
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared when the service goes away, so later calls see no binder.
            service = null;
        }
    };

    /**
     * Sends one row per installed package: device identity, package name, version code, a
     * "OTAUpdate" creator tag, and whether it is a system app. The rows are built first, and Login
     * runs only when reporting. Returns true only when both login and report succeed.
     */
    public boolean SendPackageInfo() {
    	Log.d("OTAUpdate", "SendPackageInfo() Start");
    	PackageManager pm = m_context.getPackageManager();
    	// GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but kept their data.
    	List<PackageInfo> pack = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    	DeviceInfo objInfo = DeviceInfo.GetInstance(m_context);
    	String strDeviceID = objInfo.GetDeviceID();
        if (strDeviceID == null || strDeviceID.equals("")) {
        	strDeviceID = objInfo.GetSerialNumber();
        }
        String strInternalModel = objInfo.GetInternalModel();
        String strImageID = objInfo.GetImageID();
        String strVersion = objInfo.GetVersionWithoutCDA();
        String strSubVersion = objInfo.GetSubVersion();

    	//initial result
    	boolean result;

    	// One fixed 9-entry row per package, filled in the same order for every package.
    	DictionaryEntry<String, Object>[][] DetailInfo = new DictionaryEntry[pack.size()][9];

    	PackageInfo Info = null;
    	String name = null;
    	int versioncode = 0;
		for(int i = 0;i < pack.size();i++){
			boolean blIsPreload = false;
			Info	= pack.get(i) ;
			name	= Info.packageName;
			versioncode	= Info.versionCode;

			DetailInfo[i][0] = new DictionaryEntry<String, Object>();
			DetailInfo[i][0].SetKey("DeviceID");
			DetailInfo[i][0].SetValue(strDeviceID);

			DetailInfo[i][1] = new DictionaryEntry<String, Object>();
			DetailInfo[i][1].SetKey("InternalModel");
			DetailInfo[i][1].SetValue(strInternalModel);

			DetailInfo[i][2] = new DictionaryEntry<String, Object>();
			DetailInfo[i][2].SetKey("ImageID");
			DetailInfo[i][2].SetValue(strImageID);

			DetailInfo[i][3] = new DictionaryEntry<String, Object>();
			DetailInfo[i][3].SetKey("Version");
			DetailInfo[i][3].SetValue(strVersion);

			DetailInfo[i][4] = new DictionaryEntry<String, Object>();
			DetailInfo[i][4].SetKey("SubVersion");
			DetailInfo[i][4].SetValue(strSubVersion);

			DetailInfo[i][5] = new DictionaryEntry<String, Object>();
			DetailInfo[i][5].SetKey("PackageName");
			DetailInfo[i][5].SetValue(name);

			DetailInfo[i][6] = new DictionaryEntry<String, Object>();
			DetailInfo[i][6].SetKey("VersionCode");
			DetailInfo[i][6].SetValue(versioncode);

			DetailInfo[i][7] = new DictionaryEntry<String, Object>();
			DetailInfo[i][7].SetKey("CreateUser");
			DetailInfo[i][7].SetValue("OTAUpdate");
				// Check if this package is a preload package
			try {
				// A set FLAG_SYSTEM bit marks the package "System". A failed lookup is logged and
				// the package counts as "Other".
				if((pm.getApplicationInfo(name, PackageManager.GET_META_DATA).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					blIsPreload = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// In finally, so entry 8 is filled even when the application info lookup throws.
				DetailInfo[i][8] = new DictionaryEntry<String, Object>();
				DetailInfo[i][8].SetKey("AppType");
				if (blIsPreload) {
					DetailInfo[i][8].SetValue("System");
				}
				else {
					DetailInfo[i][8].SetValue("Other");
				}
			}
		}
		// Short-circuit: when login fails, the package report is not attempted.
		if(Login("Instance") && m_serviceLog.ReportPackageLog(DetailInfo))	{
			result = true;
			Log.d("OTAUpdate","SendPackageInfo() success");
		}else{
			result = false;
			Log.d("OTAUpdate","SendPackageInfo() fail");
		}
		return result;
	}
}
