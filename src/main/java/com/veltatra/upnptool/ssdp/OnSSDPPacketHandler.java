package com.veltatra.upnptool.ssdp;

/**
 * Called on the receiving thread for every SSDP datagram.
 */
public interface OnSSDPPacketHandler
{
	public void onSSDPReceived(SSDPPacket packet);
}
