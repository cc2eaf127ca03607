package com.tj.base.common.http;

import android.util.Base64;

import com.tj.base.common.network.NetworkUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the Authorization value for a WWW-Authenticate challenge: Basic, or RFC 2617 Digest with
 * MD5 and qop "auth" or none.
 */
public class HttpAuth {
	public static final int AUTH_BASIC = 0;
	public static final int AUTH_DIGEST = 1;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * The scheme is the first word of the header, in any case. Any scheme other than Basic or
	 * Digest gives -1.
	 */
	public static int getAuthType(String wwwAuthenticate) {
		if (wwwAuthenticate == null) {
			return -1;
		}
		String scheme = wwwAuthenticate.trim().split("\\s+", 2)[0];
		if (scheme.equalsIgnoreCase("Basic")) {
			return AUTH_BASIC;
		}
		if (scheme.equalsIgnoreCase("Digest")) {
			return AUTH_DIGEST;
		}
		return -1;
	}

	/**
	 * Splits "realm=\"a, b\", nonce=\"x\", algorithm=MD5" into its fields. Commas inside quotes stay
	 * in the value, the quotes are removed and names are lower-cased.
	 */
	public static Map<String, String> splitAuthFields(String params) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= params.length(); i++) {
			char ch = i < params.length() ? params.charAt(i) : ',';
			if (ch == '"') {
				quoted = !quoted;
			}
			if (ch != ',' || quoted) {
				field.append(ch);
				continue;
			}
			int eq = field.indexOf("=");
			if (eq > 0) {
				String value = field.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
					value = value.substring(1, value.length() - 1);
				}
				fields.put(field.substring(0, eq).trim().toLowerCase(), value);
			}
			field.setLength(0);
		}
		return fields;
	}

	/**
	 * Returns null when the value cannot be built: an unknown type, a Digest challenge without
	 * realm or nonce, an algorithm other than MD5, or a qop that does not offer "auth".
	 */
	public static String getAuth(String user, String password, int type, Map<String, String> fields,
			String method, String path) {
		if (type == AUTH_BASIC) {
			byte[] credential = (user + ":" + password).getBytes(StandardCharsets.UTF_8);
			return "Basic " + Base64.encodeToString(credential, Base64.NO_WRAP);
		}
		if (type != AUTH_DIGEST) {
			return null;
		}

		String realm = fields.get("realm");
		String nonce = fields.get("nonce");
		String algorithm = fields.get("algorithm");
		String qop = fields.get("qop");
		if (realm == null || nonce == null || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))) {
			return null;
		}

		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + path);
		StringBuilder auth = new StringBuilder(String.format(
				"Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\"", user, realm, nonce, path));

		if (qop == null) {
			auth.append(String.format(", response=\"%s\"", md5(ha1 + ":" + nonce + ":" + ha2)));
		} else {
			boolean offersAuth = false;
			for (String option : qop.split(",")) {
				offersAuth |= option.trim().equalsIgnoreCase("auth");
			}
			if (!offersAuth) {
				return null;
			}
			String nc = "00000001";
			String cnonce = String.format("%016x", random.nextLong());
			auth.append(String.format(", qop=auth, nc=%s, cnonce=\"%s\", response=\"%s\"", nc, cnonce,
					md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
		}

		if (fields.get("opaque") != null) {
			auth.append(String.format(", opaque=\"%s\"", fields.get("opaque")));
		}
		if (algorithm != null) {
			auth.append(", algorithm=").append(algorithm);
		}
		return auth.toString();
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return NetworkUtil.bytesToHex(digest).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
