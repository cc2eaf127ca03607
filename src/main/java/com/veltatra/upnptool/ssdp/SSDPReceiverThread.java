package com.veltatra.upnptool.ssdp;

import com.tj.base.Base;
import com.tj.base.log.Logger;
import com.veltatra.upnptool.upnp.UPnPConstants;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins the SSDP multicast group on the given port and hands every datagram to the handlers. It
 * keeps its own copy of the handler list it was given.
 */
public class SSDPReceiverThread extends Thread
{
	private static final String TAG = "SSDPReceiverThread";
	private static Logger logger = Base.logger;

	private final int port;
	private final List<OnSSDPPacketHandler> handlers;
	private volatile MulticastSocket socket;
	private volatile boolean done;

	public SSDPReceiverThread(int port, List<OnSSDPPacketHandler> handlers)
	{
		this.port = port;
		this.handlers = new ArrayList<OnSSDPPacketHandler>(handlers);
	}

	public void registerHandler(OnSSDPPacketHandler handler)
	{
		synchronized (handlers)
		{
			handlers.add(handler);
		}
	}

	public void unregisterHandler(OnSSDPPacketHandler handler)
	{
		synchronized (handlers)
		{
			handlers.remove(handler);
		}
	}

	/**
	 * Closes the socket at once, which ends a blocked receive and frees the port.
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
			socket = new MulticastSocket(port);
			socket.joinGroup(InetAddress.getByName(UPnPConstants.UPNP_BROADCAST_GROUP));
			logger.d(TAG, "listening : %d", port);

			byte[] buffer = new byte[8192];
			while (!done)
			{
				DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
				socket.receive(datagram);

				SSDPPacket packet = new SSDPPacket(new String(datagram.getData(), 0, datagram.getLength()),
						datagram.getSocketAddress());

				List<OnSSDPPacketHandler> current;
				synchronized (handlers)
				{
					current = new ArrayList<OnSSDPPacketHandler>(handlers);
				}
				for (OnSSDPPacketHandler handler : current)
				{
					handler.onSSDPReceived(packet);
				}
			}
		}
		catch (IOException e)
		{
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
