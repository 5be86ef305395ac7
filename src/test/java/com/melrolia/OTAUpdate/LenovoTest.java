/*
 * Runs the update check, the download and the reports with the app set to its lenovo server type.
 * The type is set through a system property that must be in place before Host starts the app.
 * checkNow answers the data-fee dialog and returns the next new dialog; shown tells such a dialog
 * apart from the previous one and from progress dialogs. The download tests feed the app partial
 * files and scripted HTTP answers through a JVM-wide ResponseCache. Each then checks that the
 * finished file matches the server's file byte for byte.
 */
package com.melrolia.OTAUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The lenovo server type (JOBS.md U12): check, download and reports through firmware/3.0/updateservlet.
 */
@RunWith(RobolectricTestRunner.class)
public class LenovoTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Overridden before Host is built, so the app reads the lenovo type from its very start.
		ShadowSystemProperties.override("ro.otaupdate.server.type", "lenovo");
		host = new Host();
	}

	@After
	public void tearDown() {
		// ResponseCache's default is global to the JVM, so a cache left in place would intercept
		// the next test's requests.
		ResponseCache.setDefault(null);
	}

	/** the latest dialog when it is a new one on screen (not a progress dialog) */
	private static Dialog shown(Dialog before) {
		Dialog d = ShadowDialog.getLatestDialog();
		// Comparing against the dialog seen before the click makes sure an older dialog that is
		// still showing is never mistaken for the answer.
		return d != null && d != before && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** Check now on the settings screen, Yes to the data-fee question: the dialog that follows. */
	private Dialog checkNow() {
		PreferenceActivity pref = host.startActivity(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(pref.getListView()).performItemClick(0);
		assertTrue(host.run(() -> shown(before) != null, 10000));
		AlertDialog fee = (AlertDialog) shown(before);
		fee.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The fee dialog becomes the new baseline, so only what the check shows after it is
		// returned.
		assertTrue(host.run(() -> shown(fee) != null, 20000));
		return shown(fee);
	}

	@Test
	public void checkShowsFirmwareFromServlet() {
		String msg = ((TextView) checkNow().findViewById(R.id.message)).getText().toString();
		assertTrue(msg, msg.contains("1020.001") && msg.contains("Stability improvements"));
	}

	@Test
	public void emptyDescriptionShowsDefault() throws Exception {
		Host.server.execute("UPDATE SWImage SET Description = '' WHERE ID = 2");
		String msg = ((TextView) checkNow().findViewById(R.id.message)).getText().toString();
		assertTrue(msg, msg.contains("1020.001") && msg.contains(host.app.getString(R.string.no_description)));
	}

	@Test
	public void noFirmwareMeansUpToDate() throws Exception {
		Host.server.execute("UPDATE SWImage SET Enabled = 0 WHERE ID = 2");
		// With the only newer image disabled, the check's answer is a dialog titled as up to date.
		assertEquals(host.app.getString(R.string.header_system_is_update), shadowOf((AlertDialog) checkNow()).getTitle());
	}

	/** OK on the update dialog, then the install consent once the file is verified */
	private void downloadToConsent(Dialog update) {
		update.findViewById(R.id.button2).performClick();
		assertTrue(host.run(() -> shown(update) != null && shown(update).findViewById(R.id.check_upgrade_agree) != null, 30000));
	}

	@Test
	public void wholeFileAnswerToRangeIsWrittenFromItsStart() throws Exception {
		Host.server.m_blIgnoreRange = true;
		// Saying Later first lets the test lay a partial package file before the real download
		// starts.
		checkNow().findViewById(R.id.button1).performClick(); // Later
		byte[] data = Files.readAllBytes(new File("stubs/server/files/update_1010_1020.zip").toPath());
		File f = new File(RecoveryControl.GetDefaultPackagePath(host.app, true));
		// A 1000-byte prefix stands in for an interrupted download. Since the server ignores Range
		// and sends the whole file, the file must come out equal to the source and not be appended
		// after its 1000 bytes.
		Files.write(f.toPath(), Arrays.copyOf(data, 1000));
		downloadToConsent(checkNow());
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void wholeFileAnswerAfterReadTimeoutIsWrittenFromItsStart() throws Exception {
		Host.server.m_blIgnoreRange = true;
		byte[] data = Files.readAllBytes(new File("stubs/server/files/update_1010_1020.zip").toPath());
		boolean[] timedOut = { false };
		ResponseCache.setDefault(new ResponseCache() { // the first download answer stops after 1000 bytes until the read times out
			// HttpURLConnection consults the default ResponseCache before going to the network.
			// Returning a response here serves that request from it, and returning null lets it
			// reach the server.
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (!uri.toString().contains("action=download") || timedOut[0])
					return null;
				timedOut[0] = true;
				return new CacheResponse() {
					public Map<String, List<String>> getHeaders() {
						Map<String, List<String>> h = new HashMap<>();
						// The null key holds the status line. The answer claims 206, so the app
						// treats it as a range answer, while its Content-Length is the whole
						// file's.
						h.put(null, List.of("HTTP/1.1 206 Partial Content"));
						h.put("Content-Length", List.of(String.valueOf(data.length)));
						return h;
					}

					public InputStream getBody() {
						// The body gives the first 1000 bytes and then throws a read timeout on
						// the next read. Only the first download request is handled this way,
						// because timedOut is set at once.
						return new SequenceInputStream(new ByteArrayInputStream(data, 0, 1000), new InputStream() {
							public int read() throws IOException {
								throw new SocketTimeoutException("Read timed out");
							}
						});
					}
				};
			}

			public CacheRequest put(URI uri, URLConnection conn) {
				return null;
			}
		});
		downloadToConsent(checkNow());
		assertTrue(timedOut[0]);
		assertArrayEquals(data, Files.readAllBytes(new File(RecoveryControl.GetDefaultPackagePath(host.app, true)).toPath()));
	}

	@Test
	public void downloadResumesWithRangeThenVerifiesAndReports() throws Exception {
		List<String> ranges = new ArrayList<>(); // the Range of every download request the app sends
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (uri.toString().contains("action=download"))
					headers.forEach((k, v) -> ranges.addAll("range".equalsIgnoreCase(k) ? v : List.of()));
				return null;
			}

			public CacheRequest put(URI uri, URLConnection conn) {
				return null;
			}
		});
		checkNow().findViewById(R.id.button1).performClick(); // Later
		byte[] data = Files.readAllBytes(new File("stubs/server/files/update_1010_1020.zip").toPath());
		File f = new File(RecoveryControl.GetDefaultPackagePath(host.app, true));
		Files.write(f.toPath(), Arrays.copyOf(data, 1000)); // an earlier download stopped here
		Dialog update = checkNow();
		update.findViewById(R.id.button2).performClick(); // OK
		assertTrue(host.run(() -> shown(update) != null && shown(update).findViewById(R.id.check_upgrade_agree) != null, 30000));
		// Exactly one download request is expected, resuming at byte 1000, right after the 1000
		// bytes already on disk.
		assertEquals(List.of("bytes=1000-"), ranges);
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		// The server must have stored a report whose stage entry is "download".
		assertEquals("download", Host.server.query("SELECT Val FROM ReportLogData WHERE Name = 'stage'").get(0).get("VAL"));
	}
}
