// A plain stand-in for a UPnP device, used by the tests and the start example. Not part of the app.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The SSDP side of the stand-in: announces the root device on the multicast group and answers
 * M-SEARCH requests with unicast replies. Only M-SEARCH is acted on; NOTIFYs, its own included,
 * and anything else are ignored.
 */
final class Ssdp implements Runnable {
	static final String GROUP = "239.255.255.250";
	static final int PORT = 1900;
	private static final int MAX_AGE = 1800;

	private final NetworkInterface nif;
	private final String location;
	private final String server;
	private final String rootUdn;
	/** Search targets as {NT, USN} pairs, root device first. */
	private final List<String[]> targets;
	private final InetSocketAddress group = new InetSocketAddress(InetAddress.getByName(GROUP), PORT);
	private MulticastSocket socket;

	Ssdp(NetworkInterface nif, String location, String server, String rootUdn, List<String[]> targets)
			throws IOException {
		this.nif = nif;
		this.location = location;
		this.server = server;
		this.rootUdn = rootUdn;
		this.targets = targets;
	}

	void start() throws IOException {
		// MulticastSocket turns SO_REUSEADDR on before binding, so the app's own receiver can
		// share port 1900.
		socket = new MulticastSocket(PORT);
		socket.setNetworkInterface(nif);
		socket.setTimeToLive(2);
		socket.joinGroup(group, nif);
		Thread t = new Thread(this, "standin-ssdp");
		t.setDaemon(true);
		t.start();
		sendNotify("ssdp:alive");
	}

	void stop() {
		if (socket == null) {
			return;
		}
		try {
			sendNotify("ssdp:byebye");
		} catch (IOException e) {
			// Closing matters more than the goodbye.
		}
		socket.close();
	}

	void sendUpdate() throws IOException {
		sendNotify("ssdp:update");
	}

	private void sendNotify(String nts) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("NOTIFY * HTTP/1.1\r\n");
		sb.append("HOST: ").append(GROUP).append(':').append(PORT).append("\r\n");
		if (!nts.equals("ssdp:byebye")) {
			sb.append("CACHE-CONTROL: max-age=").append(MAX_AGE).append("\r\n");
			sb.append("LOCATION: ").append(location).append("\r\n");
			sb.append("SERVER: ").append(server).append("\r\n");
		}
		sb.append("NT: upnp:rootdevice\r\n");
		sb.append("NTS: ").append(nts).append("\r\n");
		sb.append("USN: ").append(rootUdn).append("::upnp:rootdevice\r\n");
		sb.append("\r\n");
		send(sb.toString(), group);
	}

	private void send(String message, SocketAddress to) throws IOException {
		byte[] b = message.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, to));
	}

	@Override
	public void run() {
		byte[] buf = new byte[4096];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				onPacket(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8), p.getSocketAddress());
			} catch (IOException e) {
				// Closed by stop(), or a reply could not be sent; the loop condition decides.
			}
		}
	}

	private void onPacket(String text, SocketAddress from) throws IOException {
		String[] lines = text.split("\r?\n");
		if (lines.length == 0 || !lines[0].trim().toUpperCase().startsWith("M-SEARCH ")) {
			return;
		}
		String st = null;
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("ST")) {
				st = lines[i].substring(colon + 1).trim();
			}
		}
		if (st == null) {
			return;
		}
		for (String[] target : targets) {
			if (st.equals("ssdp:all") || st.equals(target[0])) {
				String reply = "HTTP/1.1 200 OK\r\n"
						+ "CACHE-CONTROL: max-age=" + MAX_AGE + "\r\n"
						+ "EXT:\r\n"
						+ "LOCATION: " + location + "\r\n"
						+ "SERVER: " + server + "\r\n"
						+ "ST: " + target[0] + "\r\n"
						+ "USN: " + target[1] + "\r\n"
						+ "\r\n";
				send(reply, from);
			}
		}
	}
}
