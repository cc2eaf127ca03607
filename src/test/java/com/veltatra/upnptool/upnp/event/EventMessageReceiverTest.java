/*
 * Runs a real EventMessageReceiver on a free port and sends it raw HTTP over localhost sockets.
 * Every delivered event goes into a blocking queue, which the tests poll with a timeout. setUp
 * builds one SwitchPower service from a minimal description. Each test asks the receiver for that
 * service's callback URI before sending NOTIFY requests to it.
 */
package com.veltatra.upnptool.upnp.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tj.base.common.xml.XmlDocument;
import com.veltatra.upnptool.upnp.UPnPDevice;
import com.veltatra.upnptool.upnp.UPnPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The NOTIFY side of eventing: the receiver takes a request only at a URI that assignCallback gave
 * out, hands the body to its listener (de-chunked when sent chunked) and refuses any other URI.
 */
@RunWith(RobolectricTestRunner.class)
public class EventMessageReceiverTest {
	private static final String BODY = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
			+ "<e:property><Status>1</Status></e:property></e:propertyset>";

	/**
	 * The queue serves as the receiver's listener, so poll with a timeout both waits for a
	 * delivery and detects that none came.
	 */
	private final LinkedBlockingQueue<EventMessageReceiver.EventMessage> events = new LinkedBlockingQueue<>();
	private final EventMessageReceiver receiver = new EventMessageReceiver(events::add);
	private UPnPService service;

	@Before
	public void setUp() throws Exception {
		UPnPDevice device = new UPnPDevice();
		device.updateDeviceDescription(new XmlDocument("<root><device><UDN>uuid:light-1</UDN><serviceList><service>"
				+ "<serviceType>urn:schemas-upnp-org:service:SwitchPower:1</serviceType>"
				+ "<eventSubURL>/switch/event</eventSubURL></service></serviceList></device></root>"));
		List<UPnPService> services = new ArrayList<>();
		device.getServices(services);
		service = services.get(0);

		// Port 0 lets the receiver pick any free port. The chosen port shows up later, so setUp
		// polls getPort for up to 5 seconds.
		assertTrue(receiver.start(0));
		long end = System.currentTimeMillis() + 5000;
		while (receiver.getPort() <= 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	@After
	public void tearDown() {
		receiver.stop();
	}

	/** Sends one request and returns the status line of the answer. */
	private String send(String head, String body) throws Exception {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", receiver.getPort()), 3000);
			socket.setSoTimeout(3000);
			OutputStream os = socket.getOutputStream();
			// notify() ends the head with one CRLF, and this adds the second, giving the blank
			// line that separates headers from body.
			os.write((head + "\r\n" + body).getBytes(StandardCharsets.UTF_8));
			os.flush();
			// Half-closing marks the end of the request while keeping the input side open to read
			// the reply.
			socket.shutdownOutput();
			InputStream is = socket.getInputStream();
			StringBuilder line = new StringBuilder();
			int ch;
			// Reading stops at the first carriage return, so only the status line is returned, for
			// example "HTTP/1.1 200 OK".
			while ((ch = is.read()) >= 0 && ch != '\r') {
				line.append((char) ch);
			}
			return line.toString();
		}
	}

	private static String notify(String uri, String lengthOrChunked) {
		return "NOTIFY " + uri + " HTTP/1.1\r\nHOST: 127.0.0.1\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\n"
				+ "SID: uuid:sub-1\r\nSEQ: 0\r\n" + lengthOrChunked + "\r\n";
	}

	@Test
	public void notifyAtTheAssignedUriReachesTheListenerWithItsService() throws Exception {
		String uri = receiver.assignCallback(service);
		// The URI is the UDN without "uuid:" followed by the URL-encoded service type, with each
		// colon written as %3A.
		assertEquals("/light-1/urn%3Aschemas-upnp-org%3Aservice%3ASwitchPower%3A1", uri);

		// The body is plain ASCII, so its character count equals its byte count.
		assertEquals("HTTP/1.1 200 OK", send(notify(uri, "CONTENT-LENGTH: " + BODY.length()), BODY));
		EventMessageReceiver.EventMessage message = events.poll(5, TimeUnit.SECONDS);
		assertSame(service, message.service);
		assertEquals(BODY, message.content);
		assertEquals("uuid:sub-1", message.header.getProperty("SID"));
	}

	@Test
	public void chunkedBodyIsDecoded() throws Exception {
		String uri = receiver.assignCallback(service);
		// Two chunks with hex sizes, 20 written as "14" followed by the remainder, and then the
		// zero-size chunk that ends the body. The listener must get the joined text.
		String chunked = Integer.toHexString(20) + "\r\n" + BODY.substring(0, 20) + "\r\n"
				+ Integer.toHexString(BODY.length() - 20) + "\r\n" + BODY.substring(20) + "\r\n0\r\n\r\n";

		assertEquals("HTTP/1.1 200 OK", send(notify(uri, "TRANSFER-ENCODING: chunked"), chunked));
		assertEquals(BODY, events.poll(5, TimeUnit.SECONDS).content);
	}

	@Test
	public void unknownOrRemovedUriIsRefused() throws Exception {
		String uri = receiver.assignCallback(service);
		// The same device with a service type that was never assigned is answered with a 4xx
		// status.
		String other = "/light-1/urn%3Aschemas-upnp-org%3Aservice%3ADimming%3A1";
		assertTrue(send(notify(other, "CONTENT-LENGTH: " + BODY.length()), BODY).startsWith("HTTP/1.1 4"));

		receiver.removeCallback(service);
		assertNull(receiver.getCallback(service));
		// After removeCallback the formerly valid URI is refused as well.
		assertTrue(send(notify(uri, "CONTENT-LENGTH: " + BODY.length()), BODY).startsWith("HTTP/1.1 4"));
		// Neither refused request may reach the listener. The 300 ms poll must come back empty.
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
	}
}
