/*
 * Decides whether the device's download framework can keep update files in the /cache partition,
 * and registers or unregisters such files with the downloads content provider. SupportCache probes
 * by reflection for a destination constant or an IsOTAFile(String) method and caches its answer in
 * m_blSupport; a constant it finds goes into m_iDestination. DetectCacheStorage uses that answer
 * to add a /cache entry to a storage list. KeepFile and ReleaseFile touch the provider only while
 * m_iDestination is not -1, and otherwise return -1 or false.
 */
package com.melrolia.OTAUpdate;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CacheStorage
{   
    /**
     * Provider URI and column names for the rows that KeepFile inserts and ReleaseFile deletes.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    private static final int STATUS_SUCCESS = 200;
    private static final String NON_DOWNLOADMANAGER_DOWNLOAD = "non-dwnldmngr-download-dont-retry2download";
    private static final int VISIBILITY_HIDDEN = 2;

    private static final int SCANNABLE_VALUE_NO = 2;
    
    private static final String _DATA = "_data";
    private static final String COLUMN_DESTINATION = "destination";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_MIME_TYPE = "mimetype";
    private static final String COLUMN_TOTAL_BYTES = "total_bytes";
    private static final String COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI = "is_visible_in_downloads_ui";
    private static final String COLUMN_VISIBILITY = "visibility";
    private static final String COLUMN_URI = "uri";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_IS_PUBLIC_API = "is_public_api";   
    private static final String COLUMN_MEDIA_SCANNED = "scanned";     
    private static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
    private static final String COLUMN_ALLOW_ROAMING = "allow_roaming";
    
    /**
     * -1 means no destination constant was found; KeepFile and ReleaseFile then do nothing.
     */
    private static int m_iDestination = -1;
    /**
     * Cached answer of SupportCache; the probe block runs only while this is null.
     */
    private static Boolean m_blSupport = false;
  
    public static boolean SupportCache(Context context)
    {
    	if(m_blSupport == null)
    	{
    		// A false from CDAHandler.GetSupportCache ends the probe with false before any
    		// reflection.
    		if(!CDAHandler.GetSupportCache(context, true))
    		{
    			Log.d("OTAUpdate", "[CacheStorage] CDA is set to non-support cache");
    			
    			m_blSupport = false;
    			return m_blSupport;
    		}
    		
    		Integer objField = 
    				GetDestinationField(context, "android.provider.Downloads$Impl");
    		
    		if(objField != null)
    		{
    			m_iDestination = objField;
    			m_blSupport = true;
    			return m_blSupport;
    		}
    		else
    		{
	        	try 
	        	{
	        		// A context for the downloads provider package, with its code included and
	        		// security checks ignored, lets Class.forName load that package's classes
	        		// through its class loader.
	        		Context objContext = context.createPackageContext("com.android.providers.downloads", 
	        				context.CONTEXT_INCLUDE_CODE | context.CONTEXT_IGNORE_SECURITY);
					
					Method objMethod = GetCheckOTAFileMethod(objContext, "com.android.providers.downloads.DownloadService");
					
					// Finding IsOTAFile marks support but yields no destination constant, so on
					// this path m_iDestination stays -1 and KeepFile and ReleaseFile stay
					// inactive.
					if(objMethod != null)
					{
						m_blSupport = true;
						return m_blSupport;
					}
					
					objMethod = GetCheckOTAFileMethod(objContext, "com.android.providers.downloads.StorageManager");
					
					if(objMethod!= null)
					{
						m_blSupport = true;
						return m_blSupport;
					}
				}
	        	catch(Exception e) 
				{
					e.printStackTrace();
				}
        	}
	    	
	    	Log.d("OTAUpdate", "[CacheStorage] framework does not support cache");
	    		
	    	m_blSupport = false;
    	}
    	
    	return m_blSupport;
    }
    
    private static Integer GetDestinationField(Context context, String strClassName)
    {
    	Integer objResult = null;
    	
    	try 
    	{
			Class<?> objClass = Class.forName(strClassName, true, context.getClassLoader());

			// Reads the static int field; a lookup failure such as a missing class or field is
			// logged and gives null.
			Field fieldDestination = objClass.getDeclaredField("DESTINATION_NON_DOWNLOADMANAGER_DOWNLOAD");
			objResult = fieldDestination.getInt(null);
		} 
    	catch(Exception e) 
    	{
			e.printStackTrace();
		}
    	
    	return objResult;
    }
    
    private static Method GetCheckOTAFileMethod(Context context, String strClassName)
    {
    	Method objResult = null;
    	
    	try 
    	{
			Class<?> objClass = Class.forName(strClassName, true, context.getClassLoader()); 
			// Only the presence of IsOTAFile(String) matters here; the method is not invoked.
			objResult = objClass.getDeclaredMethod("IsOTAFile", String.class);
		}
    	catch(Exception e) 
    	{
			e.printStackTrace();
		}
    	
    	return objResult;
    }
    
    /**
     * Two input entries give three, with the /cache entry at index 0 and the originals shifted up
     * by one; a null input, or no support, returns the input array itself.
     */
    public static DataStorage[] DetectCacheStorage(Context context, DataStorage[] aryOriginal)
    {
    	DataStorage[] aryResult = aryOriginal;
    	
    	if(SupportCache(context) && aryOriginal != null)
    	{
    		aryResult = new DataStorage[aryOriginal.length + 1];
    		aryResult[0] = new DataStorage("/cache", false, "CACHE", null);
    		
    		for(int i = 0; i < aryOriginal.length; i++)
    		{
    			aryResult[i + 1] = aryOriginal[i];
    		}
    	}
    	
    	return aryResult;
    }
    
    public static long KeepFile(Context context, File fTarget)
    {
    	long lResult = -1;
    	
    	if(m_iDestination != -1)
    	{
	        ContentResolver objResolver = context.getContentResolver();
	        // Looks for a row whose _data equals this path, so calling KeepFile twice for one file
	        // returns the same id instead of inserting a second row.
	        Cursor objCursor = 
	        		objResolver.query(CONTENT_URI, new String[] { "_id" }, _DATA + " = ? ", new String[] { fTarget.getPath() }, null);
	        
	        if(objCursor != null && objCursor.moveToNext())
	        {
	        	lResult = objCursor.getLong(0);
	        	
	        	Log.d("OTAUpdate", 
	        			"[CacheStorage] skip KeepFile() - lResult: " + lResult + ", strPath: " + fTarget.getPath());
	        }
	        else
	        {
		        ContentValues objValues = new ContentValues();
		        
		        objValues.put(_DATA, fTarget.getPath());
		        objValues.put(COLUMN_TITLE, fTarget.getName());
		        // The mimetype column gets the file extension, so "/cache/update.zip" gives "zip";
		        // with no dot, lastIndexOf gives -1 and the whole path is stored.
		        objValues.put(COLUMN_MIME_TYPE, fTarget.getPath().substring(fTarget.getPath().lastIndexOf('.') + 1));
		        objValues.put(COLUMN_TOTAL_BYTES, 0);
		        objValues.put(COLUMN_DESTINATION, m_iDestination);
		        objValues.put(COLUMN_IS_VISIBLE_IN_DOWNLOADS_UI, false);
		        // The row is hidden from the downloads UI, has scanned set to SCANNABLE_VALUE_NO,
		        // carries status STATUS_SUCCESS (200), and holds a fixed marker string in its uri
		        // column.
		        objValues.put(COLUMN_VISIBILITY, VISIBILITY_HIDDEN);
		        objValues.put(COLUMN_URI, NON_DOWNLOADMANAGER_DOWNLOAD);
		        objValues.put(COLUMN_STATUS, STATUS_SUCCESS);
		        objValues.put(COLUMN_IS_PUBLIC_API, true);
		        objValues.put(COLUMN_MEDIA_SCANNED, SCANNABLE_VALUE_NO);
		        objValues.put(COLUMN_ALLOWED_NETWORK_TYPES, 0);
		        objValues.put(COLUMN_ALLOW_ROAMING, false);
		         
		        Uri objUri =  objResolver.insert(CONTENT_URI, objValues);
		        
		        if(objUri != null)
		        {
		        	// The new row id is the last path segment of the returned URI, so
		        	// ".../my_downloads/17" gives 17; a null URI leaves the result at -1.
		        	lResult = Long.parseLong(objUri.getLastPathSegment());
		        }
		        
		        Log.d("OTAUpdate", "[CacheStorage] KeepFile() - lResult: " + lResult + ", strPath: " + fTarget.getPath());
	        }
    	}
        
        return lResult;
    }
    
    public static boolean ReleaseFile(Context context, File fTarget)
    {
    	boolean blReleased = false;
    	
    	if(m_iDestination != -1)
    	{
	    	ContentResolver objResolver = context.getContentResolver();
	    	// Deletes every row registered for this path; true means at least one row was removed.
	    	int iCount = objResolver.delete(CONTENT_URI, _DATA + " = ? ", new String[] { fTarget.getPath() });
	    	
	    	if(iCount > 0)
	    	{
	    		Log.d("OTAUpdate", "[CacheStorage] ReleaseFile() - iCount: " + iCount + ", strPath: " + fTarget.getPath());
	    		blReleased = true;
	    	}
    	}
    	
    	return blReleased;
    }
}
