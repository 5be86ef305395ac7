/*
 * Settings screen for over-the-air updates. It inflates three preferences and sends their events
 * on: "check now" and "Wi-Fi only" start OTAService or broadcast to it, and "auto update" writes
 * the next check time and registers or unregisters ServerPush. The options menu opens a server URL
 * dialog and toggles an "only enabled" flag. Both menu items depend on the static m_blHideMenu
 * flag, which the static HideMenu sets; HideMenu also finishes the live instance held in
 * m_objThis. An auto_test intent extra starts AutoTester with the server URL and report file taken
 * from the same extras.
 */
package com.melrolia.OTAUpdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.WebService.ServerProperty;

public class OTAPreference extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * Intent extra keys read in onCreate: auto_test is a boolean, and the other two are strings
	 * passed to AutoTester.StartTest.
	 */
	public static final String ACTION_EXTRA_REPORTFILE = "report_file";
	public static final String ACTION_EXTRA_SERVERURL = "server_url";
	public static final String ACTION_EXTRA_AUTOTEST = "auto_test";
	
	static final boolean DBG = true;

	private OTAUtils m_utils = null;
	
	private Preference mPreferenceUpdate = null;			
	private CheckBoxPreference mCheckBoxPreferenceWifiOnly = null;	
	private CheckBoxPreference mCheckBoxPreferenceAutoUpdate = null;	
	
	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	private static final int DIALOG_DATA_FEE_WARNING = 1;
	private static final int DIALOG_CHANGE_URL = 2;

	/**
	 * Public and static, and set true by every onCreate; onResume only refreshes the update
	 * preference's view while this reads false.
	 */
	public static boolean blHaveCreate = false;

	protected DeviceInfo m_objDeviceInfo;
		
	// **************************************************
	// Event methods
	// **************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The theme is applied before super.onCreate so the views built afterwards use it; if
		// lookup fails, the activity's default theme stays.
		try
		{
			int iTheme = ThemeControl.GetTheme(this);
			this.setTheme(iTheme);
		}
		catch (Exception ex )
		{
		}		
		super.onCreate(savedInstanceState);	
		blHaveCreate = true;	
		Log.d("OTAUpdate", "[OTAPreference] onCreate()");
		
		// Kept in a static field so HideMenu can finish this instance; onDestroy clears it.
		m_objThis = this;
		// Init utils singleton
		m_utils = OTAUtils.GetInstance(this);
		// Init device info singleton
		m_objDeviceInfo = DeviceInfo.GetInstance(this);
		
		m_utils.ConvertOldValues();
		
		setContentView(R.layout.new_main);
              
        addPreferencesFromResource(R.xml.new_software_update_setting);
        
        // These keys must match the XML resource, or findPreference returns null and setting the
        // listener throws.
        mPreferenceUpdate = findPreference("check_now");
        mPreferenceUpdate.setOnPreferenceClickListener(this);   
                			
        mCheckBoxPreferenceWifiOnly = (CheckBoxPreference) findPreference("wifi_only");
        mCheckBoxPreferenceWifiOnly.setOnPreferenceChangeListener(this);
        
        // Only the wording changes when the device's Wi-Fi character string is "WLAN"; the key and
        // behaviour stay the same.
        if( CDAHandler.GetWiFiCharacter( this, "Wi-Fi" ).equals( "WLAN" ) )
        {
        	mCheckBoxPreferenceWifiOnly.setTitle( R.string.wlan_only );
        	mCheckBoxPreferenceWifiOnly.setSummary( R.string.wlan_only_summary );
        }
        
        mCheckBoxPreferenceAutoUpdate = (CheckBoxPreference) findPreference("auto_update");  
        mCheckBoxPreferenceAutoUpdate.setOnPreferenceChangeListener(this);           
        
        Intent i = getIntent();
		Bundle objBundle = null;
		if (i != null)
			objBundle = i.getExtras();
		
        // In auto-test mode the menu is made visible, "only enabled" is switched off and
        // Wi-Fi-only is unchecked before the test starts. A programmatic setChecked does not call
        // onPreferenceChange, so no Wi-Fi check is dispatched here.
        if( objBundle != null 
        		&& objBundle.getBoolean( ACTION_EXTRA_AUTOTEST , false ) == true )
        {
        	m_blHideMenu = false;
        	m_utils.SetOnlyEnabled( false );
        	mCheckBoxPreferenceWifiOnly.setChecked( false );
        	
        	AutoTester.GetInstance( this ).StartTest(
        			this, 
        			objBundle.getString( ACTION_EXTRA_SERVERURL ),
        			objBundle.getString( ACTION_EXTRA_REPORTFILE )
        		);
        }
        
        // Runs on every create, whether or not a test was started above.
        AutoTester.GetInstance( this ).TouchOnce(        		
        		mPreferenceUpdate, 
        		(PreferenceScreen)findPreference("pref_screen"),
        		this );
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) 
	{
		Log.d("OTAUpdate", "[OTAPreference] onPreferenceChange - pref.getKey() = " + pref.getKey());
		
		if (pref.getKey().equals("auto_update")) 
		{
			boolean blValue = (Boolean) newValue;
			
			if (blValue) 
			{
				m_utils.setAutoUpdate(true);
				m_utils.writeNextCheckingTime();
				Log.i("OTAUpdate", "[OTAPreference] Last check time: "
						+ m_utils.getCheckingTimeStr(OTAUtils.TYPE_LAST_CHECK));
				Log.i("OTAUpdate", "[OTAPreference] Next check time: "
						+ m_utils.getCheckingTimeStr(OTAUtils.TYPE_NEXT_CHECK));
				
				ServerPush.Register( this );
			} 
			else 
			{
				m_utils.writeNextCheckingTime(0);
				Log.i("OTAUpdate", "[OTAPreference] Last check time: "
						+ m_utils.getCheckingTimeStr(OTAUtils.TYPE_LAST_CHECK));
				Log.i("OTAUpdate", "[OTAPreference] Next check time: "
						+ m_utils.getCheckingTimeStr(OTAUtils.TYPE_NEXT_CHECK));
				
				ServerPush.Unregister( this );
			}
		}
		
		if (pref.getKey().equals("wifi_only")) 
		{
			// A new thread is started for each change. If the service is not running it is started
			// with the action as an extra; otherwise the same action string is broadcast as an
			// intent action.
			Thread t = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (!m_utils.isOTAServiceAlive( OTAPreference.this )) 
					{					
						Intent i = new Intent(OTAPreference.this, OTAService.class);
						i.putExtra( "EXTRA_ACTION", "ACTION_WIFIONLY_CHECK_SERVICE" );						
						Log.d("OTAUpdate", "[OTAPreference] startService()");
						startService(i);
					} 
					else 
					{
						Intent i = new Intent( "ACTION_WIFIONLY_CHECK_SERVICE" );
						Log.d("OTAUpdate", "[OTAPreference] sendBroadcast()");
						sendBroadcast( i );
					}
				}
			});
			t.start();
		}
		
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference pref) 
	{
		boolean blHandled = false;
		
		Log.d("OTAUpdate", "[OTAPreference] onPreferenceClick - pref.getKey() = " + pref.getKey());
		if (pref.getKey().equals("check_now")) 
		{
			// The alive marker is reset to 0 before the check is dispatched.
			m_utils.writeSharedPref( "KEY_OTA_ACTIVITY_ALIVE", 
					0 );
			Thread t = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (!m_utils.isOTAServiceAlive( OTAPreference.this )) 
					{
						Intent i = new Intent(OTAPreference.this, OTAService.class);
						i.putExtra("EXTRA_ACTION", "ACTION_CHECKING_SERVICE");
						// The sender extra tags this check as manual, both when the service is
						// started and when it is broadcast to.
						i.putExtra("EXTRA_SENDER", "SENDER_CHECK_NOW_MANUAL");						
						Log.d("OTAUpdate", "[OTAPreference] startService()");
						startService(i);
					} 
					else 
					{
						Intent i = new Intent("ACTION_CHECKING_SERVICE");
						i.putExtra("EXTRA_SENDER", "SENDER_CHECK_NOW_MANUAL");						
						Log.d("OTAUpdate", "[OTAPreference] sendBroadcast()");
						sendBroadcast(i);
					}
				}
			});
			t.start();

			blHandled = true;
		}
		
		return blHandled;
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		AlertDialog alert = null;
		
		switch (id) 
		{
			case DIALOG_DATA_FEE_WARNING:
			{	
				int iIconalert = android.R.drawable.ic_dialog_alert;
				// Light themes use the app's own alert icon instead of the platform one.
				if( ThemeControl.UseLightTheme( ThemeControl.GetSettingTheme(this) ) == true )
		        {
					iIconalert = R.drawable.ic_dialog_alert;
		        }				
				
				alert = new AlertDialog.Builder(this).setTitle(R.string.header_attention)
						.setMessage(R.string.data_fee_warning)
						.setIcon(iIconalert)
						.setPositiveButton(android.R.string.ok, null)
						.create();
				
				alert.setCanceledOnTouchOutside(false);
				break;
			}
	
			case DIALOG_CHANGE_URL:
			{	
			    final EditText input	= new EditText( this );			    
			    input.setSingleLine();
			    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			    
			    if( ! ServerProperty.HasServerURL( this ) )
			    	input.setText( "http://" );
			    else
			    	input.setText( ServerProperty.GetEnrtyServerURL( this , true ) );
			    
			    input.setSelection( input.getText().length() );
			    
			    
				
				alert = new AlertDialog.Builder(this)
						.setView(input)
						.setTitle( getString(R.string.menu_url) 
								+ " (" + RemoteFileControl.GetInstance(this).GetServerType() + ")" )
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog,
											int whichButton) 
									{
										String value = input.getText().toString().trim();
										
										if( value.length() > "http://".length() )
											ServerProperty.SetEnrtyServerURL( OTAPreference.this , value , false );
										else
										{
											// reset
											input.setText( "http://" );
											input.setSelection( input.getText().length() );
											ServerProperty.SetEnrtyServerURL( 
													OTAPreference.this , 
													ServerProperty.GetDefaultEnrtyServerURL( OTAPreference.this ) , 
													true );
										}
										
										// Device info is rewritten after either branch, so the
										// file reflects the new URL.
										m_objDeviceInfo.KeepInfoToFile();
									}
								})
						.setNeutralButton(
								R.string.button_reset, 
								new DialogInterface.OnClickListener() 
								{	
									// Reset ignores the text field's content and always stores the
									// default URL.
									@Override
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										// reset
										input.setText( "http://" );
										input.setSelection( input.getText().length() );
										ServerProperty.SetEnrtyServerURL( 
												OTAPreference.this , 
												ServerProperty.GetDefaultEnrtyServerURL( OTAPreference.this ) , 
												true );
										m_objDeviceInfo.KeepInfoToFile();
									}
								})
						.setNegativeButton(android.R.string.cancel, null)
						.create();			    
								
				// Only the buttons or the back key close these dialogs.
				alert.setCanceledOnTouchOutside(false);
				
				break;
			}
		}
		
		return alert;
	}

	@Override
	protected void onUserLeaveHint() 
	{
		super.onUserLeaveHint();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d("OTAUpdate", "[OTAPreference] onResume()");
		
		// Runs only when blHaveCreate is false; after this class's own onCreate it is true.
		if( blHaveCreate == false )
		{
			mPreferenceUpdate.getView(
					getCurrentFocus(), 
					null );
		}
	}
	
	@Override
	protected void onPause() {
		Log.d("OTAUpdate", "[OTAPreference] onPause()");
		super.onPause();
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		Log.d("OTAUpdate", "[OTAPreference] onStop()");		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		Log.d("OTAUpdate", "[OTAPreference] onSaveInstanceState()");		
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		
		Log.d("OTAUpdate", "[OTAPreference] onStart()");		
	}
	
	@Override
	public void onDestroy() 
	{
		Log.d("OTAUpdate", "[OTAPreference] onDestroy()");
		
		// Cleared so HideMenu does not call finish on a destroyed activity.
		m_objThis = null;
		super.onDestroy();
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);		
		Log.d("OTAUpdate", "[OTAPreference] onConfigurationChanged()");		
	}
	
	// **************************************************
	// Menu methods
	// **************************************************
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preference_menu, menu);
		
		// The URL item is removed only when the menu is hidden and the show-URL setting is false.
		// The enabled item is removed whenever the menu is hidden. If it stays, its checked state
		// comes from stored settings, and it can only be tapped when the remote file control
		// supports it.
		TryRemoveMenuItem( menu , R.id.menu_url , m_blHideMenu == true && CDAHandler.GetShowURLMenu( this , false ) == false );
		
		if( ! TryRemoveMenuItem( menu , R.id.menu_enabled , m_blHideMenu == true ) )
		{
			MenuItem mnuEnabled = menu.findItem(R.id.menu_enabled);
			CheckMenuItem( mnuEnabled , m_utils.GetOnlyEnabled() );
			mnuEnabled.setEnabled( RemoteFileControl.GetInstance(this).SupportOnlyEnabled() );
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/***
	 * Removes the menu item when blHide is set; returns whether it was removed.
	 */
	protected boolean TryRemoveMenuItem( Menu mneuObj , int iID , boolean blHide )
	{
		boolean blTryHide = false;
		
		if( blHide == true )
		{
			mneuObj.removeItem( iID );
			blTryHide = true;
		}
		
		return blTryHide;
	}
	
	/**
	 * The check state is also shown through the on/off indicator icon, as the item's icon.
	 */
	protected void CheckMenuItem( MenuItem objItem , boolean blCheck )
	{
		if( blCheck == true )
		{
	        objItem.setChecked( true );
	        objItem.setIcon(android.R.drawable.button_onoff_indicator_on);
		}
		else
		{
	        objItem.setChecked(false);
	        objItem.setIcon(android.R.drawable.button_onoff_indicator_off );
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean blHandled = true;
		// Items are matched by their localized title text rather than by id, so the strings
		// compared here must equal the titles set in the menu resource.
		String strItemTitle = item.getTitle().toString();
		
		if ( strItemTitle.compareTo(getString(R.string.menu_url)) == 0 ) 
		{
			removeDialog(DIALOG_CHANGE_URL);
			showDialog(DIALOG_CHANGE_URL);
		}
		else if ( strItemTitle.compareTo(getString(R.string.menu_enabled)) == 0) 
		{
			// The item is toggled first, and its new checked state is then saved and written to
			// the device info file.
			CheckMenuItem( item , ! item.isChecked() );
			
			m_utils.SetOnlyEnabled( item.isChecked() == true );
			m_objDeviceInfo.KeepInfoToFile();
		}
		else 
			blHandled = super.onOptionsItemSelected(item);
		
		return blHandled;
	}	
	
	/**
	 * Defaults to true, so both menu items stay hidden until HideMenu(false) or an auto test
	 * clears the flag.
	 */
	private static Boolean m_blHideMenu = true;
	private static OTAPreference m_objThis = null;
	/**
	 * The flag is only read when the options menu is created, so an open screen is finished rather
	 * than updated in place. With no live instance, only the flag changes.
	 */
	public static void HideMenu(boolean blHideMenu)
	{
		boolean blNull = (m_objThis==null);
		Log.d("OTAUpdate", "[OTAPreference] HideMenu() - (m_objThis==null): " +  blNull);
		
		m_blHideMenu = blHideMenu;
		
		if( m_objThis != null )
			m_objThis.finish();
	}
}
