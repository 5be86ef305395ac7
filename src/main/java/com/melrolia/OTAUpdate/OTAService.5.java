package com.melrolia.OTAUpdate;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melrolia.OTAUpdate.Remote.DownloadAPKThread;
import com.melrolia.OTAUpdate.Remote.DownloadThread;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OTAService extends Service implements IDownloadStatus
{
	/**
	 * These static fields are shared by all instances of the service in the process.
	 */
	private static DownloadThread m_thread = null;
	private static DownloadAPKThread m_APKthread = null;
	private static int m_iUsedNetworkType = -1;
	
	//////////////////////////////////////////////////////////////////////////////////
	//// variables for download process
	private OTAUtils m_utils = null;
	
	// Interface which for activity to update UI
	private List< IDownloadStatus > m_aryDownloadStatus = new ArrayList< IDownloadStatus >();

	//////////////////////////////////////////////////////////////////////////////////
	//// Status Bar
	private NotificationManager mNotificationManager = null;
	private RemoteViews expandedView = null;
	private Notification n = null;	
	private int currentProgress = 0;
	
	//////////////////////////////////////////////////////////////////////////////////
	// for check battary power level
	private int mBatteryLevel = 0;
	/**
	 * Installing is refused while the battery level is below this value.
	 */
	private int mBatteryMin = 35;
	private int totalFileSize = 0;
	
	/**
	 * Each element is an array of key/value entries. The code reads PARAMETER_STATUS,
	 * PARAMETER_RESOURCEID, PARAMETER_APKLABEL, PARAMETER_ORDER and PARAMETER_TOTALSIZE from it.
	 */
	public static ArrayList<DictionaryEntry<String,Object>[]> APKWorkStatus = new ArrayList<DictionaryEntry<String,Object>[]>();
	/**
	 * Returns true only when both /cache and /data/app have room. Otherwise it marks item iorder
	 * as failed in PackageHandler and broadcasts ACTION_APK_CANCEL_SERVICE.
	 */
	private boolean HaveEnoughSizeforAPKInstall(String strFileID, int iorder, String APKlabel,
			                                    long lTotalsize)
	{
		boolean blEnoughCacheSize = false;
		boolean blEnoughStorageSize = false;
	
		StatFs statFs = new StatFs("/cache");
		long blockSize = statFs.getBlockSize();
		// getAvailableBlocks() is an int, but blockSize is a long, so the product is computed in
		// long and large volumes do not overflow.
		long availableSize = statFs.getAvailableBlocks() * blockSize;
		long lBuffer = 0x100000;//1MB
		// Both /cache and /data/app must hold the APK plus 1 MiB. For a 5 MiB APK, that means
		// 6291456 bytes free on each.
		if (availableSize >= lTotalsize + lBuffer)
		{
			blEnoughCacheSize = true;
		}
		
		statFs = new StatFs("/data/app");
		blockSize = statFs.getBlockSize();
		availableSize = statFs.getAvailableBlocks() * blockSize;
		if (availableSize >= lTotalsize + lBuffer)
		{
			blEnoughStorageSize = true;
		}
		
		if (blEnoughCacheSize && blEnoughStorageSize)
		{
			return true;
		}else
		{
			PackageHandler objHandler = PackageHandler.GetInstance(this);
			objHandler.DownloadFail(iorder,R.string.apk_no_avaliable_size);
			
			Intent intent = new Intent("ACTION_APK_CANCEL_SERVICE");
			intent.putExtra("EXTRA_INDEX", iorder);
			intent.putExtra("EXTRA_APK_ID", strFileID);
			intent.putExtra("EXTRA_APK_SIZE", lTotalsize);
			intent.putExtra("EXTRA_APK_LABEL", APKlabel);
			intent.putExtra("REASON_NETWORKERROR",true);
			sendBroadcast(intent);
			return false;
		}
	}
	/**
	 * Pauses the download first, then reacts according to status. At 5, the user is told and the
	 * service stops. At 7 or 13, only the notification is cleared and the service stops. Any other
	 * status changes nothing.
	 */
	private void handleMediaUnmouned()
	{
		
		this.PauseDownload();
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleMediaUnmouned() status: " + this.m_utils.status2String( status ) );
		
		// 5: downloading in progress
		if( status == 5 )
		{
			this.mNotificationManager = ( NotificationManager )this.getSystemService( Context.NOTIFICATION_SERVICE );
			this.mNotificationManager.cancel( 1 );
			
			
			if( this.m_utils.isOTAActivityAlive( this ) == false )
			{
				Intent objIntent = new Intent(this, OTAActivity.class);
				objIntent.putExtra("EXTRA_ACTION", "ACTION_REMOVE_SD_CARD_ACTIVITY");
		    	// A service has no activity task of its own, so the activity must be started with
		    	// FLAG_ACTIVITY_NEW_TASK.
		    	objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	this.startActivity(objIntent);
			}else
			{
				Intent intent = new Intent( "ACTION_REMOVE_SD_CARD_ACTIVITY" );
		    	this.sendBroadcast(intent);
			}
			this.m_utils.writeCheckResultPref( R.string.msg_remove_sd_card_short);
			this.stopService();
		}else if (status == 7
			   || status == 13)
		{
			
			this.mNotificationManager = ( NotificationManager )this.getSystemService( Context.NOTIFICATION_SERVICE );
			this.mNotificationManager.cancel( 1 );
			
			this.stopService();
		}else 
		{
			Log.i( "OTAUpdate", "[OTAService] status is NOT STATUS_DOWNLOADING_PROGRESS, DO NOTHING" );
		}
	}
	
	/**
	 * Checks run in order: storage present, room through SD, battery. Only when all pass does it
	 * start the update without downloading.
	 */
	private void handleActionReadyforInstall()
	{
		// Status 11 is set before any check, and it stays set even when a check below fails.
		this.setStatus( 11 );
    	SharedPreferences mInforSharePref = this.getSharedPreferences( "File", 0 );
    	
    	if( this.m_utils.hasExternalStorage( true, true, mInforSharePref.getLong( "filesize", 0 ) ) == false )
    	{
    		if( this.m_utils.isOTAActivityAlive( this ) == false )
			{
				Intent objIntent = new Intent(this, OTAActivity.class);
				objIntent.putExtra("EXTRA_ACTION", "ACTION_NO_SD_CARD_ACTIVITY");
		    	objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	this.startActivity(objIntent);
			}else
			{
				Intent intent = new Intent( "ACTION_NO_SD_CARD_ACTIVITY");
		    	this.sendBroadcast(intent);
			}
    		this.m_utils.writeCheckResultPref( R.string.msg_no_sd_card_short);
    	}else if( this.m_utils.hasEnoughAvailableSizeThrouSD() == false )
    	{
    		if( this.m_utils.isOTAActivityAlive( this ) == false )
			{
				Intent objIntent = new Intent(this, OTAActivity.class);
				objIntent.putExtra("EXTRA_ACTION", "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
				objIntent.putExtra("EXTRA_TOTALSIZE", mInforSharePref.getLong( "filesize", 0));
				objIntent.putExtra("ThroughSD",true);
		    	objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    	this.startActivity(objIntent);
			}else
			{
				Intent intent = new Intent( "ACTION_NO_ENOUGH_INSTALL_SIZE_ACTIVITY");
				intent.putExtra("EXTRA_TOTALSIZE",mInforSharePref.getLong( "filesize", 0) );
				intent.putExtra("ThroughSD",true);
		    	this.sendBroadcast(intent);
			}
    		this.m_utils.writeCheckResultPref( R.string.msg_no_available_size_card_short);
    	}else if( this.mBatteryLevel < this.mBatteryMin )
    	{
    		// A level of 0 means no battery reading has arrived yet, not an empty battery.
    		if( this.mBatteryLevel == 0 )
    		{
    			 // battery level not known yet: wait up to 30 seconds for it
    			 Thread checkbatterylevelThread = new Thread( new Runnable()
    		        {
    		        	
    		        	@Override
    		        	public void run()
    		        	{
    		        		// The loop polls every 3 seconds, at most 10 times. The first check
    		        		// comes only after the first sleep. An interruption is swallowed and
    		        		// the loop goes on.
    		        		for (int i=0; i<10; i++)
    		        		{
    		        			try 
    		        			{
    		        				Thread.sleep(3000);
    		        				if (mBatteryLevel != 0)
    		        				{
    		        					break;
    		        				}
    		        			} catch (Exception e) {
    		        				//nothing
    		        			}
    		        		}
    		        		 // A level still 0 after the wait is below 35, so it is treated as a
    		        		 // low battery.
    		        		 if( mBatteryLevel < mBatteryMin )
    		        		 {
    		     				Log.d("OTAUpdate", "mBatteryLevel:"+String.valueOf(mBatteryLevel));
    		     				if( m_utils.isOTAActivityAlive( OTAService.this) )
    		     				{
    		     					
    								Intent intent = new Intent( "ACTION_BATTERY_TOO_LOW_ACTIVITY" );
    								intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
    			        			intent.putExtra("triggerbyCheckUpdatezip", true);
    								OTAService.this.sendBroadcast(intent);
    		     				}else
    		     				{
    								Intent intent = new Intent( OTAService.this, OTAActivity.class);
    				        		intent.putExtra("EXTRA_ACTION", "ACTION_BATTERY_TOO_LOW_ACTIVITY");
    		        				intent.putExtra("triggerbyCheckUpdatezip", true);
    				            	intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
    				            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				            	OTAService.this.startActivity(intent);
    		     				}
    		        		 }else
    		        		 {
    		        			 Log.d("OTAUpdate", "ActiveUpdateWithoutdownload in special situation");
    		        			 if(RecoveryControl.ActiveUpdateWithoutdownload(OTAService.this)==true)
    		        		     {
    		        				 Log.d("OTAUpdate", "Ending success");
    		        		     }
    		        		 }
    					}
		            	     
    	        });
    	      	checkbatterylevelThread.start();
    		}else
    		{
    			Log.d("OTAUpdate", "mBatteryLevel:"+String.valueOf(mBatteryLevel));
				if( m_utils.isOTAActivityAlive( this) )
				{
					Intent intent = new Intent( "ACTION_BATTERY_TOO_LOW_ACTIVITY" );
					intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
        			intent.putExtra("triggerbyCheckUpdatezip", true);
					this.sendBroadcast(intent);
				}else
				{
					Intent intent = new Intent( this, OTAActivity.class);
	        		intent.putExtra("EXTRA_ACTION", "ACTION_BATTERY_TOO_LOW_ACTIVITY");
    				intent.putExtra("triggerbyCheckUpdatezip", true);
	            	intent.putExtra("EXTRA_BATTERY_LEVEL", mBatteryLevel);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	this.startActivity(intent);
				}
    		}
    	}else 
    	{
    		Log.d("OTAUpdate", "ActiveUpdateWithoutdownload");
    		if(RecoveryControl.ActiveUpdateWithoutdownload(this)==true)
    		{
    			Log.d("OTAUpdate", "Ending success");
    		}
    	}
	}
	/**
	 * Only status 5 can be paused. It moves to 7, and the notification icon shows the
	 * finished-download image.
	 */
	private void handlePauseDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handlePauseDownload() status: " + this.m_utils.status2String( status ) );
		
		if( status == 5 )
		{
			this.setStatus( 7 );
			this.syncStatus();
			
			// update the icon
			this.expandedView.setImageViewResource( R.id.appIcon, R.drawable.stat_sys_download_done );
			this.n.contentView = this.expandedView;
			this.n.icon = R.drawable.stat_sys_download_done;
			
			if( this.mNotificationManager != null )
			{
				this.mNotificationManager.notify( 1, n );
			}
			
			this.m_utils.writeCheckResultPref( R.string.pause);
						
			this.PauseDownload();
		}else
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_DOWNLOADING_PROGRESS, DO NOT pause download" );
		}
	}
	/**
	 * At status 5 it moves to 13. At status 15 (APK download) it moves to 16, and PackageHandler
	 * pauses the current item.
	 */
	private void handleNetworkPauseDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleNetworkPauseDownload() status: " + this.m_utils.status2String( status ) );
		
		if( status == 5 )
		{
			this.setStatus( 13 );
			this.syncStatus();
			
			Intent intentDismiss = new Intent( "ACTION_DISMISS_DOWNLOADING_DIALOG_ACTIVITY" );
			this.sendBroadcast(intentDismiss);
			this.ThreadSleep();
			
			// update the icon
			this.expandedView.setImageViewResource( R.id.appIcon, R.drawable.stat_sys_download_done );
			this.n.contentView = this.expandedView;
			this.n.icon = R.drawable.stat_sys_download_done;
			
			if( this.mNotificationManager != null )
			{
				this.mNotificationManager.notify( 1, n );
			}
			
			
			this.m_utils.writeCheckResultPref( R.string.pause);
						
			this.PauseDownload();
			
			Toast.makeText( this, R.string.network_not_match_short, Toast.LENGTH_LONG ).show();
		}else if (status == 15)
		{
			Log.d( "OTAUpdate", "network pause downloadapk" );
			//To change status from downloading APK to network-paused APK download
			this.setStatus( 16 );
			this.syncStatus();
			
			PackageHandler objHandler = PackageHandler.GetInstance(this);
			objHandler.PauseDownload(PackageHandler.m_iCurrent);
			this.PauseDownload();
			
			Toast.makeText( this, R.string.network_not_match_short, Toast.LENGTH_LONG ).show();
		}
		else
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_DOWNLOADING_PROGRESS, DO NOT pause download" );
		}
	}
	/**
	 * Resuming is allowed from 7, 0 or 13. The download is restarted through the
	 * ACTION_CHECKING_SERVICE broadcast.
	 */
	private void handleResumeDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleResumeDownload() status: " + this.m_utils.status2String( status ) );
		
		if (status == 7 ||
				status == 0 ||
				status == 13)
		{
			Intent intent = new Intent( "ACTION_CHECKING_SERVICE" );
			// Both background senders are reported as SENDER_CHECK_BACKGROUND. Every other sender
			// is reported as SENDER_PROGRESS_DIALOG.
			if( (this.getSender().compareTo( "SENDER_CHECK_BACKGROUND" ) == 0) || (this.getSender().compareTo( "SENDER_CHECK_FROM_SERVER")==0))
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_CHECK_BACKGROUND" );
			}else
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_PROGRESS_DIALOG" );
			}
			
			this.sendBroadcast( intent );
						
			this.ThreadSleep();
		}else
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_PAUSE_DOWNLOAD, DO NOT resume download" );
		}
	}
	/**
	 * At 13 the firmware download is restarted by broadcast with EXTRA_RESUME. At 16 it moves to
	 * 17, and every busy APK entry resumes from its partial file.
	 */
	private void handleNetworkResumeDownload()
	{
		int status = this.getStatus();
		Log.d( "OTAUpdate", "[OTAService] handleNetworkResumeDownload() status: " + this.m_utils.status2String( status ) );
		
		if (status == 13 )
		{
			Intent intent = new Intent( "ACTION_CHECKING_SERVICE" );
			intent.putExtra("EXTRA_RESUME", true);
			if( (this.getSender().compareTo( "SENDER_CHECK_BACKGROUND" ) == 0) || (this.getSender().compareTo( "SENDER_CHECK_FROM_SERVER")==0))
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_CHECK_BACKGROUND" );
			}else
			{
				intent.putExtra( "EXTRA_SENDER", "SENDER_PROGRESS_DIALOG" );
			}
			
			this.sendBroadcast( intent );
						
			this.ThreadSleep();
		}else if (status == 16 )
		{
			this.setStatus( 17 );
			this.syncStatus();
			
			long loffset = 0;
			String strFileID = "";
			String strAPKlabel = "";
			int iorder = 0;
			long lTotalsize = 0;
			// The lock on the static list is held for the whole scan. The download threads are
			// only started inside it, and they run after it is released.
			synchronized(APKWorkStatus)
			{
				for (int i = 0; i < APKWorkStatus.size(); i++)
				{
					DictionaryEntry[] temparray = APKWorkStatus.get(i);
					for (int j = 0; j <temparray.length; j++)
					{
						if (((String)temparray[j].GetKey()).equals("PARAMETER_STATUS"))
						{
							if (temparray[j].GetValue().equals("BUSY") == true)
							{
								// The scan starts at index 1, so index 0 is never read as a
								// parameter. A key missing here keeps the value from an earlier
								// busy entry, or the initial default.
								for (int k = 1; k < temparray.length; k++)
								{
									if(((String)temparray[k].GetKey()).equals("PARAMETER_RESOURCEID"))
									{
										strFileID = temparray[k].GetValue().toString();
									}else if(((String)temparray[k].GetKey()).equals("PARAMETER_APKLABEL"))
									{
										strAPKlabel = temparray[k].GetValue().toString();
									}else if(((String)temparray[k].GetKey()).equals("PARAMETER_ORDER"))
									{
										// A non-numeric order or total size throws
										// NumberFormatException while the APKWorkStatus lock is
										// held.
										iorder = Integer.valueOf(temparray[k].GetValue().toString());
									}else if(((String)temparray[k].GetKey()).equals("PARAMETER_TOTALSIZE"))
									{
										lTotalsize = Long.valueOf(temparray[k].GetValue().toString());
									}
								}
								
								String strFileName = "/cache/upgrade.apk";
								String[] temp = strFileName.split("upgrade");
								// The name is built around "upgrade": "/cache/upgrade.apk" splits
								// into "/cache/" and ".apk", so an entry whose value at index 1 is
								// "3" gives "/cache/upgrade3.apk". It relies on index 1 holding
								// the file's identifier.
								strFileName = temp[0] + "upgrade" + temparray[1].GetValue().toString() + temp[1];
								
								File objFile = new File(strFileName);
								if (objFile.exists())
								{
									// The length of the partial file becomes the resume offset, so
									// the download continues after the bytes already in /cache.
									// With no file, the offset stays 0.
									loffset = objFile.length();
								}
								// Copies are taken for the anonymous Runnable. Each busy entry
								// gets its own thread with its own values.
								String FstrFileID = strFileID;
								long Floffset = loffset;
								int Fiorder = iorder;
								String FstrAPKlabel = strAPKlabel;
								long FlTotalsize = lTotalsize;
								
								Thread checknetworktypeThread = new Thread(new Runnable()
								{
									
									@Override
									public void run()
									{
										RemoteFileControl fileControlforlogin = RemoteFileControl.GetDownloadApkInstance(OTAService.this);
										// The space check runs first. On failure it reports the
										// error and broadcasts a cancel itself, so no download or
										// network check follows.
										if(HaveEnoughSizeforAPKInstall(FstrFileID,Fiorder,FstrAPKlabel,FlTotalsize))
										{
											if(checkNetworkStatusforAPKdownload(FstrFileID, Floffset, Fiorder, FstrAPKlabel, FlTotalsize, true))
											{
												fileControlforlogin.DownloadAPK(FstrFileID, Floffset, Fiorder, FstrAPKlabel,FlTotalsize);
											}
										}
									}
								});
								
								checknetworktypeThread.start();
								
							}
						}
					}
				}
			}
				
		}else 
		{
			Log.w( "OTAUpdate", "[OTAService] Status is NOT STATUS_NETWORK_PAUSE_DOWNLOAD, DO NOT resume download" );
		}
	}
	/**
	 * Tells the activity the current status through ACTION_SYNC_STATUS_ACTIVITY.
	 */
	private void syncStatus()
	{
		Log.d( "OTAUpdate", "[OTAService] syncStatus(): " + this.m_utils.status2String( this.getStatus() ) );
		
		Intent intent = new Intent( "ACTION_SYNC_STATUS_ACTIVITY" );
    	{
			int status = this.getStatus();
			intent.putExtra( "EXTRA_STATUS", status );
		}
    	this.sendBroadcast( intent );	
	}
	private void handleDownloadProgressService(boolean blStartDownload)
	{
		
		// When the activity is already alive, nothing is sent from here.
		if( this.m_utils.isOTAActivityAlive( this ) == false )
		{
			Intent objIntent = new Intent(this, OTAActivity.class);
			objIntent.putExtra("EXTRA_ACTION", "ACTION_DOWNLOADING_PROGRESS_ACTIVITY");
			objIntent.putExtra( "EXTRA_PROGRESS", this.currentProgress );
	    	objIntent.putExtra( "EXTRA_TOTALSIZE", this.totalFileSize );
	    		
	    	int status = this.getStatus();
	    	objIntent.putExtra( "EXTRA_STATUS", status );
    	    objIntent.putExtra( "EXTRA_START_DOWNLOAD", blStartDownload );
    	    objIntent.putExtra( "EXTRA_SENDER", this.getSender() );
    	    objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	this.startActivity(objIntent);
	    }
	}
	private void dataFeeWarning()
	{
		NetworkInfo objCurrent = this.getNetworkType();
		if( objCurrent != null )
		{	
			Log.d( "OTAUpdate", "[OTAService] dataFeeWarning(): network type: " + objCurrent.getType() );
			
			// Both branches send the same broadcast, so only a null NetworkInfo changes the
			// outcome.
			if( objCurrent.getType() != ConnectivityManager.TYPE_WIFI )
			{
				Intent intent = new Intent( "ACTION_START_DOWNLOAD_SERVICE" );
            	this.sendBroadcast( intent );
			}else  // wifi
			{
				Intent intent = new Intent( "ACTION_START_DOWNLOAD_SERVICE" );
            	this.sendBroadcast( intent );
			}
    	}else
    	{
    		Log.d( "OTAUpdate", "[OTAService] dataFeeWarning(): network type: unknown" );

    		// Background checks show no UI here. The result is still written and the service still
    		// stops.
    		if( this.getSender().equals(  "SENDER_CHECK_BACKGROUND" ) ||
    			this.getSender().equals(  "SENDER_CHECK_FROM_SERVER") )
    		{
    		}else
    		{
	    		// activity is not alive, so start it to inform the user; otherwise notify it by broadcast
	    		if (this.m_utils.isOTAActivityAlive( this ) == false )
	    		{
	    			Intent objIntent = new Intent( this, OTAActivity.class );
	    			objIntent.putExtra( "EXTRA_ACTION", "ACTION_UNABLE_TO_CONNECT_ACTIVITY" );
	    	    	objIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    	    	this.startActivity( objIntent );
      			}else 
      			{
      				Intent intent = new Intent( "ACTION_UNABLE_TO_CONNECT_ACTIVITY" );
  					this.sendBroadcast( intent );
      			}
    		}
    		
			this.m_utils.writeCheckResultPref(R.string.msg_unable_to_connect_short);
			this.stopService();
    	}
	}
	/**
	 * Marks the download incomplete, sets status 5 and replaces any running download thread before
	 * building the notification.
	 */
	private void afterStartDownload( Intent intent )
	{
    	Bundle objInput = intent.getExtras();
    	this.m_utils.writeSharedPref( "KEY_DOWNLOADED_COMPLETE", false );
    	
    	this.setStatus( 5 );
       	this.syncStatus();
       	
       	//////////////////////////////////////////////////////////////////
    	// change to the progressbar style

       	// for custom notification
       	this.expandedView  = new RemoteViews( "com.melrolia.OTAUpdate", R.layout.status_bar_ongoing_event_progress_bar );
       	this.n = new Notification();
    	
    	//////////////////////////////////////////////////////////////////
    
		this.RemoveStatusInterface( this );
		
		// m_thread is static, so a download started by an earlier service instance is also stopped
		// here.
		if( m_thread != null )
    	{
    		m_thread.StopDownload();
    		m_thread.interrupt();
    		// Thread.stop() is called only below API level 14. From 14 on, the thread is only
    		// asked to stop and is interrupted.
    		if( Build.VERSION.SDK_INT < 14 )
    		{
    			m_thread.stop();
    		}
    		m_thread = null; //clean up
    	}
    	 m_thread = DownloadThread.GetInstance( objInput.getString( "SERVER_TYPE" ) );
         m_thread.SetStatusInterface( m_aryDownloadStatus );
         m_thread.SetContext( this );
         m_thread.SetWebService( objInput.getString( "URL" ), objInput.getString( "SESSION" ) );
         m_thread.Download( objInput.getBoolean( "ISDELTA" ), 
        					objInput.getString( "ID" ), 
        					objInput.getLong( "OFFSET" ),
        					objInput.getString( "FILENAME" ) );
         
         // Paired with the removal above, so the service is registered for status callbacks again
         // only after the new thread has started.
         this.AddStatusInterface( this );
         
    	// Status Bar
         this.initStatusBar();
	}
	/**
	 * Starts an APK download only for an ID listed in APKWorkStatus, replacing any running APK
	 * thread.
	 */
	private void afterStartDownloadAPK( Intent intent )
	{
		Bundle objInput = intent.getExtras();
		boolean blInAPKWorkStatus = false;
		// The list is read under its own lock, as in handleNetworkResumeDownload.
		synchronized(APKWorkStatus  )
		{
			for (int i = 0; i < APKWorkStatus.size(); i++)
			{
				DictionaryEntry[] aryCheckArray = APKWorkStatus.get(i);
			
				for (int k = 0; k <aryCheckArray.length; k++)
				{
					if(((String)aryCheckArray[k].GetKey()).equals("PARAMETER_RESOURCEID"))
					{
						if (aryCheckArray[k].GetValue().toString().equals(objInput.getString("ID")))
						{
							blInAPKWorkStatus = true;
						}
					}
				}
			}
		}
		// The start request is ignored unless its ID is already listed in APKWorkStatus. In that
		// case the status stays unchanged.
		if (blInAPKWorkStatus == false)
		{
			Log.d( "OTAUpdate", "[OTAService] afterStartDownloadAPK is false" );
			return;
		}
    	this.m_utils.writeSharedPref( "KEY_DOWNLOADED_COMPLETE", false );
		//////////////////////////////////////////////////////////////////
    	// change to the progressbar style
    	
    	// for custom notification
    	this.expandedView  = new RemoteViews( "com.melrolia.OTAUpdate", R.layout.status_bar_ongoing_event_progress_bar );
    	this.n = new Notification();

		this.RemoveStatusInterfaceforAPK( this );
		this.RemoveStatusInterfaceforAPK( PackageHandler.GetInstance(this) );
		
		// A running APK thread is stopped before a new one is created, so only one APK download
		// runs through this field.
		if( m_APKthread != null )
    	{
    		m_APKthread.StopDownload();
    		m_APKthread.interrupt();
    		if( Build.VERSION.SDK_INT < 14 )
    		{
    			m_APKthread.stop();
    		}
    		m_APKthread = null; //clean up
    	}
		this.AddStatusInterfaceforAPK(PackageHandler.GetInstance(this));
        	
    	// The network type in use at start is recorded in the static field. It is -1 when there is
    	// no active network.
    	NetworkInfo objCurrent = this.getNetworkType();
    	if( objCurrent != null )
    	{
    		OTAService.m_iUsedNetworkType = objCurrent.getType();
    	}else
    	{
    		OTAService.m_iUsedNetworkType = -1;
    	}
    	 m_APKthread = new DownloadAPKThread();
    	 m_APKthread.SetStatusInterface( m_aryDownloadStatus );
         m_APKthread.SetContext( this );
         m_APKthread.SetWebService( objInput.getString( "URL" ), objInput.getString( "SESSION" ) );
         m_APKthread.Download( objInput.getString( "ID" ), 
        		               objInput.getLong( "OFFSET" ),
        		               objInput.getInt("order"),
        		               objInput.getString("APKlabel"),
        		               objInput.getLong("totalsize") );
         // Status 15 is set only after the APK thread has been handed its work.
         this.setStatus( 15 );
  		 this.syncStatus();
	}
}
