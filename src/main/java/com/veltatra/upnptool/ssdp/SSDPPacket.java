package com.veltatra.upnptool.ssdp;

import com.tj.base.common.http.HttpHeader;
import com.tj.base.common.http.HttpParseException;

import java.net.SocketAddress;

/**
 * One received SSDP datagram as text, typed by its first line.
 */
public class SSDPPacket
{
	public enum MessageType
	{
		UNKNOWN,
		MSEARCH,
		NOTIFY,
		HTTP_RESPONSE,
	}

	public String rawPacket;
	public MessageType messageType;
	public SocketAddress clientAddress;

	public SSDPPacket(String rawPacket, SocketAddress clientAddress)
	{
		this.rawPacket = rawPacket;
		this.clientAddress = clientAddress;

		// "M-SEARCH * HTTP/1.1" and "NOTIFY * HTTP/1.1" are requests, "HTTP/1.1 200 OK" is a search
		// reply; anything else is UNKNOWN.
		if (rawPacket.startsWith("M-SEARCH "))
			messageType = MessageType.MSEARCH;
		else if (rawPacket.startsWith("NOTIFY "))
			messageType = MessageType.NOTIFY;
		else if (rawPacket.startsWith("HTTP/"))
			messageType = MessageType.HTTP_RESPONSE;
		else
			messageType = MessageType.UNKNOWN;
	}

	public HttpHeader parseHttpHeader() throws HttpParseException
	{
		return new HttpHeader(rawPacket);
	}
}
