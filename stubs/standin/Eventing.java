// A plain stand-in for a UPnP device, used by the tests and the start example. Not part of the app.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * GENA subscriptions for the services' eventSubURLs, and the NOTIFY requests sent to their
 * callbacks. Every NOTIFY runs on one sender thread with the same short delay, so they leave in
 * the order they were queued and each subscription's SEQ counts up in order.
 */
final class Eventing {
	private static final int DEFAULT_TIMEOUT = 1800;
	private static final long SEND_DELAY_MS = 50;
	private static final int IO_TIMEOUT_MS = 3000;

	private static final class Subscription {
		final String sid;
		final Service service;
		final String host;
		final int port;
		final String path;
		long expiresAt;
		int seq;

		Subscription(String sid, Service service, String host, int port, String path) {
			this.sid = sid;
			this.service = service;
			this.host = host;
			this.port = port;
			this.path = path;
		}
	}

	private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
	private final ScheduledExecutorService sender;
	private final String server;

	Eventing(String server) {
		this.server = server;
		ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, "standin-notify");
			t.setDaemon(true);
			return t;
		});
		ex.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		sender = ex;
	}

	void stop() {
		sender.shutdownNow();
		synchronized (subscriptions) {
			subscriptions.clear();
		}
	}

	/** Answers a SUBSCRIBE or UNSUBSCRIBE sent to the service's eventSubURL. */
	void handle(HttpExchange ex, Service service) throws IOException {
		Headers h = ex.getRequestHeaders();
		String sid = h.getFirst("SID");
		String nt = h.getFirst("NT");
		String callback = h.getFirst("CALLBACK");
		boolean unsubscribe = ex.getRequestMethod().equals("UNSUBSCRIBE");

		if (sid != null && (nt != null || callback != null)) {
			StandInDevice.send(ex, 400, null, null);
			return;
		}
		if (unsubscribe) {
			Subscription removed = null;
			if (sid != null) {
				synchronized (subscriptions) {
					Subscription s = subscriptions.get(sid);
					if (s != null && s.service == service) {
						removed = subscriptions.remove(sid);
					}
				}
			}
			StandInDevice.send(ex, removed != null ? 200 : 412, null, null);
			return;
		}

		int timeout = timeout(h.getFirst("TIMEOUT"));
		if (sid != null) {
			boolean renewed = false;
			synchronized (subscriptions) {
				Subscription s = subscriptions.get(sid);
				if (s != null && s.service == service && s.expiresAt > System.currentTimeMillis()) {
					s.expiresAt = System.currentTimeMillis() + timeout * 1000L;
					renewed = true;
				}
			}
			if (!renewed) {
				StandInDevice.send(ex, 412, null, null);
				return;
			}
			replySubscribed(ex, sid, timeout);
			return;
		}

		String url = callbackUrl(callback);
		if (!"upnp:event".equals(nt) || url == null) {
			StandInDevice.send(ex, 412, null, null);
			return;
		}
		String rest = url.substring("http://".length());
		int slash = rest.indexOf('/');
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		String path = slash < 0 ? "/" : rest.substring(slash);
		int colon = hostPort.lastIndexOf(':');
		String host = hostPort;
		int port = 80;
		if (colon > 0) {
			try {
				port = Integer.parseInt(hostPort.substring(colon + 1));
				host = hostPort.substring(0, colon);
			} catch (NumberFormatException e) {
				StandInDevice.send(ex, 412, null, null);
				return;
			}
		}

		Subscription s = new Subscription("uuid:" + UUID.randomUUID(), service, host, port, path);
		s.expiresAt = System.currentTimeMillis() + timeout * 1000L;
		replySubscribed(ex, s.sid, timeout);
		ex.close();

		// Registered only now, after the reply has gone out, together with the initial NOTIFY, so
		// that one always carries SEQ 0 and no change event can overtake it.
		synchronized (service) {
			synchronized (subscriptions) {
				subscriptions.put(s.sid, s);
				queue(s, service.eventedValues());
			}
		}
	}

	/** Sends the current evented values to every live subscriber of the service. */
	void changed(Service service) {
		synchronized (service) {
			Map<String, String> values = service.eventedValues();
			long now = System.currentTimeMillis();
			synchronized (subscriptions) {
				for (Iterator<Subscription> it = subscriptions.values().iterator(); it.hasNext();) {
					Subscription s = it.next();
					if (s.expiresAt <= now) {
						it.remove();
					} else if (s.service == service) {
						queue(s, values);
					}
				}
			}
		}
	}

	private void replySubscribed(HttpExchange ex, String sid, int timeout) throws IOException {
		Headers r = ex.getResponseHeaders();
		r.set("SID", sid);
		r.set("TIMEOUT", "Second-" + timeout);
		r.set("SERVER", server);
		StandInDevice.send(ex, 200, null, null);
	}

	/** Called with the subscriptions lock held: takes the next SEQ and queues the NOTIFY. */
	private void queue(Subscription s, Map<String, String> values) {
		int seq = s.seq++;
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
		for (Map.Entry<String, String> e : values.entrySet()) {
			body.append("<e:property><").append(e.getKey()).append('>').append(StandInDevice.esc(e.getValue()))
					.append("</").append(e.getKey()).append("></e:property>");
		}
		body.append("</e:propertyset>");
		byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
		String head = "NOTIFY " + s.path + " HTTP/1.1\r\n"
				+ "HOST: " + s.host + ":" + s.port + "\r\n"
				+ "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
				+ "NT: upnp:event\r\n"
				+ "NTS: upnp:propchange\r\n"
				+ "SID: " + s.sid + "\r\n"
				+ "SEQ: " + seq + "\r\n"
				+ "CONTENT-LENGTH: " + content.length + "\r\n"
				+ "\r\n";
		byte[] headBytes = head.getBytes(StandardCharsets.US_ASCII);
		byte[] packet = new byte[headBytes.length + content.length];
		System.arraycopy(headBytes, 0, packet, 0, headBytes.length);
		System.arraycopy(content, 0, packet, headBytes.length, content.length);
		if (!sender.isShutdown()) {
			sender.schedule(() -> deliver(s.host, s.port, packet), SEND_DELAY_MS, TimeUnit.MILLISECONDS);
		}
	}

	private static void deliver(String host, int port, byte[] packet) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), IO_TIMEOUT_MS);
			socket.setSoTimeout(IO_TIMEOUT_MS);
			OutputStream os = socket.getOutputStream();
			os.write(packet);
			os.flush();
			// Only the status line matters; the subscriber's answer is not acted on.
			InputStream is = socket.getInputStream();
			int ch;
			while ((ch = is.read()) >= 0 && ch != '\n') {
			}
		} catch (IOException e) {
			// An unreachable subscriber only misses this event.
		}
	}

	/** The first http URL in a CALLBACK value such as "<http://host:port/path>". */
	private static String callbackUrl(String callback) {
		if (callback == null) {
			return null;
		}
		int i = 0;
		while ((i = callback.indexOf('<', i)) >= 0) {
			int end = callback.indexOf('>', i);
			if (end < 0) {
				return null;
			}
			String url = callback.substring(i + 1, end).trim();
			if (url.startsWith("http://") && url.length() > "http://".length()) {
				return url;
			}
			i = end;
		}
		return null;
	}

	private static int timeout(String value) {
		if (value != null && value.regionMatches(true, 0, "Second-", 0, 7)) {
			try {
				int n = Integer.parseInt(value.substring(7).trim());
				if (n > 0) {
					return n;
				}
			} catch (NumberFormatException e) {
				// "infinite" or junk: fall back to the default.
			}
		}
		return DEFAULT_TIMEOUT;
	}
}
