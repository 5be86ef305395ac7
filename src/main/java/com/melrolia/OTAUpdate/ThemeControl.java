/*
 * Chooses Android framework styles that match the system Settings app's light or dark look.
 * GetSettingTheme resolves the Settings app's application theme to a resource entry name once and
 * caches it. UseLightTheme classifies that name by prefix. GetTheme and GetPanelTheme turn the
 * result into android.R.style ids, looked up by field name through reflection. Any lookup failure
 * falls back: the name becomes "UNKNOWN", which counts as dark, and a reflection failure leaves
 * the method's default id.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

public class ThemeControl {
	private static final String TAG = "OTAUpdate";

	/**
	 * Null means not yet resolved; once set it is never reset, so the first result holds for the
	 * life of the process.
	 */
	private static String m_strSettingTheme = null;

	/**
	 * Synchronized so that concurrent first calls do the package lookup only once before the cache
	 * is filled.
	 */
	public static synchronized String GetSettingTheme(Context context)
	{
		if (m_strSettingTheme == null)
		{
			
			try
			{
				PackageManager objPackageManager = context.getPackageManager();
				// Get the setting resources
				String strSettingPackageName = "com.android.settings";
				Resources objResource = objPackageManager.getResourcesForApplication(strSettingPackageName);
				// Get the setting package information
				PackageInfo packageInfo = objPackageManager.getPackageInfo(strSettingPackageName, PackageManager.GET_META_DATA);
				// Get the setting theme name
				m_strSettingTheme = objResource.getResourceEntryName(packageInfo.applicationInfo.theme);
				
				if (m_strSettingTheme == null)
				{
					m_strSettingTheme = "UNKNOWN";
				}			
				Log.d(TAG, "GetSettingTheme() - " + strSettingPackageName + ": " + m_strSettingTheme);
			}
			catch (Exception e)
			{
				// Errors such as Settings not being installed cache "UNKNOWN", which matches no
				// light prefix, so the dark styles are chosen.
				m_strSettingTheme = "UNKNOWN";
				Log.d(TAG, "GetSettingTheme() - exception: " + e.getMessage());
			}
		}

		return m_strSettingTheme;
	}
	
	public static boolean UseLightTheme(String strThemeName)
	{	
		boolean blUseLightTheme = false;
		if ((strThemeName != null) && (!strThemeName.equals("")))
		{
			// Both sides are lowercased, making the prefix test case-insensitive; e.g.
			// "Theme.Holo.Light.DarkActionBar" becomes "theme.holo.light.darkactionbar", which
			// starts with "theme.holo.light" and returns true.
			strThemeName = strThemeName.toLowerCase();
			
			if (strThemeName.startsWith("Theme.DeviceDefault.Light".toLowerCase()) 
			 || strThemeName.startsWith("Theme.Holo.Light".toLowerCase())
			 || strThemeName.startsWith("Theme.Light".toLowerCase())
			 || strThemeName.startsWith("Settings.Theme".toLowerCase()))
			{
				blUseLightTheme = true;
			}
		}
		return blUseLightTheme;
	}
	
	public static int GetTheme(Context context)
	{
		int iTheme = android.R.style.Theme;

		if (UseLightTheme(GetSettingTheme(context)))
		{
			try
			{
				// The style id is read by field name at runtime; if the field is absent, the
				// exception is ignored and android.R.style.Theme is returned.
				iTheme = android.R.style.class.getField("Theme_DeviceDefault_Light_DarkActionBar").getInt(null);
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			try
			{
				iTheme = android.R.style.class.getField("Theme_Holo").getInt(null);
			}
			catch (Exception ex)
			{
			}
		}
		return iTheme;
	}
	
	public static int GetPanelTheme(Context context)
	{
		// Stays 0 if the named panel style field cannot be read, so callers can receive 0.
		int iPanelTheme = 0;
		if (UseLightTheme(GetSettingTheme(context)))
		{
			try
			{
				iPanelTheme = android.R.style.class.getField("Theme_DeviceDefault_Light_Panel").getInt(null);
			}
			catch (Exception ex)
			{
			}
		}
		else
		{
			try
			{
				iPanelTheme = android.R.style.class.getField("Theme_Holo_Panel").getInt(null);
			}
			catch (Exception ex)
			{
			}
		}
		
		return iPanelTheme;
	}
}
