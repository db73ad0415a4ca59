/*
 * Runs the push connection on two kinds of thread. A single worker runs connects and sends one at
 * a time, in the order they were queued, and each connection gets its own reader thread that turns
 * lines into notifications. The socket field is guarded by the service's lock and the list of
 * shown push ids by its own lock, because the reader, the worker and the main thread all touch
 * them. Every start re-posts the foreground notification and queues a connect, which does nothing
 * while a connection is open. Once the server closes the connection the field is cleared, so the
 * next start or TCP send reconnects.
 */
package com.norledex.won;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.norledex.won.model.SPER;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one TCP connection to the push server whose address is in SPER ("push_host", "push_port").
 * Each line the server sends is a push, {"t", "title", "content", "url", "datas"}: it is shown as a
 * notification and broadcast as NOTIFYEVENT.SERVICE.SW. SOCKETSENDACTION.SERVICE.SW sends to the
 * same address over TCP or UDP; STOPNOTICEACTION.SERVICE.SW clears the pushes shown.
 */
public class SoonWonService extends Service {
	private static final String CHANNEL = "SoonWon";
	/**
	 * lastId starts here, so the first push gets id 2 and no push ever replaces the foreground
	 * notification.
	 */
	private static final int FOREGROUND_ID = 1;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final List<Integer> notices = new ArrayList<Integer>();
	private int lastId = FOREGROUND_ID;
	private Socket socket = null;
	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		IntentFilter filter = new IntentFilter("SOCKETSENDACTION.SERVICE.SW");
		filter.addAction("STOPNOTICEACTION.SERVICE.SW");
		registerReceiver(receiver, filter, Config.BROADCAST_PERMISSION, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(FOREGROUND_ID, builder().setContentTitle(getString(R.string.app_name))
				.setOngoing(true).build());
		// Connecting is network I/O, which Android refuses on the main thread, so it is queued on
		// the worker.
		worker.execute(new Runnable() {
			public void run() {
				connect();
			}
		});
		// START_STICKY asks the system to recreate the service after killing it. The intent is
		// never read, so a null one on restart does no harm.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	private Notification.Builder builder() {
		// Builder(Context) without a channel is deprecated from O on, hence the suppression; both
		// branches get the same small icon.
		Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
		return b.setSmallIcon(android.R.drawable.stat_notify_chat);
	}

	// null while the page has not set the push server's address
	private InetSocketAddress address() {
		SPER sp = new SPER(this);
		try {
			// Every failure becomes null: a missing port fails parseInt, and a null host or a port
			// outside 0..65535 makes InetSocketAddress throw. "8080" parses to 8080, while "70000"
			// gives null. A host that cannot be resolved still yields an address, and the later
			// connect fails with an IOException.
			return new InetSocketAddress(sp.get("push_host"), Integer.parseInt(sp.get("push_port")));
		} catch (Exception e) {
			return null;
		}
	}

	// opens the connection if there is none, and reads its pushes on a thread of their own
	private synchronized Socket connect() {
		InetSocketAddress addr = address();
		// With no address this returns the current socket unchanged, which is null when none is
		// open.
		if (socket == null && addr != null) {
			try {
				final Socket s = new Socket();
				s.connect(addr, 10000);
				// The field is set only after connect succeeds, so a failed attempt leaves it null
				// and the next call tries again.
				socket = s;
				// readLine blocks until a line arrives or the socket closes, so reading on the
				// worker would hold up every queued send.
				new Thread() {
					public void run() {
						read(s);
					}
				}.start();
			} catch (IOException e) {
				Log.e("PUSH", e.toString());
			}
		}
		return socket;
	}

	private synchronized void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}

	private void read(Socket s) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				try {
					// getInt and getString throw when a key is missing. A line lacking any of the
					// five keys, such as {"t":1}, is logged and skipped while the connection stays
					// open.
					JSONObject j = new JSONObject(line);
					push(j.getInt("t"), j.getString("title"), j.getString("content"),
							j.getString("url"), j.getString("datas"));
				} catch (Exception e) {
					Log.e("PUSH", "skipped: " + line);
				}
			}
		} catch (IOException e) {
		}
		synchronized (this) {
			// The field is cleared only if it still holds this socket, so a newer connection made
			// after a close is not dropped.
			if (socket == s)
				socket = null;
		}
	}

	private void push(int t, String title, String content, String url, String datas) {
		int id;
		synchronized (notices) {
			// Ids are taken and recorded under the notices lock because the stop action reads and
			// clears the list on the main thread.
			id = ++lastId;
			notices.add(id);
		}
		Intent open = new Intent(this, SoonWonActivity.class);
		open.putExtra("nid", id);
		// Each push uses its own id as request code, so FLAG_UPDATE_CURRENT does not overwrite
		// another push's "nid" extra.
		PendingIntent pi = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
		nm.notify(id, builder().setContentTitle(title).setContentText(content)
				.setContentIntent(pi).setAutoCancel(true).build());

		Intent intent = new Intent("NOTIFYEVENT.SERVICE.SW");
		intent.putExtra("t", t);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("url", url);
		intent.putExtra("datas", datas);
		sendBroadcast(intent);
	}

	private void send(final byte[] data, final boolean istcp) {
		// The send is queued behind any pending connect, so a TCP send made right after a start
		// waits for it. With no address or a failed connect, the data is dropped after logging.
		worker.execute(new Runnable() {
			public void run() {
				try {
					if (istcp) {
						Socket s = connect();
						if (s != null) {
							OutputStream out = s.getOutputStream();
							out.write(data);
							out.flush();
						}
					} else {
						InetSocketAddress addr = address();
						if (addr != null) {
							// UDP goes to the same host and port as the push connection, through a
							// fresh socket for each packet.
							DatagramSocket ds = new DatagramSocket();
							ds.send(new DatagramPacket(data, data.length, addr));
							ds.close();
						}
					}
				} catch (IOException e) {
					Log.e("PUSH", e.toString());
				}
			}
		});
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("SOCKETSENDACTION.SERVICE.SW".equals(intent.getAction())) {
				// A missing "istcp" extra means TCP.
				send(intent.getByteArrayExtra("data"), intent.getBooleanExtra("istcp", true));
			} else if ("STOPNOTICEACTION.SERVICE.SW".equals(intent.getAction())) {
				synchronized (notices) {
					for (int id : notices)
						nm.cancel(id);
					// The list is cleared after cancelling, so a later stop does not cancel the
					// same ids again.
					notices.clear();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// The receiver is unregistered first so that no send is queued after shutdownNow, which
		// would make execute throw RejectedExecutionException. close then ends the reader's
		// readLine.
		unregisterReceiver(receiver);
		worker.shutdownNow();
		close();
		super.onDestroy();
	}
}
