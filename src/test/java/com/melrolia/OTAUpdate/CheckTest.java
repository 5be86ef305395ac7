/*
 * Drives the app's system-update check end to end through its settings screen, its alarm and its
 * broadcast receivers, against the stub server that a fresh Host starts for every test. Each test
 * pumps the simulated system with Host.run until a dialog, a notification or a service state
 * appears. It then checks what the user sees and what the server logged. The static helpers
 * checkNow, alert, updateAvailable and checkLog are shared with other tests in the package.
 */
package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.melrolia.OTAUpdate.WebService.ServerProperty;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Checking for a system update (JOBS.md S2, U1-U3, U9, R1, R2).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	/** opens the settings screen, clicks Check now and answers the data-fee dialog */
	static void checkNow(Host host, boolean blYes) {
		// The launch intent goes through Host.startActivity, so the activity is built and resumed
		// at once. Clicking list item 0 starts the check, and the data-fee question must then
		// appear, on Wi-Fi as well, because alert fails the test otherwise.
		OTAPreference pref = host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		shadowOf(pref.getListView()).performItemClick(0);
		alert(host, R.string.new_data_fee_warning).getButton(blYes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
	}

	/** the alert dialog showing this message, once it shows */
	static AlertDialog alert(Host host, int iMessage) {
		String str = host.app.getString(iMessage);
		// Waits up to 20 s for the latest alert dialog to show this exact message. The result is
		// ignored; instead the assertion below fails with the message actually shown, or with null
		// when no dialog is up.
		host.run(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && str.equals(String.valueOf(shadowOf(d).getMessage()));
		}, 20000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str, d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage()));
		return d;
	}

	/** the message of the "update available" dialog, once it shows */
	static String updateAvailable(Host host) {
		assertTrue(host.run(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.message) != null;
		}, 20000));
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	/** this entry of each check log the server received (column VAL) */
	static List<Map<String, Object>> checkLog(String strName) throws Exception {
		// Each OTACheck report the server stored is joined to its data rows, and one row is kept
		// per report for the given entry name. The list size is therefore the number of checks
		// that reached the server.
		return Host.server.query("SELECT d.Val FROM ReportLog r JOIN ReportLogData d ON d.LogRef = r.ID"
				+ " WHERE r.LogType = 'OTACheck' AND d.Name = ?", strName);
	}

	@Test
	public void manualCheckOnMobileShowsUpdate() throws Exception {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		checkNow(host, true);
		assertEquals("System update: 1.0.20\nSize: <1 MB\nRequired space: 1 MB\n\n\nWhat is new:\nUpdate from 1010 to 1020",
				updateAvailable(host));
		assertEquals("1010", checkLog("Version").get(0).get("VAL"));
		// The first check's log must carry both the device version and the app's own version.
		assertEquals("1.0", checkLog("OTAAPKVersion").get(0).get("VAL")); // the manifest's versionName
	}

	/** a plain value in place of the latest image action is no action: the newest image is looked up */
	@Test
	public void plainLatestActionValueStillFindsUpdate() throws Exception {
		Host.server.m_strPlainValueOf = "QueryLatestImageAction";
		checkNow(host, true);
		assertTrue(updateAvailable(host).startsWith("System update: 1.0.20\n"));
	}

	/** U2: an image of 2 GB or more shows its size too */
	@Test
	public void updateOfTwoGigabytesShowsItsSize() throws Exception {
		File big = new File(host.app.getCacheDir(), "big.zip");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 1L << 31 is 2,147,483,648 bytes, one past Integer.MAX_VALUE. Shown in MB that is
			// 2048, which the assertion below expects.
			f.setLength(1L << 31); // sparse: takes no disk
		}
		Host.server.execute("UPDATE ServedFile SET Path = ? WHERE FileType = 'SWUpdate'", big.getAbsolutePath());
		checkNow(host, true);
		assertTrue(updateAvailable(host).contains("Size: 2048 MB\n"));
	}

	@Test
	public void dataFeeNoCancelsCheck() throws Exception {
		host.setNetwork(ConnectivityManager.TYPE_MOBILE);
		checkNow(host, false);
		// No service and no OTAActivity within 5 s, and no check log on the server, show that
		// answering No stopped the check before any request.
		assertTrue(host.run(() -> host.service == null && host.activity(OTAActivity.class) == null, 5000));
		assertTrue(checkLog("Version").isEmpty());
	}

	@Test
	public void checkWithoutUpdateShowsNotice() throws Exception {
		// Phase one: a wrong password on the server makes the check end in the login-failure
		// alert.
		Host.server.execute("UPDATE Account SET Password = 'changed'");
		checkNow(host, true);
		alert(host, R.string.login_fail);

		Host.server.execute("UPDATE Account SET Password = 'OTAPassword1'");
		Host.server.execute("DELETE FROM ImageAction");
		Host.server.execute("DELETE FROM SWImage WHERE ID = 2");
		Host.server.execute("DELETE FROM Resource");
		// Each phase waits for the previous check's service to stop, so the next Check now starts
		// a fresh one.
		assertTrue(host.run(() -> host.service == null, 5000));
		checkNow(host, true);
		alert(host, R.string.msg_system_is_update);
		// Exactly one log so far. The failed login left none, so only this up-to-date check was
		// logged.
		assertEquals(1, checkLog("Version").size());

		assertTrue(host.run(() -> host.service == null, 5000));
		host.setNetwork(-1);
		checkNow(host, true);
		alert(host, R.string.msg_unable_to_connect_2); // a device without mobile data
		// Still one log: with no network the check never reached the server.
		assertEquals(1, checkLog("Version").size());
	}

	@Test
	public void alarmChecksInBackground() throws Exception {
		OTAPreference pref = host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		shadowOf(pref.getListView()).performItemClick(2); // Auto update on
		AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is fired by hand instead of waiting for its trigger time.
		shadowOf(am).getNextScheduledAlarm().operation.send();
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.run(() -> shadowOf(nm).getNotification(3) != null, 20000));
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals(host.app.getString(R.string.header_system_update_available), n.tickerText.toString());
		assertEquals(1, checkLog("Version").size());
	}

	/** U9: an update to be forced in 30 days sets its force-install alarm 30 days ahead */
	@Test
	public void forceInstallInThirtyDaysSetsItsAlarmThen() throws Exception {
		Host.server.execute("UPDATE ImageAction SET ForceInstall = 720");
		checkNow(host, true);
		updateAvailable(host);
		ScheduledAlarm a = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// 29L days in milliseconds is 2,505,600,000, which would overflow an int without the L.
		// The assertion leaves one day of slack below the 30 days.
		assertTrue(a != null && a.triggerAtTime > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);
	}

	/** sends an ordered broadcast and returns the result code the receivers leave */
	private int sendOrdered(Intent intent) {
		// A one-element array lets the anonymous receiver hand back the code. It stays null until
		// that final receiver has run.
		Integer[] code = { null };
		host.app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				code[0] = getResultCode();
			}
		}, null, Activity.RESULT_FIRST_USER, null, null);
		assertTrue(host.run(() -> code[0] != null, 2000));
		return code[0];
	}

	@Test
	public void receiverSetsUrlAndChecksForKnownSender() throws Exception {
		assertEquals(Activity.RESULT_OK, sendOrdered(new Intent("com.melrolia.OTAUpdate.SET_SERVER_URL")));
		assertEquals("http://localhost/", ServerProperty.GetEnrtyServerURL(host.app, true));
		assertFalse(ServerProperty.IsServerURLSet(host.app));
		sendOrdered(new Intent("com.melrolia.OTAUpdate.SET_SERVER_URL").putExtra("URL", Host.server.getEntryURL()));
		assertEquals(Host.server.getEntryURL(), ServerProperty.GetEnrtyServerURL(host.app, true));

		assertEquals(Activity.RESULT_CANCELED, sendOrdered(new Intent("com.melrolia.OTAUpdate.CHECK_NOW").putExtra("SENDER", "other")));
		// Pumps the system for 500 ms, so that any service the refused check might have started
		// would show up before the assertion below.
		host.run(() -> false, 500);
		assertTrue(host.service == null);
		assertEquals(Activity.RESULT_OK,
				sendOrdered(new Intent("com.melrolia.OTAUpdate.CHECK_NOW").putExtra("SENDER", "SENDER_CHECK_BACKGROUND")));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.run(() -> shadowOf(nm).getNotification(3) != null, 20000));
		assertEquals(1, checkLog("Version").size());
	}
}
