package com.norledex.won;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the "url" extra in its own WebView; with "back" true the back key goes back in its history
 * before it closes.
 */
public class SoonWonWebDlg extends Activity {
	WebView wv;
	private boolean back;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Without the "back" extra, the back key closes the screen at once.
		back = getIntent().getBooleanExtra("back", false);
		wv = findViewById(R.id.wv);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra("url"));
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (back && wv.canGoBack()) {
				wv.goBack();
			} else {
				finish();
			}
			// The back key is consumed in both cases.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
