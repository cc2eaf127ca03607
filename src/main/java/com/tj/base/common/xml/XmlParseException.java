/*
 * Checked IOException subtype that parse throws on an end tag with no open element; each
 * constructor passes its arguments straight to IOException.
 */
package com.tj.base.common.xml;

import java.io.IOException;

public class XmlParseException extends IOException {

	public XmlParseException() {
		super();
	}

	public XmlParseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XmlParseException(String detailMessage) {
		super(detailMessage);
	}

	public XmlParseException(Throwable throwable) {
		super(throwable);
	}
}
