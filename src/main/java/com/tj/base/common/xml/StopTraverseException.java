/*
 * A checked exception with the four usual Exception constructors, each passing its arguments
 * straight to the superclass, and with no state of its own.
 */
package com.tj.base.common.xml;

public class StopTraverseException extends Exception {
	public StopTraverseException() {
		super();
	}

	public StopTraverseException(String message, Throwable cause) {
		super(message, cause);
	}

	public StopTraverseException(String detailMessage) {
		super(detailMessage);
	}

	public StopTraverseException(Throwable throwable) {
		super(throwable);
	}
}
