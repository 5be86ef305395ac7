/*
 * Drives the app's receivers under Robolectric the way the system and the push proxy would. Each
 * test builds a Host, sends broadcasts through send, and then polls with host.run until the
 * expected server reports, notifications, preferences or status appear. The stub server in
 * Host.server is static and shared. count, lastID and last read its ReportLog table directly, and
 * offline and online stop it and restart it at the same port. Helpers such as flashToAndTap,
 * okToDownload, install and reboot must run in that order to walk one push-driven upgrade from the
 * offer to the reboot.
 */
package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import otaserver.OtaServer;

/**
 * OTAReceiver: how the system and other apps reach the app (JOBS.md R3-R6, U7 resends, U10, U11).
 * The push proxy is another program: the tests send its broadcasts and read the ones sent to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	/**
	 * Prefix for the push proxy's actions. It covers both the actions the tests send
	 * (OTA_UPDATE.FlashTo, RETRY, ACCOUNTADDED) and those they read back from host.sent (REGISTER,
	 * UNREGISTER).
	 */
	private static final String PUSH = "com.melrolia.C2DMProxy.intent.";
	/**
	 * Each test assigns this, and reboot replaces it. Every helper reads it, so a helper called
	 * before the assignment throws NullPointerException.
	 */
	private Host host;

	/** the app's background threads of this test end before the next test's process starts */
	private void send(Intent intent) {
		// Delivery goes through the app context, so every receiver the app has for the action gets
		// the intent.
		host.app.sendBroadcast(intent);
	}

	private void sendSecretCode(String strCode) {
		send(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + strCode)));
	}

	private NotificationManager notifications() {
		return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private SharedPreferences prefs(String strName) {
		return host.app.getSharedPreferences(strName, Context.MODE_PRIVATE);
	}

	private int status() {
		// Reads the status from the app's singleton. Tests compare it with the bare numbers the
		// app sets, such as 0, 5, 11 and 13.
		return OTAUtils.GetInstance(host.app).GetStatus();
	}

	/** how many reports of this type the server holds (an equal one replaces the earlier) */
	private static int count(String strType) {
		// COUNT(*) always yields one row, so narrowing to int is exact. A failed query gives -1,
		// which a polling condition such as count("OTA") == 1 treats as not yet.
		return (int) last(strType, "COUNT(*)");
	}

	/** the newest report's ID: it grows with every report the server takes */
	private static long lastID() {
		// COALESCE turns the MAX of an empty table (NULL) into 0, so the result is 0 before any
		// report exists. The pattern % matches every LogType under LIKE.
		return last("%", "COALESCE(MAX(ID), 0)");
	}

	/**
	 * Runs one aggregate over the ReportLog rows whose LogType matches strType with LIKE, and
	 * reads column N as a long. Any exception becomes -1, including the NullPointerException from
	 * a null N, so lambdas passed to host.run keep polling instead of throwing.
	 */
	private static long last(String strType, String strWhat) {
		try {
			return ((Number) Host.server.query("SELECT " + strWhat + " AS N FROM ReportLog WHERE LogType LIKE ?", strType)
					.get(0).get("N")).longValue();
		} catch (Exception e) {
			return -1;
		}
	}

	/** no network, and the server unreachable */
	private void offline() throws Exception {
		host.setNetwork(-1);
		// Stopping the shared static server affects every later use of Host.server until online
		// replaces it.
		Host.server.stop();
	}

	/** the server is back (fresh, at the same address) and Wi-Fi connects */
	private void online() throws Exception {
		// Reuses the stopped server's port, so the entry URL the app stored still reaches it. The
		// new instance starts fresh, so report counts after online cover only what is sent from
		// here on.
		Host.server = OtaServer.start(Host.server.getPort());
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		// The network is set before the broadcast, so the receiver sees Wi-Fi connected when it
		// handles CONNECTIVITY_ACTION.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** the push proxy's FlashTo for image 2, then a tap on the update notification its check ends in */
	private void flashToAndTap() throws Exception {
		send(new Intent(PUSH + "OTA_UPDATE.FlashTo").putExtra("ID", "2"));
		// Polls up to 10 s for notification 3, the one the check posts. Its contentIntent is then
		// fired as a tap would fire it, and that must open OTAActivity within 5 s.
		assertTrue(host.run(() -> shadowOf(notifications()).getNotification(3) != null, 10000));
		shadowOf(notifications()).getNotification(3).contentIntent.send();
		assertTrue(host.run(() -> host.activity(OTAActivity.class) != null, 5000));
	}

	/** OK in the server-push install dialog, which offers image 1020; the download runs to its end */
	private void okToDownload() {
		// Requires the offered version 1.0.20 in the dialog message before pressing. On failure,
		// the assertion message is the dialog text.
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertTrue(message.getText().toString(), message.getText().toString().contains("1.0.20"));
		// button2 is this dialog's OK button; elsewhere button1 is Later.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		// Waits up to 20 s for the download to end at status 11 with OTAActivity open, which is
		// the state install needs to find its consent dialog.
		assertTrue(host.run(() -> status() == 11 && host.activity(OTAActivity.class) != null, 20000));
	}

	/** tick the install consent and install: the device reboots to recovery */
	private void install() {
		// The consent dialog's positive button stays disabled until the agreement box is ticked,
		// so the tick must come before the click.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.check_upgrade_agree)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PowerManager pm = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
		// The shadow PowerManager records reboot reasons instead of rebooting. A "recovery" entry
		// shows the install went as far as the reboot.
		assertTrue(host.run(() -> shadowOf(pm).getRebootReasons().contains("recovery"), 10000));
	}

	/** the device goes down and starts again with this version (null: the one it had) */
	private void reboot(String strVersion) throws Exception {
		// powerOff ends the current app process. The new Host starts a fresh one reporting
		// strVersion, so the next boot broadcast sees either the new version or the old one.
		host.powerOff();
		host = new Host(strVersion);
	}

	@Test
	public void bootSetsDefaultsNextCheckPushRegistrationAndDeviceInfo() throws Exception {
		// Both properties are overridden before the Host is built, so the app reads them at boot.
		// The assertions below expect Wi-Fi only and auto update both on after the boot.
		ShadowSystemProperties.override("ro.otaupdate.check.interval", "1");
		ShadowSystemProperties.override("ro.otaupdate.download.setting", "2");
		host = new Host();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// first boot of this version: the local check asks for a background check
		assertTrue(host.run(() -> count("OTACheck") == 1 && shadowOf(notifications()).getNotification(3) != null, 30000));
		OTAUtils utils = OTAUtils.GetInstance(host.app);
		assertTrue(utils.getWiFiOnly());
		assertTrue(utils.getAutoUpdate());
		// The boot records the running version, 1010, under VersionChange.
		assertEquals("1010", prefs("VersionChange").getString("Version", null));
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// Exactly one alarm is scheduled: the periodic check. Its trigger time must equal the
		// stored next checking time and lie in the future.
		assertEquals(1, alarms.size());
		assertEquals("android.intent.action.OTA.UPDATE", shadowOf(alarms.get(0).operation).getSavedIntent().getAction());
		assertEquals(utils.getNextCheckingTime(), alarms.get(0).triggerAtTime);
		assertTrue(alarms.get(0).triggerAtTime > System.currentTimeMillis());
		// The REGISTER broadcast to the push proxy carries the push ID and the current version as
		// its condition.
		Intent register = host.sent(PUSH + "REGISTER").get(0);
		assertEquals("OTA_UPDATE", register.getStringExtra("PUSH_ID"));
		assertEquals("1010", register.getBundleExtra("PUSH_CONDITION").getString("Version"));
		// The preference key is used exactly as the app writes it.
		assertEquals(Host.server.getEntryURL(), prefs("DeviceInfo").getString("EnrtyServerURL", null));
	}

	/** an empty customization file leaves the company group empty */
	@Test
	public void bootWithAnEmptyCustomizationFileKeepsDeviceInfo() throws Exception {
		// The file is written on the machine running the test. finally removes it even when an
		// assertion fails, so later tests boot without it.
		Path cust = Paths.get("/system/build_cust");
		Files.write(cust, new byte[0]);
		try {
			host = new Host();
			send(new Intent(Intent.ACTION_BOOT_COMPLETED));
			// Polls until the key exists, not for a value, because the expected value is the empty
			// string.
			assertTrue(host.run(() -> prefs("DeviceInfo").contains("CompanyGroup"), 10000));
			assertEquals("", prefs("DeviceInfo").getString("CompanyGroup", null));
		} finally {
			Files.delete(cust);
		}
	}

	@Test
	public void serverPushFlashToOffersTheImageAndOkDownloadsIt() throws Exception {
		host = new Host();
		File big = new File(host.app.getCacheDir(), "big.zip");
		// 3 << 19 = 1,572,864 bytes, which the dialog must show as "Size: 1 MB", dropping the half
		// megabyte.
		Files.write(big.toPath(), new byte[3 << 19]); // 1.5 MiB
		// Points the served SWUpdate file at the big file, so the offered size comes from its
		// length.
		Host.server.execute("UPDATE ServedFile SET Path = ? WHERE FileType = 'SWUpdate'", big.getPath());
		flashToAndTap();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
		assertTrue(message.getText().toString(), message.getText().toString().contains("Size: 1 MB"));
		okToDownload();
		// The download-stage report names the target with its sub-version, 1020.001.
		assertEquals("download", Host.report("OTA").get("Stage"));
		assertEquals("1020.001", Host.report("OTA").get("ToVersion"));
		// The download is stored as update.zip at the root of external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "update.zip").isFile());
	}

	@Test
	public void serverPushInstallServiceDialogOkStartsTheDownload() throws Exception {
		host = new Host();
		send(new Intent(PUSH + "OTA_UPDATE.FlashTo").putExtra("ID", "2"));
		assertTrue(host.run(() -> shadowOf(notifications()).getNotification(3) != null, 10000));
		// Starts OTAService directly with the server-push install action instead of tapping
		// notification 3. The same download dialog must follow.
		host.app.startService(new Intent(host.app, OTAService.class).putExtra("EXTRA_ACTION", "ACTION_SERVERPUSH_INSTALL_SERVICE"));
		assertTrue(host.run(() -> host.activity(OTAActivity.class) != null, 5000));
		okToDownload();
	}

	@Test
	public void bootAfterUpgradeAnnouncesAndReportsIt() throws Exception {
		host = new Host();
		flashToAndTap();
		okToDownload();
		install();
		// Boots as 1020, the version just installed, so the boot sees a completed upgrade.
		reboot("1020");
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Waits for exactly one OTA report and at least one package report, read from the shared
		// server.
		assertTrue(host.run(() -> count("OTA") == 1 && count("Package") > 0, 30000));
		assertEquals("update", Host.report("OTA").get("Stage"));
		assertEquals("0", Host.report("OTA").get("ErrCode"));
		assertEquals("1020.001", Host.report("OTA").get("CurrentVersion"));
		// Notification 2 is posted on this boot, alongside the UPDATE_AFTER_UPGRADE broadcast
		// checked next.
		assertNotNull(shadowOf(notifications()).getNotification(2));
		assertFalse(host.sent("android.intent.action.OTA.UPDATE_AFTER_UPGRADE").isEmpty());
		// the background check that broadcast asks for finds nothing newer
		assertTrue(host.run(() -> count("OTACheck") == 1 && host.service == null, 20000));
	}

	@Test
	public void failedUpgradeReportIsKeptOfflineAndSentWhenConnected() throws Exception {
		host = new Host();
		flashToAndTap();
		okToDownload();
		install();
		// null keeps version 1010, so the boot finds the upgrade did not take. The report then
		// carries upgrade_fail with current version 1010.001.
		reboot(null);
		// Goes offline before the boot broadcast, so the failure report cannot be sent and is
		// serialized as unsent.
		offline();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.run(() -> PackageHandler.DeserializeUnsendedReport(host.app).size() == 1, 30000));
		online();
		// Both must hold: the server has the report, and the local unsent list is empty again.
		assertTrue(host.run(() -> count("OTA") == 1 && PackageHandler.DeserializeUnsendedReport(host.app).isEmpty(), 10000));
		assertEquals("update", Host.report("OTA").get("Stage"));
		assertEquals("upgrade_fail", Host.report("OTA").get("ErrMessage"));
		assertEquals("1010.001", Host.report("OTA").get("CurrentVersion"));
	}

	@Test
	public void connectivityResendsKeptReportsAndRunsMissedCheck() throws Exception {
		host = new Host();
		offline();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.otanotes";
		notes.versionCode = 2;
		// Registers a package with version code 2 in the shadow package manager, so the ADDED
		// broadcast finds its info. The report later carries ToVersion 2.
		shadowOf(host.app.getPackageManager()).installPackage(notes);
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.otanotes")));
		// Offline, the app report is kept in its own unsent list, separate from the OTA list the
		// upgrade tests read.
		assertTrue(host.run(() -> PackageHandler.DeserializeAppUnsendedReport(host.app).size() == 1, 10000));
		// auto update is on, and its check time went by while offline
		OTAUtils utils = OTAUtils.GetInstance(host.app);
		utils.setAutoUpdate(true);
		// Setting NEXT_CHECK a minute in the past makes the check overdue when the connection
		// returns.
		utils.writeSharedPref(OTAUtils.NEXT_CHECK, System.currentTimeMillis() - 60000);
		online();
		// Also waits for blSendingPackagelog to clear, so the resend has finished before the
		// unsent list is read.
		assertTrue(host.run(() -> count("App") == 1 && count("OTACheck") == 1 && shadowOf(notifications()).getNotification(3) != null
				&& !OTAService.blSendingPackagelog, 20000));
		assertEquals("com.example.otanotes", Host.report("App").get("PackageName"));
		assertEquals("2", Host.report("App").get("ToVersion"));
		assertTrue(PackageHandler.DeserializeAppUnsendedReport(host.app).isEmpty());
	}

	/** R4 after a boot without network: the first connection sends the installed-package info, later ones don't */
	@Test
	public void firstConnectionAfterBootSendsPackageInfoOnce() throws Exception {
		host = new Host();
		offline();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The offline boot leaves NeedCheck set and the service stopped. Waiting for both lets
		// online start from an idle app.
		assertTrue(host.run(() -> prefs("VersionChange").getBoolean("NeedCheck", false) && host.service == null
				&& !OTAService.blSendingPackagelog, 20000));
		online();
		assertTrue(host.run(() -> prefs("PackageInfo").getBoolean("HaveSended", false) && count("Package") > 0
				&& count("OTACheck") == 1 && shadowOf(notifications()).getNotification(3) != null, 20000));
		// IDs only grow. An unchanged last ID after a second connectivity broadcast therefore
		// means no further report was sent.
		long lLast = lastID();
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The condition is never true, so this only lets 2 s of app work pass.
		host.run(() -> false, 2000);
		assertEquals(lLast, lastID());
	}

	/** U5, U7: a verify failure while offline is kept and reaches the server once the network returns */
	@Test
	public void verifyFailOfflineIsSentWhenConnected() throws Exception {
		host = new Host();
		flashToAndTap();
		// Swapping the served file after the offer makes the downloaded bytes differ from what the
		// check announced, so verification fails.
		Host.server.execute("UPDATE ServedFile SET Path = 'MEL1_0100_1020.zip' WHERE FileType = 'SWUpdate'");
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		String strVerifying = host.app.getString(R.string.header_verifying_update_file);
		// Waits for notification 1 to carry the verifying ticker, which means the download is
		// done.
		assertTrue(host.run(() -> shadowOf(notifications()).getNotification(1) != null
				&& strVerifying.equals(String.valueOf(shadowOf(notifications()).getNotification(1).tickerText)), 20000));
		offline(); // the verify thread waits a second before it verifies and reports
		// One kept OTA report shows the verify result was stored while the server was down.
		assertTrue(host.run(() -> PackageHandler.DeserializeUnsendedReport(host.app).size() == 1, 10000));
		online();
		assertTrue(host.run(() -> count("OTA") == 1 && PackageHandler.DeserializeUnsendedReport(host.app).isEmpty(), 10000));
		assertEquals("msg_verify_fail_short", Host.report("OTA").get("ErrMessage"));
	}

	@Test
	public void checkReportRetrySurvivesTheNetworkDroppingAgain() throws Exception {
		host = new Host();
		// No network before CHECK_NOW, so the check cannot reach the server. The positive button
		// on the resulting alert is then pressed.
		host.setNetwork(-1);
		send(new Intent("com.melrolia.OTAUpdate.CHECK_NOW"));
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The unsent check report is a boolean flag in ReportUnsend, not a serialized entry, and
		// the service must have stopped.
		assertTrue(host.run(() -> prefs("ReportUnsend").getBoolean("checkreportunsend", false) && host.service == null, 5000));
		// Wi-Fi comes up and is gone again before the resend runs
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idles the main looper once, so the broadcast's main-thread part runs before the network
		// is taken away.
		shadowOf(Looper.getMainLooper()).idle();
		host.setNetwork(-1);
		// The flag must survive the failed attempt, or the second connection would have nothing to
		// resend.
		assertTrue(host.run(() -> prefs("ReportUnsend").getBoolean("checkreportunsend", false), 5000));
		host.setNetwork(ConnectivityManager.TYPE_WIFI);
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The check report reaches the server only on the second connection, exactly once.
		assertTrue(host.run(() -> count("OTACheck") == 1 && !OTAService.blSendingPackagelog, 10000));
	}

	@Test
	public void secretCodesShowServerURLSearchUpdateZipAndOpenHiddenMenu() throws Exception {
		host = new Host();
		send(new Intent(PUSH + "OTA_UPDATE.FlashTo").putExtra("ID", "2"));
		assertTrue(host.run(() -> shadowOf(notifications()).getNotification(3) != null, 10000));
		// 682875 shows an alert whose message is the entry URL. The 300 ms wait lets it appear
		// before it is read.
		sendSecretCode("682875");
		host.run(() -> false, 300);
		assertEquals(Host.server.getEntryURL(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		sendSecretCode("874");
		// With no local update file on storage, 874 ends in the file_not_found toast.
		assertTrue(host.run(() -> ShadowToast.getLatestToast() != null, 5000));
		assertEquals(host.app.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
		// 682 opens OTAPreference with an options menu holding the URL and enabled items.
		sendSecretCode("682");
		assertTrue(host.run(() -> host.activity(OTAPreference.class) != null, 5000));
		Menu menu = shadowOf(host.activity(OTAPreference.class)).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.menu_url));
		assertNotNull(menu.findItem(R.id.menu_enabled));
	}

	@Test
	public void pushProxyRequests() throws Exception {
		host = new Host();
		send(new Intent(PUSH + "OTA_UPDATE.CheckNow"));
		send(new Intent(PUSH + "RETRY"));
		send(new Intent(PUSH + "ACCOUNTADDED"));
		// Lets 500 ms pass so the three broadcasts are handled.
		host.run(() -> false, 500);
		// auto update off: the push registration is dropped and nothing is checked
		assertEquals(1, host.sent(PUSH + "UNREGISTER").size());
		// Exactly one UNREGISTER and no REGISTER were sent across the three requests.
		assertTrue(host.sent(PUSH + "REGISTER").isEmpty());
		assertNull(host.service);
		// Auto update on changes how the same proxy requests are handled.
		OTAUtils.GetInstance(host.app).setAutoUpdate(true);
		send(new Intent(PUSH + "RETRY"));
		send(new Intent(PUSH + "REGISTRATION").putExtra("RESULT_CODE", "REGISTER_SUCCESS"));
		send(new Intent(PUSH + "ACCOUNTADDED"));
		assertTrue(host.run(() -> count("OTACheck") == 1 && shadowOf(notifications()).getNotification(3) != null, 10000));
		// Only one REGISTER results from the three requests.
		assertEquals(1, host.sent(PUSH + "REGISTER").size());
		// Each request must add a report (lastID grows) and bring the status back to 0 before the
		// next is sent, so the two checks never overlap.
		for (String strAction : new String[] { "CheckNow", "CheckAPK" }) {
			long lLast = lastID();
			send(new Intent(PUSH + "OTA_UPDATE." + strAction));
			assertTrue(host.run(() -> lastID() > lLast && status() == 0, 10000));
		}
		// Only the two requests in the loop produce CHECK_NOW broadcasts. The second one, from
		// CheckAPK, is marked SENDER_CHECK_FROM_SERVER.
		List<Intent> checks = host.sent("com.melrolia.OTAUpdate.CHECK_NOW");
		assertEquals(2, checks.size());
		assertEquals("SENDER_CHECK_FROM_SERVER", checks.get(1).getStringExtra("SENDER"));
	}

	@Test
	public void packageAddedSendsNonOtaAppReport() throws Exception {
		host = new Host();
		// No package by this name is installed, yet an app report with stage install and data
		// source Other still reaches the server.
		send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.otaclock")));
		assertTrue(host.run(() -> count("App") == 1, 10000));
		assertEquals("com.example.otaclock", Host.report("App").get("PackageName"));
		assertEquals("install", Host.report("App").get("Stage"));
		assertEquals("Other", Host.report("App").get("DataSource"));
	}

	@Test
	public void mediaUnmountedDuringDownloadStopsItWithANotice() throws Exception {
		host = new Host();
		flashToAndTap();
		// hold keeps the transfer from finishing until release, so the unmount arrives in the
		// middle of the download at status 5.
		Host.server.hold(1024);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertTrue(host.run(() -> status() == 5, 10000));
		send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usbdisk"))); // another volume: ignored
		host.run(() -> false, 500);
		assertEquals(5, status());
		// Unmounting the external storage directory itself stops the service and shows the notice
		// dialog exactly once.
		send(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertTrue(host.run(() -> host.service == null, 5000));
		String strNotice = host.app.getString(R.string.msg_remove_sd_card);
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(strNotice)).count());
		// The last result stored is the short notice's string resource ID.
		assertEquals(R.string.msg_remove_sd_card_short, prefs(OTAUtils.SHARED_PREF_STATUS).getInt(OTAUtils.LAST_RESULT, 0));
		Host.server.release();
		// After release the held transfer ends. The status must settle at 0, and no OTA report may
		// be sent.
		host.run(() -> false, 2000);
		assertEquals(0, status());
		assertTrue(Host.report("OTA").isEmpty());
	}
}
