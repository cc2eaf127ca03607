/*
 * Tests the HTTP parsing helpers under Robolectric: HttpHeader splitting the head from the body,
 * HttpUrl requiring a protocol and a numeric port, and HttpDecoder joining chunked bodies, each
 * with inputs that must throw HttpParseException.
 */
package com.tj.base.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpParseTest {
	@Test
	public void headerKeepsBodyAndRejectsBrokenHeads() throws Exception {
		HttpHeader header = new HttpHeader();
		String body = header.parse("HTTP/1.1 404 Not Found\r\nDate: Mon, 1 Jan 2026 10:00:00 GMT\r\nX: 1\r\nx: 2\r\n\r\nrest");
		assertEquals("rest", body);
		assertEquals(404, header.getStatus());
		assertEquals("Mon, 1 Jan 2026 10:00:00 GMT", header.getValue("Date"));
		// getProperty("x") gives X's value, the first of two names differing only in case, while
		// getFields keeps both in arrival order.
		assertEquals("1", header.getProperty("x"));
		assertEquals("[Date, X, x]", header.getFields().keySet().toString());

		// Each head lacks one thing: the blank line that ends it, a reason phrase after the
		// status, or a colon in a field line.
		for (String broken : new String[] { "HTTP/1.1 200 OK\r\n", "HTTP/1.1 200\r\n\r\n", "HTTP/1.1 200 OK\r\nno colon\r\n\r\n" }) {
			try {
				new HttpHeader(broken);
				fail("parsed: " + broken);
			} catch (HttpParseException expected) {
			}
		}
	}

	@Test
	public void urlsNeedAProtocolAndANumericPort() throws Exception {
		HttpUrl url = new HttpUrl();
		url.parse("http://10.77.0.9/ctl/a?x=1");
		assertEquals("80", url.getPort());
		assertEquals("/ctl/a?x=1", url.getPath());
		assertEquals("10.77.0.9:80", url.getFullAddress());

		for (String broken : new String[] { null, "10.77.0.9:80/a", "http://10.77.0.9:8o/a", "ftp://10.77.0.9/a" }) {
			HttpUrl bad = new HttpUrl();
			try {
				bad.parse(broken);
				fail("parsed: " + broken);
			} catch (HttpParseException expected) {
				assertEquals(false, bad.isValid());
			}
		}
	}

	@Test
	public void chunkedBodiesAreJoined() throws Exception {
		// Chunk sizes are hex and chunk data may hold CRLF: the 7 covers the CRLF plus pedia.
		assertEquals("Wiki\r\npedia", HttpDecoder.decodeChunked("4\r\nWiki\r\n7\r\n\r\npedia\r\n0\r\n\r\n"));
		for (String broken : new String[] { "zz\r\nab\r\n0\r\n\r\n", "4", "4\r\nWi" }) {
			try {
				HttpDecoder.decodeChunked(broken);
				fail("decoded: " + broken);
			} catch (HttpParseException expected) {
			}
		}
	}
}
