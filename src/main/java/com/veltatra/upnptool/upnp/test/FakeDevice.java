/*
 * Simulates a UPnP root device from files under the app's "device" assets folder. The constructor
 * parses the device description named by f, then loads each service's SCPD from the path in its
 * SCPDURL. start() runs an HTTP server on port 8088 whose request handler returns asset files for
 * request paths and answers 404 for any it cannot open. The server's start and stop callbacks send
 * an SSDP ssdp:alive or ssdp:byebye NOTIFY for "upnp:rootdevice" as a UDP datagram. These messages
 * are built from the format strings below.
 */
package com.veltatra.upnptool.upnp.test;

import android.content.Context;

import com.tj.base.Base;
import com.tj.base.common.http.HttpServer;
import com.tj.base.common.io.IOUtil;
import com.tj.base.common.network.NetworkUtil;
import com.tj.base.common.xml.XmlDocument;
import com.tj.base.log.Logger;
import com.veltatra.upnptool.upnp.UPnPConstants;
import com.veltatra.upnptool.upnp.UPnPDevice;
import com.veltatra.upnptool.upnp.UPnPService;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class FakeDevice {

	private final static String TAG = "FakeDevice";
	private static Logger logger = Base.logger;
	/**
	 * Sent as the Server header in alive notifications.
	 */
	private final static String SERVER = "UPnPTool 1.xx UPnP/1.0";

	/**
	 * SSDP NOTIFY formats for broadcast
	 * alive, byebye, update
	 */
	private static final String SSDP_ALIVE_FORMAT =
			"NOTIFY * HTTP/1.1\r\n" +
			"HOST:239.255.255.250:1900\r\n" +
			"Cache-Control:max-age=%d\r\n" +
			"Location:%s\r\n" +
			"Server:%s\r\n" +
			"NT:%s\r\n" +
			"USN:%s\r\n" +
			"NTS:ssdp:alive\r\n\r\n";

	/**
	 * Fills in NT then USN only. A byebye carries no Location or max-age.
	 */
	private static final String SSDP_BYEBYE_FORMAT = 
			"NOTIFY * HTTP/1.1\r\n" +
			"HOST:239.255.255.250:1900\r\n" +
			"NT:%s\r\n" +
			"USN:%s\r\n" +
			"NTS:ssdp:byebye\r\n\r\n";
	
	/**
	 * Fills in Location, NT and USN in that order.
	 */
	private static final String SSDP_UPDATE_FORMAT = 
			"NOTIFY * HTTP/1.1\r\n" +
			"HOST:239.255.255.250:1900\r\n" +
			"Location:%s\r\n" +
			"NT:%s\r\n" +
			"USN:%s\r\n" +
			"NTS:ssdp:alive\r\n\r\n";

	/**
	 * SSDP ST format for search replies
	 */
	private static final String SSDP_ST_FORMAT = 
			"HTTP/1.1 200 OK\r\n" +
			"Cache-Control:max-age=%d\r\n" +
			"Location:%s\r\n" +
			"Server:%s\r\n" +
			"ST:%s\r\n" +
			"USN:%s\r\n" + 
			"\r\n";
	
	private UPnPDevice device;
	private int port;
	private String rootDir;
	private HttpServer server;
	private Context context;
	

	public FakeDevice(Context context, String f) throws IOException
	{
		this.device = new UPnPDevice();
		// This fixed port is used both for the server and in the advertised Location URL, so the
		// two always agree.
		this.port = 8088;
		this.rootDir = "device";
		this.server = new HttpServer(
				new HttpServer.ServerHandler() {
					
					@Override
					public void onStop(HttpServer self) {
						try {
							String notificationType = "upnp:rootdevice";
							// For a uuid "1234" this gives "uuid:1234::upnp:rootdevice". It must
							// match the USN sent in onStart for the byebye to refer to the same
							// device.
							String usn = String.format("uuid:%s::%s", device.getUuid(), "upnp:rootdevice");
							
							sendNotifyByeBye(notificationType, usn);
						} catch (IOException e) {	
							logger.e(TAG, "", e);
						}					
					}
					
					@Override
					public void onStart(HttpServer self) {
						String loc = String.format("http://%s:%d%s", NetworkUtil.getIPAddress(true), port, path(f));
						
						
						try {		
							String notificationType = "upnp:rootdevice";
							String usn = String.format("uuid:%s::%s", device.getUuid(), "upnp:rootdevice");
					
							// Advertises for 120 seconds. The alive message is sent once, when the
							// server starts.
							sendNotifyAlive(120, loc, notificationType, usn);
						} catch (IOException e) {
							logger.e(TAG, "", e);
						}					
					}

				});
				
		// Built here but only given to the server in start().
		this.handler = 
			new HttpServer.HttpRequestHandler() {
				
				@Override
				public void onRequest(HttpServer.HttpRequest request, HttpServer.HttpResponse response)
						throws IOException {
					
					String uri = request.getUri();
					logger.d(TAG, "URI: %s", uri);
					InputStream in = null;
					
					// The request URI maps straight to an asset: /desc.xml becomes
					// device/desc.xml. Any open or read failure is answered with a 404.
					try {	
						
						// handle file
						try {
							in = context.getAssets().open(rootDir + path(uri));
							// Reads the whole asset as text and converts it back to bytes with the
							// platform's default charset before sending.
							byte[] content = IOUtil.dumpInputStream(in, -1).getBytes();
							in.close();
							
							response.sendResponse(request.getProtocol(), 200, "OK",
									null, content);
						} catch (IOException e) {
							logger.e(TAG, "", e);					
							response.sendResponse(request.getProtocol(), 404, "Not found",
									null, null);
						}
						
					} finally {
						if ( in != null )
						{
							try {
								in.close();
							} catch (IOException e) {
								logger.e(TAG, "", e);
							}
						}
					}
				}
				
				@Override
				public void onError(Socket client, int error) throws IOException {
				}
			}; 
		// The anonymous handlers above use the constructor parameters context and f directly,
		// which shadow the fields, so this assignment's order does not affect them.
		this.context = context;
		
		// A missing or unreadable description makes the constructor throw. Failures in the SCPD
		// loop below are only logged.
		InputStream in = context.getAssets().open(rootDir + path(f));
		String content = IOUtil.dumpInputStream(in, -1);
		in.close();
		device.updateDeviceDescription(new XmlDocument(content));
		List<UPnPService> services = new ArrayList<UPnPService>();
		// Services are available only after updateDeviceDescription has parsed the description, so
		// this has to come after it.
		device.getServicesRecursive(services);
		for ( UPnPService service: services ) {
			String scpdURL = service.getProperty("SCPDURL");
			// Services with no SCPDURL are skipped. A service whose SCPD fails to load keeps the
			// data from the description alone, and loading continues with the next service.
			if ( scpdURL != null ) {
				try {
					in = this.context.getAssets().open(rootDir + path(scpdURL ));
					content = IOUtil.dumpInputStream(in, -1);
					in.close();
					
					service.updateServiceScpd(new XmlDocument(content));
				}
				catch ( IOException e ) {
					logger.e(TAG, "", e);
				}
			}
		}

		
	}
	
	private void sendNotifyAlive(int maxAge, String loc,
			String notificationType, String usn) throws IOException {
		sendSSDPBroadcast(
				String.format(SSDP_ALIVE_FORMAT, 
						maxAge, loc, SERVER, notificationType, usn)
						.getBytes());
	}	
	
	private void sendNotifyByeBye(String notificationType, String usn) throws IOException 
	{
		sendSSDPBroadcast(
				String.format(SSDP_BYEBYE_FORMAT, 
						notificationType, usn)
						.getBytes());
	}
	
	private void sendSSDPBroadcast(final byte[] ssdp) throws IOException 
	{
		DatagramSocket udpChannel = null;

		try {
			// Opens a new socket for each datagram and always closes it in the finally block, even
			// when send throws.
			udpChannel = new DatagramSocket();
			DatagramPacket respPkt = 
					new DatagramPacket(ssdp, ssdp.length, 
					UPnPConstants.getBroadcastAddress());
			udpChannel.send(respPkt);
		} finally {
			if (udpChannel != null) {
				udpChannel.close();
				udpChannel = null;
			}
		}
		
	}
	
	/**
	 * Adds a leading slash when it is missing, so "desc.xml" becomes "/desc.xml" and "/desc.xml"
	 * stays as it is. This lets it be appended to rootDir and to the host and port.
	 */
	private String path(String uri)
	{
		if ( ! uri.startsWith("/") )
		{
			uri = "/" + uri;
		}
		
		return uri;
	}
	
	public boolean start()
	{
		// Serves with the request handler built in the constructor. The alive notification comes
		// from the ServerHandler's onStart.
		return this.server.start(port, 
				handler);
	}

	private HttpServer.HttpRequestHandler handler;

	public boolean isWorking() {
		return server.isWorking();
	}

	public void stop() {
		// Stopping the server leads to the byebye notification sent from onStop.
		server.stop();
	}
}
