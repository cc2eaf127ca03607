package com.tj.base.common.http;

import com.tj.base.common.text.StringMap;

import java.net.InetSocketAddress;
import java.util.Map;

public class HttpUrl {

	private String protocol, hostname, port;
	private String filename, query;

	private boolean valid;

	public static String USER_AGENT = "Android UPnP Tool";

	public void parse(String url) throws HttpParseException{
		valid = false;
		port = filename = query = null;

		if(url == null){
			throw new HttpParseException("url string is null");
		}

		int pos = url.indexOf("://");

		if(pos < 0){
			throw new HttpParseException("no protocol part found");
		}

		protocol = url.substring(0, pos);

		String str = url.substring(pos + 3);

		pos = str.indexOf('/');
		String fileInfo = null;

		if(pos >= 0){
			// The slash itself is dropped, so the filename never starts with "/"; getPath() and
			// toString() put it back.
			fileInfo = str.substring(pos + 1);
			str = str.substring(0, pos);
		}

		pos = str.indexOf(':');

		if(pos < 0){
			hostname = str;

			if(protocol.equalsIgnoreCase("http")){
				port = "80";
			}
			else if(protocol.equalsIgnoreCase("https")){
				port = "443";
			}
		}
		else{
			hostname = str.substring(0, pos);

			port = str.substring(pos + 1);
		}
		
		// Rejects a port with anything but digits, such as "80a", and a missing one.
		if(port == null || !port.matches("[0-9]+")){
			throw new HttpParseException("port number is not normal");
		}

		// A URL that ends at the host or at "/" leaves filename and query null.
		if(fileInfo != null && fileInfo.length() > 0){
			pos = fileInfo.indexOf('?');

			if(pos < 0){
				filename = fileInfo;
			}
			else{
				filename = fileInfo.substring(0, pos);
				query = fileInfo.substring(pos + 1);
			}
		}

		valid = true;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHostname() {
		return hostname;
	}

	public String getPort() {
		return port;
	}

	public String getFilename() {
		return filename;
	}

	public String getQuery() {
		return query;
	}

	public String getFullAddress(){
		return String.format("%s:%s", hostname, port);
	}

	private String literal(String str){
		return literal(str, "");
	}

	private String literal(String str, String defaultValue){
		if(str == null){
			return defaultValue;
		}
		else{
			return str;
		}
	}

	@Override
	public String toString() {
		return String.format("%s://%s%s/%s%s", protocol, hostname, 
				port != null ? ":" + port : "", literal(filename),
				query != null ? "?" + query : "");
	}

	/**
	 * Gives the request target, e.g. "/a/b?x=1", or just "/" when there is no filename or query.
	 */
	public String getPath(){
		return String.format("/%s%s", literal(filename), query != null ? "?"
				+ query : "");
	}

	/**
	 * Writes the request line, then default Host, User-Agent, Content-Length and Connection: close
	 * headers, then a blank line and the content; Content-Length is 0 when content is null.
	 */
	public static byte[] generateRequestPacket(HttpUrl url, String method,
			String path, String proto, Map<String, String> headers,
			byte[] content) {
		StringBuffer buffer = new StringBuffer();
		StringMap theaders = new StringMap();

		buffer.append(String.format("%s %s %s\r\n", method, path, proto));
		theaders.put("Host", url.getFullAddress());
		theaders.put("User-Agent", USER_AGENT);
		theaders.put("Content-Length",
				Integer.toString(content == null ? 0 : content.length));

		theaders.put("Connection", "close");

		if (headers != null) {
			// Caller headers are put after the defaults, so a caller entry with the same key
			// replaces the default value.
			theaders.putAll(headers);
		}

		for (String key : theaders.keySet()) {
			buffer.append(String.format("%s: %s\r\n", key, theaders.get(key)));
		}

		buffer.append("\r\n");

		// getBytes() uses the platform default charset; the packet length is the header byte count
		// plus the content length, e.g. 40 + 5 = 45.
		byte[] headerPacket = buffer.toString().getBytes();
		byte[] packet = new byte[headerPacket.length
				+ (content != null ? content.length : 0)];

		System.arraycopy(headerPacket, 0, packet, 0, headerPacket.length);

		if (content != null) {
			System.arraycopy(content, 0, packet, headerPacket.length,
					content.length);
		}

		return packet;
	}

	/**
	 * Same layout as a request packet but with a status line and only the caller's headers, with
	 * no defaults added.
	 */
	public static byte[] generateResponsePacket(String version, int status, String statusMsg, Map<String, String> headers
			, byte[] content){
		StringBuffer sb = new StringBuffer();
		StringMap theaders = new StringMap();
		
		sb.append(String.format("%s %d %s\r\n", version, status, statusMsg));
		
		if (headers != null) {
			theaders.putAll(headers);
		}

		for (String key : theaders.keySet()) {
			sb.append(String.format("%s: %s\r\n", key, theaders.get(key)));
		}

		sb.append("\r\n");

		byte[] headerPacket = sb.toString().getBytes();
		byte[] packet = new byte[headerPacket.length
		               + (content != null ? content.length : 0)];

		System.arraycopy(headerPacket, 0, packet, 0, headerPacket.length);

		if (content != null) {
		   System.arraycopy(content, 0, packet, headerPacket.length,
				   content.length);
		}
		
		return packet;
	}

	public boolean isValid() {
		return valid;
	}
	
	public InetSocketAddress getInetSocketAddress(){
		return new InetSocketAddress(getHostname(), Integer.parseInt(getPort()));
	}
}
