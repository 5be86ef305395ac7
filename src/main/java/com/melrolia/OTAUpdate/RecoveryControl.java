/*
 * Prepares and launches a recovery-mode update: it finds the storage volumes through
 * StorageManager reflection, picks one by index, checks that it is mounted and large enough, and
 * derives the package file paths on it. After a download, CheckDownloadedFile compares the file
 * length with the size from GetExpectedFileSize. ActiveUpdate then writes a one-line command into
 * /cache/recovery/command and asks PowerManager to reboot into recovery. All state is static: the
 * detected storage array, the chosen index and the last error text, which callers read through
 * GetErrorMessage after a false result.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RecoveryControl
{
   private static final String m_strZipFileName = "/update.zip";
   private static final String m_strNb0FileName = "/firmware.zip";
   /**
    * Unlike the two zip names, this one is built with File.separator, which is "/" on Android, so
    * every file name here is appended directly to a storage path that has no trailing slash.
    */
   private static final String m_strUnzippedNb0FileName = File.separator + "firmware.nb0";
   private static final String m_strZipRecoveryCommand = "--update_package=";
   /**
    * Written bare when only one storage exists, or as "--nb0_download=<path>" when there are
    * several (see WriteBootCommand).
    */
   private static final String m_strNb0RecoveryCommand = "--nb0_download";
   /**
    * Holds the text of the last failure from WriteBootCommand, WriteBootCommandWithoutdownload,
    * RebootToRecovery or CheckDownloadedFile. It is never cleared, so it is only meaningful right
    * after one of them returns false.
    */
   private static String m_strErrorMessage = "";
   public static final File m_fRecoveryDir = new File("/cache/recovery");
   public static final File m_fCommand = new File(m_fRecoveryDir, "command");
   public static final File m_fLog = new File(m_fRecoveryDir, "log");
   /**
    * Index into the array returned by GetStorages. Callers must keep it below the number of
    * detected storages, because GetDefaultDataStorage indexes with it unchecked.
    */
   private static int m_iUsingStorage = 0;
   /**
    * Set on every GetStorages call. HasExternalStorage and GetStorageState take their
    * StorageManager reflection route only while it is non-null.
    */
   private static DataStorage[] m_aryStorages = null;

   protected RecoveryControl()
   {
   }

   /**
    * Asks the "storage" system service for its volume list by reflection and wraps the volumes via
    * DataStorage.ConvertStorageVolume. If that throws, it falls back to a one-element array from
    * the hidden Environment method, and it returns null when both fail.
    */
   protected static DataStorage[] DetectStorage(Context context)
   {
      try
      {
         Object objSM = context.getSystemService ("storage");
         Class<?> classStorage = objSM.getClass();
         Method md = classStorage.getMethod("getVolumeList");
         Object[] aryPaths = (Object[])md.invoke(objSM);
         return DataStorage.ConvertStorageVolume(aryPaths);
      }
      catch (Exception e)
      {
         try
         {
            // Fall back to the hidden Environment API for the physical external storage.
            Method md = Environment.class.getMethod("getExternalPhyStorageDirectory");
            File fStorage = (File)md.invoke(null);
            return new DataStorage[]{new DataStorage(fStorage.getPath(), null)};
         }
         catch (Exception e2)
         {
            e2.printStackTrace();
         }
      }

      return null;
   }

   public static DataStorage[] GetStorages(Context context)
   {
      // DetectCacheStorage receives the detected array, which may be null, and its result is
      // stored in m_aryStorages even when that result is null.
      m_aryStorages = CacheStorage.DetectCacheStorage(context, DetectStorage(context));
      if (m_aryStorages != null)
      {
         return m_aryStorages;
      }
      else
      {
         // When nothing was detected, a single entry for the primary external storage directory is
         // used instead. m_aryStorages stays null in that case, which later steers
         // HasExternalStorage and GetStorageState to their non-reflection branches.
         return CacheStorage.DetectCacheStorage(context, new DataStorage[]{new DataStorage(Environment.getExternalStorageDirectory().getPath(), null)});
      }
   }

   public static void SetUsingStorage(int iUsingStorage)
   {
      m_iUsingStorage = iUsingStorage;
   }

   public static File GetDefaultStorageFile(Context context)
   {
      return new File(GetDefaultStorage(context));
   }

   public static String GetDefaultStorage(Context context)
   {
      return GetDefaultDataStorage(context).GetPath();
   }

   public static String GetDefaultStorageRootPath(Context context)
   {
      return GetDefaultDataStorage(context).GetRootPath();
   }

   public static DataStorage GetDefaultDataStorage(Context context)
   {
      // Storage detection runs again on every call, so each path getter below re-queries the
      // system rather than reading a cached choice.
      DataStorage objResult = GetStorages(context)[m_iUsingStorage];
      Log.d("OTAUpdate", "[RecoveryControl] GetDefaultDataStorage() - GetPath:" + objResult.GetPath() + ", IsRemovable:" + objResult.IsRemovable());
      return objResult;
   }

   /**
    * Polls each storage until its volume state is mounted or mounted read-only, sleeping one
    * second between polls. The flag is overwritten for each storage, so the result reflects the
    * last storage in the array.
    */
   public static boolean CheckStorageState(Context context)
   {
      int iRetryCount = 10;
      String strState = Environment.MEDIA_UNMOUNTED;
      DataStorage[] aryPaths = GetStorages(context);
      boolean blAllstorageMounted = false;

      try
      {
         for (int i=0; i < aryPaths.length; i++)
         {
            Object objSM = context.getSystemService ("storage");
            Class<?> classStorage = objSM.getClass();
            Method md = classStorage.getMethod("getVolumeState", String.class);
            // Removable entries are not queried here, so their first check uses the state left
            // from the previous entry, or MEDIA_UNMOUNTED for the first entry.
            if (!aryPaths[i].IsRemovable())
            {
               strState = (String)md.invoke(objSM, aryPaths[i].GetPath());
            }

            // The retry budget is shared by all storages.
            while (iRetryCount >= 0)
            {
               // There are 11 checks in total (the count runs from 10 down to 0). Once earlier
               // storages have used them up, later storages get no polling at all and the flag
               // keeps its previous value.
               iRetryCount--;
               if (strState.equals(Environment.MEDIA_MOUNTED) || strState.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
               {
                  blAllstorageMounted = true;
                  break;
               }
               else
               {
                  blAllstorageMounted = false;
               }

               try
               {
                  Thread.sleep(1000);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }

               // The state is re-read after the sleep so that the next iteration tests the fresh
               // value.
               strState = (String)md.invoke(objSM, aryPaths[i].GetPath());
            }
         }
      }
      catch (Exception e)
      {
         // Any reflection failure, such as a missing getVolumeState method, yields false, whatever
         // earlier storages reported.
         e.printStackTrace();
         return false;
      }

      return blAllstorageMounted;
   }

   /**
    * Returns true when some storage is mounted, or mounted read-only when requireWriteAccess is
    * false, and, for a non-removable storage, has a total capacity above fileSize. After boot only
    * the default storage is checked, with up to 11 one-second attempts; otherwise all storages are
    * checked in a single attempt.
    */
   public static boolean HasExternalStorage(Context context, boolean blAfterBoot, boolean requireWriteAccess, long fileSize)
   {
      int iRetryCount = 0;
      DataStorage[] aryPaths = null;
      String strState = Environment.MEDIA_UNMOUNTED;
      if (blAfterBoot)
      {
         iRetryCount = 10;
         aryPaths = new DataStorage[]{GetDefaultDataStorage(context)};
      }
      else
      {
         aryPaths = GetStorages(context);
      }

      // With iRetryCount at 0 the body runs exactly once. With 10 it runs up to 11 times, sleeping
      // one second after each miss.
      for (; iRetryCount >= 0 ; iRetryCount--)
      {
         Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() iRetryCount: " + iRetryCount);
         if (m_aryStorages != null)
         {
            try
            {
               Object objSM = context.getSystemService ("storage");
               Class<?> classStorage = objSM.getClass();
               Method md = classStorage.getMethod("getVolumeState", String.class);
               // Walks the array from the last entry to the first and stops at the first usable
               // one. If none matches, strState keeps the state of the last entry examined, which
               // is the first in the array.
               for (int i=aryPaths.length;i > 0; i--)
               {
                  if (!aryPaths[i-1].IsRemovable())
                  {
                     StatFs statFs = new StatFs(aryPaths[i-1].GetPath());
                     long blockSize = statFs.getBlockSize();
                     // This is total capacity, not free space. For example, 4096-byte blocks times
                     // 250000 blocks gives 1,024,000,000 bytes, so a 2,000,000,000-byte package
                     // skips that storage.
                     long allSize = statFs.getBlockCount() * blockSize;
                     if (fileSize > allSize)
                     {
                        strState = Environment.MEDIA_UNMOUNTED;
                        Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() Skip small internal storage " + aryPaths[i-1].GetPath());
                        continue;
                     }
                  }

                  // A storage that passed the size check, or any removable one, is judged only by
                  // its reported volume state.
                  strState = (String)md.invoke(objSM, aryPaths[i-1].GetPath());

                  if (strState.equals(Environment.MEDIA_MOUNTED) ||
                      (strState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && !requireWriteAccess))
                  {
                     break;//Match available storage, break.
                  }
               }
            }
            catch (Exception e)
            {
               try
               {
                  // Once the reflection route has failed, only the first entry is considered. The
                  // EXTERNAL_STORAGE_STATE system property is consulted when that entry is
                  // removable or too small.
                  if (!aryPaths[0].IsRemovable())
                  {
                     Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() - Cache");
                     StatFs statFs = new StatFs(aryPaths[0].GetPath());
                     long blockSize = statFs.getBlockSize();
                     long allSize = statFs.getBlockCount() * blockSize;
                     // The comparison is strict, so a package exactly as large as the storage
                     // counts as too small.
                     if (fileSize < allSize)
                     {
                        strState = Environment.MEDIA_MOUNTED;
                     }
                     else
                     {
                        Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() Skip small internal storage");
                        strState = Environment.MEDIA_UNMOUNTED;
                     }
                  }

                  if (!strState.equals(Environment.MEDIA_MOUNTED) &&
                      !(strState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && !requireWriteAccess))
                  {
                     Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() - android.os.SystemProperties");
                     Class<?> classProperty = Class.forName("android.os.SystemProperties");
                     Method md = classProperty.getMethod("get", String.class, String.class);
                     strState = (String)md.invoke(null, "EXTERNAL_STORAGE_STATE", Environment.MEDIA_UNMOUNTED);
                     // Lower-cased so that it can match the lower-case Environment.MEDIA_*
                     // constants compared below.
                     strState = strState.toLowerCase();
                  }
               }
               catch (Exception err)
               {
                  err.printStackTrace();
                  return false;
               }
            }
         }
         else
         {
            // Reached when GetStorages detected nothing and fell back to the primary external
            // directory. It applies the same size rule as above and, failing that, uses
            // Environment.getExternalStorageState().
            if (!aryPaths[0].IsRemovable())
            {
               Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() - Cache");
               StatFs statFs = new StatFs(aryPaths[0].GetPath());
               long blockSize = statFs.getBlockSize();
               long allSize = statFs.getBlockCount() * blockSize;
               if (fileSize < allSize)
               {
                  strState = Environment.MEDIA_MOUNTED;
               }
               else
               {
                  Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() Skip small internal storage");
                  strState = Environment.MEDIA_UNMOUNTED;
               }
            }

            if (!strState.equals(Environment.MEDIA_MOUNTED) &&
                !(strState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && !requireWriteAccess))
            {
               Log.d("OTAUpdate", "[RecoveryControl] HasExternalStorage() - Environment.getExternalStorageState()");
               strState = Environment.getExternalStorageState();
            }
         }
         Log.d("OTAUpdate", "[RecoveryControl] strState - " + strState);
         // The decision for this attempt: success returns at once, and a miss sleeps one second
         // before the next retry.
         if (strState.equals(Environment.MEDIA_MOUNTED) ||
             (strState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) && !requireWriteAccess))
         {
            return true;
         }
         else
         {
            try
            {
               Thread.sleep(1000);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      return false;
   }

   public static String GetStorageState(Context context, String strPath)
   {
      String strState = Environment.MEDIA_UNMOUNTED;
      // Any path beginning with /cache is reported as mounted without querying anything.
      if (strPath.startsWith("/cache"))
      {
         Log.d("OTAUpdate", "[RecoveryControl] GetStorageState() - Cache");
         strState = Environment.MEDIA_MOUNTED;
      }
      else if (m_aryStorages != null)
      {
         try
         {
            Object objSM = context.getSystemService ("storage");
            Class<?> classStorage = objSM.getClass();
            Method md = classStorage.getMethod("getVolumeState", String.class);
            strState = (String)md.invoke(objSM, strPath);
         }
         catch (Exception e)
         {
            try
            {
               Log.d("OTAUpdate", "[RecoveryControl] GetStorageState() - android.os.SystemProperties");
               Class<?> classProperty = Class.forName("android.os.SystemProperties");
               Method md = classProperty.getMethod("get", String.class, String.class);
               strState = (String)md.invoke(null, "EXTERNAL_STORAGE_STATE", Environment.MEDIA_UNMOUNTED);
               strState = strState.toLowerCase();
            }
            catch (Exception err)
            {
               err.printStackTrace();
               // When both lookups fail, the state found so far is returned, normally
               // MEDIA_UNMOUNTED.
               return strState;
            }
         }
      }
      else
      {
         Log.d("OTAUpdate", "[RecoveryControl] GetStorageState() - Environment.getExternalStorageState()");
         strState = Environment.getExternalStorageState();
      }

      return strState;
   }

   /**
    * strPath must be a storage directory without a trailing slash. For example, "/mnt/sdcard"
    * gives "/mnt/sdcard/update.zip" for a delta package and "/mnt/sdcard/firmware.zip" otherwise.
    */
   public static String GetPackagePath(Context context, boolean blIsDelta, String strPath)
   {
      return (blIsDelta) ? strPath + m_strZipFileName : strPath + m_strNb0FileName;
   }

   public static String GetDefaultPackagePath(Context context, boolean blIsDelta)
   {
      return (blIsDelta) ? GetDefaultStorage(context) + m_strZipFileName : GetDefaultStorage(context) + m_strNb0FileName;
   }

   public static String GetUnzippedNb0Path(Context context)
   {
      return GetDefaultStorage(context) + m_strUnzippedNb0FileName;
   }

   /**
    * Converts a storage file path into the form written into the recovery command. When
    * CDAHandler.GetCommandUsePath is true it uses the canonical path; otherwise it uses "<root
    * path>:<path relative to the storage>". For example, with storage path P and root path R,
    * "P/update.zip" becomes "R:update.zip".
    */
   protected static String ConvertPath(Context context, String strFile)
   {
      if (CDAHandler.GetCommandUsePath(context, false))
      {
         try
         {
            File fFile = new File(strFile);
            return fFile.getCanonicalPath();
         }
         catch (Exception e)
         {
            // If canonicalization throws, execution falls through to the root-prefixed form below.
            e.printStackTrace();
         }
      }

      return GetDefaultStorageRootPath(context) + ":" + strFile.replace(GetDefaultStorage(context) + "/", "");
   }

   /**
    * Returns the current length of the package file that CheckDownloadedFile would inspect, or -1
    * when that file does not exist. Both methods use the same three-way path choice, so they must
    * stay in step.
    */
   public static long GetExpectedFileSize(Context context, boolean blIsDelta, boolean blIsnb0)
   {
      long lExpectedFileSize = -1;
      String strFile = null;
      if (blIsDelta)
      {
         strFile = GetDefaultStorage(context) + m_strZipFileName;
      }
      else
      {
         if (blIsnb0)
         {
            strFile = GetDefaultStorage(context) + m_strUnzippedNb0FileName;
         }
         else
         {
            strFile = GetDefaultStorage(context) + m_strNb0FileName;
         }
      }
      File fDownloaded = new File(strFile);
      if (fDownloaded.exists())
      {
         lExpectedFileSize = fDownloaded.length();
      }

      return lExpectedFileSize;
   }

   /**
    * Replaces any previous recovery command and log, then writes one newline-terminated line.
    * Delta packages and non-nb0 full packages both use --update_package with a converted path to
    * update.zip or firmware.zip, while nb0 images use --nb0_download.
    */
   protected static boolean WriteBootCommand(Context context, boolean blIsDelta, boolean blIsnb0)
   {
      boolean blResult = true;
      // mkdirs ensures /cache/recovery exists before FileWriter opens the command file. The stale
      // command and log are removed first, so only the line written below remains.
      m_fRecoveryDir.mkdirs();
      m_fCommand.delete();
      m_fLog.delete();

      try
      {
         FileWriter command = new FileWriter(m_fCommand);
         if (blIsDelta)
         {
        	 Log.d("OTAUpdate","command="+m_strZipRecoveryCommand);
            command.write(m_strZipRecoveryCommand + ConvertPath(context, (GetDefaultStorage(context) + m_strZipFileName)));
         }
         else
         {
            if (blIsnb0)
            { 
        	   Log.d("OTAUpdate","command="+m_strNb0RecoveryCommand);
               DataStorage[] aryPaths = GetStorages(context);
               if (aryPaths.length > 1)
               {
                  //There are 2 or more storages.
                  command.write(m_strNb0RecoveryCommand + "=" + ConvertPath(context, GetDefaultStorage(context) + m_strUnzippedNb0FileName));
               }
               else
               {
                  command.write(m_strNb0RecoveryCommand);
               }
            }
            else
            {
        	   Log.d("OTAUpdate","command="+m_strZipRecoveryCommand);
               command.write(m_strZipRecoveryCommand + ConvertPath(context, GetDefaultStorage(context) + m_strNb0FileName));
            }
         }
         command.write("\n");
         command.flush();
         command.close();
      }
      catch (FileNotFoundException e)
      {
         blResult = false;
         // The error text is kept for GetErrorMessage, the method returns false, and ActiveUpdate
         // then skips the reboot.
         m_strErrorMessage = context.getString(R.string.file_not_found) + ": " + e.getMessage();
         e.printStackTrace();
      }
      catch (IOException e)
      {
         blResult = false;
         m_strErrorMessage = e.toString() + "-" + e.getMessage();
         e.printStackTrace();
      }

      return blResult;
   }
   
   /**
    * Variant for a package already on the device: the path stored under "filepath" in the "File"
    * preferences is written as it is, without ConvertPath. If the key is missing, the line holds
    * only "--update_package=".
    */
   protected static boolean WriteBootCommandWithoutdownload(Context context)
   {
      boolean blResult = true;
      m_fRecoveryDir.mkdirs();
      m_fCommand.delete();
      m_fLog.delete();

      SharedPreferences fileSharedPreferences = context.getSharedPreferences("File",Context.MODE_PRIVATE);
      
      try
      {
         FileWriter command = new FileWriter(m_fCommand);
         command.write(m_strZipRecoveryCommand + fileSharedPreferences.getString("filepath", ""));
         Log.d("OTAUpdate","boot command");
         Log.d("OTAUpdate",fileSharedPreferences.getString("filepath", ""));
         command.write("\n");
         command.flush();
         command.close();
      }
      catch (FileNotFoundException e)
      {
         blResult = false;
         m_strErrorMessage = context.getString(R.string.file_not_found) + ": " + e.getMessage();
         e.printStackTrace();
      }
      catch (IOException e)
      {
         blResult = false;
         m_strErrorMessage = e.toString() + "-" + e.getMessage();
         e.printStackTrace();
      }

      return blResult;
	   
   }

   /**
    * Calls PowerManager.reboot("recovery") through reflection. A missing method, or an exception
    * thrown inside reboot, sets the without_reboot_api message, and any other failure sets the
    * exception text.
    */
   protected static boolean RebootToRecovery(Context context, boolean blIsDelta)
   {
      boolean blResult = true;
      try
      {
         Object objPM = context.getSystemService(Context.POWER_SERVICE);
         Class<?> classPower = objPM.getClass();
         Method md = classPower.getMethod("reboot", String.class);
         md.invoke(objPM, "recovery");
      }
      catch (NoSuchMethodException e)
      {
         blResult = false;
         m_strErrorMessage = context.getString(R.string.without_reboot_api);
         e.printStackTrace();
      }
      catch (InvocationTargetException e)
      {
         blResult = false;
         m_strErrorMessage = context.getString(R.string.without_reboot_api);
         e.printStackTrace();
      }
      catch (Exception e)
      {
         blResult = false;
         m_strErrorMessage = e.toString() + "-" + e.getMessage();
         e.printStackTrace();
      }

      return blResult;
   }

   /**
    * Succeeds only when the file exists and its length equals lExpectedFileSize exactly. With -1
    * from GetExpectedFileSize, a present file never matches.
    */
   public static boolean CheckDownloadedFile(Context context, boolean blIsDelta, long lExpectedFileSize, boolean blIsnb0)
   {
      boolean blResult = false;
      Log.d("OTAUpdate", "[RecoveryControl] CheckDownloadedFile() blIsDelta: " + blIsDelta);
      String strFile = null;
      if (blIsDelta)
      {
         strFile = GetDefaultStorage(context) + m_strZipFileName;
      }
      else
      {
         if (blIsnb0)
         {
            strFile = GetDefaultStorage(context) + m_strUnzippedNb0FileName;
         }
         else
         {
            strFile = GetDefaultStorage(context) + m_strNb0FileName;
         }
      }
      File fDownloaded = new File(strFile);
      if (!fDownloaded.exists())
      {
         m_strErrorMessage = context.getString(R.string.file_removed);
      }
      else if (fDownloaded.length() != lExpectedFileSize)
      {
         m_strErrorMessage = context.getString(R.string.file_not_match);
      }
      else
      {
         blResult = true;
      }

      return blResult;
   }

   /**
    * Order matters: the "rebootbyupdate" flag is committed synchronously first, then the command
    * is written, and the reboot is requested only if writing succeeded. The flag stays set even
    * when writing fails, and a false result leaves the reason in GetErrorMessage.
    */
   public static boolean ActiveUpdate(Context context, boolean blIsDelta, boolean blIsnb0)
   {
      boolean blResult = false;
      // Remember that the coming reboot was triggered by the update.
      SharedPreferences rebootbyUpdateSharedPreferences = context.getSharedPreferences("RebootbyUpdate",Context.MODE_PRIVATE);
      rebootbyUpdateSharedPreferences.edit().putBoolean("rebootbyupdate", true).commit();
      Log.d("OTAUpdate", "[RecoveryControl] ActiveUpdate() blIsDelta: " + blIsDelta);
      if (WriteBootCommand(context, blIsDelta, blIsnb0))
      {
         Log.d("OTAUpdate", "[RecoveryControl] ActiveUpdate() Before reboot");
         if (RebootToRecovery(context, blIsDelta))
         {
            blResult = true;
         }
      }

      return blResult;
   }
   
   /**
    * Runs the same write-then-reboot sequence using the stored file path, but does not set the
    * rebootbyupdate flag.
    */
   public static boolean ActiveUpdateWithoutdownload(Context context)
   {
	  boolean blResult = false;
	  if (WriteBootCommandWithoutdownload(context))
      {
         Log.d("OTAUpdate", "[RecoveryControl] ActiveUpdate() Before reboot");
         if (RebootToRecovery(context, true))
         {
            blResult = true;
         }
      }
	  
	  return blResult;
   }

   public static String GetErrorMessage()
   {
      return m_strErrorMessage;
   }
}
