/*
 * Checks the update flow against a mock server: the version check at launch, the dialog it may
 * show, the download and the install request. Each test queues responses in the order the app asks
 * for them, with version JSON first and APK bytes second. dialogAfter waits until both the request
 * count and a dialog are there. route sends the app's fixed update host to this server. verDesc is
 * static on the activity, so both are reset before every test.
 */
package com.norledex.won;

import static com.norledex.won.TestApp.grantStorage;
import static com.norledex.won.TestApp.launch;
import static com.norledex.won.TestApp.route;
import static com.norledex.won.TestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication.Wrapper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final MockWebServer server = new MockWebServer();

	@Before
	public void setUp() throws Exception {
		route(server);
		// verDesc is static and would otherwise carry one test's text into the next.
		SoonWonActivity.verDesc = "";
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	private static String version(int code, boolean force) {
		// Builds the server's version answer; verName is derived from verCode, and enDesc holds
		// two items joined by a semicolon.
		return "{\"verCode\":" + code + ",\"verName\":\"" + code + ".0\",\"force\":" + force
				+ ",\"verDesc\":\"新功能\",\"enDesc\":\"Faster;Smaller\"}";
	}

	private static AlertDialog dialogAfter(int requests, MockWebServer server) throws Exception {
		// Returns the newest dialog once the server has seen exactly this many requests and some
		// dialog exists.
		waitFor(() -> server.getRequestCount() == requests && ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionAtStartIsDownloadedAndInstalled() throws Exception {
		grantStorage();
		server.enqueue(new MockResponse().setBody(version(2, false)));
		server.enqueue(new MockResponse().setBody("APK"));
		SoonWonActivity a = launch();
		AlertDialog dialog = dialogAfter(1, server);
		assertEquals("/update.htm", server.takeRequest().getPath());
		// The semicolon-separated enDesc is shown one item per line, joined with CRLF, so
		// Faster;Smaller ends the message as Faster, CRLF, Smaller.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Faster\r\nSmaller"));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity finishing marks the end of the download, so the file and the install intent
		// are checked only after it.
		waitFor(() -> a.isFinishing());
		assertEquals("/update/download.htm", server.takeRequest().getPath());
		// kept in the app's own cache, out of other apps' reach
		File apk = new File(a.getCacheDir(), "SoonWon_1.apk");
		assertArrayEquals("APK".getBytes(), Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK reaches the installer through the app's FileProvider authority rather than as a
		// file path.
		assertEquals("com.norledex.won.fileProvider", install.getData().getAuthority());
		// and only the app's own broadcasts reach its receivers
		Wrapper receiver = shadowOf(a.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction("UPDATEACTION.broadcast.SW")).findFirst().get();
		// The update receiver is registered with a permission, so only senders holding that
		// permission reach it.
		assertEquals(Config.BROADCAST_PERMISSION, receiver.broadcastPermission);
	}

	@Test
	public void failedDownloadOffersTheUpdateAgain() throws Exception {
		server.enqueue(new MockResponse().setBody(version(2, true)));
		SoonWonActivity a = launch();
		AlertDialog dialog = dialogAfter(1, server);
		// Shutting the server down after the dialog is shown makes the download fail.
		server.shutdown();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for a dialog that is neither the first one nor the progress dialog pBar; that
		// dialog is the renewed offer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog() != a.pBar);
		assertFalse(a.pBar.isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void forcedUpdateExitsWithTheOtherButton() throws Exception {
		server.enqueue(new MockResponse().setBody(version(2, true)));
		SoonWonActivity a = launch();
		AlertDialog dialog = dialogAfter(1, server);
		// A forced update labels the negative button exit.
		assertEquals(a.getString(R.string.exit), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void sameVersionIsShownOnlyOnTheManualCheck() throws Exception {
		server.enqueue(new MockResponse().setBody(version(1, false)));
		server.enqueue(new MockResponse().setBody(version(1, false)));
		SoonWonActivity a = launch();
		waitFor(() -> server.getRequestCount() == 1);
		// The check runs off the main thread, so the pause and idle give any dialog time to be
		// posted; only then does its absence mean something.
		Thread.sleep(200);
		shadowOf(a.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The menu's update item repeats the check, and the same version-1 answer now shows the
		// up-to-date message.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.update));
		AlertDialog dialog = dialogAfter(2, server);
		assertTrue(shadowOf(dialog).getMessage().toString().contains(a.getString(R.string.leastnotice)));
	}
}
