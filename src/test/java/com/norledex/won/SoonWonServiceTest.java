/*
 * Drives the push path end to end, with the test acting as the push server over loopback. It
 * accepts the service's TCP connection and listens for UDP on the same port number. Lines written
 * to that socket must turn into notifications and JavaScript calls on the page, and a line that is
 * not JSON must be skipped. The page's bridge calls must then come back out as TCP and UDP bytes.
 * push_host and push_port are stored before the service is created, so it connects to this socket.
 */
package com.norledex.won;

import static com.norledex.won.TestApp.bridge;
import static com.norledex.won.TestApp.lastScript;
import static com.norledex.won.TestApp.launch;
import static com.norledex.won.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norledex.won.model.SPER;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SoonWonServiceTest {
	@Test
	public void pushesBecomeNoticesAndReachThePageAndThePageSendsBack() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port; the UDP socket takes the same number because
		// udpSend is expected to reach the push port.
		try (ServerSocket pushServer = new ServerSocket(0, 1, local);
				DatagramSocket udp = new DatagramSocket(pushServer.getLocalPort(), local)) {
			SoonWonActivity a = launch();
			new SPER(a).set("push_host", "127.0.0.1");
			new SPER(a).set("push_port", String.valueOf(pushServer.getLocalPort()));
			// Launching the activity asked for the service to start; that recorded intent is
			// reused, so the service starts the way the app starts it.
			Intent start = shadowOf(a.getApplication()).getNextStartedService();
			ServiceController<SoonWonService> service = Robolectric.buildService(SoonWonService.class, start)
					.create().startCommand(0, 1);
			// Ten-second timeouts make a missing connection or message fail the test instead of
			// hanging it.
			pushServer.setSoTimeout(10000);
			udp.setSoTimeout(10000);
			Socket client = pushServer.accept();
			client.setSoTimeout(10000);
			PrintWriter out = new PrintWriter(client.getOutputStream(), true);
			ShadowNotificationManager notices = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));

			out.println("{\"t\":4,\"title\":\"Sale\",\"content\":\"Today only\",\"url\":\"sale.html\",\"datas\":{\"id\":9}}");
			// A type 4 push reaches showPushNotify with title, content and url, and with the datas
			// object turned back into an escaped JSON string.
			waitFor(() -> ("javascript:showPushNotify(\"Sale\",\"Today only\",\"sale.html\",\"{\\\"id\\\":9}\")").equals(lastScript(a)));
			// The non-JSON line sits between two pushes, so the next wait proves it was skipped
			// without stopping the reader.
			out.println("not a push");
			out.println("{\"t\":1,\"title\":\"Order\",\"content\":\"Shipped\",\"url\":\"order.html\",\"datas\":\"\"}");
			waitFor(() -> ("javascript:doPushNotifyUrl(\"order.html\",\"\")").equals(lastScript(a)));
			// Three notices follow two pushes; the sale is the second one, and its tap intent
			// carries nid 2.
			assertEquals(3, notices.size());
			Notification sale = notices.getAllNotifications().get(1);
			assertEquals("Sale", sale.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(2, shadowOf(sale.contentIntent).getSavedIntent().getIntExtra("nid", 0));

			// stopNotice clears the push notices and leaves one.
			bridge(a).stopNotice();
			waitFor(() -> notices.size() == 1);

			bridge(a).tcpSend("hello");
			// Idling runs the work the bridge posted, so the bytes are written before the blocking
			// read below.
			shadowOf(a.getMainLooper()).idle();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			char[] got = new char[5];
			// Reads exactly five chars, the length of hello.
			in.read(got);
			assertEquals("hello", new String(got));

			bridge(a).udpSend("ping");
			shadowOf(a.getMainLooper()).idle();
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			udp.receive(packet);
			assertEquals("ping", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
			service.destroy();
		}
	}
}
