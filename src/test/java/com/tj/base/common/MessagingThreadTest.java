/*
 * Checks that a MessagingThread handler which unregisters itself while handling a message gets no
 * later ones, while the handlers registered after it still see every message in registration
 * order.
 */
package com.tj.base.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagingThreadTest {
	@Test
	public void aHandlerMayUnregisterItselfAndTheOthersGoOn() throws Exception {
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		MessagingThread thread = new MessagingThread();
		thread.registerMessgeHandler(new MessagingThread.MessageHandler() {
			@Override
			public void handleMessage(MessagingThread.Msg msg) {
				seen.add("once " + msg.what);
				thread.unregisterMessageHandler(this);
			}
		});
		for (String name : new String[] { "b", "c" }) {
			thread.registerMessgeHandler(msg -> seen.add(name + " " + msg.what));
		}
		thread.start();
		thread.sendEmptyRequest(1);
		thread.sendEmptyRequest(2);
		long end = System.currentTimeMillis() + 5000;
		// Waits up to five seconds for five entries: one from the self-removing handler and two
		// from each of the others.
		while (seen.size() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		thread.quit();
		assertEquals(List.of("once 1", "b 1", "c 1", "b 2", "c 2"), seen);
	}
}
