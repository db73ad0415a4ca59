/*
 * Hosts a local web app in a WebView and connects it to native features: permissions, file and
 * camera upload, sharing, full-screen video, socket sends and push notices through broadcasts to a
 * background service, and a self-update flow. onCreate checks storage access, registers one
 * receiver for three broadcast actions, and handles update data in one of two ways: from launch
 * extras, or from a background check that reports back by broadcast. It then starts SoonWonService
 * if it is not running, configures the WebView in init() and loads the start page from extracted
 * storage or from assets. An update moves through checkUpdate, updateFromServer, a t=0 broadcast,
 * doNewVersionUpdate, downFile, a t=1 broadcast and update(). Page scripts call in through the
 * JSInterface registered as SoonWon, and native code calls page functions through call(). Version
 * data, permission flags and exit state are static, so they are shared by any instance and by the
 * callbacks that run on network threads.
 */
package com.norledex.won;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norledex.won.model.EnvM;
import com.norledex.won.utils.AppIO;
import com.norledex.won.utils.AudioPlayer;
import com.norledex.won.utils.AudioUtil;
import com.norledex.won.utils.NetUtil;
import com.norledex.won.utils.WechatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Most of the state the update dialogs and the receiver read lives in static fields, so those
 * values outlive a single instance of this activity.
 */
public class SoonWonActivity extends Activity {
	private static final int REQUEST_CODE_SCAN = 0;
	WebView wv;
	/**
	 * General loading spinner. It is created in init() and shown or hidden by handler messages 0
	 * and 1, and onDestroy dismisses it.
	 */
	ProgressDialog pd;
	Handler handler;
	/**
	 * Download spinner. It is created only when the user presses the update button, and downFile,
	 * downFailed and update() all use it, so they depend on that press having happened first.
	 */
	ProgressDialog pBar;
	/**
	 * Lets onActivityResult match its result to the chooser started by goFileChooser.
	 */
	private static final int REQUEST_CODE_FILE_CHOOSER = 9527;
	/**
	 * The same match-parent params put the video view into its holder and put the holder into the
	 * decor view.
	 */
	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. It is zero until the
	 * first such press.
	 */
	private static long lastPressBackKeyTime;
	/**
	 * Non-null only while a full-screen video view is on screen. showCustomView and hideCustomView
	 * use it as their on/off flag.
	 */
	private View customView;
	private FrameLayout fullscreenContainer;
	/**
	 * When false, back first walks the WebView history and only then reaches the double-press exit
	 * check. The page changes it through setCanExit.
	 */
	private static boolean canExit = true;
	private Vibrator mVibrator = null;
	private WebChromeClient.CustomViewCallback customViewCallback;
	String initData = null;
	/**
	 * The array form comes from onShowFileChooser and the single-Uri form from the openFileChooser
	 * overloads. onActivityResult answers whichever one is set and then nulls it.
	 */
	private ValueCallback<Uri[]> mUploadCallBackAboveL = null;
	private ValueCallback<Uri> mUploadCallBack = null;

	/**
	 * Set anew by each goFileChooser call. onActivityResult checks whether this file exists to
	 * tell a camera shot apart from a picked file.
	 */
	private String mCameraFilePath = null;
	private boolean poschange = false;
	private AudioPlayer mAudio = null;

	/**
	 * Rebuilt when storage permission is granted later, in onRequestPermissionsResult.
	 */
	static EnvM envm;
	public static double longitude;
	public static double latitude;

	public static WechatUtil wxutil;
	/**
	 * Filled either from launch extras or by updateFromServer. The receiver compares it with the
	 * installed version code.
	 */
	public static int newVerCode;
	public static String newVerName = "";
	public static String verDesc = "";
	public static boolean isupdate = false;

	/**
	 * Stays null when the service was already running at launch. onDestroy stops the service
	 * inside a try that also covers that case.
	 */
	Intent serviceintent = null;
	public static String hotv;
	/**
	 * When true, the update dialog cannot be cancelled, and its negative button becomes exit,
	 * which finishes the activity and stops the service.
	 */
	private static boolean forceupdate;

