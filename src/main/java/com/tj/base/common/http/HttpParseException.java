/*
 * Signals malformed HTTP data. It extends IOException, so callers can catch it together with other
 * I/O failures.
 */
package com.tj.base.common.http;

import java.io.IOException;

/**
 * Http Protocol에서 자료분석에 문제가 발생했을때 던진다.
 */
public class HttpParseException extends IOException {

	public HttpParseException() {
		super();
	}

	public HttpParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public HttpParseException(String detailMessage) {
		super(detailMessage);
	}

	public HttpParseException(Throwable cause) {
		super(cause);
	}
}
