/*
 * Drives the app under Robolectric against the server behind Host.server, whose tables each test
 * edits to shape what is offered. Most tests follow one order: start builds a fresh host and
 * clears cached APKs, check runs a background check until the app-updates notification is posted
 * and the service has stopped, and openList taps that notification. Each test then clicks rows and
 * buttons and waits with host.run for the expected visible texts. Results are judged by row texts,
 * notifications, files under /cache and the reports the server logged.
 */
package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrolia.OTAUpdate.Services.DictionaryEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * App updates (JOBS.md A1-A8): a background check that finds no system update stores the server's
 * app updates; the list, detail screen, queue and install run against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	/**
	 * report() picks each package's ToVersion by which of these two names it is given.
	 */
	private static final String NOTES = "com.example.otanotes", CLOCK = "com.example.otaclock";
	/**
	 * Captured when the test instance is built, so tearDown can undo tests that switch the default
	 * locale.
	 */
	private final Locale m_locale = Locale.getDefault();
	/**
	 * Set again by start in each test that uses it; nm is that host's notification manager.
	 */
	private Host host;
	private NotificationManager nm;

	@After
	public void tearDown() {
		// Without this, a German or French default would change the texts that later tests expect.
		Locale.setDefault(m_locale);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void apkListIsKeptInPreferences() {
		// Robolectric gives each test a fresh application, so nothing is stored yet and the list
		// reads back empty.
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(PackageHandler.DeserializeAPKInfo(ctx).isEmpty());
		ArrayList<DictionaryEntry<String, Object>[]> ls = new ArrayList<DictionaryEntry<String, Object>[]>();
		ls.add(new DictionaryEntry[] { new DictionaryEntry<String, Object>("ResourceID", 7L),
				new DictionaryEntry<String, Object>("title", "Mail") });
		PackageHandler.SerializeAPKInfo(ctx, ls);
		ArrayList<DictionaryEntry<String, Object>[]> back = PackageHandler.DeserializeAPKInfo(ctx);
		assertEquals(1, back.size());
		// The value must come back as a Long: a boxed Integer 7 would not equal the expected 7L.
		assertEquals(7L, back.get(0)[0].GetValue());
		assertEquals("title", back.get(0)[1].GetKey());
		assertEquals("Mail", back.get(0)[1].GetValue());
	}

	/** A1: APKActivity lists two stored app updates */
	@Test
	public void checkListsAppUpdatesWithIconVersionAndSize() throws Exception {
		start();
		check();
		// Notification 3 is the app-updates one; with two offers its text carries the count in
		// parentheses.
		assertEquals("App updates available (2)", shadowOf(shadowOf(nm).getNotification(3)).getContentText());
		ListView list = openList(2);
		assertEquals("2 app updates available", text(host.activity(APKActivity.class).findViewById(R.id.total_count)));
		assertEquals("Notes 0 MB 1.1 Install", row(list, 0));
		assertEquals("Clock 0 MB 2.0 Install", row(list, 1));
		// The icon check is polled because the icon appears after the row is first shown.
		assertTrue(host.run(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.ItemImage)).getDrawable() instanceof BitmapDrawable, 5000));
		// Resource 102 is Clock, so its saved icon file must match the served clock_icon.png byte
		// for byte.
		assertArrayEquals(served("clock_icon.png"), Files.readAllBytes(PackageHandler.GetIconFile(host.app, 102).toPath()));
	}

	/** A1 when the network stalls in an icon: that download ends as its read times out (45 s), and the next icon comes */
	@Test
	public void stalledIconDownloadEndsAndNextIconComes() throws Exception {
		start();
		check();
		// The hold is set before the list opens, so the icon downloads meet it. The 60000 ms wait
		// outlasts the 45 s read timeout, which lets the count reach 1.
		Host.server.hold(100);
		ListView list = openList(2);
		assertTrue(host.run(() -> icons(list) == 1, 60000));
		// After the release, the remaining icon must arrive within 5000 ms.
		Host.server.release();
		assertTrue(host.run(() -> icons(list) == 2, 5000));
	}

	/** A1 on a phone whose language changed after the check: the list takes its titles from the
	 *  server once; a later refresh of the list needs no server */
	@Test
	public void listInNewLanguageRefreshesWithoutServer() throws Exception {
		start();
		check();
		// The default locale changes after the check stored the titles, so the list must fetch its
		// titles in German.
		Locale.setDefault(Locale.GERMANY);
		ListView list = openList(2);
		assertTrue(host.run(() -> (row(list, 0) + row(list, 1)).contains("Notizen"), 5000));
		// Deleting every session and changing the account password makes any further server login
		// fail.
		Host.server.execute("DELETE FROM Session");
		Host.server.execute("UPDATE Account SET Password = ?", "changed");
		host.app.sendBroadcast(new Intent(APKActivity.INTENT_EVENT_REINIT_LIST)); // as the service sends it after an install
		// run must return false here, meaning the activity never became null during the whole 5000
		// ms.
		assertFalse(host.run(() -> host.activity(APKActivity.class) == null, 5000));
	}

	/** A1: an app installed at the offered version is not offered */
	@Test
	public void appInstalledAtThatVersionIsNotListed() throws Exception {
		start();
		// Clock installed at versionCode 3 equals its offered ToVersion of 3 in report(), so only
		// Notes is left to list.
		installed(CLOCK, 3);
		check();
		// With a single offer, the text carries no count.
		assertEquals("App updates available", shadowOf(shadowOf(nm).getNotification(3)).getContentText());
		assertEquals("Notes 0 MB 1.1 Install", row(openList(1), 0));
	}

	/** A2: download to /cache with progress, then the install (no installPackage on this host) fails */
	@Test
	public void installDownloadsToCacheAndReportsIt() throws Exception {
		start();
		// Company 7 on every resource shows up as CompanyID=7 in the report checked below.
		Host.server.execute("UPDATE Resource SET companyId = ?", 7);
		check();
		ListView list = openList(2);
		List<String> progress = new ArrayList<>();
		// Each download-progress broadcast records the row's percentage and, while notification 1
		// exists, the progress text of its content view; the last entry must show both at 100%.
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				Notification n = shadowOf(nm).getNotification(1);
				progress.add(text(list.getChildAt(0).findViewById(R.id.ItemPercentage)) + " " + (n == null ? ""
						: text(n.contentView.apply(c, null).findViewById(R.id.progress_text))));
			}
		}, new IntentFilter("com.melrolia.OTAUpdate.APK.Downloading"));
		list.getChildAt(0).findViewById(R.id.ItemInstall).performClick();
		// the next package is looked for on a thread of its own after the row shows the failure
		assertTrue(host.run(() -> row(list, 0).endsWith("Install failed Install") && OTAService.APKWorkStatus.isEmpty(), 10000));
		assertEquals("100% 100%", progress.get(progress.size() - 1));
		assertArrayEquals(served("notes.apk"), Files.readAllBytes(Paths.get("/cache/upgrade101.apk")));
		// The progress notification is gone once the download and the install attempt have ended.
		assertNull(shadowOf(nm).getNotification(1));
		// Exactly one report is logged, for the download stage with error 0, although the install
		// failed afterwards.
		assertEquals(List.of(report(NOTES, 7, "download", 0)), reports());
	}

	/** A2 on a phone set to French, whose sizes have decimal commas: a 30 KB app update */
	@Test
	public void installOnDecimalCommaPhoneShowsProgressInItsRow() throws Exception {
		Locale.setDefault(Locale.FRANCE);
		start();
		File big = new File(host.app.getCacheDir(), "big.apk");
		// 30 << 10 is 30720 bytes, the size served for Notes once the ServedFile path points here.
		Files.write(big.toPath(), new byte[30 << 10]);
		Host.server.execute("UPDATE ServedFile SET Path = ? WHERE FileID = ?", big.getPath(), "id=101");
		check();
		ListView list = openList(2);
		// Following the hold comment further down, 20480 bytes (20 << 10) arrive before the stall.
		// 20480 of 30720 is 66.7%, shown as 67%. 0.0195 MB and 0.0293 MB round to 0,02 and 0,03
		// with the French decimal comma.
		Host.server.hold(20 << 10);
		list.getChildAt(0).findViewById(R.id.ItemInstall).performClick();
		assertTrue(host.run(() -> row(list, 0).equals("Notes 0,02/ 0,03 MB 67% Cancel"), 10000));
		Host.server.release();
		assertTrue(host.run(() -> row(list, 0).endsWith("Install failed Install"), 10000));
		// CompanyID stays 1 because this test leaves the resources' company unchanged.
		assertEquals(List.of(report(NOTES, 1, "download", 0)), reports());
	}

	/** A3, and the platform's answer SUCCEEDED to an install */
	@Test
	public void downloadedRowInstallsWithoutDownloadAndCompletes() throws Exception {
		start();
		check();
		// Placing the APK where the app keeps its download makes the row show Downloaded, so
		// Install skips the download and no report is logged for it.
		Files.copy(Paths.get("stubs/server/files/notes.apk"), Paths.get("/cache/upgrade101.apk"));
		ListView list = openList(2);
		assertEquals("Notes 0 MB 1.1 Downloaded Install", row(list, 0));
		list.getChildAt(0).findViewById(R.id.ItemInstall).performClick();
		assertTrue(host.run(() -> row(list, 0).endsWith("Install failed Install"), 10000));
		assertTrue(reports().isEmpty());
		// Once SUCCEEDED arrives, the app posts Install complete under the package tag with id 1,
		// lowers the count to 1 and deletes the cached APK.
		platformInstallsNotes();
		assertTrue(host.run(() -> shadowOf(nm).getNotification(NOTES, 1) != null, 10000));
		assertEquals("Install complete", shadowOf(shadowOf(nm).getNotification(NOTES, 1)).getContentText());
		assertEquals("Notes Install complete 1.1", row(list, 0));
		assertEquals("1 app update available", text(host.activity(APKActivity.class).findViewById(R.id.total_count)));
		assertFalse(new File("/cache/upgrade101.apk").exists());
		// The only report is for the install stage, because the download was skipped.
		assertEquals(List.of(report(NOTES, 1, "install", 0)), reports());
	}

	/** A4 */
	@Test
	public void installAllWorksThroughEveryRow() throws Exception {
		start();
		check();
		ListView list = openList(2);
		host.activity(APKActivity.class).findViewById(R.id.install_all).performClick();
		// Row 0 is checked right after the wait without waiting itself, so it must already have
		// failed by the time row 1 did. The reports must list Notes before Clock.
		assertTrue(host.run(() -> row(list, 1).endsWith("Install failed Install"), 15000));
		assertTrue(row(list, 0).endsWith("Install failed Install"));
		assertTrue(new File("/cache/upgrade101.apk").exists() && new File("/cache/upgrade102.apk").exists());
		assertEquals(List.of(report(NOTES, 1, "download", 0), report(CLOCK, 1, "download", 0)), reports());
	}

	/** A5: cancel the running download; the queued one starts */
	@Test
	public void cancelStopsRunningDownloadAndNextStarts() throws Exception {
		start();
		check();
		ListView list = openList(2);
		// The result is not asserted; this only waits up to 5000 ms for Clock's icon file to have
		// content before the server is held.
		host.run(() -> PackageHandler.GetIconFile(host.app, 102).length() > 0, 5000);
		Host.server.hold(0);
		host.activity(APKActivity.class).findViewById(R.id.install_all).performClick();
		// hold(0) stops the downloads from their first byte, so both rows stay at 0% with Cancel
		// showing.
		assertTrue(host.run(() -> shadowOf(nm).getNotification(1) != null && row(list, 1).equals("Clock 0/ 0 MB 0% Cancel"), 10000));
		assertEquals("Notes 0/ 0 MB 0% Cancel", row(list, 0));
		// Cancelling Notes returns its row to the offer and removes its partial file. Clock,
		// queued behind it, finishes after the release and is the only report.
		list.getChildAt(0).findViewById(R.id.ItemCancel).performClick();
		assertTrue(host.run(() -> row(list, 0).equals("Notes 0 MB 1.1 Install"), 5000));
		assertFalse(new File("/cache/upgrade101.apk").exists());
		Host.server.release();
		assertTrue(host.run(() -> row(list, 1).endsWith("Install failed Install"), 10000));
		assertTrue(new File("/cache/upgrade102.apk").exists());
		assertEquals(List.of(report(CLOCK, 1, "download", 0)), reports());
	}

	/** A6: APKDetailActivity shows a screenshot strip */
	@Test
	public void rowClickShowsDetailsInPhoneLocaleWithScreenshots() throws Exception {
		start();
		check();
		ListView list = openList(2);
		// The locale is switched after the list has opened, so only the detail screen has to load
		// German text.
		Locale.setDefault(Locale.GERMANY);
		list.getChildAt(0).performClick();
		assertTrue(host.run(() -> host.activity(APKDetailActivity.class) != null, 5000));
		APKDetailActivity detail = host.activity(APKDetailActivity.class);
		assertTrue(host.run(() -> text(detail.findViewById(R.id.descriptioncontent)).equals("Speichert kurze Notizen."), 5000));
		assertEquals("Schnellerer Start.", text(detail.findViewById(R.id.changelogcontent)));
		assertEquals("Notes 1.1 0 MB", text(detail.findViewById(R.id.APKLabel)) + " " + text(detail.findViewById(R.id.APKVersion))
				+ " " + text(detail.findViewById(R.id.APKInfo)));
		HorizontalListView strip = (HorizontalListView) detail.findViewById(R.id.ScreenshotView);
		// The strip's only child is the LinearLayout that HorizontalListView adds; that layout's
		// children are the screenshots.
		ViewGroup items = (ViewGroup) strip.getChildAt(0);
		assertEquals(2, items.getChildCount());
		assertTrue(host.run(() -> ((ImageView) items.getChildAt(1).findViewById(R.id.screenshot)).getScaleType() == ImageView.ScaleType.FIT_CENTER, 5000));
		// The file GetScreenshotFile names for title Notes and index 1 must match the served
		// notes_shot1.png.
		assertArrayEquals(served("notes_shot1.png"), Files.readAllBytes(PackageHandler.GetScreenshotFile(host.app, "Notes", 1).toPath()));
	}

	/** A6 when the network stalls in a screenshot: that download ends as its read times out (45 s), and the next one comes */
	@Test
	public void stalledScreenshotDownloadEndsAndNextComes() throws Exception {
		start();
		check();
		Host.server.hold(200); // the icons (116 bytes) come whole, the screenshots stop
		ListView list = openList(2);
		list.getChildAt(0).performClick();
		assertTrue(host.run(() -> host.activity(APKDetailActivity.class) != null, 5000));
		ViewGroup items = (ViewGroup) ((HorizontalListView) host.activity(APKDetailActivity.class).findViewById(R.id.ScreenshotView)).getChildAt(0);
		// The 60000 ms wait again has to outlast the read timeout before one screenshot counts as
		// shown.
		assertTrue(host.run(() -> shots(items) == 1, 60000));
		Host.server.release();
		assertTrue(host.run(() -> shots(items) == 2, 5000));
	}

	/** A7: an app's launch is offered its update; once installed, its launch goes on */
	@Test
	public void appLaunchOffersUpdateThenLaunchGoesOn() throws Exception {
		start();
		// Notes installed at versionCode 1 sits below the offered version, so its launch can be
		// offered the update.
		installed(NOTES, 1);
		ShadowSystemProperties.override("ro.otaupdate.check.interval", "1"); // the device turns auto update on at first boot
		boot();
		check();
		Files.copy(Paths.get("stubs/server/files/notes.apk"), Paths.get("/cache/upgrade101.apk"));
		Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(NOTES, NOTES + ".Main");
		// The broadcast names the package, asks for the dialog and carries the launch intent that
		// is to go on afterwards.
		host.app.sendBroadcast(new Intent("android.intent.action.CHECK_APP_OTA").putExtra("PKG_NAME", NOTES)
				.putExtra("SHOW_DIALOG", true).putExtra("ORG_INTENT", launch));
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Check for updates to Notes?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.run(() -> host.activity(APKDetailActivity.class) != null, 5000));
		APKDetailActivity detail = host.activity(APKDetailActivity.class);
		detail.findViewById(R.id.btnInstall).performClick();
		assertTrue(host.run(() -> text(detail.findViewById(R.id.ItemResult)).equals("Install failed"), 10000));
		platformInstallsNotes();
		// The platform's success finishes the detail screen, and the launch intent is then
		// started; filterEquals matches it among host.others.
		assertTrue(host.run(() -> detail.isFinishing(), 10000));
		assertTrue(host.others.stream().anyMatch(i -> launch.filterEquals(i)));
	}

	/** A7 when the network stalls in the detail screen's icon: that download ends as its read times out (45 s) */
	@Test
	public void stalledDetailIconDownloadEnds() throws Exception {
		start();
		installed(NOTES, 1);
		ShadowSystemProperties.override("ro.otaupdate.check.interval", "1");
		boot();
		Host.server.execute("UPDATE Resource SET screenshot = ?", "[0]"); // the icon is all the screen downloads
		check();
		host.app.sendBroadcast(new Intent("android.intent.action.CHECK_APP_OTA").putExtra("PKG_NAME", NOTES).putExtra("SHOW_DIALOG", true)
				.putExtra("ORG_INTENT", new Intent(Intent.ACTION_MAIN).setClassName(NOTES, NOTES + ".Main")));
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		// The hold starts only after the dialog shows, so it catches the detail screen's icon
		// download rather than the check.
		Host.server.hold(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.run(() -> host.activity(APKDetailActivity.class) != null, 5000));
		ImageView icon = (ImageView) host.activity(APKDetailActivity.class).findViewById(R.id.icon);
		// The 60000 ms wait outlasts the 45 s read timeout, so the icon can still appear.
		assertTrue(host.run(() -> icon.getDrawable() instanceof BitmapDrawable, 60000));
		// Host.server is static, so the hold is released before the test ends.
		Host.server.release();
	}

	/** A8: an app update that must reboot asks first; Later moves the queue on */
	@Test
	public void mustRebootAppAsksFirstAndLaterMovesQueueOn() throws Exception {
		start();
		// Notes as resource 100 with its APK marked Must: a fresh /cache path, as Robolectric keeps
		// an APK it once parsed by its path
		Host.server.execute("UPDATE Resource SET ID = ? WHERE ID = ?", 100, 101);
		// The served file for id=100 now points at notes_reboot.apk.
		Host.server.execute("UPDATE ServedFile SET FileID = ?, Path = ? WHERE FileID = ?", "id=100", "notes_reboot.apk", "id=101");
		check();
		ListView list = openList(2);
		host.activity(APKActivity.class).findViewById(R.id.install_all).performClick();
		// The restart question appears while row 1, Clock, is downloading and Notes is already
		// downloaded.
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && row(list, 1).endsWith("Cancel"), 10000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This app update needs a restart. Install it now?", shadowOf(ask).getMessage().toString());
		assertEquals("Notes 0 MB 1.1 Downloaded Install", row(list, 0));
		// Later, the negative button, leaves Notes downloaded but not installed, and Clock's
		// download and install attempt go on.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(host.run(() -> row(list, 1).endsWith("Install failed Install"), 10000));
		assertEquals("Notes 0 MB 1.1 Downloaded Install", row(list, 0));
	}

	/** A8 on the detail screen: Install after the download (Later) installs the downloaded file, no second download */
	@Test
	public void detailInstallAfterDownloadInstallsTheFile() throws Exception {
		start();
		Host.server.execute("UPDATE Resource SET ID = ? WHERE ID = ?", 100, 101);
		Host.server.execute("UPDATE ServedFile SET FileID = ?, Path = ? WHERE FileID = ?", "id=100", "notes_reboot.apk", "id=101");
		check();
		openList(2).getChildAt(0).performClick();
		assertTrue(host.run(() -> host.activity(APKDetailActivity.class) != null, 5000));
		APKDetailActivity detail = host.activity(APKDetailActivity.class);
		detail.findViewById(R.id.btnInstall).performClick();
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text(detail.findViewById(R.id.ItemResult)).equals("Downloaded"), 10000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		detail.findViewById(R.id.btnInstall).performClick();
		// A new dialog, different from the dismissed one, shows that the second Install reached
		// the question again.
		assertTrue(host.run(() -> ShadowAlertDialog.getLatestAlertDialog() != ask, 10000));
		// A single FileRequest row for id=100 shows that the second Install used the cached file
		// without downloading again.
		assertEquals(1, Host.server.query("SELECT Position FROM FileRequest WHERE FileID = ?", "id=100").size());
	}

	/** @brief the host, enough free space for app updates, no downloaded app in /cache, no newer system image on the server */
	private void start() throws Exception {
		host = new Host();
		nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 1L << 30 is 1073741824 bytes (1 GiB) of free space, given to both partitions.
		host.setFreeSpace("/cache", 1L << 30);
		host.setFreeSpace("/data/app", 1L << 30);
		// Files under /cache outlive a test, so APKs left by earlier tests are deleted; otherwise
		// rows would show Downloaded.
		for (String strID : new String[] { "0", "100", "101", "102" })
			new File("/cache/upgrade" + strID + ".apk").delete();
		// Rows that refer to image 2 are deleted before the image itself.
		Host.server.execute("DELETE FROM ImageAction WHERE ImageRef = ?", 2);
		Host.server.execute("DELETE FROM UpdatePackage WHERE NextVersion = ?", 2);
		Host.server.execute("DELETE FROM SWImage WHERE ID = ?", 2);
	}

	/** @brief the first boot, until the check it starts has ended (a check started meanwhile
	 *         would run beside it, and its end could fall after the next step of the test) */
	private void boot() {
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// host.service being null means the service has stopped; 20000 ms is the limit for both
		// conditions.
		assertTrue(host.run(() -> shadowOf(nm).getNotification(3) != null && host.service == null, 20000));
	}

	/** @brief the background check (the alarm's broadcast) until it has posted the "app updates"
	 *         notification and the service has stopped */
	private void check() {
		host.app.sendBroadcast(new Intent("android.intent.action.OTA.UPDATE"));
		assertTrue(host.run(() -> shadowOf(nm).getNotification(3) != null && host.service == null, 20000));
	}

	/** @brief tap the "app updates" notification; the list once it shows that many rows */
	private ListView openList(int iRows) throws Exception {
		shadowOf(nm).getNotification(3).contentIntent.send();
		// The wait also covers the list laying out the expected number of rows.
		assertTrue(host.run(() -> host.activity(APKActivity.class) != null
				&& ((ListView) host.activity(APKActivity.class).findViewById(R.id.apk_list)).getChildCount() == iRows, 5000));
		return (ListView) host.activity(APKActivity.class).findViewById(R.id.apk_list);
	}

	/** @brief the package as the platform has it installed */
	private void installed(String strPackage, int iVersion) {
		PackageInfo info = new PackageInfo();
		info.packageName = strPackage;
		info.versionCode = iVersion;
		// versionName is derived from the code, so 3 gives "3.0".
		info.versionName = iVersion + ".0";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = strPackage;
		info.applicationInfo.nonLocalizedLabel = strPackage.equals(NOTES) ? "Notes" : "Clock";
		shadowOf(host.app.getPackageManager()).installPackage(info);
	}

	/** @brief the platform's answer to the app's installPackage call for Notes 1.1 (which this host
	 *         lacks): the package is installed and the app's observer, handed over while Install held
	 *         the resource ID, hears SUCCEEDED on a binder thread */
	private void platformInstallsNotes() throws Exception {
		installed(NOTES, 2);
		// 101 is the Notes resource, matching /cache/upgrade101.apk.
		PackageHandler.m_iResourceID = 101;
		PackageHandler.PackageInstallObserver observer = PackageHandler.GetInstance(host.app).new PackageInstallObserver(0, "Notes");
		// The callback runs on its own thread, and join waits at most 10000 ms for it.
		Thread t = new Thread(() -> observer.packageInstalled(NOTES, PackageHandler.SUCCEEDED));
		t.start();
		t.join(10000);
	}

	/** @brief the visible texts of a list row */
	private static String row(ListView list, int i) {
		return texts(list.getChildAt(i)).trim();
	}

	private static String texts(View v) {
		// A view that is not VISIBLE contributes nothing, and neither does anything inside it.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().length() > 0 ? " " + ((TextView) v).getText() : "";
		String str = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				str += texts(((ViewGroup) v).getChildAt(i));
		return str;
	}

	private static String text(View v) {
		// Like texts, a view that is not VISIBLE reads as empty.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	/** @brief how many list rows show an icon from its file */
	private static int icons(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++)
			n += ((ImageView) list.getChildAt(i).findViewById(R.id.ItemImage)).getDrawable() instanceof BitmapDrawable ? 1 : 0;
		return n;
	}

	/** @brief how many screenshots of the strip show their file (the placeholder is centred inside) */
	private static int shots(ViewGroup items) {
		int n = 0;
		for (int i = 0; i < items.getChildCount(); i++)
			n += ((ImageView) items.getChildAt(i).findViewById(R.id.screenshot)).getScaleType() == ImageView.ScaleType.FIT_CENTER ? 1 : 0;
		return n;
	}

	private static byte[] served(String strName) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/server/files", strName));
	}

	/** @brief the app reports the server received, in order */
	private static List<String> reports() throws Exception {
		List<String> ls = new ArrayList<>();
		for (java.util.Map<String, Object> row : Host.server.query("SELECT LogKey FROM ReportLog WHERE LogType = ? ORDER BY ID", "App"))
			ls.add(row.get("LOGKEY").toString().replaceAll("^.*PackageName=", "").replaceAll(", ErrMessage.*$", ""));
		return ls;
	}

	private static String report(String strPackage, int iCompany, String strStage, int iErr) {
		// Example: report(NOTES, 1, "download", 0) gives "com.example.otanotes, CompanyID=1,
		// FromVersion=0, ToVersion=2, Stage=download, ErrCode=0".
		return strPackage + ", CompanyID=" + iCompany + ", FromVersion=0, ToVersion=" + (strPackage.equals(NOTES) ? 2 : 3)
				+ ", Stage=" + strStage + ", ErrCode=" + iErr;
	}
}
