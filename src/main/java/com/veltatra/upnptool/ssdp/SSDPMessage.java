package com.veltatra.upnptool.ssdp;

import com.tj.base.common.http.HttpHeader;
import com.tj.base.common.http.HttpParseException;
import com.tj.base.common.http.HttpUrl;

import java.net.SocketAddress;

/**
 * The header of an SSDP message, with its type, its sender and the description URL from its
 * Location field.
 */
public class SSDPMessage extends HttpHeader
{
	private SSDPPacket.MessageType type = SSDPPacket.MessageType.UNKNOWN;
	private SocketAddress clientAddress;
	private String location;
	private HttpUrl url;

	/**
	 * An empty message; fields are added with setProperty.
	 */
	public SSDPMessage()
	{
	}

	public SSDPMessage(SSDPPacket packet) throws HttpParseException
	{
		super(packet.rawPacket);
		type = packet.messageType;
		clientAddress = packet.clientAddress;
	}

	public SSDPPacket.MessageType getType()
	{
		return type;
	}

	public SocketAddress getClientAddress()
	{
		return clientAddress;
	}

	/**
	 * Reads the Location field, in any case, into getLocation and getUrl. Both stay as they were
	 * when it is missing or is not a URL with a protocol.
	 */
	public void parseLocation() throws HttpParseException
	{
		String location = getValueIgnoreCase("Location");
		HttpUrl url = new HttpUrl();
		url.parse(location);

		this.location = location;
		this.url = url;
	}

	public String getLocation()
	{
		return location;
	}

	public HttpUrl getUrl()
	{
		return url;
	}
}
