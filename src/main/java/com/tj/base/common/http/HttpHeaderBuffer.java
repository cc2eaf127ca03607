/*
 * Gathers an HTTP head one byte at a time until the blank line "\r\n\r\n" appears. Each byte is
 * cast to char, so only ASCII bytes come through unchanged.
 */
package com.tj.base.common.http;

import java.nio.ByteBuffer;

public class HttpHeaderBuffer {
	private StringBuffer headerBuffer = new StringBuffer();
	
	public boolean isBufferComplete() {
		return headerBuffer.length() >= 4 && headerBuffer.toString().indexOf("\r\n\r\n") >= 0;
	}
	
	/**
	 * Returns false once the terminator is reached, leaving the buffer positioned at the first
	 * body byte. Returns true if the bytes ran out before the head was complete.
	 */
	public boolean fillToLast(ByteBuffer buffer) {
		if (isBufferComplete())
			return false;
		boolean fillIfNeed = false;
		while (buffer.hasRemaining()) {
			char ch = (char)buffer.get();
			fillIfNeed = fillIfNeed(ch);
			if (fillIfNeed) {
				if (headerBuffer.length() >= 4 && headerBuffer.toString().endsWith("\r\n\r\n"))  {
					return false;
				}
			} else {
				break;
			}
		}
		
		return fillIfNeed;
	}
	
	public boolean fillIfNeed(char ch) {
		if (isBufferComplete()) {
			return false;
		}
		headerBuffer.append(ch);
		return true;
	}

	public String toString() {
		return headerBuffer.toString();
	}
}
