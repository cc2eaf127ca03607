package com.tj.base.common.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

public class IOUtilTest {
	@Test
	public void aCharacterAcrossTwoReadsStaysWholeAndMaxLenCountsBytes() throws Exception {
		// two bytes each after the "a": one of them spans bytes 4095 and 4096
		String text = "a" + "\u00e9".repeat(3000);
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		assertEquals(text, IOUtil.dumpInputStream(new ByteArrayInputStream(bytes), -1));

		// a body read by its Content-Length from a connection kept open: nothing past it is read
		InputStream keptOpen = new SequenceInputStream(new ByteArrayInputStream(bytes), new InputStream() {
			@Override
			public int read() {
				throw new AssertionError("read past the length");
			}
		});
		assertEquals(text, IOUtil.dumpInputStream(keptOpen, bytes.length));
	}
}
