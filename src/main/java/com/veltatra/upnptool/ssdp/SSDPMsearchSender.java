/*
 * Sends one M-SEARCH datagram from a socket on any free port, then on its own thread wraps each
 * datagram received in an SSDPPacket and passes it to every handler until the deadline passes or
 * quit is called. quit and run share the volatile done flag and socket, so quit can be called from
 * another thread; closing the socket wakes a blocked receive.
 */
package com.veltatra.upnptool.ssdp;

import com.tj.base.Base;
import com.tj.base.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one M-SEARCH and hands every unicast reply to the handlers until the timeout ends.
 */
public class SSDPMsearchSender extends Thread
{
	private static final String TAG = "SSDPMsearchSender";
	private static Logger logger = Base.logger;

	private final String packet;
	private final long timeoutMs;
	private final InetSocketAddress addr;
	private final List<OnSSDPPacketHandler> handlers;
	private volatile DatagramSocket socket;
	private volatile boolean done;

	public SSDPMsearchSender(String packet, long timeoutMs, InetSocketAddress addr, List<OnSSDPPacketHandler> handlers)
	{
		this.packet = packet;
		this.timeoutMs = timeoutMs;
		this.addr = addr;
		// The copy keeps later changes to the caller's list out of a running search.
		this.handlers = new ArrayList<OnSSDPPacketHandler>(handlers);
	}

	/**
	 * Closes the socket at once; replies still on the way are dropped.
	 */
	public void quit()
	{
		done = true;
		if (socket != null)
		{
			socket.close();
		}
		interrupt();
	}

	@Override
	public void run()
	{
		try
		{
			socket = new DatagramSocket();
			byte[] data = packet.getBytes();
			socket.send(new DatagramPacket(data, data.length, addr));

			long end = System.nanoTime() + timeoutMs * 1000000L;
			byte[] buffer = new byte[8192];
			while (!done)
			{
				// The time left is recomputed from one fixed deadline, so replies never extend the
				// search: with timeoutMs 3000 and a reply after 1200 ms, the next receive waits
				// about 1800 ms.
				long left = (end - System.nanoTime()) / 1000000L;
				if (left <= 0)
				{
					break;
				}
				socket.setSoTimeout((int) left);

				DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
				socket.receive(datagram);

				SSDPPacket reply = new SSDPPacket(new String(datagram.getData(), 0, datagram.getLength()),
						datagram.getSocketAddress());
				for (OnSSDPPacketHandler handler : handlers)
				{
					handler.onSSDPReceived(reply);
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			logger.d(TAG, "search ended");
		}
		catch (IOException e)
		{
			// Closing from quit also throws here; done keeps that expected error out of the log.
			if (!done)
			{
				logger.e(TAG, "", e);
			}
		}
		finally
		{
			if (socket != null)
			{
				socket.close();
			}
		}
	}
}
