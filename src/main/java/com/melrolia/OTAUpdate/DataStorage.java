/*
 * Describes one storage volume by its path, removable flag, a root label and the platform volume
 * object it came from. ConvertStorageVolume reads each volume object by reflection through getPath
 * and isRemovable, drops paths containing "usb", and labels the rest SDCARD1, SDCARD2 and so on.
 * GetVolumeDescription later reuses the kept volume object to ask for its own description, with
 * fixed resource strings as the fallback. IsStorageEncrypted stands apart: it asks the device
 * policy service, also by reflection, whether storage encryption is on.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DataStorage
{
	private String m_strPath = null;
	private boolean m_blRemovable = true;
	private String m_strRootPath = "SDCARD";
	private Object m_objVolume = null;

	/**
	 * With this constructor the volume counts as removable and the root label keeps its default
	 * "SDCARD".
	 */
	public DataStorage (String strPath, Object objVolume)
	{
		m_strPath = strPath;
		m_blRemovable = true;
		m_objVolume = objVolume;
	}

	public DataStorage (String strPath, boolean blRemovable, String strRootPath, Object objVolume)
	{
		m_strPath = strPath;
		m_blRemovable = blRemovable;
		m_strRootPath = strRootPath;
		m_objVolume = objVolume;
	}

	public String GetPath ()
	{
		return m_strPath;
	}

	public String GetRootPath ()
	{
		return m_strRootPath;
	}

	public boolean IsRemovable ()
	{
		return m_blRemovable;
	}

	/**
	 * Returns null, not an empty array, when the input is null or empty or when every entry is
	 * rejected.
	 */
	public static DataStorage[] ConvertStorageVolume (Object[] objList)
	{
		ArrayList<DataStorage> aryResult = new ArrayList<DataStorage>();
		DataStorage objStorage = null;

		if (objList != null && objList.length > 0)
		{
			for (int iIndex = 0 ; iIndex < objList.length ; iIndex++)
			{
				// The index is the count of volumes accepted so far plus one, so labels stay
				// consecutive: for internal, usb and sd entries the results are SDCARD1 and
				// SDCARD2, with no gap left by the usb entry.
				objStorage = ConvertStorageVolume (objList[iIndex], aryResult.size () + 1);
				if (objStorage != null) {aryResult.add (objStorage);}
			}
		}

		DataStorage[] objResult = null;
		if (aryResult.size () > 0)
		{
			objResult = (DataStorage[])Array.newInstance (DataStorage.class, aryResult.size ());
			objResult = aryResult.toArray (objResult);
		}
		aryResult = null;
		return objResult;
	}

	/**
	 * Yields null for a path containing "usb" in any letter case, and also when a reflection step
	 * fails, the path is null or isRemovable returns null, since each of these throws into the
	 * catch.
	 */
	protected static DataStorage ConvertStorageVolume (Object objStorage, int iIndex)
	{
		String strPath = null;
		boolean blRemovable = true;
		String strRootPath = "";

		DataStorage objResult = null;
		if (objStorage != null)
		{
			try
			{
				Class<?> classVolume = objStorage.getClass ();
				Method mdPath = classVolume.getMethod ("getPath");
				Method mdRemovable = classVolume.getMethod ("isRemovable");

				strPath = (String)mdPath.invoke (objStorage);
				blRemovable = (Boolean)mdRemovable.invoke (objStorage);

				if (strPath.toLowerCase ().indexOf("usb") == -1)
				{
					strRootPath = "SDCARD" + String.valueOf (iIndex);
					objResult = new DataStorage (strPath, blRemovable, strRootPath, objStorage);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace ();
			}
		}
		return objResult;
	}

	public String GetVolumeDescription (Context context)
	{
		String strResult = "";
		// These resource strings are kept only when no volume object is held or both reflective
		// lookups fail.
		if (m_blRemovable)
		{
			strResult = context.getString (R.string.using_external_storage);
		}
		else
		{
			strResult = context.getString (R.string.using_internal_storage);
		}

		if (m_objVolume != null)
		{
			Class<?> classVolume = m_objVolume.getClass ();
			Method mdDescription = null;
			try 
			{
				// The getDescription form that takes a Context is tried first; the no-argument
				// form is tried only if that one is missing or throws.
				mdDescription = classVolume.getMethod ("getDescription", Context.class);
				strResult = (String)mdDescription.invoke (m_objVolume, context);
			}
			catch (Exception ex)
			{
				Log.d ("OTAUpdate", "[DataStorage] StorageVolume.getDescription(Context) fail");
				try
				{
					mdDescription = classVolume.getMethod ("getDescription");
					strResult = (String)mdDescription.invoke (m_objVolume);
				}
				catch (Exception ex2)
				{
					Log.d ("OTAUpdate", "[DataStorage] StorageVolume.getDescription() fail");
				}
			}
			mdDescription = null;
			classVolume = null;
		}
		return strResult;
	}

	public static boolean IsStorageEncrypted (Context context)
	{
		boolean blResult = false;
		try
		{
			Object objPolicyManager = context.getSystemService (Context.DEVICE_POLICY_SERVICE);
			if (objPolicyManager != null)
			{
				// A missing method or a failed invocation is caught below and leaves the result
				// false.
				Method objMethod = objPolicyManager.getClass ().getMethod ("getStorageEncryptionStatus");
				Integer iStatus = (Integer)objMethod.invoke (objPolicyManager);
				Log.d ("OTAUpdate", "[DataStorage] IsStorageEncrypted() - iStatus: " + iStatus);
				if (iStatus != null)
				{
					switch (iStatus)
					{
						// encryption activating / active
						case 2:
						case 3:
							blResult = true;
							break;

						default:
							break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			//Use reflection to check DevicePolicyManager fail
			ex.printStackTrace ();
		}
		return blResult;
	}
}
