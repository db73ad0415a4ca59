/*
 * Stand-in for the push server, an outside server that is not here: a small relay that listens on
 * one port for TCP and UDP, and sends every line that a TCP client writes, and every UDP datagram,
 * as a line to every connected TCP client. The app's SoonWonService connects to it once the page
 * has set the SPER settings push_host and push_port.
 *
 * Run: java stubs/PushServer.java PORT
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
	private static final List<PrintWriter> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		ServerSocket server = new ServerSocket(port);
		DatagramSocket udp = new DatagramSocket(port);
		new Thread(() -> {
			byte[] buf = new byte[65507];
			while (true) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					udp.receive(packet);
				} catch (IOException e) {
					return;
				}
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				relay(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
			}
		}).start();
		System.out.println("push server on TCP and UDP port " + port);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void serve(Socket client) {
		PrintWriter out = null;
		try (Socket s = client) {
			out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
			clients.add(out);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			while ((line = in.readLine()) != null) {
				relay(line);
			}
		} catch (IOException e) {
		} finally {
			clients.remove(out);
		}
	}

	private static void relay(String line) {
		for (PrintWriter client : clients) {
			client.println(line);
		}
	}
}
