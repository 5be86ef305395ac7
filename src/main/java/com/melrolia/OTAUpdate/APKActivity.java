/*
 * Shows the list of downloadable application packages stored by PackageHandler, building one row
 * per stored entry and tracking each row's download and install state through an APKListAdapter.
 * onCreate reads launch extras and registers a broadcast receiver. It then either builds the list
 * at once or, when the stored entries were saved for another locale, first re-queries localized
 * texts on a worker thread, rewrites the stored entries and builds the list afterwards. Row state
 * comes from OTAService's shared APKWorkStatus and InstalledAPKTimeOut collections, the cached
 * package files and the installed package versions. Later progress arrives as broadcasts that the
 * receiver forwards to the adapter by resource ID.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import com.melrolia.OTAUpdate.Services.FileHandlerWebService;
import com.melrolia.OTAUpdate.Services.ParseValue;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class APKActivity extends Activity{
    /**
     * Action names of the progress broadcasts this screen listens for; InitIntentFilter registers
     * every one of them and m_objReceiver dispatches on them.
     */
    public static final String INTENT_EVENT_INIT_INFO = "com.melrolia.OTAUpdate.APK.InitInfo";
    public static final String INTENT_EVENT_WAITING = "com.melrolia.OTAUpdate.APK.Waiting";
    public static final String INTENT_EVENT_DOWNLOADING = "com.melrolia.OTAUpdate.APK.Downloading";
    public static final String INTENT_EVENT_DOWNLOAD_FAIL = "com.melrolia.OTAUpdate.APK.DownloadFail";
    public static final String INTENT_EVENT_INSTALLING = "com.melrolia.OTAUpdate.APK.Installing";
    public static final String INTENT_EVENT_INSTALL_COMPLETE = "com.melrolia.OTAUpdate.APK.InstallComplete";
    public static final String INTENT_EVENT_INIT_DOWNLOAD = "com.melrolia.OTAUpdate.APK.InitDownload";
    public static final String INTENT_EVENT_INSTALL_FAIL = "com.melrolia.OTAUpdate.APK.InstallFail";
    public static final String INTENT_EVENT_REINIT_LIST = "com.melrolia.OTAUpdate.APK.ReInitList";
    public static final String INTENT_EVENT_DOWNLOADED = "com.melrolia.OTAUpdate.APK.Downloaded";
    
    /**
     * Extra keys read from those broadcasts; INTENT_EXTRA_INFO and INTENT_EXTRA_INDEX are also
     * read from the launching intent in onCreate.
     */
    public static final String INTENT_EXTRA_INDEX = "index";
    public static final String INTENT_EXTRA_INFO = "info";
    public static final String INTENT_EXTRA_RESOURCEID = "ResourceID";
    public static final String INTENT_EXTRA_CURRENT = "current";
    public static final String INTENT_EXTRA_TOTAL_SIZE = "total_size";
    public static final String INTENT_EXTRA_RESULT = "result";
    
    private ListView						m_lvAPKList;
    /**
     * When the starting intent has FromBroadcast set, the row at iFromBroadcast_Index shows
     * strFromBroadcast_Info instead of its size text; the -1 default matches no row because list
     * positions start at 0.
     */
    boolean blFromBroadcast = false;
    int iFromBroadcast_Index = -1;
    String strFromBroadcast_Info = "";
    
    /**
     * blLocaleMatch is set by CheckAPKTitleLocale and gates building the list directly;
     * blHaveInitialList and blHaveRefreshService let the first onResume after onCreate skip the
     * list rebuild and service start that onCreate already did.
     */
    boolean blLocaleMatch = true;
    boolean blHaveInitialList = false;
    boolean blHaveRefreshService = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The theme is set before super.onCreate so it takes effect for this window; any failure
    	// leaves the default theme.
    	try{
    	int iTheme = ThemeControl.GetTheme(APKActivity.this);
    	setTheme(iTheme);    	
    	}catch(Exception e){}
        super.onCreate(savedInstanceState);
        Log.d("OTAUpdate", "[APKActivity] onCreate()");
        
        Intent intent = getIntent();
        if (intent != null){
        	
        	Bundle bundle = intent.getExtras();
        	if(bundle != null){
        		blFromBroadcast = bundle.getBoolean("FromBroadcast", false);
        		// Info and index are only read when the launch came with FromBroadcast, so a plain
        		// launch keeps the defaults.
        		if(blFromBroadcast){
	        		strFromBroadcast_Info = bundle.getString(INTENT_EXTRA_INFO);
	        		iFromBroadcast_Index = bundle.getInt(INTENT_EXTRA_INDEX);
        		}
        	}
        }
        
        setContentView(R.layout.apk_main);
        LinearLayout Llayout = (LinearLayout) this.findViewById(R.id.itembar);
		boolean blUseLightTheme = ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(this));
		// The item bar is white under the light theme and takes the other fixed colour otherwise.
		if(blUseLightTheme){
			Llayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		}else{
			Llayout.setBackgroundColor(Color.parseColor("#FF333333"));
		}		
        m_lvAPKList = (ListView) findViewById(R.id.apk_list);
        
        Button btnInstallAll = (Button) findViewById(R.id.install_all);
        btnInstallAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// InstallAll runs off the UI thread; if no adapter has been set yet, for example
				// while localized titles are still being queried, the click does nothing.
				new Thread(new Runnable(){
					@Override
					public void run(){
						APKListAdapter objAdapter = (APKListAdapter) m_lvAPKList.getAdapter();
					if (objAdapter != null){
						objAdapter.InstallAll(APKActivity.this);
				}
			  }
			}).start();
		}
	});
        
        // The receiver is registered before the list exists; until an adapter is set, broadcasts
        // that carry extras are dropped by the null-adapter check in onReceive.
        InitIntentFilter();
        // When stored titles belong to another locale, the list is not built here; the background
        // query started by CheckAPKTitleLocale builds it when it returns.
        CheckAPKTitleLocale();
        if(blLocaleMatch){
	        InitList(false);
	        blHaveInitialList = true;
        }
        
        // The service refresh is requested once here, and blHaveRefreshService stops the following
        // onResume from requesting it again.
        Intent i = new Intent(APKActivity.this, OTAService.class);
        i.putExtra("EXTRA_ACTION", "ACTION_APK_REFRESH_SERVICE");
        startService(i);
        blHaveRefreshService = true;
    }
    
    /**
     * Rebuilds the whole adapter from the stored package entries, one row map per entry, and may
     * finish the activity when nothing is left to show. With blFromInstallSuccess it also
     * renumbers PARAMETER_ORDER in the work queue to match the new row positions.
     */
    private void InitList(boolean blFromInstallSuccess){
    	ArrayList <HashMap <String, Object> > 	aryItemList = new ArrayList <HashMap <String, Object> >();
		ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler.DeserializeAPKInfo(APKActivity.this);
		for (int i = 0; i < lsAPKInfo.size(); i++){
			DictionaryEntry[] objCurrent = lsAPKInfo.get(i);
			HashMap <String, Object> objItem = new HashMap <String, Object>();
			String strID = "";
			String strPackageName = "";
			String strTitle = "";
			long lTotalSize = 0;
			double dSize = 0;
			int iVerson = 0;
			String strVersion = "";
			// -1 means the entry has no FORCE_INSTALL key at all; a present key always ends up
			// positive, which later decides the recommend label.
			int iForceInstall = -1;
			String strDescription = "";
			String strChangeLog = "";
			int iscreenshotcount = 0;
			for (int j = 0; j < objCurrent.length; j++){
				// Keys are matched in whatever order the entry holds them. packageName supplies
				// the title only until a title key is seen, and packageVersion supplies the
				// version text only until versionName is seen, so explicit title and versionName
				// win. Example: packageVersion 12 with no versionName shows 12.
				if (((String)objCurrent[j].GetKey()).equals("bodyLength")){
					lTotalSize = Long.valueOf(objCurrent[j].GetValue().toString());
					// Byte count converted to megabytes, e.g. 3670016 bytes gives 3.5.
					dSize = lTotalSize / 1024.0 / 1024.0;
				}else if (((String)objCurrent[j].GetKey()).equals("ResourceID")){
					strID = objCurrent[j].GetValue().toString();
				}else if (((String)objCurrent[j].GetKey()).equals("packageName")){
					strPackageName = objCurrent[j].GetValue().toString();
					if(strTitle.equals(""))
						strTitle = strPackageName;
				}else if (((String)objCurrent[j].GetKey()).equals("packageVersion")){
					iVerson = Integer.valueOf(objCurrent[j].GetValue().toString());
					if(strVersion.equals(""))
						strVersion = Integer.toString(iVerson);
				}else if (((String)objCurrent[j].GetKey()).equals("title")){
					strTitle = objCurrent[j].GetValue().toString();
				}else if (((String)objCurrent[j].GetKey()).equals("versionName")){
					strVersion = objCurrent[j].GetValue().toString();
				}else if(((String)objCurrent[j].GetKey()).equals("FORCE_INSTALL")){
					if(objCurrent[j].GetValue() != null){
						try{
							iForceInstall = Integer.valueOf(objCurrent[j].GetValue().toString());
						}catch(Exception e){
							
						}
					}				
					// A missing, unparsable, zero or negative FORCE_INSTALL value is replaced by
					// 6.
					if(iForceInstall <= 0){
						iForceInstall = 6;
					}
				}else if(((String)objCurrent[j].GetKey()).equals("description")){
					strDescription = objCurrent[j].GetValue().toString();
				}else if(((String)objCurrent[j].GetKey()).equals("changeLog")){
					strChangeLog = objCurrent[j].GetValue().toString();
				}else if(((String)objCurrent[j].GetKey()).equals("screenshot")){
					// The screenshot value may be wrapped in brackets, e.g. [3] becomes 3;
					// anything else non-numeric throws here.
					String strScreenshotCount = objCurrent[j].GetValue().toString().replace("[", "").replace("]","").trim();
					iscreenshotcount = Integer.valueOf(strScreenshotCount);
				}
			}
			
			// When the installed version name is empty, the installed version code is shown
			// instead.
			String strInstalledVersion = PackageHandler.GetInstalledPackageVersionName(getPackageManager(), strPackageName);
			int iInstalledVersion = PackageHandler.GetInstalledPackageVersionCode(getPackageManager(), strPackageName);
			if (strInstalledVersion.equals(""))
				strInstalledVersion = Integer.toString(iInstalledVersion);

			// A package whose offered version code is not newer than the installed one is listed
			// only while it sits in InstalledAPKTimeOut within 5000 ms of its recorded install
			// time; otherwise the row is skipped by continue.
			if (iInstalledVersion >= iVerson){
				long lInstallTime = 0;
				int iRemoveIndexinTimeOut = 0;
				boolean blInInstalledAPKTimeOut = false;
				// Each InstalledAPKTimeOut entry holds the resource ID at index 0 and the install
				// time in milliseconds at index 1; the loop stops at the first matching ID and
				// remembers its index for removal.
				synchronized (OTAService.InstalledAPKTimeOut) {
					for(int k=0; k < OTAService.InstalledAPKTimeOut.size(); k++){
						DictionaryEntry[] aryTempArray = OTAService.InstalledAPKTimeOut.get(k);
						String strIDinTimeOut = aryTempArray[0].GetValue().toString();
						if(strID.equals(strIDinTimeOut)){
				    		Log.d("OTAUpdate", "[APKActivity] ResourceID: " + strID + " is finded in InstalledAPKTimeOut");
							lInstallTime = Long.valueOf(aryTempArray[1].GetValue().toString());
							iRemoveIndexinTimeOut = k;
							blInInstalledAPKTimeOut = true;
						}else
							continue;
						break;
					}
					if(!blInInstalledAPKTimeOut){
						Log.d("OTAUpdate", "[APKActivity] Not in TimeOut, Remove " + strID + " from InstalledAPKTimeOut");
						continue;
					}else if(System.currentTimeMillis() >= (lInstallTime + 5000L)){
						// installed items stay listed for 5 seconds after install
						Log.d("OTAUpdate", "[APKActivity] Time Out, Remove " + strID + " from InstalledAPKTimeOut");
						// Removing the remembered index drops the expired entry so later rebuilds
						// no longer find it, and the continue leaves this row out of the list.
						if(OTAService.InstalledAPKTimeOut.size() != 0){
				    		Log.d("OTAUpdate", "[APKActivity] strID: " + strID + " removed");
							OTAService.InstalledAPKTimeOut.remove(iRemoveIndexinTimeOut);
						}
						continue;
					}else{
						Log.d("OTAUpdate", "[APKActivity] Not Time Out, Put " + strID + " in List");
						int iText = R.string.install_complete;
						objItem.put("status", APKListAdapter.ITEM_STATUS.ITEM_STATUS_INSTALL_COMPLETE);
						objItem.put("result", getString(iText));
					}
				}
			}else{
				
				// A row with a newer version takes its state from the service's work queue: a BUSY
				// entry with this ID shows install or download progress depending on
				// PackageHandler.m_blInstalling, and a WAITING entry shows waiting.
				boolean blInAPKWorkStatus = false;
				//find download or install status from APKWorkStatus
				synchronized(OTAService.APKWorkStatus){
					for(int k=0; k< OTAService.APKWorkStatus.size(); k++){
						DictionaryEntry[] aryTempArray = OTAService.APKWorkStatus.get(k);
						for(int l=0; l< aryTempArray.length; l++){
							if (((String)aryTempArray[l].GetKey()).equals("PARAMETER_STATUS") && aryTempArray[l].GetValue().toString().equals("BUSY")){
								PackageHandler.GetInstance(APKActivity.this);
								
							    for(int m=0; m< aryTempArray.length; m++){
							    	if(((String)aryTempArray[m].GetKey()).equals("PARAMETER_RESOURCEID") && aryTempArray[m].GetValue().equals(strID)){
							    		blInAPKWorkStatus = true;
							    		if(PackageHandler.m_blInstalling){
							    			objItem.put("status", APKListAdapter.ITEM_STATUS.ITEM_STATUS_INSTALL);
								    	}else{					    		
									    	objItem.put("status", APKListAdapter.ITEM_STATUS.ITEM_STATUS_DOWNLOAD);
									    	// Download progress comes from PackageHandler's shared
									    	// counters, not from the queue entry.
									    	objItem.put("progress_current", PackageHandler.m_iCurrent);
											objItem.put("progress_max", PackageHandler.m_iTotalSize);					    		
								    	}
							    	}
							    }
							}else if(((String)aryTempArray[l].GetKey()).equals("PARAMETER_STATUS") && aryTempArray[l].GetValue().toString().equals("WAITING")){
							    for(int m=0; m< aryTempArray.length; m++){
							    	if(((String)aryTempArray[m].GetKey()).equals("PARAMETER_RESOURCEID") && aryTempArray[m].GetValue().equals(strID)){
							    		blInAPKWorkStatus = true;
							    		objItem.put("status", APKListAdapter.ITEM_STATUS.ITEM_STATUS_WAIT);
									}
								}								
							}	
						}
					}
				}
				if(!blInAPKWorkStatus){
					//check whether the file has already been downloaded
					String APKFilename = "/cache/upgrade.apk";
			    	String[] temp = APKFilename.split("upgrade");
			    	String strFileName= temp[0] + "upgrade" + strID + temp[1];
					File fUpdate = new File(strFileName );
					// Only a file whose length equals bodyLength counts as downloaded; a file of
					// any other length is deleted so the row returns to its info state.
					if (fUpdate.exists() && fUpdate.length() == lTotalSize){
						objItem.put("status", APKListAdapter.ITEM_STATUS.ITEM_STATUS_DOWNLOADED);
						objItem.put("result", getString(R.string.downloaded));
					}else{
						objItem.put("status", APKListAdapter.ITEM_STATUS.ITEM_STATUS_INFO);
						if (fUpdate.exists()){
							Log.d("OTAUpdate", "[APKActivity] Downloaded file error ");
							if (!fUpdate.delete()){
								Log.d("OTAUpdate", "[APKActivity] Downloaded file error but delete fail");
							}
						}else{
							Log.d("OTAUpdate", "[APKActivity] Downloaded file does not exist ");
						}
					}
				}
			}
			
			objItem.put("id", strID);
			objItem.put("size", lTotalSize);
			objItem.put("name", strTitle);
			objItem.put("name2", strVersion);
			objItem.put("description", strDescription);
			objItem.put("changeLog", strChangeLog);
			objItem.put("screenshotcount", iscreenshotcount);
			// The recommend label appears for any entry carrying FORCE_INSTALL, whatever its
			// value.
			if(iForceInstall == -1)
				objItem.put("name3", "");
			else
				objItem.put("name3", getString(R.string.recommend));
			
			// Above 1 MB the size is rounded to a whole number, e.g. 3.5 gives 4. Smaller sizes
			// use one decimal, and two decimals when one would print 0, e.g. 0.04 shows as 0.04
			// instead of 0.
			if(dSize > 1){
				String strInfo = String.valueOf(Math.round(dSize));
				objItem.put("info", strInfo + " " + getString(R.string.mbytes));
			}else{	
				//change zero to two decimal place
				//ex. 0.xx must be two decimal place
				DecimalFormat df = new DecimalFormat("#.#");
				String strInfo = df.format(dSize);
				if(strInfo.equals("0")){
					DecimalFormat df1 = new DecimalFormat("#.##");
					strInfo = df1.format(dSize);
				}
				objItem.put("info", strInfo + " " + getString(R.string.mbytes));
			}			
			// The row at the launch index has its size text replaced by the info string from the
			// launching intent.
			if(i == iFromBroadcast_Index)
					objItem.put("info", strFromBroadcast_Info);
			
			// strID must parse as an int here to locate the icon file; rows whose icon file is
			// absent get no icon.
			File fIcon =  PackageHandler.GetIconFile(APKActivity.this, Integer.valueOf(strID).intValue());
			if (fIcon.exists()){
				objItem.put("icon", Drawable.createFromPath(fIcon.toString()));
			}

			aryItemList.add(objItem);
		}
		
		//set InstallAll button visibility
		if(aryItemList.size() == 0){
			Button btnInstallAll = (Button) findViewById(R.id.install_all);
			btnInstallAll.setVisibility(View.INVISIBLE);
		}else{
			Button btnInstallAll = (Button) findViewById(R.id.install_all);
			btnInstallAll.setVisibility(View.VISIBLE);
		}
		
		TextView m_tvTotalCount = (TextView)findViewById (R.id.total_count);
		String CountMsg;
		// More than one row uses the plural string; one or zero rows use the singular string.
		if(aryItemList.size() >  1){			
			CountMsg = String.format(getString (R.string.apk_available_items), aryItemList.size());
			m_tvTotalCount.setText (CountMsg);
		}else{
			CountMsg = String.format(getString (R.string.apk_available_item), aryItemList.size());
			m_tvTotalCount.setText (CountMsg);
		}
		
		
		// After an install the list positions shift, so each queued work entry gets its
		// PARAMETER_ORDER set to the position of its matching row, written back under the same
		// lock.
		if(blFromInstallSuccess){
			synchronized(OTAService.APKWorkStatus){
    			for (int i = 0; i < OTAService.APKWorkStatus.size(); i++){
    				DictionaryEntry[] aryTempArray = OTAService.APKWorkStatus.get(i);
    				for (int j = 0; j < aryTempArray.length; j++){
    					if (((String)aryTempArray[j].GetKey()).equals("PARAMETER_RESOURCEID")){
    						for(int k=0; k< aryItemList.size(); k++){
    							HashMap <String, Object> objItem = aryItemList.get(k);
    							if(aryTempArray[j].GetValue().equals(objItem.get("id"))){
    								for (int l = 0; l < aryTempArray.length; l++){
    									if (((String)aryTempArray[l].GetKey()).equals("PARAMETER_ORDER")){
    										aryTempArray[l].SetValue(k);
    										OTAService.APKWorkStatus.set(i, aryTempArray);
    									}
									}
    							}
    						}	
    					}
    				}
    			}
        	} 
		}
		
		// The screen closes when there is nothing to show and no install is still inside its
		// 5-second window; the adapter is still set just after.
		if(aryItemList.size() == 0 && OTAService.InstalledAPKTimeOut.size() == 0)
			finish();
		//リセットList
		m_lvAPKList.setAdapter(new APKListAdapter(APKActivity.this, aryItemList));
    }

    /**
     * Compares each stored entry's Locale value with the device's language-country pair, e.g.
     * en-US; entries without a Locale key never cause a mismatch. On a mismatch it sets
     * blHaveInitialList so onResume does not build the stale list, and starts a worker thread that
     * re-queries title, description and change log for all stored resource IDs.
     */
    private void CheckAPKTitleLocale(){
    	final String strLocale = String.format("%s-%s", Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
		ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler.DeserializeAPKInfo(APKActivity.this);
		blLocaleMatch = true;
		for (int i = 0; i < lsAPKInfo.size(); i++){
			DictionaryEntry[] objforLocale = lsAPKInfo.get(i);
			for(int j = 0; j< objforLocale.length;j++){
				if (((String)objforLocale[j].GetKey()).equals("Locale")){
					if(!strLocale.equals(objforLocale[j].GetValue().toString())){
						blLocaleMatch = false;
						break;
					}
				}
			}
			if(!blLocaleMatch)
				break;
		}
		
		if(!blLocaleMatch){
			   blHaveInitialList = true;
			   // Resource IDs are collected in stored order; an entry without a ResourceID key
			   // leaves a null slot.
			   Long[] ResourceID = new Long[lsAPKInfo.size()];
			   for(int i=0; i< lsAPKInfo.size(); i++){
				    DictionaryEntry[] objCurrent = lsAPKInfo.get(i);
				    for (int j = 0; j < objCurrent.length; j++){
				    	if(((String)objCurrent[j].GetKey()).equals("ResourceID")){
				    		ResourceID[i] = Long.valueOf(objCurrent[j].GetValue().toString());
				    	}
				    }
			   }
			   
		       final Long[] fResourceID = ResourceID;
		       final String fstrLocale = strLocale;
		       Thread QueryAPKTitle = new Thread(new Runnable(){
					public void run(){
						final Activity objActivity = APKActivity.this;
						// The spinner is shown and hidden through runOnUiThread because this code
						// runs on the worker thread.
						final ProgressBar circleprogress = (ProgressBar) findViewById(R.id.circleProgressBar);
						objActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								circleprogress.setVisibility(View.VISIBLE);
							}
						});
						ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler.DeserializeAPKInfo(APKActivity.this);
						RemoteFileControl fileControl = RemoteFileControl.GetInstance(APKActivity.this);
						// Login and QueryResource run on this worker thread; a null result is
						// treated as a failed query.
						fileControl.Login("Instance");
						String[] strField = {"packageName","title","description","changeLog"};
						DictionaryEntry<String, Object>[] ResourceReturn = fileControl.QueryResource(FileHandlerWebService.FileType.PreloadApp, fResourceID, strField);
						//Queryが返事する
						if  (ResourceReturn != null){
							objActivity.runOnUiThread(new Runnable(){
								@Override
								public void run(){
									circleprogress.setVisibility(View.GONE);
								}
							});
							for(int i=0;i<ResourceReturn.length;i++){
								// Within one returned record, whichever of title and
								// title.<locale> comes later wins, so a localized title listed
								// after the generic one replaces it.
								DictionaryEntry[] temparray = ParseValue.ParseDictionaryEntryArray(ResourceReturn[i].GetValue());
								String strpackageName = "";
								String strtitle = "";
								String strdescription = "";
								String strchangeLog = "";
								for(int j=0;j<temparray.length;j++){
									if (((String)temparray[j].GetKey()).equals("packageName")){
										strpackageName = temparray[j].GetValue().toString();
									}else if(((String)temparray[j].GetKey()).equals("title")){
										strtitle = temparray[j].GetValue().toString();
									}else if(((String)temparray[j].GetKey()).equals("title."+fstrLocale)){
										strtitle = temparray[j].GetValue().toString();
									}else if(((String)temparray[j].GetKey()).equals("description")){
										strdescription = temparray[j].GetValue().toString();
									}else if(((String)temparray[j].GetKey()).equals("changeLog")){
										strchangeLog = temparray[j].GetValue().toString();
									}
								}
								
								// Stored entries are matched to the returned record by
								// packageName, and their title, description, change log and Locale
								// are overwritten, so the next CheckAPKTitleLocale call finds a
								// match.
								for(int j=0; j< lsAPKInfo.size(); j++){
								    DictionaryEntry[] objcurrent = lsAPKInfo.get(j);
								    boolean blIfFind = false;
								    for (int k = 0; k < objcurrent.length; k++){
								    	if(((String)objcurrent[k].GetKey()).equals("packageName") && objcurrent[k].GetValue().equals(strpackageName)){
								    		blIfFind = true;	
								    		for(int l=0; l< objcurrent.length; l++){
								    			if(((String)objcurrent[l].GetKey()).equals("title"))
								    				objcurrent[l].SetValue(strtitle);
								    			else if(((String)objcurrent[l].GetKey()).equals("Locale")){
								    				objcurrent[l].SetValue(fstrLocale);
								    			}else if(((String)objcurrent[l].GetKey()).equals("description")){
								    				objcurrent[l].SetValue(strdescription);
								    			}else if(((String)objcurrent[l].GetKey()).equals("changeLog")){
								    				objcurrent[l].SetValue(strchangeLog);
								    			}
								    		}
								    	}
								    }
								    if(blIfFind){
								    	lsAPKInfo.add(objcurrent);
										lsAPKInfo.remove(j);
								    }
								}
								
							}
							// The updated entries are saved before InitList runs on the UI thread,
							// because InitList reads them back from storage.
							PackageHandler.SerializeAPKInfo(APKActivity.this, lsAPKInfo);
							objActivity.runOnUiThread(new Runnable(){
								@Override
								public void run(){
									InitList(false);
								}
							});
						}else{
							// On failure the error is shown by OTAActivity, by broadcast when it
							// is alive and otherwise by starting it with FLAG_ACTIVITY_NEW_TASK;
							// this screen then finishes.
							OTAUtils m_utils   = OTAUtils.GetInstance(APKActivity.this);
							if(m_utils.isOTAActivityAlive(APKActivity.this)){
								Intent i = new Intent("ACTION_DOWNLOAD_FAIL_ACTIVITY");
								i.putExtra("StringID", R.string.query_sw_fail);
								sendBroadcast(i);
							}else{
								Intent i = new Intent(APKActivity.this, OTAActivity.class);
								i.putExtra("EXTRA_ACTION", "ACTION_DOWNLOAD_FAIL_ACTIVITY");
								i.putExtra("StringID", R.string.query_sw_fail);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								APKActivity.this.startActivity(i);
							}
							finish();
						}
				   }				   		
			   });
			   QueryAPKTitle.start();
	    }
    }
    /**
     * Only broadcasts sent by holders of the app's own permission reach the receiver; it stays
     * registered until onDestroy unregisters it.
     */
    private void InitIntentFilter(){
        IntentFilter objFilter = new IntentFilter();
        objFilter.addAction(INTENT_EVENT_INIT_INFO);
        objFilter.addAction(INTENT_EVENT_WAITING);
        objFilter.addAction(INTENT_EVENT_DOWNLOADING);
        objFilter.addAction(INTENT_EVENT_DOWNLOAD_FAIL);
        objFilter.addAction(INTENT_EVENT_INSTALLING);
        objFilter.addAction(INTENT_EVENT_INSTALL_COMPLETE);
        objFilter.addAction(INTENT_EVENT_INIT_DOWNLOAD);
        objFilter.addAction(INTENT_EVENT_INSTALL_FAIL);
        objFilter.addAction(INTENT_EVENT_REINIT_LIST);
        objFilter.addAction(INTENT_EVENT_DOWNLOADED);
        registerReceiver(m_objReceiver, objFilter, "com.melrolia.OTAUpdate.permission.APP_BROADCAST", null);
    }
    
    @Override
    protected void onPause(){
        Log.d("OTAUpdate", "[APKActivity] onPause()");
    	// Clearing the flag makes the next onResume rebuild the list, so rows reflect anything
    	// that changed while paused.
    	blHaveInitialList = false;
    	super.onPause();
    }
        
    @Override
    protected void onResume(){
        // The first resume after onCreate or after a relist skips this; every later resume
        // rebuilds and also re-requests the service refresh.
        if(!blHaveInitialList){
        	InitList(false);
        }
    	blHaveInitialList = false;
        
    	if(!blHaveRefreshService){
	        Intent i = new Intent(APKActivity.this, OTAService.class);
	        i.putExtra("EXTRA_ACTION", "ACTION_APK_REFRESH_SERVICE");
	        startService(i);
    	}
    	blHaveRefreshService = false;
    	
    	super.onResume();
        Log.d("OTAUpdate", "[APKActivity] onResume()");
    }
    
    @Override
    protected void onDestroy(){
        Log.d("OTAUpdate", "[APKActivity] onDestroy()");
        // Pairs with the registration in InitIntentFilter, which onCreate always performs.
        unregisterReceiver(m_objReceiver);
        super.onDestroy();
    }
    
    /**
     * Broadcasts with extras are forwarded to the adapter by resource ID, but only once an adapter
     * exists. REINIT_LIST is acted on only in the other branch, that is when the intent has no
     * extras or no adapter is set.
     */
    private BroadcastReceiver m_objReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            String strAction = intent.getAction();
            Bundle objBundle = intent.getExtras();
            APKListAdapter objAdapter = (APKListAdapter) m_lvAPKList.getAdapter();
            
            Log.d("OTAUpdate", "[APKActivity] receive Intent strAction = "+strAction);
            if (objBundle != null && objAdapter != null){
                if (strAction.equals(INTENT_EVENT_INIT_INFO)){
                    objAdapter.InitInfo(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID), objBundle.getString(INTENT_EXTRA_INFO));
                }else if (strAction.equals(INTENT_EVENT_WAITING)){
                    objAdapter.StartWait(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID));
                }else if (strAction.equals(INTENT_EVENT_DOWNLOADING)){
                    objAdapter.Downloading(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID), objBundle.getInt(INTENT_EXTRA_TOTAL_SIZE), objBundle.getInt(INTENT_EXTRA_CURRENT));
                }else if (strAction.equals(INTENT_EVENT_DOWNLOAD_FAIL)){
                    objAdapter.DownloadFail(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID), objBundle.getString(INTENT_EXTRA_RESULT));
                }else if (strAction.equals(INTENT_EVENT_INSTALLING)){
                    objAdapter.StartInstall(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID));
                }else if (strAction.equals(INTENT_EVENT_INSTALL_COMPLETE)){
                	// The remaining count is total minus installed, with this completion counted
                	// in advance, e.g. 5 total and 3 installed gives 4 installed and 1 remaining,
                	// which uses the singular text.
                	int iTotalAPKCount = PackageHandler.GetAPKCount(APKActivity.this);
                	int iInstalledAPKCount = PackageHandler.GetInstalledAPKCount(APKActivity.this);
                	iInstalledAPKCount ++;
                	TextView m_tvTotalCount = (TextView)findViewById (R.id.total_count);
                	String CountMsg;
                	if((iTotalAPKCount - iInstalledAPKCount) > 1){
                		CountMsg = String.format(getString (R.string.apk_available_items), (iTotalAPKCount - iInstalledAPKCount));
                		m_tvTotalCount.setText (CountMsg);
                	}else{
                		CountMsg = String.format(getString (R.string.apk_available_item), (iTotalAPKCount - iInstalledAPKCount));
                		m_tvTotalCount.setText (CountMsg);
                	}
                	// When every package is installed, Install All is hidden and a finished toast
                	// is shown.
                	if(iInstalledAPKCount == iTotalAPKCount){
                		Button btnInstallAll = (Button)findViewById(R.id.install_all);
                		btnInstallAll.setVisibility(View.INVISIBLE);
                		Toast.makeText(APKActivity.this, R.string.apk_update_finished, Toast.LENGTH_LONG).show();
                	}
                	// The incremented count is saved under InstalledAPKCount in the APKInfo
                	// preferences before the adapter marks the row complete.
                	SharedPreferences objAPKInfoPref = getSharedPreferences("APKInfo", Context.MODE_PRIVATE);
                	objAPKInfoPref.edit().putInt("InstalledAPKCount", iInstalledAPKCount).commit();
                    objAdapter.InstallComplete(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID), objBundle.getString(INTENT_EXTRA_RESULT));
                }else if (strAction.equals(INTENT_EVENT_INIT_DOWNLOAD)){
                	objAdapter.InitialDownload(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID));
                }else if (strAction.equals(INTENT_EVENT_INSTALL_FAIL)){
                	objAdapter.InstallFail(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID), objBundle.getString(INTENT_EXTRA_RESULT));
                }else if (strAction.equals(INTENT_EVENT_DOWNLOADED)){
                	objAdapter.Downloaded(APKActivity.this, objBundle.getInt(INTENT_EXTRA_RESOURCEID), objBundle.getString(INTENT_EXTRA_RESULT));
                }
            }else{
            	// A relist rechecks the locale first; on a mismatch the query thread rebuilds the
            	// list later, otherwise InitList runs with true so the work queue order is
            	// renumbered.
            	if (strAction.equals(INTENT_EVENT_REINIT_LIST)){
            		final Activity objActivity = APKActivity.this; 
            		objActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							CheckAPKTitleLocale();
							if(blLocaleMatch){
								InitList(true);
								blHaveInitialList = true;
							}
						}            			
            		});
            	}
            }
        }
    };
    
    @Override
    public void finish(){
		super.finish();
		overridePendingTransition(0, 0);
    }
}
