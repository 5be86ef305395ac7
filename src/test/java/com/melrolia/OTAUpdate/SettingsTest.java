/*
 * Drives the settings screen, OTAPreference, by clicking its list rows and its hidden options
 * menu. It then checks the stored settings, alarms, push broadcasts, download status and reports
 * on the stub server. setUp gives each test a fresh Host. Several tests reuse CheckTest.checkNow
 * and CheckTest.updateAvailable to reach the update offer and then press its OK button. Download
 * pace comes from the shared server's m_iFileDelayMs, which the tests set and reset themselves.
 */
package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import otaserver.OtaServer;

/**
 * Settings screen (JOBS.md S1, S3-S6).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Host host;
	/**
	 * The app's settings singleton, which the assertions read after each click.
	 */
	private OTAUtils m_utils;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		m_utils = OTAUtils.GetInstance(host.app);
	}

	private OTAPreference open() {
		// The launcher intent opens OTAPreference, and the return type relies on that.
		return host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
	}

	private static void click(OTAPreference pref, int iRow) {
		// Rows by position: 0 is Check for updates, 1 is Wi-Fi only, 2 is Auto update, as
		// showsCheckNowWifiOnlyAutoUpdate asserts. Each click toggles a check box.
		shadowOf(pref.getListView()).performItemClick(iRow);
	}

	@Test
	public void showsCheckNowWifiOnlyAutoUpdate() {
		ListAdapter a = open().getListView().getAdapter();
		assertEquals(3, a.getCount());
		assertEquals("Check for updates", ((Preference) a.getItem(0)).getTitle());
		assertEquals("Wi-Fi only", ((Preference) a.getItem(1)).getTitle());
		assertEquals("Auto update", ((Preference) a.getItem(2)).getTitle());
		// On a fresh host without a boot, both check boxes start unchecked.
		assertFalse(((CheckBoxPreference) a.getItem(1)).isChecked() || ((CheckBoxPreference) a.getItem(2)).isChecked());
	}

	@Test
	public void wifiOnlyPausesDownloadOnMobileUntilAllowed() throws Exception {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		Host.server.m_iFileDelayMs = 4000; // a download that lasts
		CheckTest.checkNow(host, true);
		CheckTest.updateAvailable(host);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick(); // OK: download
		assertTrue(host.run(() -> m_utils.GetStatus() == 5, 10000));
		OTAPreference pref = host.activity(OTAPreference.class);

		click(pref, 1); // Wi-Fi only on
		// On mobile data, turning Wi-Fi only on moves the status from 5 to 13 and shows the
		// network_not_match_short toast.
		assertTrue(host.run(() -> m_utils.GetStatus() == 13, 10000));
		assertTrue(m_utils.getWiFiOnly());
		assertEquals(host.app.getString(R.string.network_not_match_short), ShadowToast.getTextOfLatestToast());

		click(pref, 1); // off again: resumes
		assertTrue(host.run(() -> m_utils.GetStatus() == 5, 20000));
		// Turns it on again, so the download is held once more until Wi-Fi returns.
		click(pref, 1);
		assertTrue(host.run(() -> m_utils.GetStatus() == 13, 10000));

		Host.server.m_iFileDelayMs = 0;
		host.setNetwork(ConnectivityManager.TYPE_WIFI); // Wi-Fi is back: resumes and completes
		// Sent after setNetwork, so the receiver sees Wi-Fi when it handles the state change. The
		// zero delay lets the transfer finish.
		host.app.sendBroadcast(new Intent("android.net.wifi.STATE_CHANGE"));
		assertTrue(host.run(() -> m_utils.GetStatus() == 11, 30000));
		// Joins each report with its data rows to require exactly one OTA report whose ErrMessage
		// is success.
		assertEquals(1, Host.server.query("SELECT * FROM ReportLog r JOIN ReportLogData d ON d.LogRef = r.ID"
				+ " WHERE r.LogType = 'OTA' AND d.Name = 'ErrMessage' AND d.Val = 'success'").size());
	}

	/** a service stopped and started again hears the phone's service state once: one resume */
	@Test
	public void pausedDownloadResumesOnceAfterTheServiceCameBack() throws Exception {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		CheckTest.checkNow(host, false); // No: the service stops
		assertTrue(host.run(() -> host.service == null, 5000));
		Host.server.m_iFileDelayMs = 4000;
		CheckTest.checkNow(host, true);
		CheckTest.updateAvailable(host);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertTrue(host.run(() -> m_utils.GetStatus() == 5, 10000));
		click(host.activity(OTAPreference.class), 1); // Wi-Fi only on: pauses
		assertTrue(host.run(() -> m_utils.GetStatus() == 13, 10000));
		Host.server.m_iFileDelayMs = 0;
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// Setting the telephony service state is what the restarted service hears. It must send
		// ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE exactly once, even though the service was started
		// twice.
		ServiceState ss = new ServiceState();
		ss.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(ss);
		assertTrue(host.run(() -> m_utils.GetStatus() == 11, 30000));
		assertEquals(1, host.sent("ACTION_NETWORK_RESUME_DOWNLOAD_SERVICE").size());
	}

	@Test
	public void wifiOnlyRefusesDownloadOnMobile() throws Exception {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi only is on before the check, so OK is refused with network_not_match and the
		// status stays 0.
		click(open(), 1);
		CheckTest.checkNow(host, true);
		CheckTest.updateAvailable(host);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		CheckTest.alert(host, R.string.network_not_match);
		assertEquals(0, m_utils.GetStatus());
	}

	@Test
	public void autoUpdateSetsAlarmAndRegistersForPush() throws Exception {
		host.setNetwork(-1);
		boot(); // the first boot: the defaults
		OTAPreference pref = open();
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		click(pref, 2);
		assertTrue(m_utils.getAutoUpdate());
		assertEquals("android.intent.action.OTA.UPDATE",
				shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getAction());
		Bundle cond = host.sent("com.melrolia.C2DMProxy.intent.REGISTER").get(0).getBundleExtra("PUSH_CONDITION");
		// The push condition carries model, image ID, version and sub-version, joined here for a
		// single comparison.
		assertEquals("MEL1 0100 1010 001", cond.getString("InternalModel") + " " + cond.getString("ImageID") + " "
				+ cond.getString("Version") + " " + cond.getString("SubVersion"));

		click(pref, 2);
		assertFalse(m_utils.getAutoUpdate());
		// Turning it off cancels the alarm and sends one UNREGISTER.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertEquals(1, host.sent("com.melrolia.C2DMProxy.intent.UNREGISTER").size());
		boot(); // off stays off
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		click(pref, 2);
		// Turning it on again schedules exactly one alarm.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	private void boot() {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Waits for the boot's work to end with the service stopped.
		assertTrue(host.run(() -> host.service == null, 20000));
	}

	/** the settings screen opened by the secret code 682, with its options menu */
	private Menu secretCodeMenu() {
		OTAPreference first = open();
		// Opened normally, the options menu is empty. The secret code then opens a second
		// OTAPreference, distinct from first, whose menu holds the hidden items.
		assertEquals(0, shadowOf(first).getOptionsMenu().size()); // hidden
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://682")));
		assertTrue(host.run(() -> host.activity(OTAPreference.class) != first, 5000));
		return shadowOf(host.activity(OTAPreference.class)).getOptionsMenu();
	}

	/** selects the menu item and returns the dialog it opens */
	private AlertDialog select(Menu menu, int iItem) {
		// Calls onMenuItemSelected directly, as a tap on the item would.
		host.activity(OTAPreference.class).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(iItem));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog d, int iButton) {
		d.getButton(iButton).performClick();
		// Each press must close the dialog within 2 s.
		assertTrue(host.run(() -> !d.isShowing(), 2000));
	}

	@Test
	public void hiddenMenuChangesServerUrl() throws Exception {
		// A second stub server provides a different entry URL to switch to; finally stops it.
		OtaServer other = OtaServer.start(0);
		try {
			AlertDialog d = select(secretCodeMenu(), R.id.menu_url);
			EditText input = (EditText) shadowOf(d).getView();
			assertEquals(Host.server.getEntryURL(), input.getText().toString());
			input.setText(other.getEntryURL());
			press(d, AlertDialog.BUTTON_POSITIVE);
			assertEquals(other.getEntryURL(), ServerProperty.GetEnrtyServerURL(host.app, true));

			CheckTest.checkNow(host, true);
			CheckTest.updateAvailable(host);
			// After the switch, the check's report goes only to the other server, and Host.server
			// gets none.
			assertEquals(1, other.query("SELECT * FROM ReportLog WHERE LogType = 'OTACheck'").size());
			assertTrue(Host.server.query("SELECT * FROM ReportLog").isEmpty());
		} finally {
			other.stop();
		}
	}

	@Test
	public void urlDialogStoresDefaultForShortInputAndReset() {
		Menu menu = secretCodeMenu();
		AlertDialog d = select(menu, R.id.menu_url);
		((EditText) shadowOf(d).getView()).setText("http://");
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("http://localhost/", ServerProperty.GetEnrtyServerURL(host.app, true));
		assertFalse(ServerProperty.IsServerURLSet(host.app));

		// Sets a URL again. Neutral in the dialog then resets it to the same default.
		ServerProperty.SetEnrtyServerURL(host.app, Host.server.getEntryURL(), false);
		press(select(menu, R.id.menu_url), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("http://localhost/", ServerProperty.GetEnrtyServerURL(host.app, true));
		assertFalse(ServerProperty.IsServerURLSet(host.app));
	}

	@Test
	public void onlyEnabledMenuDecidesWhichImagesTheCheckAsksFor() throws Exception {
		// Disables image 2 on the server. The check can still offer 1.0.20 only because the menu
		// turns the enabled-only setting off.
		Host.server.execute("UPDATE SWImage SET Enabled = 0 WHERE ID = 2");
		Menu menu = secretCodeMenu();
		// The item starts enabled and checked, and one select turns the setting off.
		assertTrue(menu.findItem(R.id.menu_enabled).isEnabled() && menu.findItem(R.id.menu_enabled).isChecked());
		select(menu, R.id.menu_enabled);
		assertFalse(m_utils.GetOnlyEnabled());

		CheckTest.checkNow(host, true);
		assertTrue(CheckTest.updateAvailable(host).startsWith("System update: 1.0.20"));
	}

	@Test
	public void autoTestChecksByItselfAndWritesReport() throws Exception {
		// Removing the actions, image 2 and the resources leaves nothing newer to offer, so the
		// auto test ends in fail.
		Host.server.execute("DELETE FROM ImageAction");
		Host.server.execute("DELETE FROM SWImage WHERE ID = 2");
		Host.server.execute("DELETE FROM Resource");
		// Stores a different URL first, so the server_url extra must override it for the report to
		// reach Host.server.
		ServerProperty.SetEnrtyServerURL(host.app, "http://localhost/", true);
		File report = new File(host.app.getFilesDir(), "autotest/report");
		report.getParentFile().mkdirs();
		host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
				.putExtra("auto_test", true).putExtra("server_url", Host.server.getEntryURL()).putExtra("report_file", report.getPath()));
		assertTrue(host.run(() -> report.exists(), 30000));
		// The result file holds only fail. The message goes to OTAUpdate_Log/ErrorMessage beside
		// it.
		assertEquals("fail", Files.readString(report.toPath()));
		assertEquals("System is up to date", Files.readString(new File(report.getParent(), "OTAUpdate_Log/ErrorMessage").toPath()));
		assertEquals(1, Host.server.query("SELECT * FROM ReportLog WHERE LogType = 'OTACheck'").size());
	}
}
