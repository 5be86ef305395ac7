/*
 * Walks the system update from the offer to the reboot. checkNow opens the settings screen and
 * accepts the data-fee dialog, ok presses the offer's OK, consent waits for the install dialog,
 * and install ticks the box and presses Install now. Assertions read the showing dialog through
 * shown, message and progress, as well as notification 1's progress text, the recovery command
 * file and the shadow PowerManager's reboot reasons. The stub server's hold and release pace the
 * download so it can be observed mid-transfer. Changes to its tables vary what is served and what
 * the server accepts.
 */
package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * System update after the check (JOBS.md U4-U8): download, verify, install, reports, local update.zip.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemUpdateTest {
	/**
	 * The delta package's file name under stubs/server/files. served reads its bytes for
	 * comparison with what lands on storage.
	 */
	private static final String DELTA = "update_1010_1020.zip";
	private Host host;
	private NotificationManager nm;
	private PowerManager pm;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Deletes any recovery command left by an earlier test, so the file read later is this
		// test's own.
		RecoveryControl.m_fCommand.delete();
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		pm = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
	}

	/** U4, U7: the progress dialog and notification 1 follow the download; then the install consent */
	@Test
	public void downloadIsFollowedToTheEnd() throws Exception {
		Host.server.hold(1024);
		ok(checkNow());
		// While the server is held, the progress reaches 1 of a maximum of 3. Notification 1 shows
		// 1/3 as 33%.
		assertTrue(host.run(() -> progress() == 1, 20000));
		ProgressDialog dialog = (ProgressDialog) shown();
		assertEquals(3, dialog.getMax());
		assertEquals("33%", notificationText());
		Host.server.release();
		consent();
		// After release the dialog reached 3 of 3 and closed, and notification 1 was removed.
		assertEquals(3, dialog.getProgress());
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(nm).getNotification(1));
		// The stored update.zip must match the served delta byte for byte.
		assertArrayEquals(served(DELTA), Files.readAllBytes(onStorage("update.zip").toPath()));
		assertEquals("download", Host.report("OTA").get("Stage"));
		assertEquals("0", Host.report("OTA").get("ErrCode"));
	}

	/** U4: OK on the download setting dialog keeps the entry it shows chosen (the first, Wi-Fi only: "2"), or the one tapped */
	@Test
	public void downloadSettingOkKeepsTheChosenEntry() {
		assertEquals("2", downloadSetting(-1));
		assertEquals("1", downloadSetting(1));
	}

	@Test
	public void hideKeepsTheDownloadAndCancelDeletesIt() throws Exception {
		Host.server.hold(1024);
		ok(checkNow());
		assertTrue(host.run(() -> progress() == 1, 20000));
		((ProgressDialog) shown()).getButton(ProgressDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.run(() -> host.activity(OTAActivity.class) == null, 5000));
		host.run(() -> false, 1100); // the download thread reports at most once a second
		Host.server.hold(2048);
		// The second hold lets the download reach 2 of 3, shown as 67%.
		assertTrue(host.run(() -> "67%".equals(notificationText()), 10000));
		// Tapping notification 1 reopens the progress dialog at 2.
		shadowOf(nm).getNotification(1).contentIntent.send();
		assertTrue(host.run(() -> progress() == 2, 10000));
		((ProgressDialog) shown()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
		// this host's HTTP stream closes only after the read it blocks returns: the rest comes soon
		new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			Host.server.release();
		}).start();
		assertTrue(host.run(() -> host.service == null, 10000));
		// Cancel deletes the partial file, removes notification 1 and sends no OTA report.
		assertFalse(onStorage("update.zip").exists());
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(Host.report("OTA").isEmpty());
	}

	@Test
	public void partialFileResumesAtItsLength() throws Exception {
		// With the first 1000 bytes of the real file present, the only GetFile request must start
		// at position 1000.
		assertEquals(1000, downloadAfter(Arrays.copyOf(served(DELTA), 1000)));
	}

	@Test
	public void partialFileWithOtherBytesRestartsAtZero() throws Exception {
		// 1000 zero bytes do not match the file's start, so the request starts at 0 and the full
		// file replaces them.
		assertEquals(0, downloadAfter(new byte[1000]));
	}

	/** U5, U6: a full image zip holding one .nb0 is unzipped and flashed through recovery */
	@Test
	public void fullImageIsUnzippedAndInstalled() throws Exception {
		// With no update package rows, the check offers the full image zip instead.
		Host.server.execute("DELETE FROM UpdatePackage");
		ok(checkNow());
		install(consent());
		assertTrue(host.run(() -> !shadowOf(pm).getRebootReasons().isEmpty(), 10000));
		assertFalse(onStorage("firmware.zip").exists());
		// The zip is gone after unzipping, and the extracted .nb0 must be 7600 bytes.
		assertEquals(7600, onStorage("firmware.nb0").length());
		assertEquals("--nb0_download\n", new String(Files.readAllBytes(RecoveryControl.m_fCommand.toPath())));
	}

	/** U6: Install now writes the recovery command and reboots */
	@Test
	public void deltaIsInstalledThroughRecovery() throws Exception {
		ok(checkNow());
		install(consent());
		assertTrue(host.run(() -> !shadowOf(pm).getRebootReasons().isEmpty(), 10000));
		assertEquals("[recovery]", shadowOf(pm).getRebootReasons().toString());
		// A delta is installed by --update_package, with the file named on SDCARD1.
		assertEquals("--update_package=SDCARD1:update.zip\n", new String(Files.readAllBytes(RecoveryControl.m_fCommand.toPath())));
	}

	@Test
	public void badChecksumShowsVerifyFailAndDeletesTheFile() throws Exception {
		Dialog available = checkNow();
		// Swapping the served file after the offer makes the downloaded bytes fail verification.
		Host.server.execute("UPDATE ServedFile SET Path = 'MEL1_0100_1020.zip' WHERE FileType = 'SWUpdate'");
		ok(available);
		assertTrue(host.run(() -> "The update file could not be verified.".equals(message()), 20000));
		// Verify failure shows this message, deletes update.zip and reports msg_verify_fail_short.
		assertFalse(onStorage("update.zip").exists());
		assertEquals("msg_verify_fail_short", Host.report("OTA").get("ErrMessage"));
	}

	@Test
	public void downloadReportIsKeptWhenLoginFails() throws Exception {
		Host.server.hold(1024);
		ok(checkNow());
		assertTrue(host.run(() -> progress() == 1, 20000));
		// Deleting the sessions and changing the password makes the next login fail, so the
		// download report cannot be sent.
		Host.server.execute("DELETE FROM Session");
		Host.server.execute("UPDATE Account SET Password = 'changed'");
		Host.server.release();
		consent();
		assertTrue(Host.report("OTA").isEmpty());
		List<DictionaryEntry<String, Object>[]> ls = PackageHandler.DeserializeUnsendedReport(host.app);
		assertEquals(1, ls.size());
		// In the kept entry array, index 8 holds the stage value.
		assertEquals("download", ls.get(0)[8].GetValue());
	}

	/** U6 failure notices: low battery, too little space (its size), encrypted storage, no storage */
	@Test
	public void installIsRefusedWithANotice() throws Exception {
		File big = new File(host.app.getCacheDir(), "big.zip");
		byte[] aryBig = new byte[1310720]; // 1.25 MiB: needs 4 times that, 5 MiB, so 4 MB more
		// The seeded generator makes the content the same on every run.
		new Random(1).nextBytes(aryBig);
		Files.write(big.toPath(), aryBig);
		Host.server.execute("UPDATE ServedFile SET Path = ? WHERE FileType = 'SWUpdate'", big.getAbsolutePath());
		ok(checkNow());
		AlertDialog consent = consent();
		// At 20% battery the install is refused with a notice naming the level.
		setBattery(20);
		install(consent);
		assertTrue(host.run(() -> message() != null && message().contains("(20%)"), 10000));
		setBattery(90);
		host.setFreeSpace(Environment.getExternalStorageDirectory().getPath(), 1 << 20);
		// Each refusal leaves notification 4. Tapping it retries, and the next refusal shows as an
		// alert.
		shadowOf(nm).getNotification(4).contentIntent.send();
		assertTrue(host.run(() -> message() != null && message().startsWith("Not enough space"), 10000));
		assertTrue(message().startsWith("Not enough space on the SD card. 4 MB of free space is needed."));
		host.setFreeSpace(Environment.getExternalStorageDirectory().getPath(), 1L << 30);
		// With storage encryption active, the install is refused.
		shadowOf((DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
		shadowOf(nm).getNotification(4).contentIntent.send();
		install(consent());
		assertTrue(host.run(() -> "The storage is encrypted. The update cannot be installed.".equals(message()), 10000));
		// Removed storage is refused as well. The device never rebooted, and update.zip is still
		// there.
		host.setStorageState(Environment.MEDIA_REMOVED);
		shadowOf(nm).getNotification(4).contentIntent.send();
		assertTrue(host.run(() -> message() != null && message().startsWith("No SD card"), 10000));
		assertTrue(shadowOf(pm).getRebootReasons().isEmpty());
		assertTrue(onStorage("update.zip").exists());
	}

	/** U8: secret code 874 shows the start-update dialog; a media mount posts notification 5 that leads there */
	@Test
	public void localUpdateZipIsInstalled() throws Exception {
		String strZip = "MEL1-1020-0-0100-001-update.zip";
		Files.write(onStorage(strZip).toPath(), served(DELTA));
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://874")));
		AlertDialog dialog = consent();
		assertTrue(((TextView) dialog.findViewById(R.id.text_upgrade_message)).getText().toString()
				.startsWith("You are about to install version 1020.001"));
		// Neutral closes the dialog without installing. The mount broadcast then posts
		// notification 5.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertTrue(host.run(() -> shadowOf(nm).getNotification(5) != null, 10000));
		shadowOf(nm).getNotification(5).contentIntent.send();
		install(consent());
		assertTrue(host.run(() -> !shadowOf(pm).getRebootReasons().isEmpty(), 10000));
		// The command names the local zip, not update.zip.
		assertEquals("--update_package=SDCARD1:" + strZip + "\n", new String(Files.readAllBytes(RecoveryControl.m_fCommand.toPath())));
	}

	/** U8: too little space for the local update.zip names what it needs: package, largest entry and 5 MB */
	@Test
	public void localUpdateZipWithoutSpaceNamesTheSpaceNeeded() throws Exception {
		Files.write(onStorage("MEL1-1020-0-0100-001-update.zip").toPath(), served(DELTA));
		// 1 MiB free is below what the local zip needs.
		host.setFreeSpace(Environment.getExternalStorageDirectory().getPath(), 1 << 20);
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://874")));
		install(consent());
		assertTrue(host.run(() -> message() != null && message().startsWith("Not enough space"), 10000));
		assertTrue(message(), message().startsWith("Not enough space on the SD card. 5 MB of free space is needed."));
	}

	/** Check now on the settings screen and Yes on the data-fee dialog; returns the "update available" dialog */
	private Dialog checkNow() {
		PreferenceActivity pref = host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		// Row 0 is Check for updates. Its first dialog is the data-fee alert, whose positive
		// button is Yes.
		shadowOf(pref.getListView()).performItemClick(0);
		assertTrue(host.run(() -> shown() instanceof AlertDialog, 10000));
		((AlertDialog) shown()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The offer is recognized by its button2 and waited for up to 30 s.
		assertTrue(host.run(() -> shown() != null && shown().findViewById(R.id.button2) != null, 30000));
		return shown();
	}

	/** the download setting dialog: tap this entry (-1: none) and OK; returns the setting stored */
	private String downloadSetting(int iEntry) {
		// Opens OTAActivity directly with the download setting action.
		host.startActivity(new Intent(host.app, OTAActivity.class).putExtra("EXTRA_ACTION", "ACTION_SHOW_DOWNLOAD_SETTING_ACTIVITY"));
		assertTrue(host.run(() -> shown() instanceof AlertDialog, 5000));
		AlertDialog dialog = (AlertDialog) shown();
		if (iEntry >= 0)
			shadowOf(dialog.getListView()).performItemClick(iEntry);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.run(() -> host.activity(OTAActivity.class) == null, 5000));
		// The choice is stored in the default preferences under manual_download_setting_key.
		return PreferenceManager.getDefaultSharedPreferences(host.app).getString("manual_download_setting_key", null);
	}

	private static void ok(Dialog available) {
		((Button) available.findViewById(R.id.button2)).performClick();
	}

	/** a check, Later, the partial file on storage, a check and OK; returns where the download began */
	private long downloadAfter(byte[] aryPartial) throws Exception {
		((Button) checkNow().findViewById(R.id.button1)).performClick();
		Files.write(onStorage("update.zip").toPath(), aryPartial);
		ok(checkNow());
		consent();
		assertArrayEquals(served(DELTA), Files.readAllBytes(onStorage("update.zip").toPath()));
		// Exactly one GetFile request must exist. The row map returns its column as POSITION.
		List<Map<String, Object>> ls = Host.server.query("SELECT Position FROM FileRequest WHERE Method = 'GetFile'");
		assertEquals(1, ls.size());
		return (Long) ls.get(0).get("POSITION");
	}

	private AlertDialog consent() {
		// The consent dialog is recognized by its agreement check box.
		assertTrue(host.run(() -> shown() != null && shown().findViewById(R.id.check_upgrade_agree) != null, 20000));
		return (AlertDialog) shown();
	}

	/** Install now is enabled only once the box is ticked */
	private static void install(AlertDialog consent) {
		Button install = consent.getButton(AlertDialog.BUTTON_POSITIVE);
		// The button must be disabled before the tick and enabled after it.
		assertFalse(install.isEnabled());
		((CheckBox) consent.findViewById(R.id.check_upgrade_agree)).setChecked(true);
		assertTrue(install.isEnabled());
		install.performClick();
	}

	private void setBattery(int iLevel) {
		// Sticky, so the app gets the latest level whenever it asks. level over scale 100 gives
		// the percent shown in the notice.
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", iLevel).putExtra("scale", 100));
	}

	private static Dialog shown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog counts, so a dismissed latest dialog gives null.
		return d != null && d.isShowing() ? d : null;
	}

	private static String message() {
		// String.valueOf turns a null message into "null", not null.
		return shown() instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) shown()).getMessage()) : null;
	}

	private static int progress() {
		// -1 when no progress dialog is showing.
		return shown() instanceof ProgressDialog ? ((ProgressDialog) shown()).getProgress() : -1;
	}

	/** the progress text of notification 1, built on its progress layout */
	private String notificationText() {
		Notification n = shadowOf(nm).getNotification(1);
		// The remote view is inflated with apply so its progress text view can be read.
		assertEquals(R.layout.status_bar_ongoing_event_progress_bar, n.contentView.getLayoutId());
		return ((TextView) n.contentView.apply(host.app, null).findViewById(R.id.progress_text)).getText().toString();
	}

	private static File onStorage(String strName) {
		return new File(Environment.getExternalStorageDirectory(), strName);
	}

	private static byte[] served(String strName) throws Exception {
		// Read from stubs/server/files, relative to the working directory.
		return Files.readAllBytes(Paths.get("stubs/server/files", strName));
	}

}
