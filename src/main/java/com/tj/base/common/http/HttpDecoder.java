package com.tj.base.common.http;

public class HttpDecoder {
	/**
	 * Chunked형식의 자료를 복원한다.
	 * 
	 * @param data
	 *            Chunked형식의 자료
	 * @return 복원된 자료
	 */
	public static String decodeChunked(String data) throws HttpParseException {
		try {
			final StringBuffer buffer = new StringBuffer();
			for (;;) {
				// 데이터길이를 분리한다.
				int idx = data.indexOf("\r\n");
				if (idx < 0) {
					throw new HttpParseException(String.format("no length part(indicator idx:%d/target:%s)", idx, data.substring(0, Math.min(data.length(), 10)).replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n")));
				}
				final String hex = data.substring(0, idx);
				// The chunk size is hex, e.g. "14" is 20 characters. A non-hex size becomes
				// HttpParseException.
				final int len = Integer.parseInt(hex, 16);
				if (len < 0) {
					throw new HttpParseException(String.format("data length cannot be negative numbers(%d)", len));
				}

				// 데이터를 분리한다.
				if (len > 0) {
					idx += 2;
					data = data.substring(idx);
					buffer.append(data.substring(0, len));
					// This skips the chunk and the CRLF ending it. len counts chars of the string,
					// not bytes. A chunk cut short becomes HttpParseException.
					data = data.substring(len + 2);
				}

				// 마지막데이터인 경우 끝낸다.
				if (len <= 0) {
					break;
				}
			}

			return buffer.toString();
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			throw new HttpParseException("decode chunked failed");
		}
	}
	
}
