/*
 * Helpers the Robolectric tests share for starting the app, reaching the page's JavaScript bridge
 * and polling. Activities start from the package's launcher intent and go through setup. The
 * bridge and the last script are read from the shadow of the activity's wv WebView. grantStorage
 * and route change static state outside the test, namely the FileProvider cache and NetUtil's
 * client, so tests call them before launching or sending.
 */
package com.norledex.won;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.norledex.won.utils.NetUtil;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Steps the tests share: the launcher's start, the page's bridge, storage grants, waiting. */
public class TestApp {
	/**
	 * Holds the client NetUtil had before the first route call; every call wraps this one, so
	 * interceptors never pile up across tests.
	 */
	private static OkHttpClient client;

	public static SoonWonActivity launch() {
		return launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.norledex.won"));
	}

	public static SoonWonActivity launch(Intent intent) {
		return Robolectric.buildActivity(SoonWonActivity.class, intent).setup().get();
	}

	public static JSInterface bridge(SoonWonActivity activity) {
		// The page's bridge is registered under the name SoonWon.
		return (JSInterface) shadowOf(activity.wv).getJavascriptInterface("SoonWon");
	}

	public static String lastScript(SoonWonActivity activity) {
		return shadowOf(activity.wv).getLastEvaluatedJavascript();
	}

	// storage granted and mounted; FileProvider forgets the roots of earlier tests' storage
	public static void grantStorage() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// sCache is private to FileProvider, hence the reflection; if the field name changes, this
		// throws NoSuchFieldException.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	// runs the main looper until done holds
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Allows at most 400 rounds of 25 ms, about ten seconds, before the final assertion
		// decides the result.
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(25);
			// Sleeping lets background threads make progress; idling then runs what they posted to
			// the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	// sends NetUtil's requests for the code's fixed outside hosts to the mock server
	public static void route(final MockWebServer server) throws Exception {
		Field f = NetUtil.class.getDeclaredField("okHttpClient");
		f.setAccessible(true);
		if (client == null)
			client = (OkHttpClient) f.get(null);
		f.set(null, client.newBuilder().addInterceptor(chain -> {
			HttpUrl url = chain.request().url();
			// Only hosts ending in .example are rewritten, to plain http on the mock server, with
			// path and query kept; other URLs pass through unchanged.
			if (url.host().endsWith(".example")) {
				url = url.newBuilder().scheme("http").host(server.getHostName()).port(server.getPort()).build();
			}
			return chain.proceed(chain.request().newBuilder().url(url).build());
		}).build());
	}
}
