package com.melrolia.OTAUpdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OTAService extends Service implements IDownloadStatus
{
    private static PhoneStateListener mPhoneStateListener = null;
    private static int m_iUsedNetworkType = -1;
    private IAutorun service = null;

    private synchronized PhoneStateListener GetPhoneStateListener()
    {
        if ( mPhoneStateListener == null )
        {
    		mPhoneStateListener = new PhoneStateListener()
    		{
    			// Starts at -1 so the first callback always passes; afterwards only real state
    			// changes are handled, and repeated reports of the same state are ignored.
    			int oldDataState = -1;
    			@Override
    			public synchronized void onDataConnectionStateChanged(int dataState, int networkType)
    			{
    				if ( oldDataState != dataState )
    				{
    					Log.i("OTAUpdate","onDataConnectionStateChanged() dataState=" + dataState2String(dataState) + ",networkType=" + networkType );
    					oldDataState = dataState;
    					switch (dataState)
    					{
    						// Covers every state except DATA_CONNECTED (disconnected, connecting,
    						// suspended, unknown). The pause is only broadcast while the download
    						// is using mobile data.
    						default:
        						if ( m_iUsedNetworkType != ConnectivityManager.TYPE_MOBILE )
        						{
        							Log.i("OTAUpdate","onDataConnectionStateChanged() ignore");
        							break;
        						}
    							Intent i1 = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
    							sendBroadcast(i1);
    							// Blocks the callback thread for one second; an interrupt is
    							// swallowed, so that sleep just ends early.
    							ThreadSleep();
    							break;
    						case TelephonyManager.DATA_CONNECTED:
    							// Waits two seconds for the connection to settle, then polls up to
    							// five more times, one second apart.
    							ThreadSleep();
    							ThreadSleep();
    				            int iRetry = 5;
    				        	while(!checkIfNetworkConnected() && iRetry>0)
    				        	{
    				        		iRetry--;
    				        		ThreadSleep();
    				        	}
    				        	// Ending with iRetry at 0 is treated as "no connection", even if
    				        	// the final check had succeeded.
    				        	if(iRetry == 0)
    				        	{
    				        		Log.i("OTAUpdate","onDataConnectionStateChanged() !checkIfNetworkConnected()");
    				        		break;
    				        	}
    				        	NetworkInfo objCurrent = getNetworkType();
    				        	if( objCurrent == null )
    				        	{
    				        		ThreadSleep();
    				        		objCurrent = getNetworkType();
        				        	if( objCurrent == null )
        				        	{
        				        		Log.i("OTAUpdate","onDataConnectionStateChanged() objCurrent == null");
        				        		break;
        				        	}
    				        	}
    				        	// If the active network differs from the one the download is using
    				        	// and the status is 5, the download is paused. The three second
    				        	// wait lets that pause land before the connected broadcast goes
    				        	// out.
    				        	if ( m_iUsedNetworkType != objCurrent.getType() && getStatus() == 5 )
    				        	{
    				        		Intent intent = new Intent("ACTION_NETWORK_PAUSE_DOWNLOAD_SERVICE");
					    			sendBroadcast( intent );
					    			try 
	            					{
										Thread.sleep(3000);
									} 
					    			catch (InterruptedException e)
									{
										e.printStackTrace();
									}
    				        	}
								if ( isNetworkMatch() )
								{
									Log.i("OTAUpdate","[OTAService] onDataConnectionStateChanged() ACTION_NETWORK_CONNECTED_SERVICE");
									Intent i2 = new Intent("ACTION_NETWORK_CONNECTED_SERVICE");
									// Always reports TYPE_MOBILE, because this listener only hears
									// about mobile data state.
									i2.putExtra("EXTRA_NETWORK_TYPE", ConnectivityManager.TYPE_MOBILE);
									sendBroadcast(i2);
								}
        						else
        							Log.i("OTAUpdate","onDataConnectionStateChanged() !isNetworkMatch()");
    							break;
    					}
    				}
    			}
    		};
    	}
		return mPhoneStateListener;    	
    }

	/**
	 * Used only for logging; any value not listed stays "UNKNOWN".
	 */
	private String dataState2String(int dataState)
	{
		String strDataState = "UNKNOWN";
		switch( dataState )
		{
			case TelephonyManager.DATA_DISCONNECTED:
				strDataState = "DISCONNECTED";
				break;
			case TelephonyManager.DATA_CONNECTING:
				strDataState = "CONNECTING";
				break;
			case TelephonyManager.DATA_CONNECTED:
				strDataState = "CONNECTED";
				break;
			case TelephonyManager.DATA_SUSPENDED:
				strDataState = "SUSPENDED";
				break;
			case TelephonyManager.DATA_UNKNOWN:
				strDataState = "UNKNOWN";
				break;
		}
		return strDataState;
	}    
    
    private void ThreadSleep()
    {
		try
		{
			Thread.sleep(1 * 1000);
		}catch (InterruptedException e)
		{
			e.printStackTrace();
		}    	
    }

	/**
	 * Asks each IAutorun service in turn. wait() releases the svcConn lock for at most two seconds
	 * while the bind completes. A service that does not bind in time is skipped and does not count
	 * as a failure. Only an explicit false result aborts the loop, and services after it are never
	 * asked.
	 */
	private boolean APKPreImageUpgrade()
	{
		synchronized(svcConn) {
			Log.d("OTAUpdate","APKPreImageUpgrade() start");
			Intent intent = new Intent("com.melrolia.OTAUpdate.intent.IAutorun");
			
			PackageManager objPM = getPackageManager();
			List<ResolveInfo> aryInfo = objPM.queryIntentServices(intent, PackageManager.GET_META_DATA);
			for(int i = 0;i < aryInfo.size();i++)
			{
				ServiceInfo objInfo = aryInfo.get(i).serviceInfo;
				intent.setClassName(objInfo.packageName, objInfo.name);
				// Cleared before each bind so a reference left by the previous service is never
				// mistaken for this one.
				service = null;
				getApplicationContext().bindService(intent, svcConn, Context.BIND_AUTO_CREATE);
				try 
				{
					svcConn.wait(2000);
					if ( service != null )
					{
						if (!service.PreImageUpgrade() )
						{
							Log.e("OTAUpdate",objInfo.applicationInfo.loadLabel(objPM)+"PreImageUpgrade() fail");
							getApplicationContext().unbindService(svcConn);
							return false;
						}
					}
					else
					{
						Log.d("OTAUpdate","Bind IAutorun service fail");
						// continue skips the unbindService call below.
						continue;
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				getApplicationContext().unbindService(svcConn);
			}
		}		
		Log.d("OTAUpdate","APKPreImageUpgrade() success");	
		return true;
	}

    /**
     * The broadcast goes out before any service is asked. PostImageUpgrade results are only logged
     * and never stop the loop.
     */
    private void APKPostImageUpgrade()
    {
    	//broadcast to other apk to inform "Upgrade Complete"
          Intent intent = new Intent("com.melrolia.OTAUpdate.intent.UpgradeComplete");
          sendBroadcast(intent);
          Log.d("OTAUpdate","SendBroadcast: com.melrolia.OTAUpdate.intent.UpgradeComplete");    	
    	
		synchronized(svcConn) 
		{
			Intent intent1 = new Intent("com.melrolia.OTAUpdate.intent.IAutorun");
			
			PackageManager objPM = getPackageManager();
			List<ResolveInfo> aryInfo = objPM.queryIntentServices(intent1, PackageManager.GET_META_DATA);
			Log.d("OTAUpdate","The count of APK having IAutorun service:" + String.valueOf(aryInfo.size()));
			for(int i = 0;i < aryInfo.size();i++)
			{
				ServiceInfo objInfo = aryInfo.get(i).serviceInfo;
				intent1.setClassName(objInfo.packageName, objInfo.name);
				service = null;
				getApplicationContext().bindService(intent1, svcConn, Context.BIND_AUTO_CREATE);
				try 
				{
					svcConn.wait(2000);
					if ( service != null )
					{
						boolean blPostImageUpgrade = service.PostImageUpgrade();
						Log.d("OTAUpdate",objInfo.applicationInfo.loadLabel(objPM)+",PostImageUpgrade Result:"+String.valueOf(blPostImageUpgrade));
					}
					else
					{
						Log.d("OTAUpdate","Bind IAutorun service fail");
						continue;
					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				getApplicationContext().unbindService(svcConn);
			}
		}
	}
	
	private void handlebeforeAPKDetailActivity(Intent orgIntent,String strIntentType,String strPackageName,String strAPKTitle)
	{
		RemoveAPKNextCheckTime(strPackageName);
		int iForceInstall = -1;
		ArrayList<DictionaryEntry<String,Object>[]> APKFromBroadcastArray = PackageHandler.DeserializeAPKFromBroadcastArray(this);
		// The key is lowercase "packagename", unlike "packageName" in the APK info. Readers of
		// this list must use this spelling. No duplicate check is made, so repeated calls append
		// repeated entries.
		DictionaryEntry<String,Object>[] SingleAPK = (DictionaryEntry<String, Object>[]) new DictionaryEntry[1];
		SingleAPK[0] = new DictionaryEntry<String, Object>();
		SingleAPK[0].SetKey("packagename");
		SingleAPK[0].SetValue(strPackageName);
		APKFromBroadcastArray.add(SingleAPK);
		PackageHandler.SerializeAPKFromBroadcastArray(this, APKFromBroadcastArray);			    			
		
		ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfoDetail = PackageHandler.DeserializeAPKInfo(this);				
		String strID = "";
		long lTotalSize = 0;
		double dSize = 0;
		String strVersion = "";
		String strDescription = "";
		String strChangeLog = "";
		String strAction = "";
		String strInfo = "";
		String strAPKStatus = "ITEM_STATUS_INFO";
		int iscreenshotcount = 0;
		int iAPKIndex = -1;
		// If several entries share the package name, the last one sets iAPKIndex, and its fields
		// overwrite earlier values.
		for ( int i= 0;i < lsAPKInfoDetail.size();i++ )
		{
			DictionaryEntry<String,Object>[] objUpdate = lsAPKInfoDetail.get(i);
			for( int j= 0;j< objUpdate.length;j++ )
			{
				if ( objUpdate[j].GetKey().equals("packageName") )
				{
					if( strPackageName.equals(objUpdate[j].GetValue().toString()) )
					{
						iAPKIndex = i;
						for( int k= 0;k< objUpdate.length;k++ )
						{
							if( objUpdate[k].GetKey().equals("bodyLength") )
							{
								lTotalSize = Long.valueOf(objUpdate[k].GetValue().toString());
								// Bytes to MiB, e.g. 3145728 -> 3.0.
								dSize = (double)(lTotalSize/1024.0/1024.0);
							}
							else if( objUpdate[k].GetKey().equals("ResourceID") )
							{
								strID = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("packageVersion") )
							{
								int iVerson = Integer.valueOf(objUpdate[k].GetValue().toString());
								// versionName wins whatever the key order: it always overwrites,
								// and the numeric code is only used while no name has been seen.
								if ( strVersion.equals(""))
								{
									strVersion = Integer.toString(iVerson);
								}
							}
							else if( objUpdate[k].GetKey().equals("versionName") )
							{
								strVersion = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("description") )
							{
								strDescription = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("FORCE_INSTALL") )
							{
								if ( objUpdate[k].GetValue() != null )
								{
									try
									{
										iForceInstall = Integer.valueOf(objUpdate[k].GetValue().toString());										
									}catch(Exception e)
									{
										
									}
								}
								// A missing, unparsable or non-positive value becomes 6. Just
								// having the key makes iForceInstall differ from -1, which selects
								// the "recommend" action below.
								if ( iForceInstall <= 0 )
								{
									iForceInstall = 6;
								}																
							}
							else if( objUpdate[k].GetKey().equals("changeLog") )
							{
								strChangeLog = objUpdate[k].GetValue().toString();
							}
							else if( objUpdate[k].GetKey().equals("screenshot") )
							{
								// The stored value is a bracketed count, e.g. "[4]" -> 4. A
								// non-numeric value throws here.
								iscreenshotcount = Integer.valueOf(objUpdate[k].GetValue().toString().replace("[", "").replace("]", "").trim());										
							}								
						}
					}							
				}
			}
		}
		
		String strInstalledVersion = PackageHandler.GetInstalledPackageVersionName(getPackageManager(), strPackageName);
		int iInstalledVersion = PackageHandler.GetInstalledPackageVersionCode(getPackageManager(), strPackageName);
		// Falls back to the version code when the package has no version name.
		if ( strInstalledVersion.equals("") )
		{
			strInstalledVersion = Integer.toString(iInstalledVersion);
		}
		if ( iForceInstall != -1 )
		{
			strAction = getString(R.string.recommend);
		}
		if( !strInstalledVersion.equals("0"))
		{
			String strCurVersion = ", " + getString(R.string.installed_version) + " " + strInstalledVersion;
		}
				
		// Above 1 MB the size is rounded to whole MB, e.g. 2.6 -> "3". Otherwise one decimal is
		// used (0.46 -> "0.5"). If that shows "0", two decimals are used (0.04 -> "0.04").
		if (dSize > 1)
		{
			strInfo = String.valueOf(Math.round(dSize)) + " " + getString(R.string.mbytes);
		}
		else
		{		
			DecimalFormat decimalFormat=new DecimalFormat("#.#");
			String p1=decimalFormat.format(dSize);
			strInfo = p1 + " " + getString(R.string.mbytes);
			if ( p1.equals("0"))
			{
				DecimalFormat decimalFormat2=new DecimalFormat("#.##");
				String p2=decimalFormat2.format(dSize);
				strInfo = p2 + " " + getString(R.string.mbytes);
			}
		}		
		if ( iAPKIndex != -1 )
		{
			Intent intent = new Intent(this,APKDetailActivity.class);
			intent.putExtra("EXTRA_INDEX", iAPKIndex);
			intent.putExtra("EXTRA_APK_ID", strID);
			intent.putExtra("EXTRA_APK_SIZE", String.valueOf(lTotalSize));
			intent.putExtra("EXTRA_APK_LABEL", strAPKTitle);
			intent.putExtra("EXTRA_APK_DESCRIPTION", strDescription);
			intent.putExtra("EXTRA_APK_CHANGELOG", strChangeLog);
			intent.putExtra("EXTRA_APK_INFO", strInfo);
			intent.putExtra("EXTRA_APK_VERSION", strVersion);
			intent.putExtra("EXTRA_APK_SCREENSHOT_COUNT", iscreenshotcount);
			// The key ends with a space; the receiving activity must read it with exactly this
			// string.
			intent.putExtra("EXTRA_APK_ACTION ", strAction);
			// The downloaded APK is stored as /cache/upgrade<ResourceID>.apk
			String APKFilename = "/cache/upgrade.apk";
			String[] temp;
		    final String delimiter = "upgrade";
		    // Splitting "/cache/upgrade.apk" on "upgrade" gives "/cache/" and ".apk". With
		    // ResourceID 42 the result is "/cache/upgrade42.apk".
		    temp = APKFilename.split(delimiter);
		    String strFileName = temp[0]+"upgrade"+strID+temp[1];
			File file = new File(strFileName);
			if (file.exists()) 
			{
				strAPKStatus = "ITEM_STATUS_DOWNLOADED";
				intent.putExtra("EXTRA_APK_RESULT", getText(R.string.downloaded));
		    }
			intent.putExtra("EXTRA_APK_STATUS", strAPKStatus);
			intent.putExtra("ORG_INTENT", orgIntent);
			intent.putExtra("INTENT_TYPE", strIntentType);
			intent.putExtra("PKG_NAME", strPackageName);
			intent.putExtra("FromBroadcast", true);			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);
		}					
		else
		{
			// The package was not found in the cached APK info, so the handler is asked to offer a
			// re-check instead.
			Message status = handler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("Action", "ShowReCheckDialog");
			data.putString("PKG_NAME", strPackageName);
			status.setData(data);
			handler.sendMessage(status);			
		}		
	}
	
	/**
	 * Records the next check time first. If the installed version code is already at least the
	 * cached one, that record is removed again and nothing is shown.
	 */
	private void handleCheckAPPOTAService(Intent intent)
	{
		Log.d("OTAUpdate","handleCheckAPPOTAService() start");

		Bundle b = intent.getExtras();
		String strPackageName = b.getString("PKG_NAME");			
		WriteAPKNextCheckTime(strPackageName);
		Intent orgIntent = (Intent)intent.getParcelableExtra ("ORG_INTENT");
		String strIntentType = b.getString("INTENT_TYPE");
		boolean blShowDialog = b.getBoolean("SHOW_DIALOG", true);		
		int iForceInstall = -1;

		Intent i2 = new Intent(this,OTAService.class);						    	    		
		i2.putExtra("EXTRA_ACTION", "ACTION_BEFORE_APPDETAILACTIVITY_SERVICE");
		i2.putExtra("ORG_INTENT", orgIntent);
		i2.putExtra("PKG_NAME", strPackageName);
		i2.putExtra("INTENT_TYPE", strIntentType);

		ArrayList<DictionaryEntry<String,Object>[]> lsAPKInfo = PackageHandler.DeserializeAPKInfo(this);
		
		// With an empty APK cache, this falls through to the system update notification. That
		// needs a file ID, status 0 and a known required size.
		if ( lsAPKInfo.size() != 0 )
		{
			boolean blAPKhaveUpdate = false;
			for ( int i= 0;i < lsAPKInfo.size();i++ )
			{
				DictionaryEntry<String,Object>[] SingleAPK = lsAPKInfo.get(i);	
				for( int j = 0;j < SingleAPK.length;j++ )
				{
					if ( SingleAPK[j].GetKey().equals("packageName"))
					{
						String strCacheAPKName = SingleAPK[j].GetValue().toString();
						if( strCacheAPKName.equals(strPackageName))
						{
							for( int k = 0;k < SingleAPK.length;k++ )
							{
								String APKParameter = (String) SingleAPK[k].GetKey();
								if( APKParameter.equals("packageVersion"))
								{
									int iAPKversioncode = Integer.parseInt(SingleAPK[k].GetValue().toString());
									PackageManager m_objPM = getPackageManager();
									int iAPKinstalledversioncode = PackageHandler.GetInstalledPackageVersionCode(m_objPM, strPackageName);
									if(iAPKinstalledversioncode >= iAPKversioncode)
									{
										Log.d("OTAUpdate",strPackageName + " version from cache: " + iAPKversioncode);
										Log.d("OTAUpdate",strPackageName + " installed version: " + iAPKinstalledversioncode);
										Log.d("OTAUpdate",strPackageName + " has installed newer version");
										RemoveAPKNextCheckTime(strPackageName);
										return;										
									}
								}
							}
							
							// Also reached when the entry has no packageVersion key, so such
							// entries always count as an update.
							blAPKhaveUpdate = true;
							for( int k = 0;k < SingleAPK.length;k++ )
							{
								String APKParameter = (String) SingleAPK[k].GetKey();
								if( APKParameter.equals("title"))
								{
								}
								else if ( APKParameter.equals("versionName") )
								{
								}
								else if ( APKParameter.equals("ResourceID") )
								{
								}
								else if ( APKParameter.equals("FORCE_INSTALL") )
								{
									if ( SingleAPK[k].GetValue() != null )
									{
										try
										{
											iForceInstall = Integer.valueOf(SingleAPK[k].GetValue().toString());										
										}catch(Exception e)
										{
											
										}
									}
									if ( iForceInstall <= 0 )
									{
										iForceInstall = 6;
									}																
								}
							}
							if ( blShowDialog )
							{
								Message status = handler.obtainMessage();
								Bundle data = new Bundle();
								data.putString("Action", "ShowDialog");
								data.putParcelable("ORG_INTENT", orgIntent);
								data.putString("PKG_NAME", strPackageName);
								data.putString("INTENT_TYPE", strIntentType);
								
								status.setData(data);
								handler.sendMessage(status);							
							}							
							// Only the first matching cache entry is used.
							break;
						}
					}
				}
				if ( blAPKhaveUpdate )
				{
					break;
				}
			}
			Log.d("OTAUpdate",strPackageName + " has update? :"+String.valueOf(blAPKhaveUpdate));						
		}
		else
		{
			int iStatus = getStatus(); 
			RemoteFileControl filecontrol = RemoteFileControl.GetInstance(this);
			String strRequiredSize = filecontrol.GetRequiredSize();
			boolean blEqualunavailable = strRequiredSize.equals(this.getString(R.string.unavailable)) ;
			if ( !filecontrol.GetFileID().equals("") && iStatus == 0 && !blEqualunavailable )
			{
				NotificationManager m_objNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);					
				Notification nc = new Notification();

				nc.icon = R.drawable.stat_sys_ota_newdownload;
				nc.flags = Notification.FLAG_ONLY_ALERT_ONCE;
				
				CharSequence contentTitle = getText(R.string.new_app_name);
				CharSequence contentText = getText(R.string.header_system_update_available);
		    	nc.tickerText = contentText;
				Intent i = new Intent(this,OTAService.class);
		    	i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_SERVICE");
		    	i.putExtra("ID", filecontrol.GetFileID());
				// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
				// refreshes its ID extra. Notification id 3 replaces any earlier one.
				PendingIntent contentIntent = PendingIntent.getService(this, -2, i,PendingIntent.FLAG_UPDATE_CURRENT);
				nc.setLatestEventInfo(this, contentTitle, contentText, contentIntent);				
				m_objNotificationManager.notify(3,nc);
			}
		}		
	}
	
	/**
	 * Removes only the first record for the package and persists the list. When there is no
	 * record, nothing is written.
	 */
	private void RemoveAPKNextCheckTime(String strPackageName)
	{
		ArrayList<DictionaryEntry<String,Object>[]> APKNextCheckTimeList = PackageHandler.DeserializeAPKNextCheckTimeList(this);
		boolean blHaveNextCheckTimeRecord = false;
		for ( int i= 0;i < APKNextCheckTimeList.size();i++ )
		{
			DictionaryEntry<String,Object>[] SingleAPK = APKNextCheckTimeList.get(i);	
			for( int j = 0;j < SingleAPK.length;j++ )
			{
				if ( SingleAPK[j].GetKey().equals("PackageName"))
				{
					String strAPKName = SingleAPK[j].GetValue().toString();
					if( strAPKName.equals(strPackageName))
					{
						// Removal is by array reference. The breaks that follow stop iteration
						// over the list just modified.
						APKNextCheckTimeList.remove(SingleAPK);
						PackageHandler.SerializeAPKNextCheckTimeList(this, APKNextCheckTimeList);
						blHaveNextCheckTimeRecord = true;
						break;
					}
				}
			}
			if ( blHaveNextCheckTimeRecord )
			{
				break;
			}
		}  		
	}	    

}
