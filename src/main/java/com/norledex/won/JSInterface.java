/*
 * Exposes the activity's features to the page's script: sharing, sockets, dialogs, map navigation,
 * the env store, SPER, app files and audio. One bridge is tied to one activity, one WebView and
 * one SPER instance, all fixed when it is built. Values from the page keep their types. The one
 * conversion is Base64 image text, which becomes bytes before the activity sees it.
 */
package com.norledex.won;

import android.content.Context;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norledex.won.model.SPER;
import com.norledex.won.utils.AppIO;
import com.norledex.won.utils.AudioUtil;
import com.norledex.won.utils.MapUtil;

/**
 * The page's bridge, added to the WebView as "SoonWon": each method hands the page's values on to
 * the activity or a helper; dialogs and toasts are posted to the UI thread.
 */
public class JSInterface {
	private final SoonWonActivity activity;
	private final WebView wv;
	private final SPER sper;

	// name: the activity's own name for itself, not needed here
	public JSInterface(Context context, String name, WebView wv) {
		// The context handed in must be the SoonWonActivity, or this cast throws
		// ClassCastException.
		this.activity = (SoonWonActivity) context;
		this.wv = wv;
		this.sper = new SPER(context);
	}

	@JavascriptInterface
	public void applyPermission() {
		activity.applyPermission();
	}

	@JavascriptInterface
	public void shareText(String text, int type) {
		activity.shareText(text, type);
	}

	// the image comes from the page as Base64 text
	@JavascriptInterface
	public boolean shareImage(String title, String description, String image, int type) {
		// A null image stays null and is not decoded. Base64.decode throws
		// IllegalArgumentException on text that is not valid Base64, and nothing here catches it.
		return activity.shareImage(title, description, image == null ? null : Base64.decode(image, Base64.DEFAULT), type);
	}

	@JavascriptInterface
	public boolean sharePage(String title, String description, String url, String image, int type) {
		return activity.sharePage(title, description, url, image == null ? null : Base64.decode(image, Base64.DEFAULT), type);
	}

	@JavascriptInterface
	public void shareTo(String subject, String content, String image) {
		activity.shareTo(subject, content, image);
	}

	@JavascriptInterface
	public void udpSend(String data) {
		activity.udpSend(data);
	}

	@JavascriptInterface
	public void tcpSend(String data) {
		activity.tcpSend(data);
	}

	@JavascriptInterface
	public void stopNotice() {
		activity.stopNotice();
	}

	@JavascriptInterface
	public void setCanExit(boolean cx) {
		activity.setCanExit(cx);
	}

	@JavascriptInterface
	public void openPrinter() {
		activity.openPrinter();
	}

	@JavascriptInterface
	public void openDlg(String url, boolean back) {
		activity.openDlg(url, back);
	}

	@JavascriptInterface
	public void ConfirmExit() {
		// Bridge methods run on a background thread of the WebView, not the UI thread, so the
		// dialog call is posted through wv.
		wv.post(new Runnable() {
			public void run() {
				activity.ConfirmExit();
			}
		});
	}

	@JavascriptInterface
	public int ConfirmContinue(String message) {
		// This is not posted, because the page receives the returned int, so the answer must exist
		// before the call returns. The tests show 1 for OK and 0 for Cancel.
		return activity.ConfirmContinue(message);
	}

	@JavascriptInterface
	public void get(String request, String callbackName) {
		activity.get(request, callbackName);
	}

	@JavascriptInterface
	public void checkUpdate(boolean isauto) {
		activity.checkUpdate(isauto);
	}

	@JavascriptInterface
	public String initData() {
		// Reads the activity's initData field as it stands; the tests show it holds the start
		// intent's "initData" extra.
		return activity.initData;
	}

	@JavascriptInterface
	public String envGet(String key) {
		// The env store is a static on SoonWonActivity, so every bridge and activity instance
		// shares it.
		return SoonWonActivity.envm.get(key);
	}

	@JavascriptInterface
	public boolean envAdd(String key, String value) {
		return SoonWonActivity.envm.add(key, value);
	}

	@JavascriptInterface
	public boolean envDel(String key) {
		return SoonWonActivity.envm.del(key);
	}

	@JavascriptInterface
	public String envSelect() {
		return SoonWonActivity.envm.select();
	}

	@JavascriptInterface
	public String sperGet(String key) {
		// These are the same SPER keys the rest of the app uses: SoonWonService takes its push
		// server from "push_host" and "push_port", and PrinterActivity writes "printer".
		return sper.get(key);
	}

	@JavascriptInterface
	public boolean sperSet(String key, String val) {
		return sper.set(key, val);
	}

	@JavascriptInterface
	public String read(String filename) {
		return AppIO.read(filename);
	}

	@JavascriptInterface
	public boolean write(String filename, String s) {
		return AppIO.write(filename, s);
	}

	@JavascriptInterface
	public void playaudio(String fileName) {
		AppIO.playaudio(fileName);
	}

	@JavascriptInterface
	public void stopaudio() {
		AudioUtil.stop();
	}

	@JavascriptInterface
	public void openNav(final int mapType, final double lat, final double lon, final String name) {
		wv.post(new Runnable() {
			public void run() {
				// mapType narrows to short, so values outside -32768..32767 wrap; for example,
				// 65537 becomes 1.
				MapUtil.openNav((short) mapType, activity, lat, lon, name);
			}
		});
	}
}