	/**
	 * True only when both write and read storage permission are held. It gates the share helpers
	 * and is set again after a grant for request code 57.
	 */
	private static boolean is_granted;

	/**
	 * The order matters. Permission flags and envm come first, then the receiver, then update
	 * handling, then setContentView. The handler, service start and init() must all run before the
	 * first loadurl, because init() is what assigns wv.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The screen stays on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// An instance that is not the task root closes at once, before any receiver is registered
		// or service started. onDestroy's guarded steps tolerate those missing setups.
		if (!isTaskRoot()) {
			finish();
			return;
		}
		Config.permission_write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		Config.permission_read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		is_granted = Config.permission_write && Config.permission_read;
		envm = new EnvM(this, "env");
		mAudio = new AudioPlayer(this);
		mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norledex.won.broadcast");
        filter.addAction("NOTIFYEVENT.SERVICE.SW");
        filter.addAction("UPDATEACTION.broadcast.SW");

		// Only senders that hold Config.BROADCAST_PERMISSION can reach the receiver.
		registerReceiver(receiver, filter, Config.BROADCAST_PERMISSION, null);
		hotv = getIntent().getStringExtra("hotv");
		// Launch extras choose the path. With "first" set, the update data comes in the extras and
		// no network check runs here. Without it, checkUpdate(true) fetches the data, and any
		// dialog appears later through the receiver.
		boolean isfirst = getIntent().hasExtra("first") && getIntent().getBooleanExtra("first", false);

		if (isfirst) {
			isupdate = getIntent().hasExtra("update") && getIntent().getBooleanExtra("update", false);
			if (isupdate) {
				if (getIntent().hasExtra("verDesc")) {
					verDesc = getIntent().getStringExtra("verDesc");
				}
				if (getIntent().hasExtra("forceupdate")) {
					forceupdate = getIntent().getBooleanExtra("forceupdate", false);
				}
				if (getIntent().hasExtra("newVerName")) {
					newVerName = getIntent().getStringExtra("newVerName");
				}
				// The update dialog is built before the layout is set. It relies only on the
				// static version fields just copied from the extras.
				doNewVersionUpdate();
			}
			initDatas(getIntent().getStringExtra("initData"));
		} else {
			checkUpdate(true);
		}

		setContentView(R.layout.main);

		// Created on the main thread, so messages posted from other threads show or hide pd on
		// this thread. what 0 shows the spinner, 1 hides it, and any other value is only logged.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Log.e("MESSAGE", msg.toString());
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						pd.hide();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		// The service is started only if its exact class name is missing from the running-service
		// list. From Android 8 (O) onward it is started as a foreground service.
		if (!isServiceRunning(this, "com.norledex.won.SoonWonService")) {
			serviceintent = new Intent(this, SoonWonService.class);
			serviceintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				startForegroundService(serviceintent);
			} else {
				startService(serviceintent);
			}
		}

		wxutil = new WechatUtil(this);


		init();
		if (Config.permission_read && Config.permission_write) {
			if (AppIO.needUpdate(this))
				AppIO.unzipFromAssets(this, "www.zip");
			loadurl(wv, "file:///sdcard/SoonWon/www/default/index.html");
		} else {
			loadurl(wv, "file:///android_asset/default/index.html");
		}
		getIntent().getIntExtra("nid", 0);
	}

	/**
	 * Request code 57 is handled in onRequestPermissionsResult, which sets the storage flags and
	 * rebuilds envm on a grant.
	 */
	public void applyPermission() {
		if (!is_granted)
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, 57);
	}

	public void shareText(String text, int type) {
		wxutil.shareText(text, type);
	}

	/**
	 * Returns the helper's result only when storage access is held. Otherwise it asks for access
	 * and returns false, so the page has to retry after the grant.
	 */
	public boolean shareImage(String title, String description, byte[] bys, int type) {
		if (is_granted)
			return wxutil.shareImage(title, description, bys, type);
		else
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, 57);
		return false;
	}

	public boolean sharePage(String title, String description, String url, byte[] bys, int type) {
		// The helper takes the url before the title and description, which is a different order
		// from this method's parameters.
		if (is_granted)
			return wxutil.sharePage(url, title, description, bys, type);
		else
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, 57);
		return false;
	}

	public void udpSend(String data) {
		socketSend(data, false);
	}

	public void tcpSend(String data) {
		socketSend(data, true);
	}

	/**
	 * The text is encoded as UTF-8 bytes. An encoding failure drops the send without any notice.
	 */
	public void socketSend(String data, boolean istcp) {
		try {
			socketSend(data.getBytes("UTF-8"), istcp);
		} catch (Exception e) {
		}
	}

	/**
	 * No socket is opened here. The bytes and the tcp flag go out in a SOCKETSENDACTION broadcast,
	 * and the receiver of that action does the actual send.
	 */
	public void socketSend(byte[] data, boolean istcp) {
		try {
			Intent intent = new Intent("SOCKETSENDACTION.SERVICE.SW");
			intent.putExtra("data", data);
			intent.putExtra("istcp", istcp);
			sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the foreground broadcasts a stop for active notices. onStop sends the
		// same broadcast.
		stopNotice();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopNotice();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void stopNotice() {
		try {
			Intent intent = new Intent("STOPNOTICEACTION.SERVICE.SW");
			sendBroadcast(intent);
		} catch (Exception e) {
		}
	}

	public void setCanExit(boolean cx) {
		canExit = cx;
	}

	/**
	 * Each teardown step is guarded, so one failure does not skip the rest. For example,
	 * unregistering the receiver fails for a non-root instance that finished before registering
	 * it, and the remaining steps still run.
	 */
	@Override
	public void onDestroy() {
		if (wxutil != null) {
			wxutil.unRegisterReceiver(this);
		}

		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		if (pd != null)
			pd.dismiss();

		try {
			stopService(serviceintent);
		} catch (Exception e) {
		}
		try {
			AudioUtil.destroy();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		return true;
	}

	/**
	 * The three items start a manual update check, show the about toast, or ask to exit. A manual
	 * check passes isauto false, so an "already latest" dialog appears when there is nothing new.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.update:
			checkUpdate(false);
			break;
		case R.id.about:
			Toast.makeText(SoonWonActivity.this, R.string.about,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.exit:
			ConfirmExit();
			break;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init() {
		wv = this.findViewById(R.id.wv);
		WebSettings webSettings = wv.getSettings();

		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Downloads are not handled in the WebView. Each download URL is handed to whatever app
		// accepts an ACTION_VIEW intent for it.
		wv.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long length) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if ((url.toLowerCase().startsWith("tel:"))
						|| (url.toLowerCase().startsWith("sms:"))
						|| (url.toLowerCase().startsWith("smsto:"))
						|| (url.toLowerCase().startsWith("mms:"))
						|| (url.toLowerCase().startsWith("mmsto:"))) {
					Intent is = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(is);
				} else if (url.toLowerCase().startsWith("mailto:")) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { MailTo.parse("mailto:" + url.substring(7)).getTo() });
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					i.putExtra(android.content.Intent.EXTRA_TEXT, "");
					startActivity(Intent.createChooser(i, getResources()
							.getString(R.string.emailsendnotice)));
				} else if (url.startsWith("http://")
						|| url.startsWith("https://")
						|| (url.indexOf("_blank=1") != -1)) {
					// The marker is removed before the dialog opens. For example,
					// "page.html?_blank=1" becomes "page.html?".
					url = url.replace("_blank=1", "");
					openDlg(url, true);
				} else 
					loadurl(view, url);
				return true;
			}

		});
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
				// A window.close() from the page leads to the exit confirmation rather than
				// closing anything directly.
				ConfirmExit();
			}

			// These overloads carry no @Override. All three ignore the accept type and capture
			// hints and store the single-Uri callback.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadCallBack = uploadMsg;
				showFileChooser();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				mUploadCallBack = uploadMsg;
				showFileChooser();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadCallBack = uploadMsg;
				showFileChooser();
			}

			// Returning true tells the WebView the callback will be answered. onActivityResult or
			// clearUploadMessage must answer it exactly once.
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				mUploadCallBackAboveL = filePathCallback;
				showFileChooser();
				return true;
			}

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				setTitle(title);
			}

			public void onReceivedIcon(WebView view, Bitmap icon) {
				super.onReceivedIcon(view, icon);
			}

			// A blank full-size frame stands in for the loading picture while a video starts.
			public View getVideoLoadingProgressView() {// 视频加载时画面
				FrameLayout frameLayout = new FrameLayout(SoonWonActivity.this);
				frameLayout
						.setLayoutParams(new WindowManager.LayoutParams(
								WindowManager.LayoutParams.MATCH_PARENT,
								WindowManager.LayoutParams.MATCH_PARENT));
				return frameLayout;
			}

			public void onShowCustomView(View view,
					WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				showCustomView(view, callback);
			}

			public void onHideCustomView() {
				super.onHideCustomView();
				hideCustomView();
			}
		});
		// Page scripts reach native code through the object named SoonWon. The JSInterface
		// receives this activity and the WebView.
		wv.addJavascriptInterface(new JSInterface(this, "SoonWonActivity", wv),
				"SoonWon");

		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Loading...");
	}

	private void showCustomView(View view,
				    				WebChromeClient.CustomViewCallback callback) {
		// A second full-screen request while one is already shown is refused by telling its
		// callback at once that the view is hidden.
		if (customView != null) {
			callback.onCustomViewHidden();
			return;
		}

		// A portrait screen is turned to landscape for video.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		fullscreenContainer = new FullscreenHolder(this);
		fullscreenContainer
				.addView(view, SoonWonActivity.COVER_SCREEN_PARAMS);
		// The black holder goes over the whole decor view, so it covers the WebView as well as the
		// title and status areas.
		decorView.addView(fullscreenContainer, SoonWonActivity.COVER_SCREEN_PARAMS);
		customView = view;
		setStatusBarVisibility(false);
		// Kept so that hideCustomView can tell the WebView when the video has left full screen.
		customViewCallback = callback;
		wv.setVisibility(View.GONE);
	}

	/**
	 * Undoes showCustomView in reverse. It restores the status bar, removes the holder, clears
	 * both fields, notifies the stored callback and shows the WebView again. Without an active
	 * custom view it does nothing.
	 */
	private void hideCustomView() {
		if (customView == null) {
			return;
		}

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setStatusBarVisibility(true);
		FrameLayout decorView = (FrameLayout) getWindow().getDecorView();
		decorView.removeView(fullscreenContainer);
		fullscreenContainer = null;
		customView = null;
		customViewCallback.onCustomViewHidden();
		wv.setVisibility(View.VISIBLE);
	}

	/**
	 * Black backdrop that consumes every touch, so taps never reach the views beneath it.
	 */
	static class FullscreenHolder extends FrameLayout {
		public FullscreenHolder(Context context) {
			super(context);
			setBackgroundColor(context.getResources().getColor(android.R.color.black));
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}

	@SuppressLint("InlinedApi")
	private void setStatusBarVisibility(boolean visible) {
		// Only FLAG_FULLSCREEN is touched, through the mask. Passing true clears it by writing 0,
		// and false sets it.
		int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	// 支持 input type="file" 文件上传
	private void showFileChooser() {
		// Camera permission is requested first. The result handler opens the chooser whether or
		// not the permission was granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.CAMERA}, 2);
		} else {
			goFileChooser();
		}
	}

	private void goFileChooser() {
		// Builds a system chooser whose main entry picks any openable file and whose extra entry
		// is the camera.
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo target is a .jpg at the root of external storage, named by the current
		// millisecond time, so each call gets a new path.
		mCameraFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + System.currentTimeMillis()
				+ ".jpg";
		// From Android 7 (N), the camera app gets a content URI from the FileProvider, because
		// handing another app a file URI is rejected there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(this,
							"com.norledex.won.fileProvider", new File(
									mCameraFilePath)));
		} else {
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(mCameraFilePath)));
		}
		Intent[] intentArray = { cameraIntent };
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(
				R.string.file_chooser));
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		startActivityForResult(chooserIntent, REQUEST_CODE_FILE_CHOOSER);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the first grant result is read. For code 57 that is the write permission, which is
		// listed first in every storage request made here.
		switch (requestCode) {
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Config.permission_camera = true;
				} else {
					Toast.makeText(this, R.string.rejected_camera_notice,
							Toast.LENGTH_SHORT).show();
				}
				// The chooser opens even after a denial, so the pending upload callback still gets
				// its answer.
				goFileChooser();
				break;
			}
			case 57: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Config.permission_write = true;
					Config.permission_read = true;
					is_granted = true;
					envm = new EnvM(this, "env");
				} else {
					Toast.makeText(this, R.string.rejected_file_notice,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
			// With no pending callback there is nothing to answer.
			if ((null == mUploadCallBackAboveL) && (null == mUploadCallBack)) {
				return;
			}

			Uri result = (data == null || resultCode != RESULT_OK) ? null
					: data.getData();
			boolean iscm = false;

			if (result == null && mCameraFilePath != null && !mCameraFilePath.isEmpty()) {
				File cameraFile = new File(mCameraFilePath);
				if (cameraFile != null && cameraFile.exists()) {
					result = Uri.fromFile(cameraFile);
					iscm = true;
					// The new photo is announced to the media scanner so it shows up in galleries.
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
					sendBroadcast(intent);
				}
			}
			if (result != null) {
				// The array callback gets one of three things: the camera Uri, the single picked
				// Uri from the data string, or, when neither applies, every item of the clip data
				// for a multi-select. If an exception is thrown, results stays null, and that null
				// is delivered, which cancels the upload.
				if (mUploadCallBackAboveL != null) {
					Uri[] results = null;
					try {
						if (iscm) {
							results = new Uri[] { result };
						} else if (data.getDataString() != null) {
							results = new Uri[] { Uri.parse(data
									.getDataString()) };
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && null != data.getClipData()) {
								int itemCount = data.getClipData().getItemCount();
								results = new Uri[itemCount];
								for (int i = 0; i < itemCount; i++) {
									results[i] = data.getClipData().getItemAt(i)
										.getUri();
								}
							}
						}
					} catch (Exception e) {
					}
					// Each callback is answered once and then cleared, so the next chooser starts
					// fresh.
					mUploadCallBackAboveL.onReceiveValue(results);
					mUploadCallBackAboveL = null;
				} else {
					mUploadCallBack.onReceiveValue(result);
					mUploadCallBack = null;
				}
			} else {
				// A cancelled chooser or an empty result answers both callbacks with null, which
				// lets the page pick again.
				clearUploadMessage();
			}
		}
	}

	private void clearUploadMessage() {
		if (mUploadCallBackAboveL != null) {
			mUploadCallBackAboveL.onReceiveValue(null);
			mUploadCallBackAboveL = null;
		}
		if (mUploadCallBack != null) {
			mUploadCallBack.onReceiveValue(null);
			mUploadCallBack = null;
		}
	}

	public void openPrinter() {
		Intent intent = new Intent(SoonWonActivity.this, PrinterActivity.class);
		startActivity(intent);
	}

	public void openDlg(String url, boolean back) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.putExtra("back", back);
		intent.setClass(this, SoonWonWebDlg.class);
		startActivity(intent);
	}

	/**
	 * image is a path relative to the external storage root, so "pics/a.jpg" resolves to
	 * <root>/pics/a.jpg. That file is shared through the package's FileProvider authority with a
	 * read grant. A null or empty image shares plain text instead. Without storage access, nothing
	 * is shared on this call and only the permission request is made.
	 */
	public void shareTo(String subject, String content, String image) {
		if (Config.permission_write && Config.permission_read) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			if (image == null || image.equals("")) {
				intent.setType("text/plain");
			} else {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				File f = new File(
						Environment.getExternalStorageDirectory() + "/"
								+ image);
				Uri uri = FileProvider.getUriForFile(SoonWonActivity.this,
						getPackageName() + ".fileProvider", f);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/jpeg");
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, getTitle()));
		} else {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE
			}, 57);
		}
	}

	/**
	 * Any load error is logged and ignored.
	 */
	public void loadurl(WebView view, String url) {
		try {
			view.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private void display(String html) {
		try {
			wv.loadUrl(html);
		} catch (Exception e) {
		}
	}

	@SuppressWarnings("unused")
	private void assign(String key, Object value) {
		StringBuilder MsgJson = new StringBuilder(
				"javascript:assign(\"").append(key)
				.append("\",");
		if (value instanceof String) {
			MsgJson.append("\"")
					.append(value)
					.append("\"");
		} else {
			MsgJson.append(value);
		}
		MsgJson.append(")");
		wv.evaluateJavascript(MsgJson.toString(), new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String obj) {
					}
		});
	}

	@SuppressWarnings({ "unused" })
	private String call(String func) {
		return call(func, (String) null);
	}

	/**
	 * Builds a javascript: call out of the function name and arguments. Strings go through
	 * JSONObject.quote and other values are appended as text. For example, call("doPushNotifyUrl",
	 * "u", null) gives javascript:doPushNotifyUrl("u",null).
	 */
	private String call(String func, Object... params) {
		final String[] res = { "" };
		StringBuilder MsgJson = new StringBuilder(
				"javascript:").append(func).append("(");
		if (params != null) {
			int i = 0;
			for (Object param : params) {
				if (i > 0) {
					MsgJson.append(",");
				}
				if (param instanceof String) {
					// escaped as a JS string literal so quotes and line breaks in the value stay data
					MsgJson.append(JSONObject.quote((String) param));
				} else {
					MsgJson.append(param);
				}
				i++;
			}
		}
		MsgJson.append(")");

		final String js = MsgJson.toString();
		// The evaluation is posted to the UI thread, so callers such as network callbacks can use
		// this method from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				wv.evaluateJavascript(js, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String obj) {
							res[0] = obj;
						}
				});
			}
		});
		return res[0];
	}


	/**
	 * Back is tried in this order. A full-screen video closes first. If canExit is false and the
	 * WebView can go back, it goes back in its history. Otherwise the double-press exit check
	 * runs. Other keys fall through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (customView != null && keyCode == KeyEvent.KEYCODE_BACK) {
			hideCustomView();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && !canExit
				&& wv.canGoBack()) {
			wv.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitCheck();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Two presses less than 2000 ms apart finish the activity. For example, a press at 5000 shows
	 * the toast. A press at 6200 is 1200 later and finishes. A press at 8000 instead would be 3000
	 * later, so it shows the toast again and resets the time.
	 */
	private void exitCheck() {
		long tmpTime = System.currentTimeMillis();
		if (lastPressBackKeyTime <= 0
				|| tmpTime - lastPressBackKeyTime >= 2000) {
			Toast.makeText(this, R.string.exitnotice, 2000).show();
			lastPressBackKeyTime = tmpTime;
		} else {
			finish();
		}
	}

	/**
	 * The dialog cannot be dismissed by back or an outside tap. Only "Yes" finishes the activity.
	 */
	public void ConfirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(SoonWonActivity.this);
		ad.setTitle("Exit");
		ad.setMessage("Exit?");
		ad.setCancelable(false);
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int i) {
				finish();
			}
		});
		ad.setNegativeButton("No", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		ad.show();
	}

	public int ConfirmContinue(String message) {
		MessageBox messageBox = new MessageBox(SoonWonActivity.this, message,
				true);
		return messageBox.showDialog();
	}

	private int checkNetWorkStatus() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			if (info != null && info.isAvailable()
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				return info.getType();
			}
		}
		return -1;
	}

	@SuppressWarnings({ "deprecation" })
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	/**
	 * Runs on the main thread. A notify event with t 4 passes title, content, url and datas to
	 * showPushNotify, and any other t passes url and datas to doPushNotifyUrl. An update event
	 * with t 0 is a finished version check, and t 1 is a finished download. The plain broadcast
	 * action is accepted but has no effect.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.norledex.won.broadcast".equals(intent.getAction())) {
			} else if ("NOTIFYEVENT.SERVICE.SW".equals(intent.getAction())) {
				String datas = intent.getStringExtra("datas");
				String title = intent.getStringExtra("title");
				String content = intent.getStringExtra("content");
				String url = intent.getStringExtra("url");
				if (intent.getIntExtra("t", 0) == 4) {
					call("showPushNotify", title, content, url, datas);
				} else {
					call("doPushNotifyUrl", url, datas);
				}
			} else if ("UPDATEACTION.broadcast.SW".equals(intent.getAction())) {
				int pt = intent.getIntExtra("t", 0);
				boolean isauto = intent.getBooleanExtra("isauto", false);
				// For example, with newVerCode 12 and an installed code of 11, the update dialog
				// opens. With equal codes, a manual check shows the "already latest" dialog and an
				// automatic one stays silent.
				if (pt == 0) {
					int VerCode = Config.getVerCode(context);
					if (SoonWonActivity.newVerCode > VerCode) {
						doNewVersionUpdate();
					} else if (!isauto) {
						notNewVersionShow();
					}
				} else if (1 == pt) {
					// Sent by downFile after the APK has been written, so the installer opens here
					// on the main thread.
					update();
				}
			}
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	/**
	 * Fetches request through NetUtil and hands the response body, or the exception text on
	 * failure, to the page function named by callback.
	 */
	public void get(String request, final String callback) {
		NetUtil.get(request, new Callback() {
			public void onFailure(Call call, IOException e) {
				call(callback, e.toString());
			}

			@SuppressWarnings("deprecation")
			public void onResponse(Call call, Response response) throws IOException {
				call(callback, response.body().string());
			}
		});
	}
	/**
	 * The request is started from a new thread, so the caller, including onCreate, does not wait
	 * for it.
	 */
	public void checkUpdate(final boolean isauto) {
		new Thread() {
			public void run() {
				updateFromServer(isauto, SoonWonActivity.this);
			}
		}.start();
	}

	/**
	 * Returns true once the request has been handed to NetUtil, not when a newer version is found.
	 * The result arrives later through the UPDATEACTION broadcast with t 0.
	 */
	private boolean updateFromServer(final boolean isauto, final Context context) {
		try {
			String request = "https://updates.example/update.htm";
			NetUtil.get(request, new Callback() {
				public void onFailure(Call call, IOException e) {
					Log.e("VERSIONREQ", e.toString());
				}
				public void onResponse(Call call, Response response) throws IOException {
					if (response.code() == 200) {
						String value = response.body().string();
						if (value != null) {
							try {
								String lang = context.getResources().getConfiguration().locale.getLanguage();

								JSONObject j = new JSONObject(value);
								try {
									SoonWonActivity.newVerCode = j.getInt("verCode");
									SoonWonActivity.newVerName = j.getString("verName");
									SoonWonActivity.forceupdate = j.getBoolean("force");
									// The description is looked up by language. For "fr", the key
									// "frDesc" is used if present. If the description is still
									// empty, "zh" falls back to "verDesc" and any other language
									// falls back to "enDesc" when present. verDesc is not cleared
									// first, so an older value stays when the server supplies
									// none.
									if (j.has(lang + "Desc")) {
										SoonWonActivity.verDesc = j.getString(lang + "Desc");
									}
									if (SoonWonActivity.verDesc == null || SoonWonActivity.verDesc.equals("")) {
										if (lang.equals("zh")) {
											SoonWonActivity.verDesc = j.getString("verDesc");
										} else {
											if (j.has("enDesc")) {
												SoonWonActivity.verDesc = j.getString("enDesc");
											}
										}
									}
								} catch (Exception e) {
									// If verCode, verName or force is missing, the version code is
									// set to -1, and the broadcast still goes out.
									newVerCode = -1;
									newVerName = "";
									SoonWonActivity.forceupdate = false;
								}
								// The broadcast carries the result back to the receiver, which
								// runs on the main thread where the dialogs can be shown.
								Intent ii = new Intent("UPDATEACTION.broadcast.SW");
								ii.putExtra("isauto", isauto);
								ii.putExtra("t", 0);
								sendBroadcast(ii);
							} catch (Exception e) {
							}
						}
					}
				}
			});
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private void notNewVersionShow() {
		String VerName = Config.getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.cur_version));
		sb.append(VerName);
		sb.append(",\r\n");
		sb.append(getResources().getString(R.string.leastnotice));
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.app_update).setMessage(sb.toString()).setPositiveButton(
				R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {

					}
				}).create();
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	public void doNewVersionUpdate() {
		String VerName = Config.getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.cur_version));
		sb.append(VerName);
		sb.append(", ");
		sb.append(getResources().getString(R.string.found_new_version));
		sb.append(SoonWonActivity.newVerName);
		if (SoonWonActivity.verDesc != null && !SoonWonActivity.verDesc.equals("")) {
			sb.append("\r\n");
			sb.append(getResources().getString(R.string.new_version_function));
			sb.append("\r\n");
			sb.append(SoonWonActivity.verDesc.replace(";", "\r\n"));
		}
		Dialog dialog = new AlertDialog.Builder(this).setTitle(
				R.string.app_update).setMessage(sb.toString()).setPositiveButton(
				R.string.update_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						// pBar is created only here, right before downFile shows it.
						pBar = new ProgressDialog(SoonWonActivity.this);
						pBar.setTitle(R.string.downloading);
						pBar.setMessage(getResources().getString(
								R.string.waiting));
						pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						String url = "https://updates.example/update/download.htm";
						downFile(url);
					}
				}).setNegativeButton(
				(forceupdate ? R.string.exit : R.string.not_update),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (SoonWonActivity.forceupdate) {
							finish();
							stopService(new Intent(SoonWonActivity.this, SoonWonService.class));
						}
					}
				}).create();
		if (SoonWonActivity.forceupdate) {
			dialog.setCancelable(false);
		}
		dialog.show();
	}
	
	/**
	 * Streams the body in 1 KB chunks into the cache file, replacing any earlier copy. It then
	 * broadcasts t 1 so that update() installs the file. Any exception calls downFailed.
	 */
	void downFile(final String url) {
		pBar.show();
		NetUtil.get(url, new Callback() {
			public void onFailure(Call call, IOException e) {
				downFailed();
			}
			public void onResponse(Call call, Response response) throws IOException {
				InputStream is = response.body().byteStream();
				FileOutputStream fos = null;
				try {
					if (is != null) {
						// the app's own cache, which no other app can change before the install
						File file = new File(getCacheDir(), "SoonWon_" + "1" + ".apk");
						if (file.exists()) {
							file.delete();
						}
						fos = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							fos.write(buf, 0, ch);
						}
						// read by the installer through its path before Android 7
						file.setReadable(true, false);
					}
					fos.flush();
					if (fos != null) {
						fos.close();
					}
					Intent ii = new Intent("UPDATEACTION.broadcast.SW");
					ii.putExtra("t", 1);
					sendBroadcast(ii);
				} catch (Exception e) {
					e.printStackTrace();
					downFailed();
				} finally {
					response.close();
					if (fos != null) {
						fos.close();
					}
				}
			}
		});
	}

	// the spinner closes and the update is offered again, to retry it or, when forced, to exit
	private void downFailed() {
		// The failure arrives on a network thread, so the spinner and the dialog are handled on
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				pBar.cancel();
				doNewVersionUpdate();
			}
		});
	}

	/**
	 * Closes the spinner and stops the service, then opens the package installer on the cached
	 * APK. From Android 7 the APK is passed through the FileProvider with a read grant, and on
	 * earlier versions as a file URI. The activity finishes whether or not the installer started.
	 */
	void update() {
		pBar.cancel();
		stopService(new Intent(SoonWonActivity.this, SoonWonService.class));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			Uri data = FileProvider.getUriForFile(SoonWonActivity.this, "com.norledex.won.fileProvider", new File(getCacheDir(),
					"SoonWon_" + "1" + ".apk"));
			intent.setDataAndType(data, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(new File(getCacheDir(),
					"SoonWon_" + "1"
					+ ".apk")), "application/vnd.android.package-archive");

		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}


	/**
	 * Keeps the initData launch extra in the field. A missing extra leaves it null.
	 */
	private void initDatas(String init) {
		initData = init;
	}
}
