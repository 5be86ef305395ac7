/*
 * Drives the download, installation and post-install handling of app packages for the update
 * service, and stores its per-app lists in SharedPreferences. StartDownload records the current
 * package in static fields and shows a progress notification. UpdateProgress, PauseDownload and
 * ResumeDownload then refresh that same notification object, and DownloadComplete or DownloadFail
 * report the outcome and broadcast the next step. Install with blHaveCheckedReboot true calls the
 * hidden installPackage by reflection on a worker thread. PackageInstallObserver.packageInstalled
 * then runs the optional IAutorun hook, reports, may reboot, resets the shared static progress
 * fields and hands control to PackageCallback.NextPackage. The static Serialize and Deserialize
 * helpers keep lists of key/value arrays under fixed preference file names and keys, and the other
 * methods read their package metadata from them.
 */
package com.melrolia.OTAUpdate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Singleton that also receives the IDownloadStatus callbacks. Most progress state is static, so
 * the download callbacks, the install observer and the broadcasts all read and reset the same
 * values.
 */
public class PackageHandler implements IDownloadStatus
{
	/**
	 * Binder callback that the package manager invokes once an install finishes. It is an inner
	 * class, so it reads the outer m_context, m_iResourceID and m_fnCallback directly.
	 */
	class PackageInstallObserver extends IPackageInstallObserver.Stub
	{
		/**
		 * Shadows the outer static m_iIndex, so a bare m_iIndex inside this class means the index
		 * given to the constructor. The resets below therefore write PackageHandler.m_iIndex
		 * explicitly.
		 */
		private int m_iIndex;
		/**
		 * Shadows the static m_strLabel. The result notification uses this per-install label, not
		 * whatever label a later download has stored.
		 */
		private String m_strLabel;

		public PackageInstallObserver(int iIndex, String strLabel)
		{
			m_iIndex = iIndex;
			m_strLabel = strLabel;
		}

