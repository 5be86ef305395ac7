package com.melrolia.OTAUpdate;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import com.melrolia.OTAUpdate.Remote.RemoteFileControl;
import com.melrolia.OTAUpdate.Services.DictionaryEntry;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Background service that shows system-level dialogs. Each message posted to its handler carries
 * an "Action" string in its data bundle that picks the dialog. Because the service has no activity
 * window, every dialog is typed as a system alert.
 */
public class OTAService extends Service implements IDownloadStatus {
	private RemoteFileControl m_objFileControl;

	private OTAUtils m_utils = null;
	private DeviceInfo m_objDeviceInfo = null;

	private IAutorun service = null;


	private ServiceConnection svcConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// notify() must be called while holding svcConn's monitor, or it throws
			// IllegalMonitorStateException. It wakes one thread waiting on svcConn once service
			// has been set from the binder.
			synchronized (svcConn) {
				service = IAutorun.Stub.asInterface(binder);
					svcConn.notify();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect service is null again, so every use of it has to be null-checked.
			service = null;
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the service, the main
	 * thread. That keeps all dialog building on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The "Action" value selects the dialog. The remaining bundle keys differ per action
			// and are read inside each branch.
			String strAction = msg.getData().getString("Action");
			if(strAction.equals("ShowDialog")) {
				final Intent orgIntent =
					(Intent)msg.getData().getParcelable("ORG_INTENT");
				final String strPackageName = msg.getData().getString(
					"PKG_NAME");
				final String strIntentType = msg.getData().getString("INTENT_TYPE");
				String strAPKtitle = "";

				// If the package is not installed, the lookup throws. The title then keeps its
				// initial value and the dialog is still shown.
				try{
					PackageInfo objInfo = getPackageManager().getPackageInfo(strPackageName, PackageManager.GET_META_DATA);
					strAPKtitle = getPackageManager().getApplicationLabel(objInfo.applicationInfo).toString();
				}catch (PackageManager.NameNotFoundException e){
					e.printStackTrace();
				}

				String strNotificationMessage = String.format(getString(R.string.apk_update_available_summary), strAPKtitle);
				AlertDialog.Builder builder;
				// The anonymous listener below needs a final copy, because strAPKtitle is
				// reassigned above.
				final String fstrAPKtitle = strAPKtitle;
				// Use the light theme wrapper only when the setting asks for it. Any exception
				// while reading the theme falls back to the default builder.
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.new_app_name);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								handlebeforeAPKDetailActivity(
										orgIntent, strIntentType, 
										strPackageName, fstrAPKtitle);
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel stops the service. It then drops the persisted broadcast
								// entry whose first field equals this package name, and re-saves
								// the list after each removal.
								stopSelf();
								ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray = PackageHandler.DeserializeAPKFromBroadcastArray(OTAService.this);
								DictionaryEntry<String, Object>[] SingleAPK;
								for (int i = 0; i < APKFromBroadcastArray.size(); i++)
								{
									SingleAPK = APKFromBroadcastArray.get(i);
									if (SingleAPK[0].GetValue().toString().equals(strPackageName))
									{
										APKFromBroadcastArray.remove(SingleAPK);
										PackageHandler.SerializeAPKFromBroadcastArray(OTAService.this, APKFromBroadcastArray);
									}
								}
							}
						});

				AlertDialog alert = builder.create();
				// A Service has no activity token, so the window must be a system alert, which
				// needs the SYSTEM_ALERT_WINDOW permission. Without it, show() fails.
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				// Back and outside taps are ignored, so the user has to pick one of the buttons.
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowReCheckDialog")) {
				final String strPackageName = msg.getData().getString(
						"PKG_NAME");

				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.new_app_name);
				strNotificationMessage = getString(R.string.invalid_update_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(R.string.recheck,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Recheck asks the checking service for a manual check by
								// broadcast. It does not stop this service.
								Intent i = new Intent("ACTION_CHECKING_SERVICE");
								i.putExtra("EXTRA_SENDER", "SENDER_CHECK_NOW_MANUAL");
								sendBroadcast(i);
							}
						});
				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopSelf();
								ArrayList<DictionaryEntry<String, Object>[]> APKFromBroadcastArray = PackageHandler.DeserializeAPKFromBroadcastArray(OTAService.this);
								DictionaryEntry<String, Object>[] SingleAPK;
								for (int i = 0; i < APKFromBroadcastArray.size(); i++)
								{
									SingleAPK = APKFromBroadcastArray.get(i);
									if (SingleAPK[0].GetValue().toString().equals(strPackageName))
									{
										APKFromBroadcastArray.remove(SingleAPK);
										PackageHandler.SerializeAPKFromBroadcastArray(OTAService.this, APKFromBroadcastArray);
									}
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowDownloadExceptionDialog")) {

				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.new_app_name);
				strNotificationMessage = getString(R.string.image_download_exception_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopSelf();
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowNeedRebootDialog")) 
			{
				// These four values are passed unchanged to PackageHandler.Install if the user
				// chooses to install now.
				final int iIndex = msg.getData().getInt("Index");
				final String strFile = msg.getData().getString("File");
				final String strLabel = msg.getData().getString("Label");
				final int iResourceID = msg.getData().getInt("ID");

				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.installation_confirmation);
				strNotificationMessage = getString(R.string.apk_need_reboot_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(R.string.install,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								PackageHandler packagehandler = PackageHandler.GetInstance(OTAService.this);
								packagehandler.Install(iIndex, strFile, strLabel, iResourceID, true);
							}
						});
				builder.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// "Later" restarts this same service with an action that checks
								// the APK's work status. The resource ID travels as a string
								// extra.
								Intent i = new Intent();
								i.setClass(OTAService.this, OTAService.class);
								Bundle b = new Bundle();
								b.putString("EXTRA_ACTION", "ACTION_CHECK_APKWORKSTATUS_SERVICE");
								b.putString("EXTRA_APK_ID", String.valueOf(iResourceID));
								i.putExtras(b);
								startService(i);
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			}  else if(strAction.equals("ShowPreparetoRebootDialog")) {

				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.prepare_to_reboot);
				strNotificationMessage = getString(R.string.prepare_to_reboot_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(R.string.reboot,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {  
									// The flag uses commit(), which writes synchronously, so it is
									// on disk before the reboot call runs. Mode 0 is MODE_PRIVATE.
									SharedPreferences rebootbyUpdateSharedPreferences = getSharedPreferences("RebootbyUpdate", 0);
									rebootbyUpdateSharedPreferences.edit().putBoolean("rebootbyAPKupdate", true).commit();
									Object objPM = getSystemService(Context.POWER_SERVICE);  
									Class<?> classPower = objPM.getClass();  

									// PowerManager.reboot(String) is looked up by reflection. Any
									// failure, whether the method is missing, it throws, or
									// anything else, broadcasts the reboot-fail action.
									Method md = classPower.getMethod("reboot", String.class);  

									md.invoke(objPM, "normal");  
								} catch (NoSuchMethodException e) {  
									Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
									sendBroadcast(i);
									e.printStackTrace();
								} catch (InvocationTargetException e) {  
									Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
									sendBroadcast(i);
									e.printStackTrace();  
								} catch (Exception e) {  
									Intent i = new Intent("ACTION_SHOW_REBOOT_FAIL_SERVICE");
									sendBroadcast(i);
									e.printStackTrace();
								}  
							}
						});
				builder.setNegativeButton(R.string.later,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// "Later" only dismisses the dialog and leaves the service
								// running.
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowRebootFailDialog")) {

				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.reboot_fail);
				strNotificationMessage = getString(R.string.reboot_fail_summary);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								stopSelf();
							}
						});

				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			} else if(strAction.equals("ShowRootedDialog")) {

				final String strFileID = msg.getData().getString("ID");
				String strNotificationMessage;
				AlertDialog.Builder builder;
				try {
					if (ThemeControl.UseLightTheme(ThemeControl.GetSettingTheme(OTAService.this)) == true) {
						int iTheme = ThemeControl.GetTheme(OTAService.this);
						builder = new AlertDialog.Builder(new ContextThemeWrapper(OTAService.this, iTheme));
					} else {
						builder = new AlertDialog.Builder(OTAService.this);
					}
				} catch (Exception e) {
					builder = new AlertDialog.Builder(OTAService.this);
				}
				builder.setTitle(R.string.header_warning);
				strNotificationMessage = getString(R.string.msg_root_warning);
				builder.setMessage(strNotificationMessage);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// If OTAActivity is already running, it is told by broadcast.
								// Otherwise it is started with the same ID and total size.
								if(m_utils.isOTAActivityAlive(OTAService.this))
								{
									Intent i = new Intent("ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
									Bundle bundle = new Bundle();
									bundle.putString("ID",strFileID);
									bundle.putInt("EXTRA_TOTALSIZE", Integer.parseInt(m_objFileControl.GetFileSize()));
									i.putExtras(bundle);
									sendBroadcast(i);
								}
								else
								{
									Intent i = new Intent(OTAService.this, OTAActivity.class);
									i.putExtra("EXTRA_ACTION", "ACTION_SYSTEM_UPDATE_AVAILABLE_ACTIVITY");
									// Starting an activity from a Service context requires
									// FLAG_ACTIVITY_NEW_TASK.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Bundle bundle = new Bundle();
									bundle.putString("ID",strFileID);
									bundle.putInt("EXTRA_TOTALSIZE", Integer.parseInt(m_objFileControl.GetFileSize()));
									i.putExtras(bundle);
									startActivity(i);
								}
							}
						});
				builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// "No" tells OTAActivity to stop, by broadcast if it is alive or
								// by starting it with the stop action. The dialog is then closed
								// and the service stopped.
								if(m_utils.isOTAActivityAlive(OTAService.this))
								{
									Intent i = new Intent("ACTION_STOP_OTAACTIVITY");
									sendBroadcast(i);
								}
								else
								{
									Intent i = new Intent(OTAService.this, OTAActivity.class);
									i.putExtra("EXTRA_ACTION", "ACTION_STOP_OTAACTIVITY");
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);
								}
								dialog.cancel();
								stopSelf();
							}
						});
				AlertDialog alert = builder.create();
				alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				alert.setCancelable(false);
				alert.show();
			}
		}
	};

	/**
	 * Started-only service. It returns null, so binding to it yields no interface.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Singletons are fetched before the status is reset and the intent filter is set up.
	 * RemoteFileControl receives this service both as Context and as the IDownloadStatus callback.
	 * Two telephony listeners then watch data connection state and service state.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		m_objDeviceInfo = DeviceInfo.GetInstance(OTAService.this);
		m_utils = OTAUtils.GetInstance(this);

		setStatus(0);

		this.initIntentFilter();
		m_objFileControl = RemoteFileControl.GetInstance(this, this);

		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(GetPhoneStateListener(), PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
			.listen(new TeleListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
	}

}
