/*
 * Drives SoonWonActivity through its JSInterface under Robolectric, calling bridge methods as the
 * page would and checking the intents, scripts, dialogs and files they produce. Sharing is checked
 * both without WeChat and with SoonWonActivity.wxutil replaced. get is checked against a local
 * MockWebServer, both for a body and for a refused connection. Dialog calls run on a separate
 * thread, as bridge calls do, and the test waits for their answers.
 */
package com.norledex.won;

import static com.norledex.won.TestApp.bridge;
import static com.norledex.won.TestApp.grantStorage;
import static com.norledex.won.TestApp.lastScript;
import static com.norledex.won.TestApp.launch;
import static com.norledex.won.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import com.norledex.won.utils.WechatUtil;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JSInterfaceTest {
	// a 1x1 PNG
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

	@Test
	public void sharing() throws Exception {
		grantStorage();
		SoonWonActivity a = launch();
		JSInterface page = bridge(a);
		// An empty image name shares plain text, and the chooser wraps the real send intent in
		// EXTRA_INTENT.
		page.shareTo("Subject", "Text", "");
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));

		new File(Environment.getExternalStorageDirectory(), "pic.jpg").createNewFile();
		// A named image is taken from the external storage root and shared as a content Uri under
		// the app's FileProvider authority.
		page.shareTo("Subject", "Text", "pic.jpg");
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.norledex.won.fileProvider", image.getAuthority());

		// WeChat is not installed here: the SDK answers false
		page.shareText("hello", 1);
		assertFalse(page.shareImage("t", "d", PNG, 2));
		assertFalse(page.sharePage("t", "d", "https://app.example/p", PNG, 1));
		// A null image skips Base64 decoding and still reaches the share call.
		assertFalse(page.sharePage("t", "d", "https://app.example/p", null, 1));

		final String[] link = { null };
		// wxutil is a static, so replacing it routes the bridge's sharePage to this subclass. The
		// subclass records the link, and the bridge returns its true.
		SoonWonActivity.wxutil = new WechatUtil(a) {
			public boolean sharePage(String l, String title, String summary, byte[] imgDatas, int type) {
				link[0] = l;
				return true;
			}
		};
		assertTrue(page.sharePage("t", "d", "https://app.example/p", PNG, 1));
		assertEquals("https://app.example/p", link[0]);
	}

	@Test
	public void getHandsTheBodyOrTheErrorToTheCallback() throws Exception {
		final SoonWonActivity a = launch();
		MockWebServer server = new MockWebServer();
		server.enqueue(new MockResponse().setBody("it's \"here\""));
		// The callback runs as a javascript: URL with the body quoted: it's "here" becomes
		// got("it's \"here\""), with single quotes kept and double quotes escaped.
		bridge(a).get(server.url("/data").toString(), "got");
		// the answer reaches the page on the UI thread, not on the network thread
		server.takeRequest();
		Thread.sleep(300);
		assertNull(lastScript(a));
		waitFor(() -> ("javascript:got(\"it's \\\"here\\\"\")").equals(lastScript(a)));
		// With the server shut down, the next request is refused.
		server.shutdown();

		bridge(a).get(server.url("/data").toString(), "failed");
		// A failure hands the exception's text, starting with its class name, to the callback in
		// the same form.
		waitFor(() -> lastScript(a).startsWith("javascript:failed(\"java.net.ConnectException"));
	}

	@Test
	public void dialogsFromThePage() throws Exception {
		SoonWonActivity a = launch();
		bridge(a).ConfirmExit();
		// ConfirmExit only posts its dialog, so the main looper must run before the dialog exists.
		shadowOf(a.getMainLooper()).idle();
		assertEquals("Exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		for (int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			final int[] answer = { -1 };
			// Reset so that the wait below sees only the new dialog, not the one from the last
			// round.
			ShadowAlertDialog.reset();
			// Asked off the main thread, as bridge calls are; the thread ends only after a button
			// is pressed.
			Thread js = new Thread(() -> answer[0] = bridge(a).ConfirmContinue("Go on?"));
			js.start();
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Go on?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			waitFor(() -> !js.isAlive());
			// OK answers 1 and Cancel answers 0.
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? 1 : 0, answer[0]);
		}
	}

	@Test
	public void webDialogShowsItsUrlAndGoesBackFirst() {
		SoonWonActivity a = launch();
		// An absolute https link opens SoonWonWebDlg instead of loading in place, with back on, so
		// the back key first steps through the dialog's history.
		shadowOf(a.wv).getWebViewClient().shouldOverrideUrlLoading(a.wv, "https://app.example/news");
		SoonWonWebDlg dlg = Robolectric.buildActivity(SoonWonWebDlg.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals("https://app.example/news", shadowOf(dlg.wv).getLastLoadedUrl());
		shadowOf(dlg.wv).setCanGoBack(true);
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(dlg.wv).getGoBackInvocations());
		assertFalse(dlg.isFinishing());

		// Opened with back false, the back key closes the dialog even though it could go back.
		bridge(a).openDlg("https://app.example/news", false);
		dlg = Robolectric.buildActivity(SoonWonWebDlg.class, shadowOf(a).getNextStartedActivity()).setup().get();
		shadowOf(dlg.wv).setCanGoBack(true);
		dlg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dlg.isFinishing());
	}

	@Test
	public void pageStorageFilesAndStartData() throws Exception {
		grantStorage();
		// The start intent's "initData" extra comes back verbatim from initData().
		SoonWonActivity a = launch(new Intent(Intent.ACTION_MAIN).putExtra("first", true).putExtra("initData", "{\"user\":7}")
				.setClassName("com.norledex.won", SoonWonActivity.class.getName()));
		JSInterface page = bridge(a);
		assertEquals("{\"user\":7}", page.initData());

		assertTrue(page.envAdd("lang", "en"));
		// Adding an existing key still returns true and replaces its value, so select lists one
		// entry.
		assertTrue(page.envAdd("lang", "zh"));
		assertEquals("zh", page.envGet("lang"));
		assertEquals("[{\"k\":\"lang\",\"v\":\"zh\"}]", page.envSelect());
		assertTrue(page.envDel("lang"));
		assertNull(page.envGet("lang"));

		// This is the same key PrinterActivity stores the chosen printer under.
		page.sperSet("printer", "00:11:22:33:44:55");
		assertEquals("00:11:22:33:44:55", page.sperGet("printer"));

		// Relative names resolve under SoonWon/www on external storage, and write creates the
		// subfolder.
		assertTrue(page.write("notes/a.txt", "note"));
		assertEquals("note", page.read("notes/a.txt"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SoonWon/www/notes/a.txt").exists());
	}
}
