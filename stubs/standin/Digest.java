// A plain stand-in for a UPnP device, used by the tests and the start example. Not part of the app.
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guards one control URL with RFC 2617 Digest authentication (MD5, qop "auth" or none). The nonce
 * and opaque are drawn once per device.
 */
final class Digest {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String user;
	private final String password;
	private final String realm;
	private final String nonce = randomHex(16);
	private final String opaque = randomHex(16);

	Digest(String user, String password, String realm) {
		this.user = user;
		this.password = password;
		this.realm = realm;
	}

	/** The WWW-Authenticate value for a 401 under the given scheme. */
	String challenge(String scheme) {
		if (isDigest(scheme)) {
			return "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + opaque + "\"";
		}
		return scheme + " realm=\"" + realm + "\"";
	}

	static boolean isDigest(String scheme) {
		return "Digest".equalsIgnoreCase(scheme);
	}

	/** True when the Authorization value is a Digest answer to this guard's challenge. */
	boolean verify(String authorization, String method, String uri) {
		if (authorization == null) {
			return false;
		}
		String[] parts = authorization.trim().split("\\s+", 2);
		if (parts.length < 2 || !isDigest(parts[0])) {
			return false;
		}
		Map<String, String> p = params(parts[1]);
		String response = p.get("response");
		if (response == null || !user.equals(p.get("username")) || !realm.equals(p.get("realm"))
				|| !nonce.equals(p.get("nonce")) || !uri.equals(p.get("uri"))) {
			return false;
		}
		String algorithm = p.get("algorithm");
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
			return false;
		}
		if (p.containsKey("opaque") && !opaque.equals(p.get("opaque"))) {
			return false;
		}
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);
		String qop = p.get("qop");
		String expected;
		if (qop == null) {
			expected = md5(ha1 + ":" + nonce + ":" + ha2);
		} else {
			String nc = p.get("nc");
			String cnonce = p.get("cnonce");
			// Only qop "auth" is accepted. RFC 2617 also defines "auth-int", which this stub
			// rejects.
			if (!qop.equals("auth") || nc == null || cnonce == null) {
				return false;
			}
			expected = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		}
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
				response.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
	}

	/** Splits "a=b, c=\"d, e\"" into lower-cased names and unquoted values. */
	static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
				i++;
			}
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String name = s.substring(i, eq).trim().toLowerCase(Locale.ROOT);
			i = eq + 1;
			while (i < n && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			StringBuilder value = new StringBuilder();
			if (i < n && s.charAt(i) == '"') {
				i++;
				while (i < n && s.charAt(i) != '"') {
					if (s.charAt(i) == '\\' && i + 1 < n) {
						i++;
					}
					value.append(s.charAt(i++));
				}
				i++;
			} else {
				while (i < n && s.charAt(i) != ',') {
					value.append(s.charAt(i++));
				}
			}
			m.put(name, value.toString().trim());
		}
		return m;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return hex(d);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return hex(b);
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}
}
