/*
 * Keeps one HashMap row per package and draws each row's status as a list item with name, icon,
 * progress, result text and an install or cancel button. Status methods such as StartWait,
 * Downloading or InstallFail are posted to the UI thread. Each one finds the row by its resource
 * ID, writes the new status and values into the map, and redraws the row through UpdateUI. Button
 * taps, row taps and InstallAll go the other way: they find the package's index in the cache read
 * by PackageHandler, then send download, cancel or install requests to OTAService or open
 * APKDetailActivity. Each row map also holds its bound ItemView, and that view's stored position
 * lets late callbacks skip rows whose view now shows another item. The context must be an
 * Activity, because icon downloads cast it to one to post back to the UI thread.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import com.melrolia.OTAUpdate.WebService.ResponseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;

public class APKListAdapter extends BaseAdapter {

	/**
	 * Keys of each row map. The code relies on these value types: a Drawable under
	 * ITEM_FIELD_ICON, an ITEM_STATUS under ITEM_FIELD_STATUS, Integers under both progress keys
	 * and the row's ItemView under ITEM_FIELD_VIEW. ID, size and screenshot count are read through
	 * toString and parsed as numbers.
	 */
	public static final String ITEM_FIELD_NAME = "name";	//APK Name
	public static final String ITEM_FIELD_ICON = "icon";
	public static final String ITEM_FIELD_NAME2 = "name2";	//APK Version
	public static final String ITEM_FIELD_NAME3 = "name3";	//APK Action
	public static final String ITEM_FIELD_INFO = "info";
	public static final String ITEM_FIELD_STATUS = "status";
	public static final String ITEM_FIELD_PROGRESS_CURRENT = "progress_current";
	public static final String ITEM_FIELD_PROGRESS_MAX = "progress_max";
	public static final String ITEM_FIELD_RESULT = "result";
	public static final String ITEM_FIELD_ID = "id"; //APK Resource ID
	public static final String ITEM_FIELD_SIZE = "size";
	public static final String ITEM_FIELD_SCREENSHOTCOUNT = "screenshotcount";
	public static final String ITEM_FIELD_CHANGELOG = "changeLog";
	public static final String ITEM_FIELD_DESCRIPTION = "description";
	/**
	 * The caller does not supply this one: getView writes the row's ItemView here so that UpdateUI
	 * can find the view from the map alone.
	 */
	public static final String ITEM_FIELD_VIEW = "view";
	
	private Context m_context = null;
    /**
     * UpdateUI chooses the row layout from this status and ButtonClick chooses the service request
     * from it. ShowAPKDetail sends the constant's name as a string, so renaming a constant changes
     * the EXTRA_APK_STATUS value.
     */
    public enum ITEM_STATUS{
    	ITEM_STATUS_INFO,
    	ITEM_STATUS_WAIT,
    	ITEM_STATUS_DOWNLOAD,
    	ITEM_STATUS_DOWNLOAD_FAIL,
    	ITEM_STATUS_INSTALL,
    	ITEM_STATUS_INSTALL_COMPLETE,
    	ITEM_STATUS_INIT_DOWNLOAD,
    	ITEM_STATUS_INSTALL_FAIL,
    	ITEM_STATUS_DOWNLOADED
    }
    
    /**
     * The caller's own list object is kept. Positions in it are the adapter positions, and status
     * changes find their row again by ID value each time.
     */
    private ArrayList<HashMap<String, Object>> m_aryList;
    private LayoutInflater	m_objInflater;
    
    /**
     * Holds the widgets of one inflated row so that findViewById runs only once per inflation.
     * m_iPosition records which list position the row currently shows.
     */
    private class ItemView {
    	protected LinearLayout m_llBar;
    	protected ImageView m_ivImage;
    	protected TextView m_tvName;
    	protected TextView m_tvName2;
    	protected TextView m_tvName3;
    	protected TextView m_tvInfo;
    	protected Button m_btnInstall;
    	protected Button m_btnCancel;
    	protected ProgressBar m_objProgress;
    	protected TextView m_tvPercentage;
    	protected TextView m_tvResult;
    	protected TextView m_tvCurrentSize;
    	/**
    	 * Set on every bind. UpdateUI and the icon callback compare it with the position they are
    	 * drawing, so a recycled row is not overwritten with another item's data.
    	 */
    	protected int m_iPosition;
    }
    
	/**
	 * The context supplies the layout inflater, and the icon download later casts it to Activity.
	 */
	public APKListAdapter(Context context, ArrayList<HashMap<String, Object>> aryList) {
		m_context = context;
		m_aryList = aryList;
		m_objInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	@Override
	public int getCount() {
		return m_aryList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the row map itself, so a caller can change the row in place.
		return m_aryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is simply the position, so it changes whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(final int iPosition, View objConvertView, ViewGroup vgParent) {
		final ItemView objView;
		
		if (objConvertView != null) {
			objView = (ItemView)objConvertView.getTag();
		} else {
			objConvertView = m_objInflater.inflate(R.layout.apk_list_adapter, null);
			objView = new ItemView();

			objView.m_llBar = (LinearLayout)objConvertView.findViewById(R.id.ItemBar);
			objView.m_ivImage = (ImageView)objConvertView.findViewById(R.id.ItemImage);
			objView.m_tvName = (TextView)objConvertView.findViewById(R.id.ItemName);
			objView.m_tvName2 = (TextView)objConvertView.findViewById(R.id.ItemName2);
			objView.m_tvName3 = (TextView)objConvertView.findViewById(R.id.ItemName3);
			objView.m_tvInfo = (TextView)objConvertView.findViewById(R.id.ItemInfo);
			objView.m_btnInstall = (Button)objConvertView.findViewById(R.id.ItemInstall);
			objView.m_btnCancel = (Button)objConvertView.findViewById(R.id.ItemCancel);
			objView.m_objProgress = (ProgressBar)objConvertView.findViewById(R.id.progress_bar);
			objView.m_tvPercentage = (TextView)objConvertView.findViewById(R.id.ItemPercentage);
			objView.m_tvResult = (TextView) objConvertView.findViewById(R.id.ItemResult);
			objView.m_tvCurrentSize = (TextView) objConvertView.findViewById(R.id.ItemCurrentSize);
			// The tag lets later binds of this recycled view reach its ItemView without looking up
			// the widgets again.
			objConvertView.setTag(objView);
		}
		
		HashMap<String, Object> objItem = m_aryList.get(iPosition);
		// Stamping the current position here means callbacks for the item this view showed before
		// now see a different m_iPosition and leave the view alone.
		objView.m_iPosition = iPosition;
		
		final int iFinalPosition = objView.m_iPosition;
		// A tap anywhere on the row opens the detail screen for this position. The listener is
		// replaced on each bind so it follows the current position.
		objConvertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowAPKDetail(iFinalPosition);
			}
		});
		
		// After recycling, the same ItemView can sit in two rows' maps, the old one and this one.
		// Only the row whose position matches m_iPosition is drawn into it.
		objItem.put(ITEM_FIELD_VIEW, objView);
		
		UpdateUI(iPosition, objItem);
		
		return objConvertView;
	}

	/**
	 * Redraws one row from its map. It does nothing when the row has no bound view or its view
	 * shows another position, so callbacks for off-screen rows only change the map and the next
	 * getView draws them.
	 */
	protected void UpdateUI(int iPosition, HashMap<String, Object> objItem) {
		ItemView objView = (ItemView)objItem.get(ITEM_FIELD_VIEW);
		
		if (objView == null || objView.m_iPosition != iPosition) {
			return;
		}
		
		boolean blUseLightTheme = ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(m_context));
		
		// Even positions take a background that depends on the theme setting. Odd positions always
		// use listview_bg2, whatever the theme.
		if (iPosition %2 == 0) {	//Change the bar color
			if (blUseLightTheme) {
				objView.m_llBar.setBackgroundResource(R.drawable.listview_wbg1);
			} else {
				objView.m_llBar.setBackgroundResource(R.drawable.listview_bg1);
			}
			
		}else{
			objView.m_llBar.setBackgroundResource(R.drawable.listview_bg2);
		}
		//Set APK icon
		Drawable objIcon = (Drawable)objItem.get(ITEM_FIELD_ICON);
		// When there is no icon yet, the platform default icon is stored first. This also stops
		// later binds from starting a second download for this row while the first is running.
		if (objIcon == null) {
			objIcon = m_context.getPackageManager().getDefaultActivityIcon();
			objItem.put(ITEM_FIELD_ICON, objIcon);
			
			final String strFileID = objItem.get(ITEM_FIELD_ID).toString();
			// The icon is written to the local file PackageHandler returns for this ID. The ID
			// text must parse as an int, or the bind throws here.
			final File objDownload = PackageHandler.GetIconFile(m_context, Integer.valueOf(strFileID));
			
			// Downloads the icon off the UI thread. Any failure is swallowed by the catch, and the
			// row keeps the default icon.
			Thread downloadAPKICONThread = new  Thread(new Runnable(){
				@Override
				public void run() {
					
					FileOutputStream fDownloadFile = null;
					try {
						RemoteFileControl filecontrol = RemoteFileControl.GetInstance(m_context);
		    			// Login and the file request run while holding the lock on the shared
		    			// RemoteFileControl instance, so other code that locks the same instance
		    			// cannot interleave with them.
		    			synchronized (filecontrol) {
		    				filecontrol.Login("Instance");
		    				
		    				// Opened with append set to false, so an older icon file is truncated
		    				// before the new data is written.
		    				fDownloadFile  = new FileOutputStream(objDownload, false);
		    				
		    				// The request names the item ID, the icon item and index 0. If it
		    				// returns null, a second request built from the raw ID string is tried
		    				// once, and if that is also null nothing is copied.
		    				ResponseFile objRemoteFile = filecontrol.GetAPKFile("id="+Integer.valueOf(strFileID)+"+item=icon"+"+index=0", 0L);
		    				Log.d("OTAUpdate", "[APKListAdapter] GetAPKFile() start!!");
			    			if (objRemoteFile == null) {
			    				objRemoteFile = filecontrol.GetAPKFile("id="+strFileID+"+item=icon"+"+index=0", 0L);
			    				if(objRemoteFile!=null){
			    					// Copies the stream in blocks of up to 1 MiB until read
			    					// returns -1. Each block is flushed and synced to the device
			    					// before the next read.
			    					byte[] bBlock = new byte[1024*1024];
				    				InputStream streamInput = objRemoteFile.GetFileStream();
				    				int iCount = streamInput.read(bBlock);
				    				
				    				while (iCount >= 0) {
				    					fDownloadFile.write(bBlock, 0, iCount);
				    					fDownloadFile.flush();
				    					fDownloadFile.getFD().sync();
				    					
				    					// blRetry is cleared before the read, so this inner loop
				    					// performs exactly one read per pass of the outer loop.
				    					boolean blRetry = true;
				    					while (blRetry) {
				    						blRetry = false;
				    						
				    						try {
				    							iCount = streamInput.read(bBlock);
					    					} catch (Exception e) {
					    						// A failed read ends the download in the catch below
					    						throw e;
					    					}
				    					}
				    				}
			    				}
			    			} else {
			    				// The same copy loop as above, for the case where the first
			    				// request returned a file.
			    				byte[] bBlock = new byte[1024*1024];
			    				InputStream streamInput = objRemoteFile.GetFileStream();
			    				int iCount = streamInput.read(bBlock);
			    				
			    				while (iCount >= 0) {
			    					fDownloadFile.write(bBlock, 0, iCount);
			    					fDownloadFile.flush();
			    					fDownloadFile.getFD().sync();
			    					
			    					boolean blRetry = true;
			    					while (blRetry) {
			    						blRetry = false;
			    						
			    						try {
			    							iCount = streamInput.read(bBlock);
				    					} catch (Exception e) {
				    						// A failed read ends the download in the catch below
				    						throw e;
				    					}
			    					}
			    				}
			    			}
		    			}
		    				
					}catch (Exception e) {
	    				//Don't care
					}finally{
						Log.i("OTAUpdate", " Downloadicon close!!");
						// Runs after success and failure alike. If the file was opened, it is
						// closed and whatever it holds is handed to the UI thread. There an empty
						// or undecodable file gives a null drawable and the default icon stays.
						if (fDownloadFile != null) {
							try {
								
								fDownloadFile.close();
								
								final File fIcon =  PackageHandler.GetIconFile(m_context,
		    							Integer.valueOf(strFileID));
								
								// The cast requires the context to be an Activity. runOnUiThread
								// is used because the row's ImageView may only be changed on the
								// UI thread.
								Activity objActivity = (Activity)m_context;
								objActivity.runOnUiThread(new Runnable() {
									public void run() {
										
										if (fIcon.exists()) {

										Drawable objNew = Drawable.createFromPath(fIcon.toString());
										
											if (objNew != null) {
												// The map always receives the new icon, so the next
												// bind shows it. The visible ImageView is changed
												// only if that view still shows this position.
												objItem.put(ITEM_FIELD_ICON, objNew);
												
												ItemView objCurrentView = (ItemView)objItem.get(ITEM_FIELD_VIEW);
												if (objCurrentView.m_iPosition == iPosition) {
													objCurrentView.m_ivImage.setImageDrawable(objNew);
												}
											}
										}
									}
								});
								
							} catch (IOException e1) {
								e1.printStackTrace();
							}						
						}
					}
				}
				
			});
			downloadAPKICONThread.start();	
		}
		// Shows either the stored icon or the default set above. A downloaded icon arrives later
		// through the UI-thread callback.
		objView.m_ivImage.setImageDrawable(objIcon);
		
		// Set APK name
		objView.m_tvName.setText(objItem.get(ITEM_FIELD_NAME).toString());
		
		//Set status
		ITEM_STATUS objStatus = (ITEM_STATUS)objItem.get(ITEM_FIELD_STATUS);
		
		// Each status sets text and visibility for the widgets it uses, because a recycled row may
		// still show another status's widgets. The row must hold a non-null status, since
		// switching on null throws.
		switch (objStatus) {
		case ITEM_STATUS_INFO:
			objView.m_tvInfo.setText(objItem.get(ITEM_FIELD_INFO).toString());
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setVisibility(View.GONE);
			
			// INFO is the only status that shows the third name line.
			objView.m_tvName2.setText(objItem.get(ITEM_FIELD_NAME2).toString());
			objView.m_tvName2.setVisibility(View.VISIBLE);
			objView.m_tvName3.setText(objItem.get(ITEM_FIELD_NAME3).toString());
			objView.m_tvName3.setVisibility(View.VISIBLE);
			
			objView.m_objProgress.setVisibility(View.GONE);
			objView.m_tvPercentage.setVisibility(View.GONE);
			
			// The listener is bound to this position and status. A tap acts on the status the row
			// had when it was drawn, and each status change rebinds it through UpdateUI.
			objView.m_btnInstall.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnInstall.setVisibility(View.VISIBLE);
			objView.m_btnCancel.setVisibility(View.GONE);
			objView.m_tvResult.setVisibility(View.GONE);
			
			break;
		case ITEM_STATUS_WAIT:
			objView.m_tvInfo.setText(String.valueOf(objItem.get(ITEM_FIELD_INFO)));
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			// Waiting shows a zero count, a 0% label and an indeterminate bar until the first
			// progress report moves the row to ITEM_STATUS_DOWNLOAD.
			objView.m_tvCurrentSize.setText("0/");
			objView.m_tvCurrentSize.setVisibility(View.VISIBLE);
			
			objView.m_tvName2.setVisibility(View.GONE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_objProgress.setIndeterminate(true);
			objView.m_objProgress.setVisibility(View.VISIBLE);
			objView.m_tvPercentage.setText("0%");
			objView.m_tvPercentage.setVisibility(View.VISIBLE);
			
			objView.m_btnInstall.setVisibility(View.GONE);
			objView.m_btnCancel.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnCancel.setVisibility(View.VISIBLE);
			objView.m_tvResult.setVisibility(View.GONE);
			
			break;
		case ITEM_STATUS_DOWNLOAD:
			/*Convert current size
			*1. The current progress value is divided by 1024.
	   		*2.	DecimalFormat keeps at most two decimal places
			*/
			double current = Integer.valueOf(objItem
					.get(ITEM_FIELD_PROGRESS_CURRENT).toString())/1024d;
			
			DecimalFormat df = new DecimalFormat("#.##");
			String strInfo = df.format(current);
			
			// ITEM_FIELD_INFO must parse as a number in the phone's locale once "MB" is removed,
			// e.g. "12,5MB" -> 12.5 in French.
			// If the current value is larger than that total, the total text is shown instead, so
			// the current size never exceeds the total.
			if(df.parse(strInfo, new ParsePosition(0)).doubleValue() > df.parse(String
					.valueOf(objItem.get(ITEM_FIELD_INFO)).replace("MB", "").trim(), new ParsePosition(0)).doubleValue()){
				strInfo = String.valueOf(objItem.get(ITEM_FIELD_INFO));
			}
			
			objView.m_tvInfo.setText(String.valueOf(objItem.get(ITEM_FIELD_INFO)));
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setText(strInfo+"/");
			objView.m_tvCurrentSize.setVisibility(View.VISIBLE);
			
			objView.m_tvName2.setVisibility(View.GONE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_objProgress.setIndeterminate(false);
			// Max and current must be stored as Integer objects, as Downloading does. The bar uses
			// the raw values, not the scaled size text.
			objView.m_objProgress.setMax((Integer)objItem.get(ITEM_FIELD_PROGRESS_MAX));
			objView.m_objProgress.setProgress((Integer)objItem.get(ITEM_FIELD_PROGRESS_CURRENT));
			objView.m_objProgress.setVisibility(View.VISIBLE);
			
			// Convert percentage
			int iPercentage = Math.round((Float.valueOf(objItem.get(
					ITEM_FIELD_PROGRESS_CURRENT).toString()) / Float
					.valueOf(objItem.get(ITEM_FIELD_PROGRESS_MAX).toString()))
					* 100);
			objView.m_tvPercentage.setText(String.valueOf(iPercentage) + "%");
			objView.m_tvPercentage.setVisibility(View.VISIBLE);
			
			objView.m_btnInstall.setVisibility(View.GONE);
			objView.m_btnCancel.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnCancel.setVisibility(View.VISIBLE);
			objView.m_tvResult.setVisibility(View.GONE);
			
			break;
		// Both failure statuses show the stored info and version, the result line and the install
		// button, and ButtonClick turns that button into a new download request.
		case ITEM_STATUS_DOWNLOAD_FAIL:
			
			objView.m_tvInfo.setText(objItem.get(ITEM_FIELD_INFO).toString());
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setVisibility(View.GONE);
			
			objView.m_tvName2.setText(objItem.get(ITEM_FIELD_NAME2).toString());
			objView.m_tvName2.setVisibility(View.VISIBLE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_tvResult.setText(objItem.get(ITEM_FIELD_RESULT).toString());
			objView.m_tvResult.setVisibility(View.VISIBLE);
			
			objView.m_tvPercentage.setVisibility(View.GONE);
			objView.m_objProgress.setVisibility(View.GONE);
			
			objView.m_btnInstall.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnInstall.setVisibility(View.VISIBLE);
			objView.m_btnCancel.setVisibility(View.GONE);
			
			break;
		case ITEM_STATUS_INSTALL:
			// The info line shows the localized installing text. Neither button is shown, so
			// nothing can be tapped until a later status arrives.
			objView.m_tvInfo.setText(m_context.getText(R.string.installing));
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setVisibility(View.GONE);
			
			objView.m_tvName2.setText(objItem.get(ITEM_FIELD_NAME2).toString());
			objView.m_tvName2.setVisibility(View.VISIBLE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_objProgress.setVisibility(View.GONE);
			objView.m_tvPercentage.setVisibility(View.GONE);
			objView.m_btnInstall.setVisibility(View.GONE);
			objView.m_btnCancel.setVisibility(View.GONE);
			objView.m_tvResult.setVisibility(View.GONE);
			
			break;
		case ITEM_STATUS_INSTALL_COMPLETE:
			
			// On completion the result text moves into the info line and the separate result line
			// is hidden.
			objView.m_tvInfo.setText(objItem.get(ITEM_FIELD_RESULT).toString());
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setVisibility(View.GONE);
			
			objView.m_tvName2.setText(objItem.get(ITEM_FIELD_NAME2).toString());
			objView.m_tvName2.setVisibility(View.VISIBLE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_objProgress.setVisibility(View.GONE);
			objView.m_tvPercentage.setVisibility(View.GONE);
			objView.m_btnInstall.setVisibility(View.GONE);
			objView.m_btnCancel.setVisibility(View.GONE);
			objView.m_tvResult.setVisibility(View.GONE);

			break;
		case ITEM_STATUS_INIT_DOWNLOAD:
			
			objView.m_tvInfo.setText(String.valueOf(objItem.get(ITEM_FIELD_INFO)));
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setText("0/");
			objView.m_tvCurrentSize.setVisibility(View.VISIBLE);
			
			objView.m_tvName2.setVisibility(View.GONE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			// Unlike WAIT, the bar here is determinate and reset to 0. Its max is not set here, so
			// it keeps the last value it held until Downloading supplies one.
			objView.m_objProgress.setIndeterminate(false);
			objView.m_objProgress.setProgress(0);
			objView.m_objProgress.setVisibility(View.VISIBLE);
			objView.m_tvPercentage.setText("0%");
			objView.m_tvPercentage.setVisibility(View.VISIBLE);
			
			objView.m_btnInstall.setVisibility(View.GONE);
			objView.m_btnCancel.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnCancel.setVisibility(View.VISIBLE);
			objView.m_tvResult.setVisibility(View.GONE);
			
			break;
		case ITEM_STATUS_INSTALL_FAIL:
			
			objView.m_tvInfo.setText(objItem.get(ITEM_FIELD_INFO).toString());
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setVisibility(View.GONE);
			
			objView.m_tvName2.setText(objItem.get(ITEM_FIELD_NAME2).toString());
			objView.m_tvName2.setVisibility(View.VISIBLE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_tvResult.setText(objItem.get(ITEM_FIELD_RESULT).toString());
			objView.m_tvResult.setVisibility(View.VISIBLE);
			
			objView.m_tvPercentage.setVisibility(View.GONE);
			objView.m_objProgress.setVisibility(View.GONE);
			
			objView.m_btnInstall.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnInstall.setVisibility(View.VISIBLE);
			objView.m_btnCancel.setVisibility(View.GONE);
			
			break;
		// A downloaded row shows the install button. ButtonClick then checks the file and either
		// installs it or downloads it again.
		case ITEM_STATUS_DOWNLOADED:
			
			objView.m_tvInfo.setText(objItem.get(ITEM_FIELD_INFO).toString());
			objView.m_tvInfo.setVisibility(View.VISIBLE);
			objView.m_tvCurrentSize.setVisibility(View.GONE);
			
			objView.m_tvName2.setText(objItem.get(ITEM_FIELD_NAME2).toString());
			objView.m_tvName2.setVisibility(View.VISIBLE);
			objView.m_tvName3.setVisibility(View.GONE);
			
			objView.m_tvResult.setText(objItem.get(ITEM_FIELD_RESULT).toString());
			objView.m_tvResult.setVisibility(View.VISIBLE);
			
			objView.m_tvPercentage.setVisibility(View.GONE);
			objView.m_objProgress.setVisibility(View.GONE);
			
			objView.m_btnInstall.setOnClickListener(new ButtonClick(iPosition, objStatus));
			objView.m_btnInstall.setVisibility(View.VISIBLE);
			objView.m_btnCancel.setVisibility(View.GONE);
			
			break;
		default:
			break;
		}
	}

	/**
	 * Walks every row on a new background thread. Rows in INFO or either failed status get a
	 * download request, and DOWNLOADED rows get an install or a new download. Rows in any other
	 * status are skipped.
	 */
	public void InstallAll(Activity objActivity) {
		Log.d("OTAUpdate", "[APKListAdapter] InstallAll()");
		new Thread(new Runnable() {
			public void run() {
				for (int i=0; i<m_aryList.size(); i++) {
					
					HashMap<String, Object> objItem = m_aryList.get(i);
					ITEM_STATUS objStatus = (ITEM_STATUS)objItem.get(ITEM_FIELD_STATUS);
					
					//Find the matching APK index in the cache file
					ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
							.DeserializeAPKInfo(m_context);
					// The cache is deserialized again for every row. The index used is that of the
					// last cache entry whose ResourceID text equals the row's ID, and it stays 0
					// when no entry matches.
					int iIndexinCache=0;
					for (int j = 0; j < lsAPKInfo.size(); j++) {
						DictionaryEntry<String, Object>[] objCurrent = lsAPKInfo
								.get(j);
						for (int k = 0; k < objCurrent.length; k++) {
							
							if (objCurrent[k].GetKey().equals(
									"ResourceID")) {
								
								if (objCurrent[k].GetValue().toString()
										.equals(objItem.get(ITEM_FIELD_ID).toString())) {
									iIndexinCache = j;
								}
							}
						}
					}

						switch (objStatus) {
						case ITEM_STATUS_INFO:
						case ITEM_STATUS_DOWNLOAD_FAIL:
						case ITEM_STATUS_INSTALL_FAIL:
							// The log shows the list position i, while the intent carries the
							// cache index, and the two can differ.
							Log.d("OTAUpdate", "ACTION_APK_DOWNLOAD_SERVICE - EXTRA_INDEX: " + i);
							Intent intent = new Intent(m_context, OTAService.class);
							intent.putExtra("EXTRA_ACTION",
									"ACTION_APK_DOWNLOAD_SERVICE");
							intent.putExtra("EXTRA_INDEX",
									iIndexinCache);
							intent.putExtra("EXTRA_APK_ID",
									objItem.get(ITEM_FIELD_ID).toString());
							intent.putExtra("EXTRA_APK_SIZE",
									objItem.get(ITEM_FIELD_SIZE).toString());
							intent.putExtra("EXTRA_APK_LABEL",
									objItem.get(ITEM_FIELD_NAME).toString() + " "
											+ objItem.get(ITEM_FIELD_NAME2).toString());
							m_context.startService(intent);
							// Pause between download requests
							try {
								// Only these download requests are spaced one second apart.
								// Install requests and re-downloads of DOWNLOADED rows go out
								// without a pause.
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case ITEM_STATUS_DOWNLOADED:
							// The install is requested only if the file in /cache has the expected
							// size. Otherwise checkDownloadedFile has already deleted any partial
							// file, and a new download is requested.
							if(checkDownloadedFile(objItem)){
								intent = new Intent(m_context, OTAService.class);
								intent.putExtra("EXTRA_ACTION",
										"ACTION_APK_INSTALL_SERVICE");
								intent.putExtra("EXTRA_INDEX",
										iIndexinCache);
								intent.putExtra("EXTRA_APK_ID",
										objItem.get(ITEM_FIELD_ID).toString());
								intent.putExtra("EXTRA_APK_LABEL",
										objItem.get(ITEM_FIELD_NAME).toString()
												+ " "
												+ objItem.get(ITEM_FIELD_NAME2)
														.toString());
								m_context.startService(intent);
							}else{
								intent = new Intent(m_context, OTAService.class);
								intent.putExtra("EXTRA_ACTION",
										"ACTION_APK_DOWNLOAD_SERVICE");
								intent.putExtra("EXTRA_INDEX",
										iIndexinCache);
								intent.putExtra("EXTRA_APK_ID",
										objItem.get(ITEM_FIELD_ID).toString());
								intent.putExtra("EXTRA_APK_SIZE",
										objItem.get(ITEM_FIELD_SIZE).toString());
								intent.putExtra("EXTRA_APK_LABEL",
										objItem.get(ITEM_FIELD_NAME).toString() + " "
												+ objItem.get(ITEM_FIELD_NAME2).toString());
								m_context.startService(intent);
							}
							break;
						default:
							break;
						}
				}
			}
		}).start();
		
	}

	/**
	 * Returns the row to INFO. A null strInfo keeps the info text already stored.
	 */
	public void InitInfo(Activity objActivity, final int iResourceID,
			final String strInfo) {
		// This method and every status method below run on the UI thread, find the row by resource
		// ID and return silently when no row has that ID.
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS, ITEM_STATUS.ITEM_STATUS_INFO);
				if (strInfo != null) {
					objItem.put(ITEM_FIELD_INFO, strInfo);
				}
				UpdateUI(iPosition, objItem);

			}

		});
	}

	public void StartWait(Activity objActivity, final int iResourceID) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS, ITEM_STATUS.ITEM_STATUS_WAIT);
				UpdateUI(iPosition, objItem);

			}

		});
	}

	/**
	 * Stores the raw counts as reported. UpdateUI scales the current value for the size text and
	 * uses both values for the bar and the percentage.
	 */
	public void Downloading(final Activity objActivity, final int iResourceID,
			final int iTotalSize, final int iCurrent) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);
				
				if (iPosition == -1) {
					return;
				}

				Log.d("OTAUpdate",
						"APKListAdapter.Downloading - iPosition: "
								+ iPosition);

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS, ITEM_STATUS.ITEM_STATUS_DOWNLOAD);
				objItem.put(ITEM_FIELD_PROGRESS_MAX, iTotalSize);
				objItem.put(ITEM_FIELD_PROGRESS_CURRENT, iCurrent);
				UpdateUI(iPosition, objItem);
			}
		});
	}

	public void DownloadFail(Activity objActivity, final int iResourceID,
			final String strResult) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS,
						ITEM_STATUS.ITEM_STATUS_DOWNLOAD_FAIL);
				// strResult must not be null. When it equals the short network-mismatch text, a
				// hint in parentheses is appended, chosen by whether CDAHandler.GetWiFiCharacter
				// returns "WLAN" for "Wi-Fi".
				if(strResult.equals(m_context.getString(R.string.network_not_match_short))){
					if (CDAHandler.GetWiFiCharacter(m_context, "Wi-Fi").equals("WLAN")){
						objItem.put(ITEM_FIELD_RESULT, strResult
								+ "("
								+ m_context.getString(R.string.wlan_only)
								+ ")");
					} else {
						objItem.put(ITEM_FIELD_RESULT, strResult
								+ "("
								+ m_context.getString(R.string.wifi_only)
								+ ")");
					}
				}else{
					objItem.put(ITEM_FIELD_RESULT, strResult);
				}
				UpdateUI(iPosition, objItem);

			}

		});
	}

	public void StartInstall(Activity objActivity, final int iResourceID) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS,
						ITEM_STATUS.ITEM_STATUS_INSTALL);
				UpdateUI(iPosition, objItem);

			}

		});
	}

	public void InstallComplete(Activity objActivity, final int iResourceID,
			final String strResult) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS,
						ITEM_STATUS.ITEM_STATUS_INSTALL_COMPLETE);
				objItem.put(ITEM_FIELD_RESULT, strResult);
				UpdateUI(iPosition, objItem);
			}

		});
	}
	
	/**
	 * initial download
	 * @param objActivity
	 * @param iResourceID
	 */
	public void InitialDownload(Activity objActivity, final int iResourceID) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				// Puts the row into a zeroed, determinate progress display until the first size
				// report arrives through Downloading.
				objItem.put(ITEM_FIELD_STATUS, ITEM_STATUS.ITEM_STATUS_INIT_DOWNLOAD);
				UpdateUI(iPosition, objItem);
			}

		});
	}

	public void InstallFail(Activity objActivity, final int iResourceID,
			final String strResult) {
		objActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS,
						ITEM_STATUS.ITEM_STATUS_INSTALL_FAIL);
				objItem.put(ITEM_FIELD_RESULT, strResult);
				UpdateUI(iPosition, objItem);
			}

		});
	}

	public void Downloaded(Activity objActivity, final int iResourceID,
			final String strResult) {
		objActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int iPosition = findPosition(iResourceID);

				if (iPosition == -1) {
					return;
				}

				HashMap<String, Object> objItem = m_aryList.get(iPosition);
				objItem.put(ITEM_FIELD_STATUS,
						ITEM_STATUS.ITEM_STATUS_DOWNLOADED);
				// The result text stored here is shown on the row's result line and passed to the
				// detail screen.
				objItem.put(ITEM_FIELD_RESULT, strResult);
				UpdateUI(iPosition, objItem);
			}
		});
		

	}
	
	/**
	 * Opens the detail screen with the row map's fields. The cache index is found the same way as
	 * in InstallAll: last matching entry, or 0 when none matches.
	 */
	private void ShowAPKDetail(int iPosition) {
		HashMap<String, Object> objItem = m_aryList.get(iPosition);

		// Find the matching APK index in the cache file
		ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
				.DeserializeAPKInfo(m_context);
		int iIndexinCache = 0;
		for (int i = 0; i < lsAPKInfo.size(); i++) {
			DictionaryEntry<String, Object>[] objCurrent = lsAPKInfo.get(i);
			for (int j = 0; j < objCurrent.length; j++) {

				if (objCurrent[j].GetKey().equals(
						"ResourceID")) {

					if (objCurrent[j].GetValue().toString()
							.equals(objItem.get(ITEM_FIELD_ID).toString())) {
						iIndexinCache = i;
					}
				}
			}
		}

		Intent intent = new Intent(m_context, APKDetailActivity.class);
		intent.putExtra("EXTRA_INDEX", iIndexinCache);
		intent.putExtra("EXTRA_APK_ID", objItem.get(
				ITEM_FIELD_ID).toString());
		intent.putExtra("EXTRA_APK_SIZE", objItem.get(
				ITEM_FIELD_SIZE).toString());
		intent.putExtra("EXTRA_APK_LABEL", objItem.get(
				ITEM_FIELD_NAME).toString());
		intent.putExtra("EXTRA_APK_DESCRIPTION", objItem.get(
				ITEM_FIELD_DESCRIPTION).toString());
		intent.putExtra("EXTRA_APK_CHANGELOG", objItem.get(
				ITEM_FIELD_CHANGELOG).toString());

		ItemView objView = (ItemView)objItem.get(ITEM_FIELD_VIEW);
		
		// Prefers the info text now on screen and falls back to the stored info when that widget
		// is empty. For an installing or completed row, the on-screen text is the installing or
		// result text.
		String strInfo = objView.m_tvInfo.getText().toString();
		if (strInfo.equals("")) {
			strInfo = objItem.get(ITEM_FIELD_INFO).toString();
		}
		intent.putExtra("EXTRA_APK_INFO", strInfo );
		
		intent.putExtra("EXTRA_APK_VERSION", objItem.get(
				ITEM_FIELD_NAME2).toString());
		
		intent.putExtra("EXTRA_APK_ACTION ", objItem.get(
				ITEM_FIELD_NAME3).toString());
		intent.putExtra("EXTRA_APK_SCREENSHOT_COUNT",
				Integer.valueOf(objItem.get(ITEM_FIELD_SCREENSHOTCOUNT)
						.toString()));
		// The status is sent as its enum constant name, and the string comparisons below depend on
		// those names.
		String strAPKStatus = objItem.get(ITEM_FIELD_STATUS).toString();
		intent.putExtra("EXTRA_APK_STATUS", strAPKStatus);
		// Progress values are sent only while downloading. The result text is sent only for the
		// four statuses that store one.
		if (strAPKStatus.equals("ITEM_STATUS_DOWNLOAD")) {
			intent.putExtra("EXTRA_APK_PROGRESSMAX", objItem.get(
					ITEM_FIELD_PROGRESS_MAX).toString());
			intent.putExtra("EXTRA_APK_PROGRESSCURRENT", objItem.get(
					ITEM_FIELD_PROGRESS_CURRENT).toString());
		}

		if (strAPKStatus.equals("ITEM_STATUS_INSTALL_FAIL")
				|| strAPKStatus.equals("ITEM_STATUS_DOWNLOAD_FAIL")
				|| strAPKStatus.equals("ITEM_STATUS_INSTALL_COMPLETE")
				|| strAPKStatus.equals("ITEM_STATUS_DOWNLOADED")) {
			intent.putExtra("EXTRA_APK_RESULT", objItem.get(
					ITEM_FIELD_RESULT).toString());
		}

		m_context.startActivity(intent);
	}
	
	/**
	 * Scans the list comparing the ID's decimal text with each row's ID text. The last match wins,
	 * and -1 means no row has that ID, which every status method treats as nothing to do.
	 */
	private int findPosition(int iResourceID) {
		int iPosition = -1;

		for (int i = 0; i < m_aryList.size(); i++) {
			HashMap<String, Object> objItem = m_aryList.get(i);

			if (String.valueOf(iResourceID).equals(
					objItem.get(ITEM_FIELD_ID).toString())) {
				iPosition = i;
			}
		}

		return iPosition;
	}
	
	/**
	 * Checks that the downloaded file exists with the expected size; deletes it otherwise
	 * @param objItem
	 * @return true if the downloaded file is complete
	 */
	 private boolean checkDownloadedFile(HashMap<String, Object> objItem){
     	boolean isDownloadDone = true;
     	
         // Splitting "/cache/upgrade.apk" on "upgrade" gives "/cache/" and ".apk", so ID 42
         // becomes "/cache/upgrade42.apk".
         String UPDATE_CACHE_FILE = "/cache/upgrade.apk";
         
         String[] temp = UPDATE_CACHE_FILE.split("upgrade");
         String strFileName = temp[0] + "upgrade" + objItem.get(ITEM_FIELD_ID).toString() + temp[1];
 		 File fUpdate  = new File(strFileName);

			// The file counts as complete only if it exists and its length equals the stored size
			// exactly, and that size must parse as a long. A shorter or longer file is deleted,
			// and a failed delete is only logged.
			if(fUpdate.exists()&&(fUpdate.length() == Long.valueOf(objItem.get(
					ITEM_FIELD_SIZE).toString()))){
		        Log.d("OTAUpdate","[APKListAdapter] Total file size:" + objItem.get(ITEM_FIELD_SIZE).toString());
		        Log.d("OTAUpdate","[APKListAdapter] Dwonloaded file size:" + fUpdate.length());
		        Log.d("OTAUpdate","[APKListAdapter] Dwonloaded file size is equal Total file size");	
			}else{
				  if(fUpdate.exists()){
					  Log.d("OTAUpdate","[APKListAdapter] Dwonloaded file size:" + fUpdate.length());
					  Log.d("OTAUpdate","[APKListAdapter] Dwonloaded file size is not equal Total file size, delete the dwonloaded file");
					  if (fUpdate.delete() == false) {
						  Log.d("OTAUpdate","[APKListAdapter] delete file fail:" + fUpdate.getName());
			          }
				  }else{
					  Log.d("OTAUpdate","[APKListAdapter] Dwonloaded file does not exist");
				  }
				  
				  isDownloadDone = false;
			}

         return isDownloadDone;
    }
	 
	/**
	 * A new listener is made on each UpdateUI and keeps the position and status of that moment, so
	 * a tap acts on the status the button was drawn for.
	 */
	class ButtonClick implements View.OnClickListener {

		private int m_iPosition;
		private ITEM_STATUS m_objStatus;

		ButtonClick(int iPosition, ITEM_STATUS objStatus) {
			m_iPosition = iPosition;
			m_objStatus = objStatus;
		}

		public void onClick(View v) {
			// The row is fetched by position, so the list must not have shrunk or been reordered
			// since this button was bound.
			HashMap<String, Object> objItem = m_aryList.get(m_iPosition);
			
			Log.d("OTAUpdate",
					"[APKListAdapter] ButtonClick - " + objItem.get(ITEM_FIELD_NAME) + " at m_objStatus: " + m_objStatus
					+ ", m_iPosition: " + m_iPosition);
			
			// Find the matching APK index in the cache file
			ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
					.DeserializeAPKInfo(m_context);
			int iIndexinCache=0;
			for (int i = 0; i < lsAPKInfo.size(); i++) {
				DictionaryEntry<String, Object>[] objCurrent = lsAPKInfo
						.get(i);
				for (int j = 0; j < objCurrent.length; j++) {
					
					if (objCurrent[j].GetKey().equals(
							"ResourceID")) {
						
						if (objCurrent[j].GetValue().toString()
								.equals(objItem.get(ITEM_FIELD_ID).toString())) {
							iIndexinCache = i;
						}
					}
				}
			}

			// INFO and failed rows ask OTAService to download, and rows in any download phase ask
			// it to cancel. DOWNLOADED rows install or download again. INSTALL and
			// INSTALL_COMPLETE rows show no button and reach the default branch.
			switch (m_objStatus) {
			case ITEM_STATUS_INFO:
			case ITEM_STATUS_DOWNLOAD_FAIL:
			case ITEM_STATUS_INSTALL_FAIL:
				Intent i = new Intent(m_context, OTAService.class);
				i.putExtra("EXTRA_ACTION",
						"ACTION_APK_DOWNLOAD_SERVICE");
				i.putExtra("EXTRA_INDEX", iIndexinCache);
				i.putExtra("EXTRA_APK_ID", objItem.get(ITEM_FIELD_ID).toString());
				i.putExtra("EXTRA_APK_SIZE", objItem.get(ITEM_FIELD_SIZE)
								.toString());
				i.putExtra("EXTRA_APK_LABEL",
						objItem.get(ITEM_FIELD_NAME).toString() + " "
								+ objItem.get(ITEM_FIELD_NAME2).toString());
				m_context.startService(i);
				
				break;

			case ITEM_STATUS_WAIT:
			case ITEM_STATUS_DOWNLOAD:
			case ITEM_STATUS_INIT_DOWNLOAD:
				// A cancel request carries the same extras as a download request; only the action
				// string differs.
				i = new Intent(m_context, OTAService.class);
				i.putExtra("EXTRA_ACTION",
						"ACTION_APK_CANCEL_SERVICE");
				i.putExtra("EXTRA_INDEX", iIndexinCache);
				i.putExtra("EXTRA_APK_ID", objItem.get(ITEM_FIELD_ID).toString());
				i.putExtra("EXTRA_APK_SIZE", objItem.get(ITEM_FIELD_SIZE)
								.toString());
				i.putExtra("EXTRA_APK_LABEL",
						objItem.get(ITEM_FIELD_NAME).toString() + " "
								+ objItem.get(ITEM_FIELD_NAME2).toString());
				m_context.startService(i);

				break;
			case ITEM_STATUS_DOWNLOADED:
				// The same file check as in InstallAll: install when the cached file has the
				// stored size, otherwise download again.
				if(checkDownloadedFile(objItem)){
					i = new Intent(m_context, OTAService.class);
					i.putExtra("EXTRA_ACTION",
							"ACTION_APK_INSTALL_SERVICE");
					i.putExtra("EXTRA_INDEX", iIndexinCache);
					i.putExtra("EXTRA_APK_ID", objItem.get(ITEM_FIELD_ID).toString());
					i.putExtra("EXTRA_APK_LABEL",
							objItem.get(ITEM_FIELD_NAME).toString() + " "
									+ objItem.get(ITEM_FIELD_NAME2).toString());
					m_context.startService(i);
				}else{
					i = new Intent(m_context, OTAService.class);
					i.putExtra("EXTRA_ACTION",
							"ACTION_APK_DOWNLOAD_SERVICE");
					i.putExtra("EXTRA_INDEX", iIndexinCache);
					i.putExtra("EXTRA_APK_ID", objItem.get(ITEM_FIELD_ID).toString());
					i.putExtra("EXTRA_APK_SIZE", objItem.get(ITEM_FIELD_SIZE)
									.toString());
					i.putExtra("EXTRA_APK_LABEL",
							objItem.get(ITEM_FIELD_NAME).toString() + " "
									+ objItem.get(ITEM_FIELD_NAME2).toString());
					m_context.startService(i);
				}
				break;
			default:
				break;
			}
		}
	}// end of ButtonClick

}