		/**
		 * Builds the report data from the APKInfo record that matches m_iResourceID, then picks
		 * one of four outcomes: install failed, hook failed, reboot required, or normal success.
		 * Each outcome reports, broadcasts and resets state. The lookups and the cache file name
		 * must be taken before m_iResourceID is reset to 0 further down, because every later use
		 * would otherwise see 0.
		 */
		public void packageInstalled(String packageName, int returnCode)
		{
		        // Inserts the resource ID into the cache file name. Splitting at "upgrade" gives
		        // ["/cache/", ".apk"], so ID 42 yields "/cache/upgrade42.apk". This file is
		        // deleted at the end.
		        String APKFilename = "/cache/upgrade.apk";
			String[] temp = APKFilename.split("upgrade");
			String strFileName = temp[0] + "upgrade" + m_iResourceID +temp[1];
			File fUpdate = new File(strFileName);
			// Timestamp format used for every report this class sends.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			DeviceInfo m_objDeviceInfo = DeviceInfo.GetInstance(m_context);
			String strDeviceID = m_objDeviceInfo.GetDeviceID();
			// Falls back to the serial number when the device ID is null or empty.
			if(strDeviceID == null || strDeviceID.equals(""))
			{
				strDeviceID= m_objDeviceInfo.GetSerialNumber();
			}
			String strInternalModel = m_objDeviceInfo.GetInternalModel();
			String strImageID = m_objDeviceInfo.GetImageID();
			String strVersion = m_objDeviceInfo.GetVersionWithoutCDA();
			String strSubVersion = m_objDeviceInfo.GetSubVersion();
			String strPackageName="";
			String strFromVersion="";
			String strToVersion="";
			// Used when the matching record has no companyId entry. A present companyId must be a
			// decimal integer string, because Integer.valueOf throws otherwise.
			int iCompanyID=1;
			RemoteFileControl fileControl = RemoteFileControl.GetInstance(m_context);
			// Scans every record for a ResourceID pair whose value, compared as text, equals
			// m_iResourceID, then copies that record's fields. If no record matches, the name and
			// versions stay empty strings in the report.
			ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfoDetail=DeserializeAPKInfo(m_context);
			for(int x=0; x<lsAPKInfoDetail.size();x++)
			{
			    DictionaryEntry<String,Object> SingleAPK[]=lsAPKInfoDetail.get(x);
			    for(int y=0; y<SingleAPK.length;y++)
			    {
				if(SingleAPK[y].GetKey().equals("ResourceID") && SingleAPK[y].GetValue().toString().equals(String.valueOf(m_iResourceID)))
				{
				    for(int z=0; z<SingleAPK.length;z++)
				    {
					    if(SingleAPK[z].GetKey().equals("packageName"))
						    strPackageName=SingleAPK[z].GetValue().toString();
					    else if(SingleAPK[z].GetKey().equals("packageVersion"))
						    strToVersion=SingleAPK[z].GetValue().toString();
					    else if(SingleAPK[z].GetKey().equals("FromVersion"))
						    strFromVersion=SingleAPK[z].GetValue().toString();
					    else if(SingleAPK[z].GetKey().equals("companyId"))
						    iCompanyID=Integer.valueOf(SingleAPK[z].GetValue().toString());
					}
				}
			    }
			}
			// Installing is over whatever the result, so the flag and the service's in-progress
			// package name are cleared before any branch runs.
			boolean blNeedRebootNow = false;
			m_blInstalling = false;
			OTAService.strInstallingPackageName = "";
			// ShowInstallResultNotification decides its icon and action by comparing this text
			// with install_complete and install_fail. The value must stay one of those two
			// strings.
			int iText = R.string.install_complete;
			// Becomes the action of the result notification. It is the app's launch intent or its
			// settings page on success, and APKActivity on failure.
			Intent intent = new Intent();
			if (returnCode == SUCCEEDED)
			{
				Log.d("OTAUpdate", "[PackageHandler] packageInstalled - packageName: " + packageName  + " SUCCEEDED");	
				// Returns two pairs, HaveAutoRun and AutoRunResult. The loop below reads them by
				// key rather than by position.
				DictionaryEntry<String,Boolean> AutorunResult[]= FirmwareAutorun(packageName);
				boolean blHaveAutoRun = false;
				boolean blAutoRunResult = false;
				for(int i=0; i<AutorunResult.length; i++)
				{
					if(AutorunResult[i].GetKey().equals("HaveAutoRun"))
					{
						blHaveAutoRun = AutorunResult[i].GetValue();
					}
					else if(AutorunResult[i].GetKey().equals("AutoRunResult"))	
					{
						blAutoRunResult = AutorunResult[i].GetValue();
					}
				}
				// The package installed, but its IAutorun hook exists and failed. This is reported
				// and broadcast as an install failure with error code 1.
				if(blHaveAutoRun && !blAutoRunResult)
				{
					Log.d("OTAUpdate", "[PackageHandler] packageInstalled ,but Autorun fail");	
					String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
					fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"install",1,"OTAUpdate",false,true,strTime);
					iText = R.string.install_fail;
					intent.setClass(m_context, APKActivity.class);
					Intent i = new Intent("com.melrolia.OTAUpdate.APK.InstallFail");
					i.putExtra("ResourceID", m_iResourceID);
					i.putExtra("result", m_context.getString(iText));
					m_context.sendBroadcast(i);
					// Clears the shared progress before the next package starts. NextPackage runs
					// on a new thread so this binder callback returns without waiting for it.
					PackageHandler.m_iIndex = 0;
					m_iTotalSize = 0;
					m_iCurrent = 0;
					m_iResourceID=0;
					new Thread(new Runnable(){
						public void run(){
							if(m_fnCallback != null)
								m_fnCallback.NextPackage(false);
						}
					}).start();
				}
				else
				{
					// Prefers the installed app's own launch intent. Packages without a launcher
					// activity fall back to their system settings page.
					Intent intentDefault = m_context.getPackageManager().getLaunchIntentForPackage(packageName);
					if(intentDefault != null) {
						intent = intentDefault;
					} else {
						// To jump to the embedded applications detail settings page
						int iApiLevel = Build.VERSION.SDK_INT;
						// From API level 9 the settings page is reached through
						// ACTION_APPLICATION_DETAILS_SETTINGS with a package: URI. Older levels
						// open InstalledAppDetails directly, with an extra key that differs
						// between level 8 and below.
						if (iApiLevel >= 9) 
						{
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", packageName, null);
							intent.setData(uri);
						} 
						else
						{ // API level 8 and below
							intent.setAction(Intent.ACTION_VIEW);
							intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
								if (iApiLevel == 8) 
								{
									intent.putExtra("pkg", packageName);
								}
								else
								{
									intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
								}
						}
					}
								
					// Check if the installed APK must reboot now
					for(int i=0; i< OTAService.RebootbyAPKUpdate.size(); i++)
					{
					    DictionaryEntry<String,Object> aryTemp[]=OTAService.RebootbyAPKUpdate.get(i);
					    if(aryTemp[0].GetKey().equals("Must") && Integer.valueOf(aryTemp[0].GetValue().toString())==m_iResourceID)
						blNeedRebootNow = true;
					}
					ArrayList<DictionaryEntry<String,Object>[]> RebootbyAPKUpdatefromPrefs = null;
					try
					{
					    SharedPreferences rebootbyUpdateSharedPreferences = m_context.getSharedPreferences("RebootbyUpdate", 0);
					    // A missing or unreadable stored list leaves this null, so only the
					    // in-memory list can trigger the reboot.
					    RebootbyAPKUpdatefromPrefs= (ArrayList<DictionaryEntry<String,Object>[]>)ObjectSerializer.deserialize(rebootbyUpdateSharedPreferences.getString("MustRebootAPKID", null));
					}
					catch(Exception e)
					{
					    e.printStackTrace();
					}
					if(RebootbyAPKUpdatefromPrefs!=null)
					{
					    for(int i=0; i< RebootbyAPKUpdatefromPrefs.size(); i++)
					    {
						    DictionaryEntry<String,Object> aryTemp[]=RebootbyAPKUpdatefromPrefs.get(i);
						    if(aryTemp[0].GetKey().equals("Must") && Integer.valueOf(aryTemp[0].GetValue().toString())==m_iResourceID)
							blNeedRebootNow = true;
					    }
					}
					// Reboot path: it sets the rebootbyAPKupdate flag and queues the success
					// report in AppUnsendedReport instead of sending it now. It then asks
					// PowerManager to reboot.
					if(blNeedRebootNow)
					{
					    try
					    {
						  String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
						  SharedPreferences rebootbyUpdateSharedPreferences = m_context.getSharedPreferences("RebootbyUpdate", 0);
						  rebootbyUpdateSharedPreferences.edit().putBoolean("rebootbyAPKupdate", true).commit();
						  ArrayList<DictionaryEntry<String, Object>[]> AppReportUnsend=DeserializeAppUnsendedReport(m_context);
						  // Thirteen fixed keys with ErrCode 0 and Stage "install". Whatever reads
						  // AppUnsendedReport must agree with this key set.
						  DictionaryEntry<String,Object> appforResend[]=new DictionaryEntry[13];
						  appforResend[0]=new DictionaryEntry<String,Object>();
						  appforResend[0].SetKey("DeviceID");
						  appforResend[0].SetValue(strDeviceID);
						  appforResend[1]=new DictionaryEntry<String,Object>();
						  appforResend[1].SetKey("InternalModel");
						  appforResend[1].SetValue(strInternalModel);
						  appforResend[2]=new DictionaryEntry<String,Object>();
						  appforResend[2].SetKey("ImageID");
						  appforResend[2].SetValue(strImageID);
						  appforResend[3]=new DictionaryEntry<String,Object>();
						  appforResend[3].SetKey("Version");
						  appforResend[3].SetValue(strVersion);
						  appforResend[4]=new DictionaryEntry<String,Object>();
						  appforResend[4].SetKey("SubVersion");
						  appforResend[4].SetValue(strSubVersion);
						  appforResend[5]=new DictionaryEntry<String,Object>();
						  appforResend[5].SetKey("PackageName");
						  appforResend[5].SetValue(strPackageName);
						  appforResend[6]=new DictionaryEntry<String,Object>();
						  appforResend[6].SetKey("CompanyID");
						  appforResend[6].SetValue(iCompanyID);
						  appforResend[7]=new DictionaryEntry<String,Object>();
						  appforResend[7].SetKey("FromVersion");
						  appforResend[7].SetValue(strFromVersion);
						  appforResend[8]=new DictionaryEntry<String,Object>();
						  appforResend[8].SetKey("ToVersion");
						  appforResend[8].SetValue(strToVersion);
						  appforResend[9]=new DictionaryEntry<String,Object>();
						  appforResend[9].SetKey("ErrCode");
						  appforResend[9].SetValue(0);
						  appforResend[10]=new DictionaryEntry<String,Object>();
						  appforResend[10].SetKey("Stage");
						  appforResend[10].SetValue("install");
						  appforResend[11]=new DictionaryEntry<String,Object>();
						  appforResend[11].SetKey("DataSource");
						  appforResend[11].SetValue("OTAUpdate");
						  appforResend[12]=new DictionaryEntry<String,Object>();
						  appforResend[12].SetKey("Time");
						  appforResend[12].SetValue(strTime);
						  // Appends to the stored queue and writes the whole list back, so earlier
						  // queued reports are kept.
						  AppReportUnsend.add(appforResend);

						  SerializeAppUnsendedReport(m_context, AppReportUnsend);

						  // Calls PowerManager.reboot(String) through reflection with the reason
						  // "normal". This branch sends no completion broadcast, does not reset
						  // the static progress fields and never calls NextPackage.
						  Object objPM = m_context.getSystemService(Context.POWER_SERVICE);
						  Class<?> classPower = objPM.getClass();
						  Method md = classPower.getMethod("reboot", String.class);
						  md.invoke(objPM, "normal");
					    }
					    catch(NoSuchMethodException e)
					    {
						    String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
						    fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"install",2,"OTAUpdate",false,true,strTime);
						    Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
						    m_context.sendBroadcast(i);
						    e.printStackTrace();
						    PackageHandler.m_iIndex = 0;
						    m_iTotalSize = 0;
						    m_iCurrent = 0;
						    m_iResourceID=0;
					    }
					    catch(InvocationTargetException e)
					    {
						    String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
						    fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"install",2,"OTAUpdate",false,true,strTime);
						    Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
						    m_context.sendBroadcast(i);
						    e.printStackTrace();
						    PackageHandler.m_iIndex = 0;
						    m_iTotalSize = 0;
						    m_iCurrent = 0;
						    m_iResourceID=0;
					    }
					    catch(Exception e)
					    {
						    String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
						    fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"install",2,"OTAUpdate",false,true,strTime);
						    Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
						    m_context.sendBroadcast(i);
						    e.printStackTrace();
						    PackageHandler.m_iIndex = 0;
						    m_iTotalSize = 0;
						    m_iCurrent = 0;
						    m_iResourceID=0;
					    }
					}
					else
					{
					    // Normal success: reports error code 0 and sends two broadcasts. The
					    // forDetail variant also carries HaveAutoRun when a hook ran and
					    // succeeded. It then resets state and calls NextPackage(true).
					    String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
					    fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"install",0,"OTAUpdate",false,true,strTime);
					    Intent i = new Intent("com.melrolia.OTAUpdate.APK.InstallComplete");
					    i.putExtra("ResourceID", m_iResourceID);
					    i.putExtra("result", m_context.getString(iText));
					    m_context.sendBroadcast(i);
					    i = new Intent("com.melrolia.OTAUpdate.APK.InstallComplete.forDetail");
					    i.putExtra("ResourceID", m_iResourceID);
					    i.putExtra("result", m_context.getString(iText));
					    if(blHaveAutoRun)
						    i.putExtra("HaveAutoRun", true);
					    m_context.sendBroadcast(i);
					    PackageHandler.m_iIndex = 0;
					    m_iTotalSize = 0;
					    m_iCurrent = 0;
					    m_iResourceID=0;
					    new Thread(new Runnable(){
						    public void run(){
							    if(m_fnCallback != null)
								    m_fnCallback.NextPackage(true);
						    }
					    }).start();
					    
					}
				}
			}
			else
			{
				// The installer itself failed. Its raw returnCode becomes the error code in the
				// report.
				String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
				Log.e("OTAUpdate", "[PackageHandler] packageInstalled - packageName: " + packageName  + ", returnCode: " + returnCode);	
				fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"install",returnCode,"OTAUpdate",false,true,strTime);
				iText = R.string.install_fail;
				intent.setClass(m_context, APKActivity.class);
				Intent i = new Intent("com.melrolia.OTAUpdate.APK.InstallFail");
				i.putExtra("ResourceID", m_iResourceID);
				i.putExtra("result", m_context.getString(iText));
				m_context.sendBroadcast(i);
				PackageHandler.m_iIndex = 0;
				m_iTotalSize = 0;
				m_iCurrent = 0;
				m_iResourceID=0;
				new Thread(new Runnable(){
					public void run(){
						if(m_fnCallback != null)
							m_fnCallback.NextPackage(false);
					}
				}).start();
			}

			// Remove the app from the unfinished table
			ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray=DeserializeAPKFromBroadcastArray(m_context);
			for(int i=0; i<APKFromBroadcastArray.size(); i++)
			{
				DictionaryEntry<String, Object> SingleAPK[]=APKFromBroadcastArray.get(i);
				if(SingleAPK[0].GetValue().equals(packageName))
				{
					APKFromBroadcastArray.remove(SingleAPK);
					SerializeAPKFromBroadcastArray(m_context, APKFromBroadcastArray);
					Bundle bundle = new Bundle();
					bundle.putBoolean("FromBroadcast", true);
					bundle.putString("info", m_context.getString(iText));
					bundle.putInt("index", m_iIndex);

					intent.putExtras(bundle);
				}
			}
						
			// Uses the path computed at the start, so resetting m_iResourceID above does not
			// change which file is deleted.
			if(fUpdate.exists())
				fUpdate.delete();
			
			// Cancel the old notification
			ShowInstallResultNotification(packageName, m_strLabel, m_context.getString(iText), intent);
		}
	}

	/**
	 * SUCCEEDED is compared with the installer's returnCode. INSTALL_REPLACE_EXISTING is OR'd into
	 * the flags handed to installPackage.
	 */
	public static final int SUCCEEDED = 1;
	public static final int INSTALL_REPLACE_EXISTING = 2;

	/**
	 * Created lazily by GetInstance; the constructor is private.
	 */
	protected static PackageHandler m_Instance = null;	// For Singleton
	protected Context m_context = null;
	protected PackageManager m_objPM = null;
	protected NotificationManager m_objNotificationManager = null;
	protected OTAUtils m_utils = null;

	/**
	 * APK path of the current download. DownloadComplete forwards it in the reboot-check
	 * broadcast.
	 */
	protected String m_strFile;

	/**
	 * Current package's list index, label, total and downloaded size, set by StartDownload and
	 * reset to 0 or empty after each install or failure.
	 */
	public static int m_iIndex = 0;
	public static String m_strLabel = "";
	public static int m_iTotalSize = 0;
	public static int m_iCurrent = 0;
	/**
	 * Resource ID of the package being downloaded or installed. Every report, broadcast and
	 * metadata lookup keys on it, and it is 0 when idle.
	 */
	protected static int m_iResourceID=0;
	/**
	 * Last percentage drawn in the download notification, used to skip repaints that would show
	 * the same value.
	 */
	public static int m_iOldPercent = 0;

	/**
	 * One notification object reused across init, progress, pause and resume, so those updates
	 * only change its icon and views.
	 */
	protected Notification m_objDownloadNotify = new Notification();
	
	/**
	 * Set by Install and cleared by the observer or by Install's failure handler.
	 */
	public static boolean m_blInstalling = false;

	/**
	 * Set by StartDownload. It is always invoked from a fresh thread, with true only after a
	 * successful install that needs no reboot.
	 */
	public PackageCallback m_fnCallback = null;

	private PackageHandler()
	{
	}

	/**
	 * Every call rebinds the context, package manager, notification manager and utils, so the most
	 * recent caller's context is the one later callbacks use.
	 */
	public static PackageHandler GetInstance(Context context)
	{
		if(m_Instance == null)
			m_Instance = new PackageHandler();
		m_Instance.m_context = context;
		m_Instance.m_objPM = context.getPackageManager();
		m_Instance.m_objNotificationManager = (NotificationManager)(context.getSystemService(Context.NOTIFICATION_SERVICE));
		m_Instance.m_utils = OTAUtils.GetInstance(context);
		return m_Instance;
	}

	/**
	 * Reads the package name from the archive without installing it. Returns null when the file
	 * cannot be parsed.
	 */
	protected String GetPackageName(String strFile)
	{
		String strResult = null;
		try
		{
			PackageInfo objInfo = m_objPM.getPackageArchiveInfo(strFile, PackageManager.GET_META_DATA);
			if(objInfo != null)
			{
				ApplicationInfo objAppInfo = objInfo.applicationInfo;
				if(objAppInfo != null)
				{
					strResult = objAppInfo.packageName;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * Builds an AssetManager through reflection, adds the archive path to it, and wraps it in a
	 * Resources object using the current display metrics and configuration. This lets label
	 * resources inside the uninstalled archive be resolved. Returns null if any reflective step
	 * fails.
	 */
	@SuppressWarnings("unchecked")
	protected Resources GetPackageResource(String strFile)
	{
		Resources objResult = null;
		try
		{
			Class classAssetManager = Class.forName("android.content.res.AssetManager");
			Object objAssetManager = classAssetManager.getConstructor(new Class[0]).newInstance(new Object[0]);
			Method mdAddPath = classAssetManager.getDeclaredMethod("addAssetPath", new Class[] { String.class });
			mdAddPath.invoke(objAssetManager, new Object[] { strFile });

			Class<Resources> classResources = Resources.class;
			Resources objResource = m_context.getResources();
			objResult = classResources.getConstructor(new Class[] { objAssetManager.getClass(), objResource.getDisplayMetrics().getClass(), objResource.getConfiguration().getClass() }).newInstance(new Object[] { objAssetManager, objResource.getDisplayMetrics(), objResource.getConfiguration() });
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objResult;
	}

	/**
	 * Parses the archive through the hidden PackageParser, using its String constructor and
	 * parsePackage(File, String, DisplayMetrics, int), and reads the applicationInfo field from
	 * the result. If those hidden members are absent, the exception is caught and null is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	protected ApplicationInfo GetPackageInfo(String strFile)
	{
		ApplicationInfo objResult = null;
		try
		{
			Class classParser = Class.forName("android.content.pm.PackageParser");
			Object objParser = classParser.getConstructor(new Class[] { String.class }).newInstance(new Object[] { strFile });

			DisplayMetrics objMetrics = new DisplayMetrics();
			objMetrics.setToDefaults();
			Method mdParsePackage = classParser.getDeclaredMethod("parsePackage", new Class[] { File.class, String.class, DisplayMetrics.class, int.class });
			Object objPackage = mdParsePackage.invoke(objParser, new Object[] { new File(strFile), strFile, objMetrics, 0 });
			
			Field fdAppInfo = objPackage.getClass().getDeclaredField("applicationInfo");
			objResult = (ApplicationInfo)fdAppInfo.get(objPackage);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return objResult;
	}

	/**
	 * Returns the archive's label followed by its version, or the package name when the label is
	 * empty. For example, label "Maps" with versionName "2.1" gives "Maps 2.1", and an empty
	 * versionName with versionCode 7 gives "Maps 7". If the archive or either helper fails, the
	 * file path is returned unchanged.
	 */
	protected String GetPackageTitle(String strFile)
	{
		String strResult = strFile;
		PackageInfo objInfo = m_objPM.getPackageArchiveInfo(strFile, PackageManager.GET_META_DATA);
		if(objInfo != null)
		{
			Resources objResource = GetPackageResource(strFile);
			ApplicationInfo objAppInfo = GetPackageInfo(strFile);
			if(objResource != null && objAppInfo != null)
			{
				strResult = objResource.getText(objAppInfo.labelRes).toString();
				if(strResult == null || strResult.equals(""))
					strResult = objAppInfo.packageName;

		    	if(objInfo.versionName != null && !objInfo.versionName.equals(""))
			    	strResult += (" " + objInfo.versionName);
		    	else
			    	strResult += (" " + objInfo.versionCode);
			}
		}
		return strResult;
	}

	/**
	 * Returns an empty string when the package is not installed, because NameNotFoundException is
	 * caught. It can still return null when the installed package has no versionName.
	 */
	public static String GetInstalledPackageVersionName(PackageManager objPM, String strPackageName)
	{
		String strResult = "";
		try
		{
			PackageInfo objInfo = objPM.getPackageInfo(strPackageName, PackageManager.GET_META_DATA);
			if(objInfo != null)
			{
			    	strResult = objInfo.versionName;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return strResult;
	}
	
	/**
	 * Returns 0 for packages that are not installed. Comparisons such as installed < offered
	 * therefore count a missing app as outdated.
	 */
	public static int GetInstalledPackageVersionCode(PackageManager objPM, String strPackageName)
	{
		int iResult = 0;
		try
		{
			PackageInfo objInfo = objPM.getPackageInfo(strPackageName, PackageManager.GET_META_DATA);
			if(objInfo != null)
			{
			    	iResult = objInfo.versionCode;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return iResult;
	}

	protected int GetInstalledPackageVersionCode(String strPackageName)
	{	
		return GetInstalledPackageVersionCode(m_objPM, strPackageName);
	}

	/**
	 * Returns the installed app's label plus its version name, or its version code when the name
	 * is empty. It keeps the package name as the label when the label is empty or the package is
	 * unknown.
	 */
	protected String GetInstalledPackageTitle(String strPackageName)
	{
		String strResult = strPackageName;
		try
		{
			PackageInfo objInfo = m_objPM.getPackageInfo(strPackageName, PackageManager.GET_META_DATA);
			if(objInfo != null)
			{
			    	ApplicationInfo objAppInfo = objInfo.applicationInfo;
			    	if(objAppInfo != null)
		    		{
					String strLabel = m_objPM.getApplicationLabel(objAppInfo).toString();
					if(strLabel != null && !strLabel.equals(""))
			    			strResult = strLabel;
		    		}
		    		if(objInfo.versionName != null && !objInfo.versionName.equals(""))
			    		strResult += (" " + objInfo.versionName);
		    		else
			    		strResult += (" " + objInfo.versionCode);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * True when the package manager knows the package, including packages uninstalled but with
	 * data kept (GET_UNINSTALLED_PACKAGES). Install then adds the replace-existing flag. False for
	 * a null name or an unknown package.
	 */
	protected boolean MustReplace(String strPackageName)
	{
		if(strPackageName != null)
		{
			try
			{
				PackageInfo objInfo = m_objPM.getPackageInfo(strPackageName, PackageManager.GET_UNINSTALLED_PACKAGES);
				if(objInfo != null)
				{
					return true;
				}
			}
			catch(PackageManager.NameNotFoundException e)
			{
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Set by svcConn when the package's IAutorun service connects.
	 */
	private IAutorun service = null;
	/**
	 * Returns HaveAutoRun and AutoRunResult. With no unique IAutorun service in the package the
	 * result is (false, false); a bind that times out or PostAPKInstall returning false gives
	 * (true, false); otherwise (true, true). An exception thrown while waiting or during the
	 * remote call is caught and also ends in (true, true).
	 */
	private DictionaryEntry<String, Boolean>[] FirmwareAutorun(String strPackageName)
	{
	        Log.d("OTAUpdate", "FirmwareAutorun start");
		DictionaryEntry<String, Boolean> AutorunResult[] = new DictionaryEntry[2];
		Intent intent = new Intent("com.melrolia.OTAUpdate.intent.IAutorun");
		intent.setPackage(strPackageName);
		List<ResolveInfo> aryInfo = m_context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA);
		// Only a package that declares exactly one matching service is treated as having a hook.
		// Zero or several matches count as no hook.
		if(aryInfo != null && aryInfo.size() == 1)
		{
			// The bind is started while holding the connection's monitor. wait(2000) releases the
			// monitor so onServiceConnected can take it, set service and notify. The result is
			// decided after at most about two seconds.
			synchronized(svcConn)
			{
				m_context.bindService(intent, svcConn, Context.BIND_AUTO_CREATE);
				try
				{
					svcConn.wait(2000);
					if(service == null)
					{
						Log.d("OTAUpdate", "Bind IAutorun service fail");
						AutorunResult[0] = new DictionaryEntry<String, Boolean>();
					        AutorunResult[0].SetKey("HaveAutoRun");
					        AutorunResult[0].SetValue(true);
					        AutorunResult[1] = new DictionaryEntry<String, Boolean>();
					        AutorunResult[1].SetKey("AutoRunResult");
					        AutorunResult[1].SetValue(false);
						return AutorunResult;
					}
					if(!service.PostAPKInstall())
					{
					        Log.d("OTAUpdate", "PostAPKInstall fail");
					        m_context.unbindService(svcConn);
						AutorunResult[0] = new DictionaryEntry<String, Boolean>();
					        AutorunResult[0].SetKey("HaveAutoRun");
					        AutorunResult[0].SetValue(true);
					        AutorunResult[1] = new DictionaryEntry<String, Boolean>();
					        AutorunResult[1].SetKey("AutoRunResult");
					        AutorunResult[1].SetValue(false);
						return AutorunResult;							
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				m_context.unbindService(svcConn);
			}
			Log.d("OTAUpdate", "PostAPKInstall success");
			AutorunResult[0] = new DictionaryEntry<String, Boolean>();
		        AutorunResult[0].SetKey("HaveAutoRun");
		        AutorunResult[0].SetValue(true);
		        AutorunResult[1] = new DictionaryEntry<String, Boolean>();
		        AutorunResult[1].SetKey("AutoRunResult");
		        AutorunResult[1].SetValue(true);
			return AutorunResult;
		}
		else
		{
			AutorunResult[0] = new DictionaryEntry<String, Boolean>();
		        AutorunResult[0].SetKey("HaveAutoRun");
		        AutorunResult[0].SetValue(false);
		        AutorunResult[1] = new DictionaryEntry<String, Boolean>();
		        AutorunResult[1].SetKey("AutoRunResult");
		        AutorunResult[1].SetValue(false);
			return AutorunResult;
		}	
	}
	// chmod
	protected void Chmod(int iMode, String strFile)
	{
		try
		{
			File fTarget = new File(strFile);
			String strCommand = "chmod " + iMode + " " + fTarget.getAbsolutePath();
			Runtime rt = Runtime.getRuntime();
			Process proc = rt.exec(strCommand);
			int exitVal = proc.waitFor();
			Log.d("OTAUpdate","[PackageHandler]change mode result:"+exitVal);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With blHaveCheckedReboot false, this only broadcasts a reboot-check request that carries its
	 * arguments. With true it installs. Install marks the state, posts the installing notification
	 * and broadcast, then calls the hidden installPackage(Uri, IPackageInstallObserver, int,
	 * String) on a worker thread.
	 */
	public void Install(final int iIndex, final String strFile, final String strLabel, final int iResourceID,boolean blHaveCheckedReboot)
	{
		if(blHaveCheckedReboot)
		{
			m_blInstalling = true;
			m_iResourceID=iResourceID;
			// A null name here makes the equals call below throw inside the worker, which the
			// catch turns into an install failure.
			final String strPackageName = GetPackageName(strFile);
			Log.i("OTAUpdate", "[PackageHandler] Install() - strFile: " + strFile+", strPackageName: "+strPackageName);
			ShowInstallNotification(strLabel, iIndex);
			Intent i3 = new Intent("com.melrolia.OTAUpdate.APK.Installing");
			i3.putExtra("ResourceID", iResourceID);
			m_context.sendBroadcast(i3);

			new Thread(new Runnable()
			{				
				public void run()
				{
					try
					{
						Class classPM = PackageManager.class;
						Method md = classPM.getMethod("installPackage", new Class[] { Uri.class, IPackageInstallObserver.class, int.class, String.class });
						Uri objFile = Uri.fromFile(new File(strFile));
						PackageInstallObserver objObserver = new PackageInstallObserver(iIndex, strLabel);
						int iInstallFlags = 0;
						// Adds the replace flag when the package is already known, so the
						// installer updates the existing app.
						if(MustReplace(strPackageName))
						{
							Log.d("OTAUpdate", "[PackageHandler] Replace existing package");
							iInstallFlags |= INSTALL_REPLACE_EXISTING;
						}

						// change mode and set the target formal installer.
						Chmod(644, strFile);
						OTAService.strInstallingPackageName = strPackageName;
						// When the package is this service itself, it is installed with no
						// observer. packageInstalled is not called for that install.
						if(strPackageName.equals(m_context.getPackageName()))
						{
							Log.i("OTAUpdate", "[PackageHandler] Upgrade OTAUpdate itself");
							md.invoke(m_objPM, new Object[] { objFile, null, iInstallFlags, strPackageName });
						}
						else 
						{
							md.invoke(m_objPM, new Object[] { objFile, objObserver, iInstallFlags, strPackageName });
						}
					}
					catch(Exception e)
					{
						Log.e("OTAUpdate", "[PackageHandler] Install() Exception");
						e.printStackTrace();
						Intent i = new Intent("com.melrolia.OTAUpdate.APK.InstallFail");
						i.putExtra("ResourceID", m_iResourceID);
						i.putExtra("result", m_context.getString(R.string.install_fail));
						m_context.sendBroadcast(i);
						m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
						m_iIndex = 0;
						m_iTotalSize = 0;
						m_iCurrent = 0;
						m_iResourceID=0;
						m_blInstalling = false;
						new Thread(new Runnable(){
							public void run(){
								if(m_fnCallback != null)
								{
								    m_fnCallback.NextPackage(false);
								}
							}
						}).start();
					}
				}
			}).start();
		}
		else
		{
			// Carries Index, File, Label and ID, the same keys DownloadComplete sends in this
			// broadcast.
			Intent i1 = new Intent("ACTION_CHECK_APK_REBOOT_SERVICE");
			Bundle b=new Bundle();
			b.putInt("Index", iIndex);
			b.putString("File", strFile);
			b.putString("Label", strLabel);
			b.putInt("ID", iResourceID);
			i1.putExtras(b);
			m_context.sendBroadcast(i1);
		}
	}

	/**
	 * Must be called before any progress or completion callback, because those read the static
	 * fields set here. m_iTotalSize is stored before InitDownloadNotification, which divides by
	 * it.
	 */
	public void StartDownload(int iResourceID, int iIndex, String strFile, String strLabel, int iTotalSize, int iCurrent, PackageCallback fnCallback)
	{
		m_iIndex = iIndex;
		m_strFile = strFile;
		m_strLabel = strLabel;
		m_iTotalSize = iTotalSize;
		m_fnCallback = fnCallback;
		m_iCurrent = iCurrent;
		m_iResourceID=iResourceID;

		InitDownloadNotification(strLabel, iIndex, iTotalSize, iCurrent);
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.Downloading");
		i.putExtra("ResourceID", m_iResourceID);
		i.putExtra("total_size", m_iTotalSize);
		i.putExtra("current", iCurrent);
		m_context.sendBroadcast(i);

	}
	
	/**
	 * Replaces the found and ready notifications with an ongoing "installing" one under
	 * NOTIFICATION_ID. Tapping it opens APKActivity with ACTION INSTALL and the index. Using the
	 * time as the request code gives each PendingIntent its own slot.
	 */
	protected void ShowInstallNotification(String strLabel, int iIndex)
	{
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		Notification objNotify = new Notification();
		objNotify.icon = R.drawable.stat_sys_download;
		objNotify.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent i = new Intent(m_context, APKActivity.class);
		Bundle b = new Bundle();
		b.putString("ACTION", "INSTALL");
		b.putInt("index", iIndex);
		i.putExtras(b);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(m_context, (int)System.currentTimeMillis(), i, 0);
		objNotify.setLatestEventInfo(m_context, strLabel, m_context.getText(R.string.installing), contentIntent);
		m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID, objNotify);
	}
	
	/**
	 * Clears earlier update and progress notifications, then posts the result under the package
	 * name as tag. Results for different packages therefore coexist. The package's ResourceID from
	 * APKInfo, or 0 if it is not listed, is the PendingIntent request code, so FLAG_CANCEL_CURRENT
	 * only replaces that package's own intent.
	 */
	protected void ShowInstallResultNotification(String strPackageName, String strTitle, String strText, Intent intent)
	{
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);

		Notification objNotify = new Notification();
		objNotify.flags |= Notification.FLAG_AUTO_CANCEL;
		DictionaryEntry<String,Object> objCurrent[];
		int iPendingIntentIndex = 0;
		ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo=DeserializeAPKInfo(m_context);
		for(int x=0;x<lsAPKInfo.size();x++)
		{
			objCurrent=lsAPKInfo.get(x);
			for(int y=0; y<objCurrent.length;y++)
			{
			    if(objCurrent[y].GetKey().equals("packageName") && objCurrent[y].GetValue().toString().equals(strPackageName))
			    {
			        for(int z=0;z<objCurrent.length;z++)
			        {
			        	if(objCurrent[z].GetKey().equals("ResourceID"))
			        		iPendingIntentIndex = Integer.valueOf(objCurrent[z].GetValue().toString());
			    	}
			    }
			}
		}
				
		// install complete, notify user it.
		if(strText.equals(m_context.getString(R.string.install_complete)))
		{
			objNotify.icon = R.drawable.stat_sys_ota_okdownload;
			// Tapping starts OTAService with ACTION_CHECK_PACKAGE_SERVICE. It carries the launch
			// or settings intent built by the observer together with the version code now
			// installed.
			Intent i = new Intent(m_context, OTAService.class);
			i.putExtra("EXTRA_ACTION", "ACTION_CHECK_PACKAGE_SERVICE");
			i.putExtra("Notification_PendingIntent", intent);
			i.putExtra("PackageName", strPackageName);
	        i.putExtra("PackageVersion", GetInstalledPackageVersionCode(strPackageName));
			PendingIntent contentIntent = PendingIntent.getService(m_context, iPendingIntentIndex, i, PendingIntent.FLAG_CANCEL_CURRENT);
			objNotify.setLatestEventInfo(m_context, strTitle, strText, contentIntent);
			m_objNotificationManager.notify(strPackageName, OTAUtils.NOTIFICATION_ID, objNotify);
		}
		else if(strText.equals(m_context.getString(R.string.install_fail)))
		{
			objNotify.icon = R.drawable.stat_sys_ota_finishdownload;
			Intent i = new Intent(m_context, OTAService.class);
			i.putExtra("EXTRA_ACTION", "ACTION_CHECK_APKUPDATEWROKING_SERVICE");
			PendingIntent contentIntent = PendingIntent.getService(m_context, iPendingIntentIndex, i, PendingIntent.FLAG_CANCEL_CURRENT);
			objNotify.setLatestEventInfo(m_context, strTitle, strText, contentIntent);
			m_objNotificationManager.notify(strPackageName, OTAUtils.NOTIFICATION_ID, objNotify);
		}
	}

	/**
	 * Resets the repaint throttle and draws the first progress state. For example, 250 of 1000
	 * shows 25%. With a total of 0 the float division gives NaN for 0/0, which rounds to 0, and
	 * Infinity otherwise, which rounds to Integer.MAX_VALUE.
	 */
	protected void InitDownloadNotification(String strLabel, int iIndex, int iTotalSize, int iCurrent)
	{
		// Clear the other update notifications before showing the download progress
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		
		m_iOldPercent = 0;
		m_objDownloadNotify.icon = R.drawable.stat_sys_download_done;
		m_objDownloadNotify.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews viewExpanded = new RemoteViews("com.melrolia.OTAUpdate", R.layout.status_bar_ongoing_event_progress_bar);
		viewExpanded.setTextViewText(R.id.title, strLabel);
		viewExpanded.setProgressBar(R.id.progress_bar, m_iTotalSize, iCurrent, false);
		viewExpanded.setTextViewText(R.id.progress_text, (Math.round(((float)iCurrent) / m_iTotalSize * 100)) + "%");
	        viewExpanded.setImageViewResource(R.id.appIcon, R.drawable.stat_sys_download_done);
		m_objDownloadNotify.contentView = viewExpanded;
		Intent i = new Intent(m_context, APKActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(m_context, (int)System.currentTimeMillis(), i, PendingIntent.FLAG_CANCEL_CURRENT);
		m_objDownloadNotify.contentIntent = contentIntent;
		m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID, m_objDownloadNotify);
	}

	/**
	 * Repaints only when the rounded percentage changes, or while it is still 0. With a total of
	 * 1000, 250 and 254 both round to 25, so the second call posts nothing. The content view is
	 * rebuilt if it has not been set yet.
	 */
	protected void ShowDownloadNotification(int iCurrent, int iIndex, int iTotalSize)
	{
		Log.d("OTAUpdate", "[PackageHandler] ShowDownloadNotification() - m_strLabel: " + m_strLabel);
		Log.d("OTAUpdate", "[PackageHandler] ShowDownloadNotification() - iCurrent: " + iCurrent);

		int iNewPercent = Math.round(((float)iCurrent) / m_iTotalSize * 100);
		if(m_iOldPercent != iNewPercent || m_iOldPercent == 0)
		{
			m_iOldPercent = iNewPercent;
			m_objDownloadNotify.icon = R.drawable.stat_sys_download;
			if(m_objDownloadNotify.contentView == null)
			{
				RemoteViews viewExpanded = new RemoteViews("com.melrolia.OTAUpdate", R.layout.status_bar_ongoing_event_progress_bar);	
				viewExpanded.setTextViewText(R.id.title, m_strLabel);
		        viewExpanded.setImageViewResource(R.id.appIcon, R.drawable.stat_sys_download_done);
				m_objDownloadNotify.contentView = viewExpanded;
			}
			m_objDownloadNotify.contentView.setProgressBar(R.id.progress_bar, m_iTotalSize,	iCurrent, false);
			m_objDownloadNotify.contentView.setTextViewText(R.id.progress_text, iNewPercent + "%");
			Intent i = new Intent(m_context, APKActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(m_context, (int)System.currentTimeMillis(), i, PendingIntent.FLAG_CANCEL_CURRENT);
			m_objDownloadNotify.contentIntent = contentIntent;
			m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID, m_objDownloadNotify);
		}
	}

	/**
	 * Swaps only the icon and reposts the existing notification, keeping the last progress bar and
	 * text.
	 */
	protected void ShowPauseDownloadNotification(int iCurrent)
	{
		Log.d("OTAUpdate", "[PackageHandler] ShowPauseDownloadNotification() - iCurrent: " + iCurrent);
		m_objDownloadNotify.icon = R.drawable.stat_sys_download_done;
		m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID, m_objDownloadNotify);
	}
	
	/**
	 * Restores the downloading icon on the same reused notification.
	 */
	protected void ShowResumeDownloadNotification(int iCurrent)
	{
		Log.d("OTAUpdate", "[PackageHandler] ShowResumeDownloadNotification() - iCurrent: " + iCurrent);
		m_objDownloadNotify.icon = R.drawable.stat_sys_download;
		m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID, m_objDownloadNotify);
	}

	/**
	 * With no system file ID pending, counts the listed APKs whose installed version code is lower
	 * than the offered packageVersion. It appends the count when more than one is outdated, for
	 * example "(3)", and opens APKActivity on tap. With a file ID it shows a system-update notice
	 * that starts OTAService with that ID, always sets a ticker, and chooses its text by whether
	 * any APKs are listed.
	 */
	public void ShowUpdateAvailable(boolean blShowTicker, boolean blPlaySound)
	{
		Log.d("OTAUpdate", "[PackageHandler] ShowUpdateAvailable()");

		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_READY_UPDATE);
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND);
		Notification nc = new Notification();
		nc.icon = R.drawable.stat_sys_ota_newdownload;
		// Assignment, not OR, so this notification carries only FLAG_ONLY_ALERT_ONCE before the
		// sound default is added.
		nc.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		if(blPlaySound)
			nc.defaults |= Notification.DEFAULT_SOUND;

		CharSequence contentTitle = m_context.getText(R.string.new_app_name);
		
		int iCount = 0;
		String strText;
		String strPackageName = "";
		int iVerson = 0;
		RemoteFileControl filecontrol = RemoteFileControl.GetInstance(m_context);
		if(filecontrol.GetFileID().equals(""))
		{
			strText = m_context.getString(R.string.apk_update_available);

			if(blShowTicker)
			{
				nc.tickerText = strText;
			}
			ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfo = DeserializeAPKInfo(m_context);
			DictionaryEntry<String,Object> objCurrent[];
			
			for(int i=0; i<lsAPKInfo.size();i++)
			{
				objCurrent=lsAPKInfo.get(i);
				for(int j=0;j<objCurrent.length;j++)
				{
					if(objCurrent[j].GetKey().equals("packageName"))
						strPackageName=objCurrent[j].GetValue().toString();
					else if(objCurrent[j].GetKey().equals("packageVersion"))
						iVerson=Integer.valueOf(objCurrent[j].GetValue().toString());
				}
				int iInstalledVersion=GetInstalledPackageVersionCode(m_context.getPackageManager(), strPackageName);
				if(iInstalledVersion<iVerson)
					iCount++;
			}
			if(iCount > 1)
				strText += " (" + iCount + ")";
				
			Intent i = new Intent(m_context, APKActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(m_context, OTAUtils.APKActivity_INDEX, i, PendingIntent.FLAG_UPDATE_CURRENT);
			nc.setLatestEventInfo(m_context, contentTitle, strText, contentIntent);
			m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND, nc);
		}
		else
		{
			iCount=GetAPKCount(m_context);
			CharSequence contentText; //the second line
			if(iCount == 0)
			    contentText = m_context.getText(R.string.header_system_update_available);
			else
			    contentText = m_context.getText(R.string.update_available);
			nc.tickerText = contentText;
			
			Intent i = new Intent(m_context, OTAService.class);
			i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
			i.putExtra("ID", filecontrol.GetFileID());
			PendingIntent contentIntent = PendingIntent.getService(m_context, OTAUtils.ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE_INDEX, i, PendingIntent.FLAG_UPDATE_CURRENT);
			nc.setLatestEventInfo(m_context, contentTitle, contentText, contentIntent);
			m_objNotificationManager.notify(OTAUtils.NOTIFICATION_ID_UPDATE_FOUND, nc);
		}
	}

	/**
	 * IDownloadStatus callback left empty; file info refreshes have no effect here.
	 */
	@Override
	public void RefreshFileInfo(String strFileID)
	{
	}

	/**
	 * The no-argument variant does nothing. Setup happens in the public StartDownload overload.
	 */
	@Override
	public void StartDownload()
	{
	}

	/**
	 * Does nothing; the total size is taken from StartDownload instead.
	 */
	@Override
	public void SetProgress(int iMax)
	{
	}

	public void PauseDownload(int iCurrent)
	{
		ShowPauseDownloadNotification(iCurrent);
	}

	public void ResumeDownload(int iCurrent)
	{
		ShowResumeDownloadNotification(iCurrent);
	}

	/**
	 * Stores the position and always broadcasts it. The notification is skipped while the status
	 * says the download is network-paused or waiting for a resume check.
	 */
	@Override
	public void UpdateProgress(int iCurrent)
	{
		m_iCurrent = iCurrent;
		
	        OTAUtils objUtils = OTAUtils.GetInstance(m_context);
	        int iStatus = objUtils.GetStatus();
	        if(iStatus != OTAUtils.STATUS_NETWORK_PAUSE_DOWNLOADAPK && iStatus != OTAUtils.STATUS_APK_NETWORK_RESUME_CHECK)
	        {
			ShowDownloadNotification(iCurrent, m_iIndex, m_iTotalSize);
        }

		Log.d("OTAUpdate", "PackageHandler.UpdateProgress - m_iIndex: " + m_iIndex);
		Log.d("OTAUpdate", "PackageHandler.UpdateProgress - m_iCurrent: " + m_iCurrent);
		Log.d("OTAUpdate", "PackageHandler.UpdateProgress - m_iTotalSize: " + m_iTotalSize);
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.Downloading");
		i.putExtra("ResourceID", m_iResourceID);
		i.putExtra("total_size", m_iTotalSize);
		i.putExtra("current", iCurrent);
		m_context.sendBroadcast(i);
	}

	/**
	 * Looks up the current package's metadata by m_iResourceID and reports the download with code
	 * 0. It then broadcasts a reboot check with the stored index, file, label and ID. The Resume
	 * preferences are cleared unless APKNeedResume is set.
	 */
	@Override
	public void DownloadComplete()
	{

            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			DeviceInfo m_objDeviceInfo = DeviceInfo.GetInstance(m_context);
			String strDeviceID = m_objDeviceInfo.GetDeviceID();
			if(strDeviceID == null || strDeviceID.equals(""))
			{
				strDeviceID= m_objDeviceInfo.GetSerialNumber();
			}
			String strInternalModel = m_objDeviceInfo.GetInternalModel();
			String strImageID = m_objDeviceInfo.GetImageID();
			String strVersion = m_objDeviceInfo.GetVersionWithoutCDA();
			String strSubVersion = m_objDeviceInfo.GetSubVersion();
			String strPackageName="";
			String strFromVersion="";
			String strToVersion="";
			int iCompanyID=1;
			ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfoDetail= DeserializeAPKInfo(m_context);
			for(int x=0; x<lsAPKInfoDetail.size();x++)
			{
			    DictionaryEntry<String, Object> SingleAPK[]=lsAPKInfoDetail.get(x);
			    for(int y=0; y<SingleAPK.length;y++)
			    {
				if(SingleAPK[y].GetKey().equals("ResourceID") && SingleAPK[y].GetValue().toString().equals(String.valueOf(m_iResourceID)))
				{
				    for(int z=0; z<SingleAPK.length;z++)
				    {
					    if(SingleAPK[z].GetKey().equals("packageName"))
						    strPackageName=SingleAPK[z].GetValue().toString();
					    else if(SingleAPK[z].GetKey().equals("packageVersion"))
						    strToVersion=SingleAPK[z].GetValue().toString();
					    else if(SingleAPK[z].GetKey().equals("FromVersion"))
						    strFromVersion=SingleAPK[z].GetValue().toString();
					    else if(SingleAPK[z].GetKey().equals("companyId"))
						    iCompanyID=Integer.valueOf(SingleAPK[z].GetValue().toString());
				    }
				}
			    }
			}
			RemoteFileControl fileControl = RemoteFileControl.GetInstance(m_context);
			String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
			fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strPackageName,iCompanyID,strFromVersion,strToVersion,"download",0,"OTAUpdate",false,true,strTime);
			Intent i = new Intent("ACTION_CHECK_APK_REBOOT_SERVICE");
			Bundle b=new Bundle();
			b.putInt("Index", m_iIndex);
			b.putString("File", m_strFile);
			b.putString("Label", m_strLabel);
			b.putInt("ID", m_iResourceID);
			i.putExtras(b);
			m_context.sendBroadcast(i);
			SharedPreferences Resume = m_context.getSharedPreferences("Resume", 0);
			if(!Resume.getBoolean("APKNeedResume", false))
			{
				SharedPreferences.Editor editor = Resume.edit();
				editor.clear().commit();
			}

	}

	/**
	 * Uses the index stored by StartDownload.
	 */
	@Override
	public void DownloadFail(int iStringID)
	{
		DownloadFail(m_iIndex, iStringID);
	}
	/**
	 * iIndex must be a valid position in the APKInfo list, because get throws otherwise. The
	 * ResourceID for the broadcast comes from that record, while the report uses m_iResourceID.
	 * The package is also removed from the APKFromBroadcast list.
	 */
	public void DownloadFail(int iIndex, int iStringID)
	{
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			DeviceInfo m_objDeviceInfo = DeviceInfo.GetInstance(m_context);
			String strDeviceID = m_objDeviceInfo.GetDeviceID();
			if(strDeviceID == null || strDeviceID.equals(""))
			{
				strDeviceID= m_objDeviceInfo.GetSerialNumber();
			}
			String strInternalModel = m_objDeviceInfo.GetInternalModel();
			String strImageID = m_objDeviceInfo.GetImageID();
			String strVersion = m_objDeviceInfo.GetVersionWithoutCDA();
			String strSubVersion = m_objDeviceInfo.GetSubVersion();
			ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfoDetail= DeserializeAPKInfo(m_context);
			DictionaryEntry<String, Object> SingleAPK[]=lsAPKInfoDetail.get(iIndex);
			String strpackageName="";
			String strFromVersion="";
			String strToVersion="";
			int iCompanyID=1;
			int iResourceID=0;
			for(int i=0; i<SingleAPK.length;i++)
			{
			    if(SingleAPK[i].GetKey().equals("packageName"))
				    strpackageName=SingleAPK[i].GetValue().toString();
			    else if(SingleAPK[i].GetKey().equals("packageVersion"))
				    strToVersion=SingleAPK[i].GetValue().toString();
			    else if(SingleAPK[i].GetKey().equals("FromVersion"))
				    strFromVersion=SingleAPK[i].GetValue().toString();
			    else if(SingleAPK[i].GetKey().equals("ResourceID"))
				    iResourceID=Integer.valueOf(SingleAPK[i].GetValue().toString());
			    else if(SingleAPK[i].GetKey().equals("companyId"))
				    iCompanyID=Integer.valueOf(SingleAPK[i].GetValue().toString());
			}
			ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray=DeserializeAPKFromBroadcastArray(m_context);
			for(int i=0; i<APKFromBroadcastArray.size(); i++)
			{
				DictionaryEntry<String, Object> SingleAPKFromBroadcastArray[]=APKFromBroadcastArray.get(i);
				if(SingleAPKFromBroadcastArray[0].GetValue().equals(strpackageName))
				{
					APKFromBroadcastArray.remove(SingleAPKFromBroadcastArray);
					SerializeAPKFromBroadcastArray(m_context, APKFromBroadcastArray);
				}
			}
			// Keeps the failing position as the current index.
			m_iIndex = iIndex;
			OTAUtils objUtils = OTAUtils.GetInstance(m_context);
			int iStatus = objUtils.GetStatus();
			// A connection loss during an active download becomes a network pause. It broadcasts
			// ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE and sends no report, cancel or NextPackage.
			if(R.string.msg_unable_to_connect_short == iStringID && iStatus == OTAUtils.STATUS_DOWNLOADINGAPK_PROGRESS)
			{
			    Intent i1 = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
			    m_context.sendBroadcast(i1);
			}
			else
			{
			    // Real failure: removes progress, broadcasts DownloadFail with the message text,
			    // reports iStringID as the error code and moves on with NextPackage(false).
			    m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
			    Intent i1 = new Intent("com.melrolia.OTAUpdate.APK.DownloadFail");
			    i1.putExtra("ResourceID", iResourceID);
        		    i1.putExtra("result", m_context.getString(iStringID));
			    m_context.sendBroadcast(i1);
			    RemoteFileControl fileControl = RemoteFileControl.GetInstance(m_context);
			    String strTime=dateFormat.format(Long.valueOf(System.currentTimeMillis()));
			    fileControl.SendappReport(strDeviceID,strInternalModel,strImageID,strVersion,strSubVersion,m_iResourceID,strpackageName,iCompanyID,strFromVersion,strToVersion,"download",iStringID,"OTAUpdate",false,true,strTime);
        		new Thread(new Runnable(){
        			public void run(){
        				if(m_fnCallback != null)
        					m_fnCallback.NextPackage(false);
        			}
        		}).start();
			}
	}

	/**
	 * Removes the progress notification and broadcasts InitInfo so listeners reset that package's
	 * state.
	 */
	public void Cancelled(int iResourceID)
	{
		m_objNotificationManager.cancel(OTAUtils.NOTIFICATION_ID);
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.InitInfo");
		i.putExtra("ResourceID", iResourceID);
		m_context.sendBroadcast(i);
	}

	/**
	 * State broadcasts keyed by ResourceID. Only Downloaded adds a result text.
	 */
	public void Waiting(int iResourceID)
	{
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.Waiting");
		i.putExtra("ResourceID", iResourceID);
		m_context.sendBroadcast(i);
	}

	public void Installing(int iResourceID)
	{
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.Installing");
		i.putExtra("ResourceID", iResourceID);
		m_context.sendBroadcast(i);
	}

	public void InitialDownload(int iResourceID)
	{
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.InitDownload");
		i.putExtra("ResourceID", iResourceID);
		m_context.sendBroadcast(i);
	}

	public void Downloaded(int iResourceID)
	{
		Intent i = new Intent("com.melrolia.OTAUpdate.APK.Downloaded");
		i.putExtra("ResourceID", iResourceID);
		i.putExtra("result", m_context.getString(R.string.downloaded));
		m_context.sendBroadcast(i);
	}
	
	/**
	 * Returns the installed version code when it is below the offered packageVersion, and -1
	 * otherwise. For example, offered 12 with 10 installed returns 10, 12 installed returns -1,
	 * and not installed returns 0. packageVersion must parse as an int.
	 */
	public int HasNewerInstalled(DictionaryEntry<String, Object> lsAPKInfo[])
	{
		int iVersionCode=0;
		String strPackageName="";
		for(int i=0;i<lsAPKInfo.length;i++)
		{
			if(lsAPKInfo[i].GetKey().equals("packageVersion"))
				iVersionCode=Integer.parseInt(lsAPKInfo[i].GetValue().toString());
			else if(lsAPKInfo[i].GetKey().equals("packageName"))
				strPackageName=lsAPKInfo[i].GetValue().toString();
		}
		int iInstalledVersionCode = GetInstalledPackageVersionCode(strPackageName);
		if(iInstalledVersionCode>=iVersionCode)
			iInstalledVersionCode = -1;
		return iInstalledVersionCode;
	}

	/**
	 * mkdir runs on every call and is harmless when the folder already exists. It creates only the
	 * last level.
	 */
	protected static File GetIconFolder(Context context)
	{
		File fFolder = new File(context.getFilesDir(), "apk_icon");
		fFolder.mkdir();
		return fFolder;
	}
	/**
	 * Icons stored as "<title>.icon", or "main_<id>.icon" in the overload below.
	 */
	public static File GetIconFile(Context context, String strAPKTitle)
	{
		return new File(GetIconFolder(context), strAPKTitle + ".icon");
	}
	
	public static File GetIconFile(Context context, int iResourceID)
	{
		return new File(GetIconFolder(context), "main_" + iResourceID  + ".icon");
	}
	
	protected static File GetScreenshotFolder(Context context)
	{
		File fFolder = new File(context.getFilesDir(), "apk_screenshot");
		fFolder.mkdir();
		return fFolder;
	}

	/**
	 * One file per screenshot position, for example "Maps_2.screenshot".
	 */
	public static File GetScreenshotFile(Context context, String strAPKname, int iIndex)
	{
		return new File(GetScreenshotFolder(context), strAPKname + "_" + iIndex + ".screenshot");
	}
	
	
	/**
	 * Clears the whole APKInfo file, APKCount included, and deletes every icon. It also deletes
	 * each /cache entry whose name contains both "upgrade" and "apk", which covers the files named
	 * by the install observer.
	 */
	public static void RemoveAPKData(Context context)
	{
		SharedPreferences objAPKInfoPref=context.getSharedPreferences("APKInfo", 0);
		SharedPreferences.Editor editor = objAPKInfoPref.edit();
		editor.clear().commit();
		File fFolder = GetIconFolder(context);
		String strFiles[] = fFolder.list();
		for(int i = 0; i < strFiles.length; i++)
		{
			new File(fFolder, strFiles[i]).delete();
		}
		
		File fcacheFolder = new File("/cache");
		String strAPKFilelist[] = fcacheFolder.list();
		for(int i = 0; i < strAPKFilelist.length; i++)
		{
			if(strAPKFilelist[i].indexOf("upgrade") != -1 && strAPKFilelist[i].indexOf("apk") != -1)
			{
				File fAPKFile = new File("/cache/"+strAPKFilelist[i]);
				if(!fAPKFile.delete())
					Log.d("OTAUpdate", "[PackageHandler] delete file fail");
			}
		}
	}
	
	/**
	 * Deletes every screenshot and then the folder, which can only be removed once empty.
	 */
	public static void RemoveAPKScreenshot(Context context)
	{
		File fScreenshotFolder = GetScreenshotFolder(context);
		String strSFiles[] = fScreenshotFolder.list();
		for(int i = 0; i < strSFiles.length; i++)
		{
			new File(fScreenshotFolder, strSFiles[i]).delete();
		}
		fScreenshotFolder.delete();
	}

	/**
	 * Serialization failures are only logged, so the previously stored list stays in place.
	 */
	public static void SerializeAPKFromBroadcastArray(Context context, ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray)
	{
		SharedPreferences objAPKInfoPref = context.getSharedPreferences("APKFromBroadcast", 0);
		try
		{
			objAPKInfoPref.edit().putString("APKFromBroadcastArray", ObjectSerializer.serialize(APKFromBroadcastArray)).commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Never returns null. A missing or unreadable entry yields a new empty list.
	 */
	public static ArrayList<DictionaryEntry<String, Object>[]> DeserializeAPKFromBroadcastArray(Context context)
	{
		ArrayList<DictionaryEntry<String,Object>[]> APKFromBroadcastArray = null;
		try
		{
			SharedPreferences objAPKInfoPref = context.getSharedPreferences("APKFromBroadcast", 0);
			APKFromBroadcastArray = (ArrayList<DictionaryEntry<String,Object>[]>)ObjectSerializer.deserialize(objAPKInfoPref.getString("APKFromBroadcastArray", null));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(APKFromBroadcastArray == null)
		{
			APKFromBroadcastArray = new ArrayList<DictionaryEntry<String,Object>[]>();
		}
		return APKFromBroadcastArray;
	}
	
	
	
	/**
	 * Writes APKCount in the same commit as the list, so GetAPKCount matches the list size without
	 * deserializing it.
	 */
	public static void SerializeAPKInfo(Context context, ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo)
	{
		SharedPreferences objAPKInfoPref = context.getSharedPreferences("APKInfo", 0);
		try
		{
			objAPKInfoPref.edit().putInt("APKCount", lsAPKInfo.size()).putString("APKInfo", ObjectSerializer.serialize(lsAPKInfo)).commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Save the list of the APKs' next checking time.
	public static void SerializeAPKNextCheckTimeList(Context context, ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo)
	{
		// Kept in its own preferences file, so RemoveAPKData does not clear it.
		SharedPreferences objAPKInfoPref = context.getSharedPreferences("APKsNextCheckTime", 0);
		try
		{
			objAPKInfoPref.edit().putString("NextCheckTimeList", ObjectSerializer.serialize(lsAPKInfo)).commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the report queue and its size. packageInstalled appends to this queue before
	 * rebooting.
	 */
	public static void SerializeAppUnsendedReport(Context context, ArrayList<DictionaryEntry<String, Object>[]> lsAppUnsendedReport)
	{
		SharedPreferences objAPKInfoPref = context.getSharedPreferences("AppUnsendedReport", 0);
		try
		{
			objAPKInfoPref.edit().putInt("APKCount",lsAppUnsendedReport.size()).putString("AppUnsendedReport", ObjectSerializer.serialize(lsAppUnsendedReport)).commit();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the key Count, not APKCount, in the ReportUnsend file.
	 */
	public static void SerializeUnsendedReport(Context context, ArrayList<DictionaryEntry<String, Object>[]> lsUnsendedReport)
	{
        SharedPreferences reportUnsendSharedPreferences = context.getSharedPreferences("ReportUnsend",0);	
        try
        {
        	reportUnsendSharedPreferences.edit().putInt("Count", lsUnsendedReport.size()).putString("ReportUnsend", ObjectSerializer.serialize(lsUnsendedReport)).commit();
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
	}
		
	/**
	 * Never returns null; an absent or corrupt list reads as empty.
	 */
	public static ArrayList<DictionaryEntry<String, Object>[]> DeserializeAPKNextCheckTimeList(Context context)
	{
		ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfo = null;
		try
		{
			SharedPreferences objAPKInfoPref = context.getSharedPreferences("APKsNextCheckTime", 0);
			lsAPKInfo = (ArrayList<DictionaryEntry<String,Object>[]>)ObjectSerializer.deserialize(objAPKInfoPref.getString("NextCheckTimeList", null));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(lsAPKInfo == null)
			lsAPKInfo = new ArrayList<DictionaryEntry<String,Object>[]>();
		
		return lsAPKInfo;
	}
	
	/**
	 * Reads the size stored by SerializeAPKInfo. It is 0 when nothing was stored or after
	 * RemoveAPKData.
	 */
	public static int GetAPKCount(Context context)
	{
		return context.getSharedPreferences("APKInfo", 0).getInt("APKCount", 0);
	}
	
	/**
	 * Nothing in this class writes InstalledAPKCount, so it reads 0 unless set elsewhere.
	 */
	public static int GetInstalledAPKCount(Context context)
	{
		return context.getSharedPreferences("APKInfo", 0).getInt("InstalledAPKCount", 0);
	}

	/**
	 * Every metadata lookup in this class goes through here. Each record is an array of key/value
	 * pairs such as packageName, packageVersion, ResourceID, FromVersion, companyId and
	 * FORCE_INSTALL, and missing data reads as an empty list.
	 */
	public static ArrayList<DictionaryEntry<String, Object>[]> DeserializeAPKInfo(Context context)
	{
		ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfo = null;
		try
		{
			SharedPreferences objAPKInfoPref = context.getSharedPreferences("APKInfo", 0);
			lsAPKInfo = (ArrayList<DictionaryEntry<String,Object>[]>)ObjectSerializer.deserialize(objAPKInfoPref.getString("APKInfo", null));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(lsAPKInfo == null)
			lsAPKInfo = new ArrayList<DictionaryEntry<String,Object>[]>();
		return lsAPKInfo;
	}
	
	public static ArrayList<DictionaryEntry<String, Object>[]> DeserializeAppUnsendedReport(Context context)
        {
        	ArrayList<DictionaryEntry<String,Object>[]> lsAppUnsendedReport = null;
            try
     		{       
                        SharedPreferences objAPKInfoPref = context.getSharedPreferences("AppUnsendedReport", 0);
                        lsAppUnsendedReport = (ArrayList<DictionaryEntry<String,Object>[]>)ObjectSerializer.deserialize(objAPKInfoPref.getString("AppUnsendedReport", null));
     		}
            catch (Exception e)
            {
     		e.printStackTrace();
            }
            
    		if(lsAppUnsendedReport == null)
    			lsAppUnsendedReport = new ArrayList<DictionaryEntry<String,Object>[]>();
            return lsAppUnsendedReport;
        }
        
    	public static ArrayList<DictionaryEntry<String, Object>[]> DeserializeUnsendedReport(Context context)
        {
        	ArrayList<DictionaryEntry<String,Object>[]> lsUnsendedReport = null;
        	try
     		{       
                        SharedPreferences reportUnsendSharedPreferences = context.getSharedPreferences("ReportUnsend", 0);
                        lsUnsendedReport = (ArrayList<DictionaryEntry<String,Object>[]>)ObjectSerializer.deserialize(reportUnsendSharedPreferences.getString("ReportUnsend", null));
     		}
            catch (Exception e)
            {
     		e.printStackTrace();
            }
            
    		if(lsUnsendedReport == null)
    			lsUnsendedReport = new ArrayList<DictionaryEntry<String,Object>[]>();
            return lsUnsendedReport;
        }

        /**
         * Stores a single array, not a list, under NotificationArray.
         */
        public static void SerializeAPKNotificationArray(Context context, DictionaryEntry<String, Object> APKNotification[])
        {
                SharedPreferences objAPKNotificationPref = context.getSharedPreferences("APKNotificationArray", 0);
                try
                {
                        objAPKNotificationPref.edit().putString("NotificationArray", ObjectSerializer.serialize(APKNotification)).commit();
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }
        }

        /**
         * Unlike the list readers, this returns null when nothing is stored or reading fails.
         */
        public static DictionaryEntry<String, Object>[] DeserializeAPKNotificationArray(Context context)
        {
                DictionaryEntry<String,Object> APKNotification[]=null;
                try
                {
                        SharedPreferences objAPKNotificationPref = context.getSharedPreferences("APKNotificationArray", 0);
                        APKNotification = (DictionaryEntry<String, Object>[])ObjectSerializer.deserialize(objAPKNotificationPref.getString("NotificationArray", null));
                }
                catch(Exception e)
                {
                        e.printStackTrace();
                }

                return APKNotification;
        }

        // Return: -1 - not force install, otherwise it returns the force install time.
	public int GetAPKForceCount()
	{
		int iForceInstall=-1;
		if(GetAPKCount(m_context) > 0)
		{
		    ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = DeserializeAPKInfo(m_context);
		    DictionaryEntry<String,Object> objCurrent[];
		    String strPackageName = "";
		    int iVerson = 0;
		    int iForceValue = -1;
		    for(int i=0; i<lsAPKInfo.size();i++)
		    {
		        objCurrent=lsAPKInfo.get(i);
		        strPackageName="";
		        iVerson=0;
		        iForceValue = -1;
		        for(int j=0;j<objCurrent.length;j++)
		        {
			    if(objCurrent[j].GetKey().equals("packageName"))
			    	strPackageName=objCurrent[j].GetValue().toString();
			    else if(objCurrent[j].GetKey().equals("packageVersion"))
				    iVerson=Integer.valueOf(objCurrent[j].GetValue().toString());
			    else if(objCurrent[j].GetKey().equals("FORCE_INSTALL"))
			    {
				    if(objCurrent[j].GetValue() != null)
				    {
				    	try
				    	{
				    		iForceValue = Integer.valueOf(objCurrent[j].GetValue().toString());
				    	} 
				    	catch(Exception e)
				    	{ /* Just in case FORCE_INSTALL is not a integer */ }
				    }
				    if (iForceValue <= 0)
				    	iForceValue = 6;
			    }
		        }
		        if(iForceValue != -1 && GetInstalledPackageVersionCode(strPackageName) < iVerson)
		        {
		        	if(iForceInstall == -1 || iForceValue < iForceInstall)
			        iForceInstall=iForceValue;
		        }
		    }
		}
		return iForceInstall;
	}

	/**
	 * Records the failure message and cancels any pending remind alarm, matched by the same
	 * request code and intent. If APKs are listed and the call is not a reminder, or an install is
	 * forced, it shows the notification unless the sender is a manual check and may open
	 * APKActivity. Returns true only on that path.
	 */
	public boolean ShowNotifyIfFound(int iFailMessage, boolean blShowUI, boolean blFromRemind, String strSender)
	{
		Log.d("OTAUpdate", "[PackageHandler] ShowNotifyIfFound()");
		m_utils.writeLastError(iFailMessage);
		Intent intentAlarm = new Intent(m_context, OTAService.class);
		intentAlarm.putExtra("EXTRA_ACTION", "ACTION_REMIND_SERVICE");
		intentAlarm.putExtra("FailMessage", iFailMessage);
		PendingIntent contentIntent = PendingIntent.getService(m_context, OTAUtils.ACTION_REMIND_SERVICE_INDEX, intentAlarm, 0);
		AlarmManager am = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(contentIntent);

		if(GetAPKCount(m_context) > 0)
		{
			boolean blForceInstall = false;
			int iForceInstall = GetAPKForceCount();
			if(iForceInstall != -1)
			{
				blForceInstall = true;
			}
			
			if(!blFromRemind || blForceInstall)
			{
				if (!strSender.equals("SENDER_CHECK_NOW_MANUAL")) {
					ShowUpdateAvailable(true, blForceInstall);
		        }
				if(blShowUI)
				{
					Intent intent2=new Intent(m_context,APKActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	m_context.startActivity(intent2);
				}
				
				if(blForceInstall)
				{
					Log.i("OTAUpdate", "Set apk force install alarm after " + iForceInstall +" hour(s)");
		        	Calendar objCalendar = Calendar.getInstance();
		        	objCalendar.setTimeInMillis(System.currentTimeMillis());
		        	long mSeconds = objCalendar.getTimeInMillis();
		        	// Schedules ACTION_REMIND_SERVICE after the forced delay in wall-clock time.
		        	// For example, 6 hours adds 6 × 3600 × 1000 = 21,600,000 ms.
		        	am.set(AlarmManager.RTC, mSeconds + iForceInstall * 3600 * 1000, contentIntent);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Called once per finished package so the caller can start the next one. The flag says whether
	 * the package ended up installed.
	 */
	public interface PackageCallback
	{
		public void NextPackage(boolean blInstalled);
	}
	
	/**
	 * Connection for FirmwareAutorun. On connect it stores the interface and wakes the waiting
	 * thread while holding the same monitor that FirmwareAutorun waits on. On disconnect it clears
	 * the interface without taking the lock.
	 */
	private ServiceConnection svcConn = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			synchronized(svcConn)
			{
				service = IAutorun.Stub.asInterface(binder);
				svcConn.notify();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			service = null;
		}
	};	
}
