/*
 * Shows one downloadable APK's details and drives its download and install from a single screen.
 * onCreate reads the item's fields from the launch extras and the stored APK info list, sets the
 * theme, and fills the views for the status it was launched in. It also wires Install and Cancel
 * to start OTAService with an action extra. Later progress arrives as permission-guarded
 * broadcasts, which the receiver matches by resource ID and turns into the same view states. Two
 * worker threads fetch the icon and, when the stored locale differs from the device's, fresh
 * changelog and description text; both post results back with runOnUiThread, and the receiver
 * registered at the end of onCreate is released in onDestroy.
 */
package com.melrolia.OTAUpdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import com.melrolia.OTAUpdate.Services.FileHandlerWebService;
import com.melrolia.OTAUpdate.Services.ParseValue;
import com.melrolia.OTAUpdate.WebService.ResponseFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/*
 * APKDetailActivity.java
 * 
 * This Class is for show APK Detail UI
 */

public class APKDetailActivity extends Activity {

	// Message Intent
	public static final String INTENT_EVENT_INIT_INFO = "com.melrolia.OTAUpdate.APK.InitInfo";
	/**
	 * Broadcast actions the receiver listens for; each moves the screen to one download or install
	 * state, and only broadcasts whose ResourceID extra equals this screen's APK ID are acted on.
	 */
	public static final String INTENT_EVENT_INIT_DOWNLOAD = "com.melrolia.OTAUpdate.APK.InitDownload";
	public static final String INTENT_EVENT_WAITING = "com.melrolia.OTAUpdate.APK.Waiting";
	public static final String INTENT_EVENT_DOWNLOADING = "com.melrolia.OTAUpdate.APK.Downloading";
	public static final String INTENT_EVENT_DOWNLOADED = "com.melrolia.OTAUpdate.APK.Downloaded";
	public static final String INTENT_EVENT_DOWNLOAD_FAIL = "com.melrolia.OTAUpdate.APK.DownloadFail";
	public static final String INTENT_EVENT_INSTALLING = "com.melrolia.OTAUpdate.APK.Installing";
	public static final String INTENT_EVENT_INSTALL_COMPLETE_FORDETAIL = "com.melrolia.OTAUpdate.APK.InstallComplete.forDetail";
	public static final String INTENT_EVENT_INSTALL_FAIL = "com.melrolia.OTAUpdate.APK.InstallFail";

	// Intent Extra
	public static final String INTENT_EXTRA_RESOURCEID = "ResourceID";
	/**
	 * Extra keys read from those broadcasts: result text, current byte count and total size; a
	 * missing int extra reads as 0 through Bundle.getInt.
	 */
	public static final String INTENT_EXTRA_RESULT = "result";
	public static final String INTENT_EXTRA_INFO= "info";
	public static final String INTENT_EXTRA_CURRENT = "current";
	public static final String INTENT_EXTRA_TOTAL_SIZE = "total_size";
	public static final String INTENT_EXTRA_INDEX = "index";
	// UI view
	TextView m_tvAPKLabel, m_tvAPKVersion, m_tvAPKAction, m_tvAPKInfo,
			m_tvPercentage, m_tvCurrentSize, m_tvResult, m_tvChangeLog;
	ImageView m_ivScreenshot;
	HorizontalListView m_svScreenshotView;
	ProgressBar m_pbDetail;
	ScrollView m_svAPKInfo;

	/**
	 * Intent replayed after a successful install when no auto-run is reported; whether it starts
	 * an activity, is broadcast or starts a service depends on strIntentType.
	 */
	Intent objIntent = null;
	String strPackageName = "";
	String strAPKID = "";
	/**
	 * True when the screen was opened with FromBroadcast; then an INIT_INFO broadcast also asks
	 * the service to re-check this APK's work status.
	 */
	boolean blFromBroadcast = false;
	
	/**
	 * Launch texts are kept so the broadcast handlers can restore them. strAPKTotalSize holds the
	 * stored bodyLength used to judge whether a cached download is complete, and the changelog and
	 * description fields are filled by the locale refresh thread.
	 */
	String strAPKInfo = "", strAPKTotalSize = "", strAPKChangelog = "",
			strAPKDescription = "", strAPKVersion = "", strAPKAction = "",
			strIntentType;
	int iAPKIndex;
	/**
	 * Status key chosen at launch; the Install click reads it to pick installing over downloading,
	 * and only the DOWNLOADED broadcast changes it afterwards.
	 */
	String strAPKStatus;
	/**
	 * Starts true and is cleared by CheckLocale only when the stored entry has a Locale value that
	 * differs from the device's.
	 */
	boolean blLocaleMatch = true;

