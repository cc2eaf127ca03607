/*
 * Checks that a MultipleHttpClientManager built with a count of one runs queued requests one at a
 * time: with two requests to a loopback server, the second connection comes only after the first
 * response has reached the handler.
 */
package com.tj.base.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MultipleHttpClientManagerTest {
	/** Reads the request head, then answers with the body and closes. */
	private static void answer(Socket client, String body) throws Exception {
		try (Socket socket = client) {
			InputStream is = socket.getInputStream();
			String head = "";
			// Reads byte by byte up to the blank line ending the head; the GET sent here has no
			// body.
			while (!head.endsWith("\r\n\r\n")) {
				head += (char) is.read();
			}
			// body.length() equals the byte count only because the bodies are ASCII.
			socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
					.getBytes(StandardCharsets.US_ASCII));
		}
	}

	@Test
	public void requestsBeyondTheThreadCountWaitForAFreeThread() throws Exception {
		LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<String>();
		MultipleHttpClientManager manager = new MultipleHttpClientManager(1, 3000, 3000);
		MultipleHttpClientManager.HttpResponseHandler<Object> handler = new MultipleHttpClientManager.HttpResponseHandler<Object>(null) {
			@Override
			public void onResponse(SocketAddress remoteInfo, HttpHeader header, String content) {
				bodies.add(content);
			}

			@Override
			public void onError(SocketAddress remoteInfo, Throwable e) {
			}

			@Override
			public void onRelease() {
			}
		};
		// Port 0 picks a free loopback port; the manager is given the address the server actually
		// bound.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			byte[] get = "GET / HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
			manager.request(server.getLocalSocketAddress(), get, handler);
			manager.request(server.getLocalSocketAddress(), get, handler);
			manager.startWork();

			server.setSoTimeout(3000);
			Socket first = server.accept();
			// A short 500 ms accept shows the second request has not connected while the first is
			// unanswered.
			server.setSoTimeout(500);
			try {
				server.accept().close();
				fail("the second request ran beside the first");
			} catch (SocketTimeoutException expected) {
			}
			answer(first, "one");
			assertEquals("one", bodies.poll(3, TimeUnit.SECONDS));

			// Once the first body has been delivered, the second request must connect within three
			// seconds.
			server.setSoTimeout(3000);
			answer(server.accept(), "two");
			assertEquals("two", bodies.poll(3, TimeUnit.SECONDS));
		} finally {
			manager.release();
		}
	}
}
