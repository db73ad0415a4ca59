/*
 * Checks SoonWonActivity's own behaviour under Robolectric. It covers which page loads with and
 * without the storage grant, the options menu, the back key, and how links and downloads are
 * routed. It also covers the file chooser with its camera request, full-screen video, and the
 * storage request the page can make.
 */
package com.norledex.won;

import static com.norledex.won.TestApp.bridge;
import static com.norledex.won.TestApp.grantStorage;
import static com.norledex.won.TestApp.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.norledex.won.utils.AppIO;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoonWonActivityTest {
	/**
	 * Two grants, used as the answer both to the storage request and to the camera request.
	 */
	private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED };

	@Test
	public void launchWithoutStoragePermissionShowsTheBundledPage() {
		SoonWonActivity a = launch();
		// Without storage, the page loads straight from the APK's assets and the write flag stays
		// false.
		assertEquals("file:///android_asset/default/index.html", shadowOf(a.wv).getLastLoadedUrl());
		assertFalse(Config.permission_write);
	}

	@Test
	public void launchWithStoragePermissionUnpacksTheBundleAndShowsTheCopy() throws Exception {
		grantStorage();
		SoonWonActivity a = launch();
		// With storage, the bundled pages are copied to SoonWon/www/default and loaded from there.
		// The copy's version matches, so no update is needed.
		File page = new File(Environment.getExternalStorageDirectory(), "SoonWon/www/default/index.html");
		assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("function showPushNotify"));
		assertEquals("1.0.0", AppIO.getDesVersion());
		assertFalse(AppIO.needUpdate(a));
		assertEquals("file:///sdcard/SoonWon/www/default/index.html", shadowOf(a.wv).getLastLoadedUrl());
	}

	@Test
	public void menuShowsAboutAndExitAsksFirst() {
		SoonWonActivity a = launch();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		assertEquals(a.getString(R.string.about), ShadowToast.getTextOfLatestToast());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
		// Exit asks first: the activity finishes only once OK is pressed and the looper has run.
		assertFalse(a.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyGoesBackInThePageOrClosesOnTheSecondPress() {
		SoonWonActivity a = launch();
		bridge(a).setCanExit(false);
		// With canExit false and history available, back goes back in the page.
		shadowOf(a.wv).setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(a.wv).getGoBackInvocations());
		bridge(a).setCanExit(true);
		// With canExit true, back ignores the page's history: the first press only shows the
		// notice, and the second closes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.exitnotice), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void linksOpenTheirHandlers() {
		SoonWonActivity a = launch();
		WebViewClient client = shadowOf(a.wv).getWebViewClient();
		// A tel: link opens a viewer for the number.
		client.shouldOverrideUrlLoading(a.wv, "tel:12345");
		Intent tel = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals(Uri.parse("tel:12345"), tel.getData());

		// A mailto: link goes through a chooser around ACTION_SEND, with the address in
		// EXTRA_EMAIL.
		client.shouldOverrideUrlLoading(a.wv, "mailto:a@b.example");
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "a@b.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// _blank=1 opens the link in SoonWonWebDlg with back on, after the marker is cut from the
		// URL, leaving pay.html?.
		client.shouldOverrideUrlLoading(a.wv, "pay.html?_blank=1");
		Intent dlg = shadowOf(a).getNextStartedActivity();
		assertEquals(SoonWonWebDlg.class.getName(), dlg.getComponent().getClassName());
		assertEquals("pay.html?", dlg.getStringExtra("url"));
		assertTrue(dlg.getBooleanExtra("back", false));

		// Any other link loads in the same WebView without starting an activity.
		client.shouldOverrideUrlLoading(a.wv, "list.html");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("list.html", shadowOf(a.wv).getLastLoadedUrl());
	}

	@Test
	public void downloadsGoToTheViewer() {
		SoonWonActivity a = launch();
		// Downloads are handed to whatever app views the URL.
		shadowOf(a.wv).getDownloadListener().onDownloadStart("https://app.example/a.pdf", "", "", "application/pdf", 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://app.example/a.pdf"), view.getData());
	}

	@Test
	public void fileChooserAsksForTheCameraAndHandsThePickedFileBack() throws Exception {
		grantStorage();
		SoonWonActivity a = launch();
		WebChromeClient chrome = shadowOf(a.wv).getWebChromeClient();
		final Uri[][] got = { null };
		ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
			public void onReceiveValue(Uri[] value) {
				got[0] = value;
			}
		};
		// Without the camera grant, the chooser first asks for CAMERA, and the answer arrives
		// under request code 2.
		chrome.onShowFileChooser(a.wv, callback, null);
		assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(2, new String[] { Manifest.permission.CAMERA }, GRANTED);
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The picked file's Uri reaches the page's callback as a one-element array.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/7")));
		assertArrayEquals(new Uri[] { Uri.parse("content://files/7") }, got[0]);

		// Preset to an empty array so that the null from cancelling is visible.
		got[0] = new Uri[0];
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// With CAMERA already granted, the chooser starts without asking.
		chrome.onShowFileChooser(a.wv, callback, null);
		chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(got[0]);
	}

	@Test
	public void fullScreenVideoCoversThePageUntilBack() {
		SoonWonActivity a = launch();
		View video = new View(a);
		final boolean[] hidden = { false };
		shadowOf(a.wv).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			public void onCustomViewHidden() {
				hidden[0] = true;
			}
		});
		// The video view is attached while the WebView is hidden.
		assertTrue(video.isAttachedToWindow());
		assertEquals(View.GONE, a.wv.getVisibility());
		// Back leaves full screen: the callback fires, the video detaches and the page shows
		// again, without closing the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertFalse(video.isAttachedToWindow());
		assertEquals(View.VISIBLE, a.wv.getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void storagePermissionFromThePage() {
		SoonWonActivity a = launch();
		// Storage is reported mounted before the page asks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		bridge(a).applyPermission();
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		// Request code 57 carries the storage answer; a denial shows the notice and keeps the flag
		// false.
		a.onRequestPermissionsResult(57, asked, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(a.getString(R.string.rejected_file_notice), ShadowToast.getTextOfLatestToast());
		assertFalse(Config.permission_write);

		// The permissions are granted in the shadow too, so permission checks agree with the
		// results passed in.
		shadowOf(a.getApplication()).grantPermissions(asked);
		a.onRequestPermissionsResult(57, asked, GRANTED);
		assertTrue(Config.permission_write && Config.permission_read);
		// the env store's tables are made once storage is granted
		assertTrue(bridge(a).envAdd("granted", "yes"));
	}
}