	/*
	 * onCreate()
	 * 
	 * It displays APK detail information
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Get initialized parameter
		Intent i = getIntent();
		// Extras are read before super.onCreate because the stored info and theme are settled
		// first; later branches reread values from this same Bundle.
		Bundle b = i.getExtras();
		// Final local copies such as this one exist so the anonymous click listeners can capture
		// them; the matching fields hold the same values.
		final int iAPKPosition = b.getInt("EXTRA_INDEX");
		iAPKIndex = b.getInt("EXTRA_INDEX");
		final String strFAPKID = b.getString("EXTRA_APK_ID");
		strAPKID = b.getString("EXTRA_APK_ID");
		final String strAPKSize = b.getString("EXTRA_APK_SIZE");
		final String strAPKLabel = b.getString("EXTRA_APK_LABEL");
		strAPKInfo = b.getString("EXTRA_APK_INFO");
		strAPKVersion = b.getString("EXTRA_APK_VERSION");
		strAPKAction = b.getString("EXTRA_APK_ACTION ");
		final int iAPKScreenshotcount = b
				.getInt("EXTRA_APK_SCREENSHOT_COUNT");
		objIntent = i.getParcelableExtra("ORG_INTENT");
		strAPKStatus = b.getString("EXTRA_APK_STATUS");
		strIntentType = b.getString("INTENT_TYPE");
		strPackageName = b.getString("PKG_NAME");
		blFromBroadcast = b.getBoolean("FromBroadcast", false);

		// Query file size
		ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfoDetail = PackageHandler
				.DeserializeAPKInfo(APKDetailActivity.this);
		// The launch index must address an entry in the stored list; that entry's bodyLength
		// value, as a string, becomes the expected file size, and the last matching key wins if it
		// repeats.
		DictionaryEntry<String, Object>[] objUpdate = lsAPKInfoDetail
				.get(iAPKIndex);
		for (int j = 0; j < objUpdate.length; j++) {
			if (objUpdate[j].GetKey().equals("bodyLength")) {
				strAPKTotalSize = objUpdate[j].GetValue().toString();
			}
		}

		// Set Theme
		try {
			// setTheme has to run before super.onCreate and setContentView so the inflated views
			// pick up the theme; any failure is swallowed and the default theme stays.
			int iTheme = ThemeControl.GetTheme(this);
			setTheme(iTheme);
		} catch (Exception themeEx) {
		}

		super.onCreate(savedInstanceState);

		// Declare APK detail UI
		setContentView(R.layout.apk_detail);
		// Set color follow theme
		boolean blUseLightTheme = ThemeControl.UseLightTheme(ThemeControl
				.GetSettingTheme(APKDetailActivity.this));
		// The item bar and the scroll area are colored by hand: the light theme gets a white bar
		// and a transparent info area, other themes a dark grey bar and a translucent black
		// overlay.
		LinearLayout Llayout = (LinearLayout) findViewById(R.id.ItemBar);
		if(blUseLightTheme) {
			Llayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			Llayout.setBackgroundColor(Color.parseColor("#FF333333"));
		}
		m_tvAPKLabel = (TextView) findViewById(R.id.APKLabel);
		m_tvAPKLabel.setText(b.getString("EXTRA_APK_LABEL"));
		m_tvAPKVersion = (TextView) findViewById(R.id.APKVersion);
		m_tvAPKAction = (TextView) findViewById(R.id.APKAction);
		m_tvAPKInfo = (TextView) findViewById(R.id.APKInfo);
		m_tvPercentage = (TextView) findViewById(R.id.ItemPercentage);
		m_tvCurrentSize = (TextView) findViewById(R.id.ItemCurrentSize);
		m_tvResult = (TextView) findViewById(R.id.ItemResult);

		// Get APK Icon
		final ImageView m_ivAPKicon = (ImageView) findViewById(R.id.icon);
		// The default activity icon is shown first so the slot is never empty. A cached icon file
		// that decodes replaces it; a missing or undecodable file starts a background download
		// instead.
		m_ivAPKicon.setImageDrawable(getPackageManager()
				.getDefaultActivityIcon());
		// strAPKID must parse as an int, here and in every resource check the receiver makes.
		File fIcon = PackageHandler.GetIconFile(
				APKDetailActivity.this,
				Integer.valueOf(strAPKID));
		if (fIcon.exists()) {
			Drawable objNew = Drawable
					.createFromPath(fIcon.toString());
			if (objNew != null) {
				m_ivAPKicon.setImageDrawable(objNew);
			} else {
				DownloadAPKIcon(strFAPKID);
			}
		} else {
			DownloadAPKIcon(strFAPKID);
		}

		// Reset UI
		m_pbDetail = (ProgressBar) findViewById(R.id.detailprogressbar);

		final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
		m_btnInstall.setText(R.string.install);
		final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);

		// Install goes straight to the install action only when the item is DOWNLOADED and the
		// cached file has the expected size. An incomplete file is deleted by checkDownloadedFile
		// and the item is downloaded again, as it is for every other status.
		m_btnInstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (strAPKStatus.equals("ITEM_STATUS_DOWNLOADED")) {
					if (checkDownloadedFile()) {
						Intent i = new Intent(
								APKDetailActivity.this,
								OTAService.class);
						i.putExtra("EXTRA_ACTION",
								"ACTION_APK_INSTALL_SERVICE");
						i.putExtra("EXTRA_INDEX", iAPKIndex);
						i.putExtra("EXTRA_APK_ID", strAPKID);
						i.putExtra("EXTRA_APK_LABEL", strAPKLabel);
						startService(i);
					} else {
						// File has not been download completely, so re-download again
						Intent i = new Intent(
								APKDetailActivity.this,
								OTAService.class);
						i.putExtra("EXTRA_ACTION",
								"ACTION_APK_DOWNLOAD_SERVICE");
						i.putExtra("EXTRA_INDEX", iAPKPosition);
						i.putExtra("EXTRA_APK_ID", strFAPKID);
						i.putExtra("EXTRA_APK_SIZE", strAPKSize);
						i.putExtra("EXTRA_APK_LABEL", strAPKLabel);
						startService(i);
					}
				} else {
					Intent i = new Intent(
							APKDetailActivity.this,
							OTAService.class);
					i.putExtra("EXTRA_ACTION",
							"ACTION_APK_DOWNLOAD_SERVICE");
					i.putExtra("EXTRA_INDEX", iAPKPosition);
					i.putExtra("EXTRA_APK_ID", strFAPKID);
					i.putExtra("EXTRA_APK_SIZE", strAPKSize);
					i.putExtra("EXTRA_APK_LABEL", strAPKLabel);
					startService(i);
				}

			}
		});

		// Cancel always sends the cancel action with the same identifying extras the download
		// request used; what gets stopped is up to the service.
		m_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						APKDetailActivity.this,
						OTAService.class);
				i.putExtra("EXTRA_ACTION",
						"ACTION_APK_CANCEL_SERVICE");
				i.putExtra("EXTRA_INDEX", iAPKPosition);
				i.putExtra("EXTRA_APK_ID", strFAPKID);
				i.putExtra("EXTRA_APK_SIZE", strAPKSize);
				i.putExtra("EXTRA_APK_LABEL", strAPKLabel);
				startService(i);
			}
		});

		// Let the parent keep intercepting touch events of the ScrollView
		m_svAPKInfo = (ScrollView) findViewById(R.id.scrollview);
		if(blUseLightTheme) {
			m_svAPKInfo.setBackgroundColor(Color.parseColor("#00000000"));
		} else {
			m_svAPKInfo.setBackgroundColor(Color.parseColor("#32000000"));
		}		
		// Each touch re-allows the parent to intercept touch events, and returning false leaves
		// normal scrolling to the ScrollView itself.
		m_svAPKInfo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				m_svAPKInfo.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		m_tvChangeLog = (TextView) findViewById(R.id.changelog);
		m_tvChangeLog.setText(R.string.changelog);
		TextView m_tvChangeLogContent = (TextView) findViewById(R.id.changelogcontent);
		TextView m_tvDescription = (TextView) findViewById(R.id.description);
		m_tvDescription.setText(R.string.description);
		TextView m_tvDescriptiongContent = (TextView) findViewById(R.id.descriptioncontent);

		// CheckLocale's scan runs synchronously, so blLocaleMatch is settled for the check below.
		// When it is false the launch texts are skipped, and the background refresh fills them
		// later or clears them if the query returns nothing.
		CheckLocale(strAPKID, strAPKLabel);
		if (blLocaleMatch) {
			m_tvChangeLogContent
					.setText(b.getString("EXTRA_APK_CHANGELOG"));
			m_tvDescriptiongContent.setText(b
					.getString("EXTRA_APK_DESCRIPTION"));
		}

		m_svScreenshotView = (HorizontalListView) findViewById(R.id.ScreenshotView);
		// With no screenshots the strip is removed from the layout instead of being left empty.
		if (iAPKScreenshotcount == 0) {
			m_svScreenshotView.setVisibility(View.GONE);
		} else {
			m_svScreenshotView.setAdapter(new APKScreenshotListAdapter(this, b
					.getString("EXTRA_APK_LABEL"), b
					.getString("EXTRA_APK_ID"), b
					.getInt("EXTRA_APK_SCREENSHOT_COUNT")));
		}

		// Show APK detail status
		if (strAPKStatus.equals("ITEM_STATUS_INFO")) {
			// Each status branch sets every row's text and visibility for one state, and the
			// receiver repeats the same settings for the matching broadcast, so a change to one
			// state's look must be made in both places. An unrecognized status leaves the layout
			// defaults.
			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvCurrentSize.setVisibility(View.GONE);

			m_tvAPKVersion.setText(b.getString("EXTRA_APK_VERSION"));
			m_tvAPKVersion.setVisibility(View.VISIBLE);
			m_tvAPKAction.setText(b.getString("EXTRA_APK_ACTION "));
			m_tvAPKAction.setVisibility(View.VISIBLE);

			m_pbDetail.setVisibility(View.GONE);
			m_tvPercentage.setVisibility(View.GONE);

			m_btnInstall.setVisibility(View.VISIBLE);
			m_btnCancel.setVisibility(View.GONE);

			m_tvResult.setVisibility(View.GONE);
		} else if (strAPKStatus.equals("ITEM_STATUS_WAIT")) {
			// Waiting has no byte count yet, so the bar is indeterminate and both counters show
			// zero with Cancel offered.
			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvCurrentSize.setText("0" + "/");
			m_tvCurrentSize.setVisibility(View.VISIBLE);

			m_tvAPKVersion.setVisibility(View.GONE);
			m_tvAPKAction.setVisibility(View.GONE);

			m_pbDetail.setIndeterminate(true);
			m_pbDetail.setVisibility(View.VISIBLE);

			m_tvPercentage.setText("0" + "%");
			m_tvPercentage.setVisibility(View.VISIBLE);

			m_btnInstall.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.VISIBLE);

			m_tvResult.setVisibility(View.GONE);
		} else if (strAPKStatus.equals("ITEM_STATUS_DOWNLOAD")) {
			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			// Progress extras arrive here as decimal strings. The current byte count is shown in
			// KB with at most two decimals, e.g. 1000 bytes becomes 0.98 and 1536000 becomes 1500.
			double dCurrent = Integer.valueOf(b
					.getString("EXTRA_APK_PROGRESSCURRENT")) / 1024.0;
			DecimalFormat df = new DecimalFormat("#.##");
			String strInfo = df.format(dCurrent);

			m_tvCurrentSize.setText(strInfo + "/");
			m_tvCurrentSize.setVisibility(View.VISIBLE);

			m_tvAPKVersion.setVisibility(View.GONE);
			m_tvAPKAction.setVisibility(View.GONE);

			m_pbDetail.setIndeterminate(false);
			m_pbDetail.setMax(Integer.valueOf(b
					.getString("EXTRA_APK_PROGRESSMAX")));
			m_pbDetail.setProgress(Integer.valueOf(b
					.getString("EXTRA_APK_PROGRESSCURRENT")));
			m_pbDetail.setVisibility(View.VISIBLE);

			// The float cast makes the division fractional: 512 of 2048 bytes gives 0.25, times
			// 100, rounded to 25. A zero maximum with zero current yields NaN, which Math.round
			// turns into 0.
			int iPercentage = Math.round(((float) (Integer.valueOf(b
					.getString("EXTRA_APK_PROGRESSCURRENT")))
					/ (Integer.valueOf(b
							.getString("EXTRA_APK_PROGRESSMAX"))) * 100));
			m_tvPercentage.setText(String.valueOf(iPercentage) + "%");
			m_tvPercentage.setVisibility(View.VISIBLE);

			m_btnInstall.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.VISIBLE);

			m_tvResult.setVisibility(View.GONE);
		} else if (strAPKStatus.equals("ITEM_STATUS_DOWNLOAD_FAIL")) {

			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvCurrentSize.setVisibility(View.GONE);

			m_tvAPKVersion.setText(b.getString("EXTRA_APK_VERSION"));
			m_tvAPKVersion.setVisibility(View.VISIBLE);
			m_tvAPKAction.setVisibility(View.GONE);

			m_pbDetail.setVisibility(View.GONE);
			m_tvPercentage.setVisibility(View.GONE);

			m_btnInstall.setVisibility(View.VISIBLE);
			m_btnCancel.setVisibility(View.GONE);

			// A download failure keeps Install visible so the user can retry, with the reason
			// shown in the result row.
			m_tvResult.setText(b.getString("EXTRA_APK_RESULT"));
			m_tvResult.setVisibility(View.VISIBLE);
		} else if (strAPKStatus.equals("ITEM_STATUS_INSTALL")) {

			// Installing hides both buttons, so nothing can be started or cancelled from this
			// screen until a later broadcast changes the state.
			m_tvAPKInfo.setText(getText(R.string.installing));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvCurrentSize.setVisibility(View.GONE);

			m_tvAPKVersion.setText(b.getString("EXTRA_APK_VERSION"));
			m_tvAPKVersion.setVisibility(View.VISIBLE);
			m_tvAPKAction.setVisibility(View.GONE);

			m_pbDetail.setVisibility(View.GONE);
			m_tvPercentage.setVisibility(View.GONE);

			m_btnInstall.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.GONE);

			m_tvResult.setVisibility(View.GONE);

		} else if (strAPKStatus.equals("ITEM_STATUS_INSTALL_COMPLETE")) {

			// After a completed install, the result text takes the info row's place.
			m_tvAPKInfo.setText(b.getString("EXTRA_APK_RESULT"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvCurrentSize.setVisibility(View.GONE);

			m_tvAPKVersion.setText(b.getString("EXTRA_APK_VERSION"));
			m_tvAPKVersion.setVisibility(View.VISIBLE);
			m_tvAPKAction.setVisibility(View.GONE);

			m_pbDetail.setVisibility(View.GONE);
			m_tvPercentage.setVisibility(View.GONE);

			m_btnInstall.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.GONE);

			m_tvResult.setVisibility(View.GONE);

		} else if (strAPKStatus.equals("ITEM_STATUS_INIT_DOWNLOAD")) {

			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvCurrentSize.setText("0" + "/");
			m_tvCurrentSize.setVisibility(View.VISIBLE);

			m_tvAPKVersion.setVisibility(View.GONE);
			m_tvAPKAction.setVisibility(View.GONE);

			// Unlike waiting, the initial download state shows a determinate bar at zero.
			m_pbDetail.setIndeterminate(false);

			m_pbDetail.setProgress(0);
			m_pbDetail.setVisibility(View.VISIBLE);

			m_tvPercentage.setText("0" + "%");
			m_tvPercentage.setVisibility(View.VISIBLE);

			m_btnInstall.setVisibility(View.GONE);
			m_btnCancel.setVisibility(View.VISIBLE);

			m_tvResult.setVisibility(View.GONE);
		} else if (strAPKStatus.equals("ITEM_STATUS_INSTALL_FAIL")) {

			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);

			m_tvAPKVersion.setText(b.getString("EXTRA_APK_VERSION"));
			m_tvAPKVersion.setVisibility(View.VISIBLE);
			m_tvAPKAction.setVisibility(View.GONE);
			m_tvPercentage.setVisibility(View.GONE);
			m_pbDetail.setVisibility(View.GONE);
			m_btnInstall.setVisibility(View.VISIBLE);
			m_btnCancel.setVisibility(View.GONE);
			m_tvResult.setText(b.getString("EXTRA_APK_RESULT"));
			m_tvResult.setVisibility(View.VISIBLE);
		} else if (strAPKStatus.equals("ITEM_STATUS_DOWNLOADED")) {

			m_tvAPKInfo.setText(b.getString("EXTRA_APK_INFO"));
			m_tvAPKInfo.setVisibility(View.VISIBLE);
			m_tvAPKVersion.setText(b.getString("EXTRA_APK_VERSION"));
			m_tvAPKVersion.setVisibility(View.VISIBLE);
			m_tvAPKAction.setVisibility(View.GONE);
			m_tvPercentage.setVisibility(View.GONE);
			m_pbDetail.setVisibility(View.GONE);
			// The downloaded state offers Install, which the click handler maps to the install
			// action once the size check passes.
			m_btnInstall.setVisibility(View.VISIBLE);
			m_btnCancel.setVisibility(View.GONE);
			m_tvResult.setText(b.getCharSequence("EXTRA_APK_RESULT"));
			m_tvResult.setVisibility(View.VISIBLE);
		}

		// Init IntentFilter
		InitIntentFilter();
	} // onCreate()

	/*
	 * onPause()
	 */
	@Override
	protected void onPause() {
		Log.d("OTAUpdate", "[APKDetailActivity] onPause()");
		super.onPause();
	} // onPause()

