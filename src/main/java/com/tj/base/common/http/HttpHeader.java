/*
 * Parses the head of an HTTP message up to the blank line. It splits the first line into three
 * parts and stores the header fields as an ordered name/value list that keeps duplicates. parse
 * returns the text after the head. Lookups scan the list by exact or case-insensitive name. The
 * Props overrides give case-insensitive first-value access, and isChunked and getContentLength
 * build on that.
 */
package com.tj.base.common.http;

import android.text.TextUtils;

import com.tj.base.Base;
import com.tj.base.common.text.StringMap;
import com.tj.base.log.Logger;
import com.tj.base.props.Props;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpHeader extends Props {
	private static final String TAG = "HttpHeader";
	private static Logger logger = Base.logger;
	/**
	 * Kept in arrival order with duplicate names kept, e.g. two Set-Cookie lines become two Pairs.
	 */
	private List<Pair> fields = new ArrayList<Pair>();
	private String firstLine;
	private String firstPart;
	private String secondPart;
	private String thirdPart;
	private String rawString;

	static private class Pair {
		private String name;
		private String value;

		public Pair(String name, String value) {
			this.name = name;
			this.value = value;
		}

	}

	public HttpHeader() {
	}

	public HttpHeader(HttpHeader header) {
		copyFrom(header);
	}

	public HttpHeader(String headerData) throws HttpParseException {
		parse(headerData);
	}

	/**
	 * The list is this header's own, but the Pair objects are shared with the source.
	 */
	public void copyFrom(HttpHeader header) {
		rawString = header.rawString;
		firstPart = header.firstPart;
		secondPart = header.secondPart;
		thirdPart = header.thirdPart;
		firstLine = header.firstLine;
		fields.clear();
		fields.addAll(header.fields);
	}

	public void clear() {
		rawString = null;
		firstLine = null;
		firstPart = null;
		secondPart = null;
		thirdPart = null;
		fields.clear();
	}

	/**
	 * 자료를 분석한다.
	 * 
	 * @param headerData
	 * @throws HttpParseException
	 * @returns 아직 분석되지 않은 남은 Content 를 넘겨준다.
	 */
	public String parse(String headerData) throws HttpParseException {
		// Clearing first keeps fields from an earlier parse from mixing with this one.
		clear();

		if (headerData == null)
			throw new HttpParseException("null");

		// "HTTP/1.1 200 OK\r\nServer: Apache-Coyote/1.1\r\nAccess-Control-Allow-Origin: *\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\nDate: Fri, 27 Nov 2015 08:55:01 GMT\r\n\r\n14\r\n{\"ErrorCode\":\"403\"}\r\n0\r\n\r\n"
		// 헤더 전부에 대한 Content 를 가져온다.
		int idx = headerData.indexOf("\r\n\r\n");
		if (idx < 0) {
			throw new HttpParseException("Invalid http header");
		}

		// 포인터를 헤더 끝("\r\n\r\n") 다음으로 이동시킨다.
		idx += 4;
		// headerStr ends with the blank line. split drops trailing empty strings, so "HTTP/1.1 200
		// OK\r\nA: b\r\n\r\n" yields only ["HTTP/1.1 200 OK", "A: b"].
		String headerStr = headerData.substring(0, idx);
		String lines[] = headerStr.split("\r\n");
		// This local shadows the firstLine field, which is why the field is written as
		// this.firstLine below.
		boolean firstLine = true;
		for (String line : lines) {
			if (firstLine) {
				line = line.trim();
				String parts[] = new String[3];
				String rest = line;
				// The line splits at the first two spaces only. "HTTP/1.1 404 Not Found" gives
				// "HTTP/1.1", "404" and "Not Found", so the third part keeps its spaces.
				int p = rest.indexOf(' ');
				if (p < 0)
					throw new HttpParseException("first line must contains three part - " + line);
				parts[0] = rest.substring(0, p);
				rest = rest.substring(p + 1);
				p = rest.indexOf(' ');
				if (p < 0)
					throw new HttpParseException("first line must contains three part - " + line);
				parts[1] = rest.substring(0, p);
				rest = rest.substring(p + 1);
				if (rest.length() == 0)
					throw new HttpParseException("first line must contains three part - " + line);
				parts[2] = rest;

				this.firstLine = line;
				firstPart = parts[0];
				secondPart = parts[1];
				thirdPart = parts[2];
				firstLine = false;
			} else {
				// Content-Type: application/json
				int colon = line.indexOf(':');
				if (colon < 0)
					throw new HttpParseException("field format error - " + line);
				// The split is at the first colon, so "X-Time: 08:55:01" gives name "X-Time" and
				// value "08:55:01".
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				put(fields, name, value);
			}
		}

		// Set only when every line parsed.
		rawString = headerStr;

		// This is the body after the blank line. For a chunked response it starts at the first
		// chunk size, ready for HttpDecoder.decodeChunked.
		return headerData.substring(idx);
	}

	/**
	 * Always appends. An existing field with the same name is never replaced.
	 */
	public void put(List<Pair> fields, String name, String value) {
		fields.add(new Pair(name, value));
	}

	/**
	 * Pairs are added in the map's key iteration order.
	 */
	public void putAll(List<Pair> fields, Map<String, String> map) {
		for (String key : map.keySet()) {
			String value = map.get(key);

			fields.add(new Pair(key, value));
		}
	}

	public String getIgnoreCase(List<Pair> fields, String name) {
		return get(fields, name, true);
	}

	public String get(List<Pair> fields, String name) {
		return get(fields, name, false);
	}

	/**
	 * Linear scan that returns the first matching value, or null when none matches.
	 */
	public String get(List<Pair> fields, String name, boolean ignoreCase) {
		for (Pair element : fields) {
			String elementName = element.name;
			if (ignoreCase ? elementName.equalsIgnoreCase(name) : elementName.equals(name)) {
				return element.value;
			}
		}

		return null;
	}

	public String[] getAllIgnoreCase(List<Pair> fields, String name) {
		return getAll(fields, name, true);
	}

	public String[] getAll(List<Pair> fields, String name) {
		return getAll(fields, name, false);
	}

	/**
	 * Collects every match in order, giving an empty array when none match.
	 */
	public String[] getAll(List<Pair> fields, String name, boolean ignoreCase) {
		List<String> values = new ArrayList<String>();
		for (Pair element : fields) {
			String elementName = element.name;
			if (ignoreCase ? elementName.equalsIgnoreCase(name) : elementName.equals(name)) {
				values.add(element.value);
			}
		}

		return values.toArray(new String[values.size()]);
	}

	public String getValue(String name) {
		return get(fields, name);
	}

	public String getValueIgnoreCase(String name) {
		return getIgnoreCase(fields, name);
	}

	/**
	 * Returns distinct names in first-seen order. The comparison is exact, so "Content-Type" and
	 * "content-type" are both listed.
	 */
	public List<String> keys(List<Pair> fields) {
		List<String> keys = new ArrayList<String>();
		for (Pair element : fields) {
			if (!keys.contains(element.name)) {
				keys.add(element.name);
			}
		}

		return keys;
	}

	/**
	 * 헤더의 값(이름에 대한 값들은 여러개일수 있다.)을 얻는다.
	 * @return
	 */
	public Map<String, String[]> getFields() {
		// One entry per distinct exact name holding all its values, in first-seen order.
		List<String> keys = keys(fields);
		Map<String, String[]> fs = new LinkedHashMap<String, String[]>();
		for (String name : keys) {
			fs.put(name, getAll(fields, name));
		}
		return fs;
	}

	/**
	 * @return 응답/요청 줄의 첫줄을 돌려준다.
	 */
	public String getFirstLine() {
		return firstLine;
	}

	/**
	 * @return HTTP Method(요청줄))이거나 HTTP Version(응답줄)을 돌려준다.
	 */
	public String getFirstPart() {
		return firstPart;
	}

	/**
	 * @return Resource URI(요청줄) 이거나 Status code(응답줄)을 돌려준다.
	 */
	public String getSecondPart() {
		return secondPart;
	}

	/**
	 * @return HTTP Version(요청줄)이거나 응답 phrase(응답줄)를 돌려준다.
	 */
	public String getThirdPart() {
		return thirdPart;
	}
	
	/**
	 * @return 헤더 원본을 돌려준다.
	 */
	public String getRawString() {
		return rawString;
	}

	public boolean isParsed() {
		// True once a first line has been stored, whether by parse or copyFrom.
		return !TextUtils.isEmpty(firstLine);
	}

	public int getStatus() {
		if (isParsed()) {
			try {
				// For a response, "200" gives 200. For a request line the second part is the URI,
				// so parsing fails and 0 is returned.
				return Integer.parseInt(secondPart);
			} catch (NumberFormatException e) {
				logger.e(TAG, "", e);
				return 0;
			}
		}
		return 0;
	}

	public String toString() {
		// Null until a parse succeeds.
		return rawString;
	}

	@Override
	public void setProperty(String name, String value) {
		// Appends, so repeated calls for one name add duplicates and getProperty keeps returning
		// the first one.
		put(fields, name, value);
	}

	@Override
	public String getProperty(String name) {
		// Name matching ignores case, e.g. "content-length" finds "Content-Length".
		return getIgnoreCase(fields, name);
	}

	@Override
	public StringMap getProperties() {
		List<String> keys = keys(fields);
		StringMap fs = new StringMap();
		for (String name : keys) {
			// get is exact-case and returns the first value, so later duplicates of a name are
			// left out of the map.
			fs.put(name, get(fields, name));
		}
		return fs;
	}

	/**
	 * 응답문서의 자료가 chunked로 전송되는가를 돌려준다.
	 * @return
	 */
	public boolean isChunked() {
		String encoding = getProperty("Transfer-Encoding");
		// Only a whole value of "chunked" in any case matches. "gzip, chunked" does not.
		return encoding != null && encoding.equalsIgnoreCase("chunked");
	}

	/**
	 * Content-Length값을 돌려준다.
	 * @return
	 */
	public int getContentLength() {
		String length = getProperty("Content-Length");
		try {
			// -1 means absent or not a number, e.g. "12a" gives -1.
			return length == null ? -1 : Integer.parseInt(length);
		} catch (NumberFormatException e) {
			logger.e(TAG, "", e);
			return -1;
		}
	}
}
