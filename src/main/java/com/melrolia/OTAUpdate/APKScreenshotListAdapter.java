/*
 * Feeds an Android list with the screenshots of one package, one row per screenshot index from 0
 * to the given count minus one. Each row first shows a translucent placeholder, then tries the
 * locally stored screenshot file. When that file is absent or does not decode, a background thread
 * fetches it from the remote file service and writes it over the local file. The thread then posts
 * a UI-thread update that swaps in the image. The row's ItemView holder, kept as the view's tag,
 * is the state that getView, UpdateUI and the download thread share.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.WebService.ResponseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class APKScreenshotListAdapter extends BaseAdapter
{
	private Context m_context = null;
	private LayoutInflater m_objInflater;
	/**
	 * Number of rows reported by getCount; positions run from 0 to this minus one and double as
	 * screenshot indexes.
	 */
	private int iScreenshotCount;
	private String strAPKName;
	private String strFileID;
	
	public APKScreenshotListAdapter(Context context, String strAPKName, String strFileID, int iScreenshotCount)
	{
		m_context = context;
		m_objInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.iScreenshotCount = iScreenshotCount;
		this.strAPKName = strAPKName;
		this.strFileID = strFileID;
	}

	public int getCount() 
	{
		return iScreenshotCount;
	}

	/**
	 * Rows carry no data object, so callers get null; the position alone selects the screenshot.
	 */
	public Object getItem(int position) 
	{
		return null;
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public View getView(final int iPosition, final View objConvertView, final ViewGroup vgParent) 
	{
		ItemView objView;
		View objReturnView = objConvertView;
		
		// A recycled row already carries its ItemView as its tag, so only new rows are inflated
		// and have their ImageView looked up.
		if(objReturnView != null)
		{
			objView = (ItemView)objReturnView.getTag();
		}
		else
		{
			objReturnView = m_objInflater.inflate(R.layout.apk_screenshot_list, null);
			objView = new ItemView();
			objView.m_ivImage = (ImageView)objReturnView.findViewById(R.id.screenshot);
			objReturnView.setTag(objView);
		}
		
		UpdateUI(iPosition, strAPKName, objView);

		return objReturnView;
	}
	
	/**
	 * Resets the row to the placeholder before anything else, so a recycled row drops the previous
	 * position's image while its own file is checked or downloaded.
	 */
	protected void UpdateUI(final int iPosition, final String strAPKname, final ItemView objView)
	{
		//Show the default screenshot first; if the local file is missing or unreadable, download it
		Drawable defaultScreenshot = m_context.getResources().getDrawable(R.drawable.defaultscreenshot);
		// Alpha runs from 0 to 255, so 100 draws the placeholder at about 39% opacity.
		defaultScreenshot.setAlpha(100);
		objView.m_ivImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		objView.m_ivImage.setImageDrawable(defaultScreenshot);
		objView.m_ivImage.setBackgroundResource(R.drawable.bg_border);
		
		File fScreenshot = PackageHandler.GetScreenshotFile(m_context, strAPKname, iPosition);
		
		if(fScreenshot.exists())
		{
			// createFromPath returns null for a file that does not decode, and that sends the row
			// to a fresh download.
			Drawable objNew = Drawable.createFromPath(fScreenshot.toString());
			
			if(objNew != null)
			{
				objView.m_ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				objView.m_ivImage.setImageDrawable(objNew);
			}
			else
			{
				DownloadAPKScreenshot(m_context, strAPKname, iPosition, objView);
			}
		}
		else
		{
			DownloadAPKScreenshot(m_context, strAPKname, iPosition, objView);
		}
	}
	
	/**
	 * Starts one new thread per call, and that thread writes into the same local file that
	 * UpdateUI reads.
	 */
	private void DownloadAPKScreenshot(final Context m_context, final String strAPKname, final int iPosition, final ItemView objView)
	{
		final File objDownload = PackageHandler.GetScreenshotFile(m_context, strAPKname, iPosition);
		Thread downloadAPKScreenshotThread = new Thread(new Runnable() 
		{      
			// Read buffer of 1 MiB (1048576 bytes), allocated once per download.
			private final static int BLOCK_SIZE = 1048576;
			
			public void run() 
			{
				InputStream objInput;
				FileOutputStream output = null;
				
				try
				{
					RemoteFileControl filecontrol = RemoteFileControl.GetInstance(m_context);
						
					// Locking the file-control object keeps this thread's login, request and whole
					// copy from interleaving with any other thread that locks the same object.
					synchronized(filecontrol)
					{
						filecontrol.Login("Instance");
						
						// Opened with append false before any request, so the local file is
						// truncated even when neither lookup finds the screenshot.
						output = new FileOutputStream(objDownload, false);
						
						// Integer.valueOf normalizes the ID: for strFileID "0042" and position 3
						// the query is "id=42+item=screenshot+index=3", while the fallback below
						// sends "id=0042+...". A non-numeric ID throws here and ends in the outer
						// catch.
						ResponseFile objRemoteFile = filecontrol.GetAPKFile(
								"id="+ Integer.valueOf(strFileID) + "+item=screenshot" + "+index="+ String.valueOf(iPosition), 0);
						
						Log.d("OTAUpdate", "[APKScreenshotListAdapter] GetAPKFile() start!!");
						//Not found with the numeric ID, retry with the raw file ID
						if(objRemoteFile == null )
						{
							ResponseFile objRemoteFileFallback = filecontrol.GetAPKFile(
									"id="+strFileID + "+item=screenshot" + "+index="+ String.valueOf(iPosition), 0);
							
							if(objRemoteFileFallback != null)
							{
								byte[] bBlock = new byte[BLOCK_SIZE];
								objInput = objRemoteFileFallback.GetFileStream();
								
								int iCount = -1;
								boolean blRetry = true;
								iCount = objInput.read(bBlock);
								
								// Each chunk is flushed and synced to disk before the next read;
								// read returns -1 at end of stream, which ends the loop.
								while(iCount >= 0)
								{
									output.write(bBlock, 0, iCount);
									output.flush();
									output.getFD().sync();
												
									blRetry = true;
									while(blRetry)
									{
										blRetry = false;
										
										try
										{
											iCount = objInput.read(bBlock);
										}
										catch (Exception e) 
										{
											throw e;
										}
									}
								}
							}
						}
						else
						{
							byte[] bBlock = new byte[BLOCK_SIZE];
							objInput = objRemoteFile.GetFileStream();
							
							int iCount = -1;
							boolean blRetry = true;
							iCount = objInput.read(bBlock);
							
							while(iCount >= 0)
							{
								output.write(bBlock, 0, iCount);
								output.flush();
								output.getFD().sync();
											
								blRetry = true;
								while(blRetry)
								{
									blRetry = false;
									
									try
									{
										iCount = objInput.read(bBlock);
									}
									catch (Exception e) 
									{
										throw e;
									}
								}
								
							}
						}
					}
				}
				catch(Exception e)
				{
				}
				finally
				{
					// Runs on success and failure alike, so the UI update is posted after any
					// attempt that got as far as opening the output file.
					Log.i("OTAUpdate"," DownloadScreenshot close!!");
					if(output != null)
					{
						try
						{
							output.close();
							final File fdownloadedScreenshot = PackageHandler.GetScreenshotFile(m_context, strAPKname, iPosition);
					
							// m_context must be an Activity, since the image may only be set on
							// the UI thread and runOnUiThread is the route there.
							Activity objActivity = ((Activity)m_context);
							objActivity.runOnUiThread(new Runnable() 
							{			
								public void run() 
								{
									// After a failed download the file may be missing or may not
									// decode, and the row then keeps its placeholder.
									if(fdownloadedScreenshot.exists())
									{
										Drawable objNew = Drawable.createFromPath(fdownloadedScreenshot.toString());
										if(objNew != null)
										{
											objView.m_ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
											objView.m_ivImage.setImageDrawable(objNew);
										}
									}
								}
							});
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		downloadAPKScreenshotThread.start();
	}
	
	/**
	 * View holder stored as each row's tag, so findViewById runs once per inflated row.
	 */
	private class ItemView
	{
		protected ImageView m_ivImage;
	}
}