	/*
	 * onNewIntent()
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("OTAUpdate", "[APKDetailActivity] onNewIntent()");

		super.onNewIntent(intent);
		if (intent != null) {
			// A new launch intent replaces this screen: it finishes and starts a fresh instance,
			// so onCreate rereads all extras and rebuilds the state.
			finish();
			startActivity(intent);
		}
	}

	/*
	 * onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("OTAUpdate", "[APKDetailActivity] onResume()");
	} // onResume()

	/*
	 * onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.d("OTAUpdate", "[APKDetailActivity] onDestroy()");
		// The receiver registered in InitIntentFilter is released here, pairing with onCreate.
		super.onDestroy();
		// Unregister Message Receiver
		unregisterReceiver(m_objReceiver);
	} // onDestroy()

	// Download APKIcon
	// from server

	private void DownloadAPKIcon(final String strFileID) {
		// Target path is the same icon file onCreate checked; it is opened below without append,
		// so any older content is truncated.
		final File objDownload = PackageHandler.GetIconFile(
				APKDetailActivity.this,
				Integer.valueOf(strFileID));
		Thread downloadAPKICONThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Open local or temp local file
				FileOutputStream fDownload = null;
				try {
					RemoteFileControl filecontrol = RemoteFileControl
							.GetInstance(APKDetailActivity.this);
					boolean blRetry = false;

					// Login and the request run while holding the shared RemoteFileControl
					// instance's monitor, so they do not interleave with other code locking the
					// same instance.
					synchronized (filecontrol) {
						filecontrol.Login("Instance");

						// create file
						fDownload = new FileOutputStream(objDownload, false);

						// The first request puts the ID through Integer.valueOf. If it returns
						// null, the request is repeated with the ID text as given, which differs
						// when that text is not in canonical form, e.g. "007" is sent as 7 first.
						ResponseFile objRemoteFile = filecontrol.GetAPKFile(
								"id=" + Integer.valueOf(strFileID)
										+ "+item=icon+index=0", 0L);
						Log.d("OTAUpdate",
								"[APKDetailActivity] GetAPKFile() start!!");
						if (objRemoteFile == null) {
							ResponseFile objRemoteFileFallback = filecontrol
									.GetAPKFile(
											"id=" + strFileID
													+ "+item=icon+index=0", 0L);
							if (objRemoteFileFallback != null) {
								// Copies in 1 MiB blocks until read returns -1, flushing and
								// syncing each block to the file.
								byte[] bBlock = new byte[1048576];
								InputStream streamInput = objRemoteFileFallback.GetFileStream();
								int iCount = streamInput.read(bBlock);
								while (iCount >= 0) {
									fDownload.write(bBlock, 0, iCount);
									fDownload.flush();
									fDownload.getFD().sync();
									do {
										blRetry = false;
										try {
											iCount = streamInput.read(bBlock);
										} catch (Exception e) {
											throw e;
										}
									} while (blRetry);
								}
							}
						} else {
							// Same block copy for the first response.
							byte[] bBlock = new byte[1048576];
							InputStream streamInput = objRemoteFile
									.GetFileStream();
							int iCount = streamInput.read(bBlock);
							while (iCount >= 0) {
								fDownload.write(bBlock, 0, iCount);
								fDownload.flush();
								fDownload.getFD().sync();
								do {
									blRetry = false;
									try {
										iCount = streamInput.read(bBlock);
									} catch (Exception e) {
										throw e;
									}
								} while (blRetry);
							}
						}
					}
				} catch (Exception exc) {
					// Ignored; the icon is updated in finally
				} finally {
					// This step runs whether or not the copy succeeded; exceptions above are
					// swallowed, so whatever reached the file is what gets decoded.
					Log.i("OTAUpdate", " Downloadicon close!!");
					// A non-null stream means the file was opened: it is closed and the icon is
					// reloaded on the UI thread, where a file that will not decode leaves the
					// current icon unchanged.
					if (fDownload != null) {
						try {
							fDownload.close();
							final File fIcon = PackageHandler.GetIconFile(
									APKDetailActivity.this,
									Integer.valueOf(strFileID));
							//UI thread handling
							runOnUiThread(new Runnable() {						
								@Override
								public void run() {						
									if (fIcon.exists()) {
										Drawable objNew = Drawable
												.createFromPath(fIcon.toString());
										if (objNew != null) {
											// Show Icon
											final ImageView m_ivAPKicon = (ImageView) findViewById(R.id.icon);
											m_ivAPKicon.setImageDrawable(objNew);
										}
									}
								}
							});				
							} catch (IOException e) {
							e.printStackTrace();
						}
					}else // local icon file could not be opened
					{
						
						// The file could not be opened, so the default icon is set again.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Drawable objIcon = getPackageManager()
										.getDefaultActivityIcon();
								final ImageView m_ivAPKicon = (ImageView) findViewById(R.id.icon);
								m_ivAPKicon.setImageDrawable(objIcon);
							}
						});
					}
				}
			}
		});
		downloadAPKICONThread.start();

	}

	private void CheckLocale(final String strAPKID, final String strAPKLabel) {
		// Builds the device locale as language-country, e.g. "en-US", to compare with the Locale
		// value stored for each entry.
		String strLocale = String.format("%s-%s", Locale.getDefault()
				.getLanguage(), Locale.getDefault().getCountry());
		ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
				.DeserializeAPKInfo(APKDetailActivity.this);
		boolean blCheckComplete = false;
		int iIndex = -1;
		// Finds the entry whose ResourceID equals strAPKID and checks its Locale value. A mismatch
		// clears blLocaleMatch and stops both loops; a matching or absent Locale, or no matching
		// entry, leaves it true and skips the refresh.
		for (int i = 0; i < lsAPKInfo.size(); i++) {
			DictionaryEntry<String, Object>[] objforLocale = lsAPKInfo.get(i);
			for (int j = 0; j < objforLocale.length; j++) {
				if (objforLocale[j].GetKey().equals("ResourceID")) {
					if (objforLocale[j].GetValue().toString().equals(strAPKID)) {
						iIndex = i;
						for (int k = 0; k < objforLocale.length; k++) {
							if (objforLocale[k].GetKey().equals("Locale")) {
								if (!objforLocale[k].GetValue().toString()
										.equals(strLocale)) {
									blLocaleMatch = false;
									blCheckComplete = true;
									break;
								}
							}
						}
					}
				}

				if (blCheckComplete) {
					break;
				}
			}

			if (blCheckComplete) {
				break;
			}
		}

		// Only on a mismatch does a worker fetch description and changeLog for this resource and
		// store them under the device locale.
		if (!blLocaleMatch) {
			final int fiIndex = iIndex;
			final String fstrLocale = strLocale;
			// Download Data
			Thread downloadThread = new Thread(new Runnable() {

				@Override
				public void run() {
					RemoteFileControl fileControl = RemoteFileControl
							.GetInstance(APKDetailActivity.this);
					fileControl.Login("Instance");
					Long[] ResourceID = { Long.valueOf(strAPKID) };
					String[] strField = { "description", "changeLog" };
					DictionaryEntry<String, Object>[] objarray = fileControl
							.QueryResource(
									FileHandlerWebService.FileType.PreloadApp,
									ResourceID, strField);

					// A null result means nothing was fetched; both content views are then cleared
					// instead of showing text from the old locale.
					if (objarray != null) {
						// The first returned entry's value holds the requested fields; changeLog
						// and description are picked out by key and other keys are ignored.
						DictionaryEntry<String, Object>[] temparray = ParseValue
								.ParseDictionaryEntryArray(objarray[0].GetValue());
						int i = 0;
						for (i = 0; i < temparray.length; i++) {
							if (temparray[i].GetKey().equals("changeLog")) {
								strAPKChangelog = temparray[i].GetValue()
										.toString();
							} else if (temparray[i].GetKey().equals(
									"description")) {
								strAPKDescription = temparray[i].GetValue()
										.toString();
							}
						}

						// The list is reread from storage, and the entry found by CheckLocale gets
						// the new texts, the device locale and the launch label, so a later visit
						// under the same locale skips the fetch.
						ArrayList<DictionaryEntry<String, Object>[]> lsAPKInfo = PackageHandler
								.DeserializeAPKInfo(APKDetailActivity.this);
						DictionaryEntry<String, Object>[] objcurrent = lsAPKInfo
								.get(fiIndex);
						for (i = 0; i < objcurrent.length; i++) {
							if (objcurrent[i].GetKey().equals("changeLog")) {
								objcurrent[i].SetValue(strAPKChangelog);
							} else if (objcurrent[i].GetKey().equals(
									"description")) {
								objcurrent[i].SetValue(strAPKDescription);
							} else if (objcurrent[i].GetKey().equals(
									"Locale")) {
								objcurrent[i].SetValue(fstrLocale);
							} else if (objcurrent[i].GetKey().equals(
									"title")) {
								objcurrent[i].SetValue(strAPKLabel);
							}
						}
						// Removing and reinserting at the same index keeps the entry's position
						// before the whole list is serialized back.
						lsAPKInfo.remove(fiIndex);
						lsAPKInfo.add(fiIndex, objcurrent);
						PackageHandler
								.SerializeAPKInfo(
										APKDetailActivity.this,
										lsAPKInfo);

						// UI thread handling
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								TextView m_tvChangeLogContent = (TextView) findViewById(R.id.changelogcontent);
								m_tvChangeLogContent.setText(strAPKChangelog);
								TextView m_tvDescriptiongContent = (TextView) findViewById(R.id.descriptioncontent);
								m_tvDescriptiongContent
										.setText(strAPKDescription);
							}
						});
					} else {

						// UI thread handling
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Clear changelog and description
								final TextView m_tvChangeLogContent = (TextView) findViewById(R.id.changelogcontent);
								m_tvChangeLogContent.setText("");
								final TextView m_tvDescriptiongContent = (TextView) findViewById(R.id.descriptioncontent);
								m_tvDescriptiongContent.setText("");
							}
						});
					}
				}
			});
			downloadThread.start();
		}
	}

	private boolean checkDownloadedFile() {
		// Returns true only when the cached file exists and its length equals strAPKTotalSize,
		// which must hold a number.
		boolean blRet = true;

		// Splitting on "upgrade" yields "/cache/" and ".apk", so APK ID 42 gives
		// "/cache/upgrade42.apk".
		String[] temp = "/cache/upgrade.apk".split("upgrade");
		String strFileName = temp[0] + "upgrade" + strAPKID + temp[1];
		File fUpdate = new File(strFileName);

		if (!fUpdate.exists()
				|| !(fUpdate.length() == Long.valueOf(strAPKTotalSize))) {
			// A file of the wrong size is deleted so the next download starts from nothing. A
			// failed delete is only logged, and false is returned either way.
			if (fUpdate.exists()) {
				Log.d("OTAUpdate", "[APKDetailActivity] Dwonloaded file size:"
						+ fUpdate.length());
				Log.d("OTAUpdate",
						"[APKDetailActivity] Dwonloaded file size is not equal Total file size, delete the dwonloaded file");
				boolean bRet = fUpdate.delete();
				if (!bRet) {
					Log.d("OTAUpdate", "[APKDetailActivity] delete file fail:"
							+ fUpdate.getName());
				}
			} else {
				Log.d("OTAUpdate", "[APKDetailActivity] Dwonloaded file does not exist");
			}

			blRet = false;
		} else {
			Log.d("OTAUpdate", "[APKDetailActivity] Total file size:" + strAPKTotalSize);
			Log.d("OTAUpdate", "[APKDetailActivity] Dwonloaded file size:"
					+ fUpdate.length());
			Log.d("OTAUpdate",
					"[APKDetailActivity] Dwonloaded file size is equal Total file size");
		}
		return blRet;
	}

	// Init IntentFilter
	private void InitIntentFilter() {
		// Lists every state broadcast the receiver handles; an action left out here is never
		// delivered.
		IntentFilter objFilter = new IntentFilter();
		// Init info
		objFilter.addAction(INTENT_EVENT_INIT_INFO);
		// Waiting
		objFilter.addAction(INTENT_EVENT_WAITING);
		// Downloading
		objFilter.addAction(INTENT_EVENT_DOWNLOADING);
		// Fail
		objFilter.addAction(INTENT_EVENT_DOWNLOAD_FAIL);
		// Installing
		objFilter.addAction(INTENT_EVENT_INSTALLING);
		// Complte info For detail
		objFilter.addAction(INTENT_EVENT_INSTALL_COMPLETE_FORDETAIL);
		// Init donwload
		objFilter.addAction(INTENT_EVENT_INIT_DOWNLOAD);
		// Install fail
		objFilter.addAction(INTENT_EVENT_INSTALL_FAIL);
		// Downloaded
		objFilter.addAction(INTENT_EVENT_DOWNLOADED);
		// Passing a permission limits delivery to senders that hold it.
		registerReceiver(m_objReceiver, objFilter, "com.melrolia.OTAUpdate.permission.APP_BROADCAST", null);
	}// initintentfilter

	private BroadcastReceiver m_objReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			Bundle objBundle = intent.getExtras();

			// Every branch compares this ID with strAPKID, so broadcasts about other APKs are
			// ignored; a missing ResourceID reads as 0.
			int iResourceID = objBundle.getInt(INTENT_EXTRA_RESOURCEID);
			Log.d("OTAUpdate",
					"[APKDetailActivity] receive Intent strAction = " + strAction);

			// Waiting shows an indeterminate bar with zero counters and Cancel, matching the WAIT
			// status in onCreate.
			if (strAction.equals(INTENT_EVENT_WAITING)) { 
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setText("0" + "/");
					m_tvCurrentSize.setVisibility(View.VISIBLE);

					m_tvAPKVersion.setVisibility(View.GONE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_pbDetail.setIndeterminate(true);
					m_pbDetail.setVisibility(View.VISIBLE);

					m_tvPercentage.setText("0" + "%");
					m_tvPercentage.setVisibility(View.VISIBLE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.GONE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.VISIBLE);

					m_tvResult.setVisibility(View.GONE);
				}
			} else if (strAction.equals(INTENT_EVENT_INIT_INFO)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// INIT_INFO restores the launch texts and the Install button, as the INFO
					// status does in onCreate.
					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setVisibility(View.GONE);

					m_tvAPKVersion.setText(strAPKVersion);
					m_tvAPKVersion.setVisibility(View.VISIBLE);
					m_tvAPKAction.setText(strAPKAction);
					m_tvAPKAction.setVisibility(View.VISIBLE);

					m_pbDetail.setVisibility(View.GONE);
					m_tvPercentage.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.VISIBLE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.GONE);

					m_tvResult.setVisibility(View.GONE);
					// Screens opened from a broadcast ask OTAService to re-check this APK's work
					// status once they return to the info state.
					if(blFromBroadcast) {
						Intent i = new Intent();
						i.setClass(APKDetailActivity.this, OTAService.class);
						Bundle b = new Bundle();
						b.putString("EXTRA_ACTION",
								"ACTION_CHECK_APKWORKSTATUS_SERVICE");
						b.putString("EXTRA_APK_ID", strAPKID);
						i.putExtras(b);
						startService(i);
					}
				}
			} else if (strAction.equals(INTENT_EVENT_DOWNLOADING)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// Same KB formatting as onCreate, but the progress values arrive here as ints.
					double dCurrent = objBundle.getInt(INTENT_EXTRA_CURRENT) / 1024.0;
					DecimalFormat df = new DecimalFormat("#.##");
					String strInfo = df.format(dCurrent);

					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setText(strInfo + "/");
					m_tvCurrentSize.setVisibility(View.VISIBLE);

					m_tvAPKVersion.setVisibility(View.GONE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_pbDetail.setIndeterminate(false);
					m_pbDetail.setMax(objBundle
							.getInt(INTENT_EXTRA_TOTAL_SIZE));
					m_pbDetail.setProgress(objBundle
							.getInt(INTENT_EXTRA_CURRENT));
					m_pbDetail.setVisibility(View.VISIBLE);

					// Float division as in onCreate: 750 of 1000 bytes gives 0.75, times 100, so
					// 75%.
					int iPercentage = Math.round(((float) (objBundle
							.getInt(INTENT_EXTRA_CURRENT)))
							/ (objBundle.getInt(INTENT_EXTRA_TOTAL_SIZE)) * 100);
					m_tvPercentage.setText(String.valueOf(iPercentage) + "%");
					m_tvPercentage.setVisibility(View.VISIBLE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.GONE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.VISIBLE);

					m_tvResult.setVisibility(View.GONE);
				}
			} else if (strAction.equals(INTENT_EVENT_DOWNLOAD_FAIL)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setVisibility(View.GONE);

					m_tvAPKVersion.setText(strAPKVersion);
					m_tvAPKVersion.setVisibility(View.VISIBLE);
					m_tvAPKAction.setVisibility(View.GONE);

					String strResult = objBundle.getString(INTENT_EXTRA_RESULT);
					// When the failure reason is the network mismatch text, the required network
					// name is appended in parentheses. The WLAN or Wi-Fi wording is chosen by the
					// value CDAHandler.GetWiFiCharacter returns.
					if (strResult
							.equals(getText(R.string.network_not_match_short))) {
						if (CDAHandler
								.GetWiFiCharacter(
										APKDetailActivity.this,
										"Wi-Fi")
										.equals("WLAN")) {
							strResult += "("
									+ getString(R.string.wlan_only)
									+ ")";
						} else {
							strResult += "("
									+ getString(R.string.wifi_only)
									+ ")";
						}
					}

					m_tvResult.setText(strResult);
					m_tvResult.setVisibility(View.VISIBLE);

					m_pbDetail.setVisibility(View.GONE);
					m_tvPercentage.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.VISIBLE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.GONE);
				}
			} else if (strAction.equals(INTENT_EVENT_INSTALLING)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// Installing hides both buttons and the progress rows, as the INSTALL status
					// does in onCreate.
					m_tvAPKInfo.setText(R.string.installing);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setVisibility(View.GONE);

					m_tvAPKVersion.setText(strAPKVersion);
					m_tvAPKVersion.setVisibility(View.VISIBLE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_pbDetail.setVisibility(View.GONE);
					m_tvPercentage.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.GONE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.GONE);

					m_tvResult.setVisibility(View.GONE);
				}
			} else if (strAction
					.equals(INTENT_EVENT_INSTALL_COMPLETE_FORDETAIL)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// HaveAutoRun defaults to false, so without that extra the stored original
					// intent is dispatched.
					boolean blHaveAutoRun = objBundle.getBoolean(
							"HaveAutoRun", false);

					m_tvAPKInfo.setText(objBundle
							.getString(INTENT_EXTRA_RESULT));
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setVisibility(View.GONE);

					m_tvAPKVersion.setText(strAPKVersion);
					m_tvAPKVersion.setVisibility(View.VISIBLE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_pbDetail.setVisibility(View.GONE);
					m_tvPercentage.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.GONE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.GONE);

					m_tvResult.setVisibility(View.GONE);

					if (!blHaveAutoRun) {
						Log.d("OTAUpdate",
								"Execute intent when installing completely");

						// objIntent is sent as an activity, broadcast or service according to
						// strIntentType, and the screen then finishes. A failed activity start is
						// logged and still finishes; a null or other type keeps the screen open.
						if (strIntentType != null) {
							if (strIntentType.equals("ACTIVITY")) {
								try {
									startActivity(objIntent);
									finish();
								} catch (Exception exc) {
									Log.d("OTAUpdate",
											"Can not find the activity:"
													+ objIntent.getAction());
									finish();
								}
							} else if (strIntentType
									.equals("BROADCAST")) {
								sendBroadcast(objIntent);
								finish();
							} else if (strIntentType
									.equals("SERVICE")) {
								startService(objIntent);
								finish();
							}
						}

					}
				}
			} else if (strAction.equals(INTENT_EVENT_INIT_DOWNLOAD)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// Initial download shows a determinate bar at zero with Cancel, matching
					// INIT_DOWNLOAD in onCreate.
					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setText("0" + "/");
					m_tvCurrentSize.setVisibility(View.VISIBLE);

					m_tvAPKVersion.setVisibility(View.GONE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_pbDetail.setIndeterminate(false);

					m_pbDetail.setProgress(0);
					m_pbDetail.setVisibility(View.VISIBLE);

					m_tvPercentage.setText("0" + "%");
					m_tvPercentage.setVisibility(View.VISIBLE);

					m_tvResult.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.GONE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.VISIBLE);
				}
			} else if (strAction.equals(INTENT_EVENT_INSTALL_FAIL)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// Install failure shows the launch info text and the broadcast's result, with
					// Install visible for another attempt.
					Log.d("OTAUpdate", strAPKInfo);

					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setVisibility(View.GONE);

					m_tvAPKVersion.setText(strAPKVersion);
					m_tvAPKVersion.setVisibility(View.VISIBLE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_tvResult.setText(objBundle.getString(INTENT_EXTRA_RESULT));
					m_tvResult.setVisibility(View.VISIBLE);
					m_pbDetail.setVisibility(View.GONE);
					m_tvPercentage.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.VISIBLE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.GONE);
				}
			} else if (strAction.equals(INTENT_EVENT_DOWNLOADED)) {
				// Check resource id
				if (iResourceID == Integer.valueOf(strAPKID)) {
					// Install now installs the downloaded file
					strAPKStatus = "ITEM_STATUS_DOWNLOADED";
					// Setting strAPKStatus above is what sends the next Install click to the
					// install path after the size check.
					Log.d("OTAUpdate", strAPKInfo);

					m_tvAPKInfo.setText(strAPKInfo);
					m_tvAPKInfo.setVisibility(View.VISIBLE);

					m_tvCurrentSize.setVisibility(View.GONE);

					m_tvAPKVersion.setText(strAPKVersion);
					m_tvAPKVersion.setVisibility(View.VISIBLE);
					m_tvAPKAction.setVisibility(View.GONE);

					m_tvResult.setText(objBundle.getString(INTENT_EXTRA_RESULT));
					m_tvResult.setVisibility(View.VISIBLE);
					m_pbDetail.setVisibility(View.GONE);
					m_tvPercentage.setVisibility(View.GONE);

					final Button m_btnInstall = (Button) findViewById(R.id.btnInstall);
					m_btnInstall.setVisibility(View.VISIBLE);
					final Button m_btnCancel = (Button) findViewById(R.id.btnCancel);
					m_btnCancel.setVisibility(View.GONE);
				}
			}
		}
	};
}
