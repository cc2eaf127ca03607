/*
 * Checks that a UPnPLogging capped at 2 drops its oldest entry when a third arrives, while its
 * handler still hears every entry. It also checks that a cap of 0 keeps all entries and that
 * clearLogs empties the buffer.
 */
package com.veltatra.upnptool.upnp.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UPnPLoggingTest {
	/**
	 * Copies the stored entries through getLogs and keeps only their messages, in stored order.
	 */
	private static List<String> messages(UPnPLogging logging) {
		List<UPnPLogging.UPnPLog> logs = new ArrayList<>();
		logging.getLogs(logs);
		List<String> messages = new ArrayList<>();
		for (UPnPLogging.UPnPLog log : logs) {
			messages.add(log.getMessage());
		}
		return messages;
	}

	@Test
	public void fullBufferDropsItsOldestAndZeroMeansNoCap() {
		List<String> told = new ArrayList<>();
		UPnPLogging capped = new UPnPLogging(2);
		capped.setLoggingEventHandler((logging, log) -> told.add(log.getMessage()));
		UPnPLogging unlimited = new UPnPLogging(0);
		for (String m : new String[] { "a", "b", "c" }) {
			capped.log(UPnPLogging.LOG_LEVEL_DEBUG, null, "SSDP", "Search", m, null);
			unlimited.log(UPnPLogging.LOG_LEVEL_DEBUG, null, "SSDP", "Search", m, null);
		}

		assertEquals(List.of("b", "c"), messages(capped));
		// The handler is told of all three entries, including "a", which the buffer no longer
		// holds.
		assertEquals(List.of("a", "b", "c"), told);
		assertEquals(List.of("a", "b", "c"), messages(unlimited));

		capped.clearLogs();
		assertEquals(List.of(), messages(capped));
	}
}
