/*
 * Deletes or refreshes a file's media-store entry through a MediaScannerConnection. Each static
 * call builds a new instance, records the path and mode, then connects. onMediaScannerConnected
 * scans the path, and onScanCompleted deletes the returned entry and, in refresh mode, scans once
 * more so the entry is recreated before disconnecting. The three fields must be set before connect
 * because the callbacks read them.
 */
package com.melrolia.OTAUpdate;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class MediaStorage implements MediaScannerConnection.MediaScannerConnectionClient
{
	private Context m_context = null;
	private MediaScannerConnection m_objMediaConnection = null;
	private String m_strPath = "";
	private boolean m_blDelete = false;
	private boolean m_blPreScan = false;
	
	protected MediaStorage (Context context)
	{
		m_context = context;
		m_objMediaConnection = new MediaScannerConnection (m_context, this);
	}
	
	public static boolean DeleteFile (Context context, File fTarget)
	{
		MediaStorage objMedia = new MediaStorage (context);
		return objMedia.DeleteFile (fTarget);
	}
	
	protected boolean DeleteFile (File fTarget)
	{
		boolean blResult = fTarget.delete ();
		// The media entry is cleaned up whether or not the file deletion succeeded.
		ScanFile (fTarget.getPath (), true);
		return blResult;
	}
	
	public static void ScanFile (Context context, String strPath)
	{
		if (context != null)
		{
			MediaStorage objMedia = new MediaStorage (context);
			objMedia.ScanFile (strPath);
		}
	}
	
	protected void ScanFile (String strPath)
	{
		File fTarget = new File (strPath);
		// A file that does not exist is skipped, and no connection is opened.
		if (fTarget.exists ())
		{
			ScanFile (strPath, false);
		}
	}
	
	protected void ScanFile (String strPath, boolean blDelete)
	{
		Log.d ("OTAUpdate", "[MediaStorage] ScanFile() strPath: " + 
				strPath + ", blDelete: " + blDelete);
		
		m_strPath = strPath;
		m_blDelete = blDelete;
		m_blPreScan = true;
		m_objMediaConnection.connect ();
	}

	public void onMediaScannerConnected()
	{
		Log.d ("OTAUpdate", "[MediaStorage] onMediaScannerConnected()");
		if (m_objMediaConnection.isConnected ())
		{
			m_objMediaConnection.scanFile (m_strPath, null);
		}
		else
		{
			// If the callback arrives while not connected, connecting again retries the scan.
			m_objMediaConnection.connect ();
		}
	}
	
	public void onScanCompleted (String path, Uri uri)
	{
		Log.d ("OTAUpdate", "[MediaStorage] onScanCompleted() m_blPreScan: " + m_blPreScan +
			   ", path: " + path + ", uri: " + uri);
		if (uri != null && m_blPreScan)
		{
			m_context.getContentResolver ().delete (uri, null, null);
		}

		// m_blPreScan is cleared before the second scan, so that scan's completion skips both
		// steps and disconnects; a null uri or delete mode disconnects at once.
		if (uri != null && m_blPreScan && !m_blDelete)
		{
			m_blPreScan = false;
			m_objMediaConnection.scanFile (m_strPath, null);
		}
		else
		{
			m_objMediaConnection.disconnect ();
		}
	}
}
