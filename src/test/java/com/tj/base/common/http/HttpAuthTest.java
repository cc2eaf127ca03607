/*
 * Tests HttpAuth under Robolectric, so android.util.Base64 works off-device: scheme typing from
 * the first word, Basic encoding, quoted-field splitting, and Digest answers checked by
 * recomputing the response the way a server would.
 */
package com.tj.base.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpAuthTest {
	@Test
	public void schemesAreTyped() {
		assertEquals(HttpAuth.AUTH_BASIC, HttpAuth.getAuthType("basic realm=\"x\""));
		assertEquals(HttpAuth.AUTH_DIGEST, HttpAuth.getAuthType("Digest realm=\"x\", nonce=\"y\""));
		assertEquals(-1, HttpAuth.getAuthType("Bearer realm=\"x\""));
	}

	@Test
	public void basicEncodesUserAndPassword() {
		// Basic never reads the fields map, so null is accepted here.
		assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==",
				HttpAuth.getAuth("Aladdin", "open sesame", HttpAuth.AUTH_BASIC, null, "GET", "/"));
	}

	@Test
	public void quotedFieldsKeepTheirCommas() {
		Map<String, String> fields = HttpAuth.splitAuthFields("realm=\"a, b\", qop=\"auth,auth-int\", Nonce=x");
		assertEquals("a, b", fields.get("realm"));
		assertEquals("auth,auth-int", fields.get("qop"));
		assertEquals("x", fields.get("nonce"));
	}

	/** RFC 2617's own example challenge; the response is checked the way a server checks it. */
	@Test
	public void digestAnswersTheRfcExample() throws Exception {
		Map<String, String> challenge = HttpAuth.splitAuthFields("realm=\"testrealm@host.com\", "
				+ "qop=\"auth,auth-int\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", "
				+ "opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
		String auth = HttpAuth.getAuth("Mufasa", "Circle Of Life", HttpAuth.AUTH_DIGEST, challenge, "GET", "/dir/index.html");

		// Parsing the answer back with splitAuthFields strips the quotes, so each field compares
		// as plain text.
		Map<String, String> answer = HttpAuth.splitAuthFields(auth.substring("Digest ".length()));
		assertEquals("Mufasa", answer.get("username"));
		assertEquals("/dir/index.html", answer.get("uri"));
		assertEquals("auth", answer.get("qop"));
		assertEquals("5ccc069c403ebaf9f0171e9517f40e41", answer.get("opaque"));
		String ha1 = md5("Mufasa:testrealm@host.com:Circle Of Life");
		String ha2 = md5("GET:/dir/index.html");
		// The cnonce is random, so the expected response is rebuilt from the nc and cnonce the
		// answer itself carries.
		assertEquals(md5(ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:" + answer.get("nc") + ":"
				+ answer.get("cnonce") + ":auth:" + ha2), answer.get("response"));

		// RFC 2069 style, without qop
		challenge.remove("qop");
		answer = HttpAuth.splitAuthFields(HttpAuth.getAuth("Mufasa", "Circle Of Life", HttpAuth.AUTH_DIGEST,
				challenge, "GET", "/dir/index.html").substring("Digest ".length()));
		// Without qop the response hashes only HA1, the nonce and HA2, with no nc or cnonce.
		assertEquals(md5(ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:" + ha2), answer.get("response"));

		// what cannot be answered gives null
		challenge.put("qop", "auth-int");
		// A qop of auth-int alone offers no auth option, so getAuth gives null.
		assertNull(HttpAuth.getAuth("u", "p", HttpAuth.AUTH_DIGEST, challenge, "GET", "/"));
		challenge.remove("qop");
		challenge.remove("nonce");
		// A missing nonce, and then a type that is neither Basic nor Digest, each give null.
		assertNull(HttpAuth.getAuth("u", "p", HttpAuth.AUTH_DIGEST, challenge, "GET", "/"));
		assertNull(HttpAuth.getAuth("u", "p", -1, challenge, "GET", "/"));
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// BigInteger drops leading zero bytes, so %032x pads back to the full 32 lower-case hex
		// digits of the 16-byte digest.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
