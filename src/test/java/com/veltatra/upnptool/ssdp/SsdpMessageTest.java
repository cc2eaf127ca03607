/*
 * Checks that SSDPPacket classifies a datagram by its first line and that SSDPMessage turns the
 * LOCATION header into a URL with host, port and path. A LOCATION without a scheme must throw
 * HttpParseException and leave both the location and the URL unset.
 */
package com.veltatra.upnptool.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tj.base.common.http.HttpParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SsdpMessageTest {
	/**
	 * A fixed sender address. No socket is opened; the address is only expected back from
	 * getClientAddress.
	 */
	private static final InetSocketAddress FROM = new InetSocketAddress("10.77.0.9", 1900);

	@Test
	public void packetsAreTypedByTheirFirstLine() throws Exception {
		assertEquals(SSDPPacket.MessageType.MSEARCH, new SSDPPacket("M-SEARCH * HTTP/1.1\r\nST: ssdp:all\r\n\r\n", FROM).messageType);
		assertEquals(SSDPPacket.MessageType.NOTIFY, new SSDPPacket("NOTIFY * HTTP/1.1\r\nNTS: ssdp:alive\r\n\r\n", FROM).messageType);
		SSDPPacket reply = new SSDPPacket("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n\r\n", FROM);
		assertEquals(SSDPPacket.MessageType.HTTP_RESPONSE, reply.messageType);
		assertEquals("upnp:rootdevice", reply.parseHttpHeader().getValue("ST"));
		// A text matching none of the three start lines gives UNKNOWN rather than an exception.
		assertEquals(SSDPPacket.MessageType.UNKNOWN, new SSDPPacket("hello", FROM).messageType);

		SSDPMessage message = new SSDPMessage(reply);
		assertEquals(SSDPPacket.MessageType.HTTP_RESPONSE, message.getType());
		assertEquals(FROM, message.getClientAddress());
	}

	@Test
	public void locationIsParsedIntoAUrl() throws Exception {
		SSDPMessage message = new SSDPMessage(new SSDPPacket(
				"NOTIFY * HTTP/1.1\r\nLOCATION: http://10.77.0.9:49152/desc.xml\r\n\r\n", FROM));
		message.parseLocation();
		assertEquals("http://10.77.0.9:49152/desc.xml", message.getLocation());
		assertEquals("10.77.0.9", message.getUrl().getHostname());
		// The port is returned as text, "49152", not as a number.
		assertEquals("49152", message.getUrl().getPort());
		assertEquals("/desc.xml", message.getUrl().getPath());

		SSDPMessage typed = new SSDPMessage();
		typed.setProperty("Location", "10.77.0.9:49152/desc.xml");
		try {
			typed.parseLocation();
			fail("a URL without protocol must not parse");
		} catch (HttpParseException expected) {
			assertNull(typed.getLocation());
			assertNull(typed.getUrl());
		}
	}
}
