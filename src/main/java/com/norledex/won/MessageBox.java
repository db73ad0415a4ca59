package com.norledex.won;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A message with OK (and Cancel) that the calling thread waits on; the dialog itself is shown on
 * the UI thread, so this is called from another thread, such as the page's bridge.
 */
public class MessageBox {
	private final Context context;
	private final String message;
	private final boolean cancelable;
	private int result = 0;

	public MessageBox(Context context, String message, boolean cancelable) {
		this.context = context;
		this.message = message;
		this.cancelable = cancelable;
	}

	// 1 for OK, 0 for Cancel
	public int showDialog() {
		// The latch holds the caller until a button is pressed. Called on the UI thread, await
		// would block the thread that has to show the dialog, and it would never return.
		final CountDownLatch answered = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage(message);
				// The dialog cannot be closed without a button; otherwise the latch would never
				// count down and the caller would wait forever.
				ad.setCancelable(false);
				ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						result = 1;
						answered.countDown();
					}
				});
				if (cancelable) {
					ad.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							result = 0;
							answered.countDown();
						}
					});
				}
				ad.show();
			}
		});
		try {
			// If interrupted, the result is returned as it stands: 0 unless OK was already
			// pressed.
			answered.await();
		} catch (InterruptedException e) {
		}
		return result;
	}
}
