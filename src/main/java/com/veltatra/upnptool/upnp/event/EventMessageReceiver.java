/*
 * Receives HTTP requests on a local server and routes each one by its exact request URI to a
 * Callback registered for a UPnPService. A caller registers a service with assignCallback and uses
 * the returned "/{uuid}/{serviceType}" path as its event callback. When a request hits that path,
 * the request handler answers 200 at once, then builds an EventMessage from the headers and body
 * and hands it to the EventingListener. Unknown paths get a 404 and nothing is delivered. The
 * callback map is shared between the registering threads and the server's request threads, so
 * every access locks on the map itself.
 */
package com.veltatra.upnptool.upnp.event;

import android.os.SystemClock;

import com.tj.base.Base;
import com.tj.base.common.http.HttpDecoder;
import com.tj.base.common.http.HttpHeader;
import com.tj.base.common.http.HttpServer;
import com.tj.base.common.io.IOUtil;
import com.tj.base.log.Logger;
import com.veltatra.upnptool.upnp.UPnPService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class EventMessageReceiver implements HttpServer.ServerHandler, HttpServer.HttpRequestHandler{
	
	private final static String TAG = "EventMessageReceiver";
	private static Logger logger = Base.logger;
	
	public class EventMessage
	{
		public UPnPService service;
		public SocketAddress clientAddr;
		public HttpHeader header;
		public String content;
		public long timestamp;
		
		/**
		 * Gives the time in milliseconds relative to a base from the same uptime clock: a
		 * timestamp of 5000 with base 2000 gives 3000.
		 */
		public long getTimestamp(long base)
		{
			return timestamp - base;
		}
	}
	
	public interface EventingListener
	{
		public void onEvent(EventMessage msg);
	}
	
	private HttpServer server;
	private int port;
	private EventingListener eventingListener;
	
	
	public EventingListener getEventingListener() {
		return eventingListener;
	}

	public void setEventingListener(EventingListener eventingListener) {
		this.eventingListener = eventingListener;
	}

	public EventMessageReceiver(EventingListener listener) {
		this.server = new HttpServer(this);
		
		// Created here rather than at the declaration. A LinkedHashMap keeps the callbacks in the
		// order they were assigned.
		this.callbackList = new LinkedHashMap<String, EventMessageReceiver.Callback>();
		
		this.eventingListener = listener;
	}
	
	/**
	 * Start the server
	 */
	public boolean start(int port)
	{
		// Passes this object as the request handler. The port field is recorded only when the
		// server actually started.
		if (!server.start(port, this)) {
			return false;
		}
		this.port = port;
		return true;
	}
	
	/**
	 * Stop the server
	 */
	public void stop()
	{
		server.stop();
	}
	
	/**
	 * Check the server is working or not
	 */
	public boolean isWorking()
	{
		return server.isWorking();
	}
	
	/**
	 * Get the working port
	 */
	public int getPort()
	{
		// Reads the port from the server, not from the field saved in start().
		return server.getPort();
	}

	/**
	 * Make the callback URI of a service: /{uuid}/{serviceType}
	 */
	private String makeUri(UPnPService service)
	{
		String uri;
		String uuid = service.getDevice().getUuid();
		String serviceType = service.getProperty("serviceType");
		
		try {
			// URL-encoding keeps each part in a single path segment. A uuid "abc" with serviceType
			// "urn:x:1" becomes "/abc/urn%3Ax%3A1". onRequest matches incoming URIs against this
			// exact string.
			uri = String.format("/%s/%s", URLEncoder.encode(uuid, "utf8"), URLEncoder.encode(serviceType, "utf8"));
		} catch (UnsupportedEncodingException e) {
			logger.e(TAG, "unsupported encoding", e);
			// The fallback uses the raw, unencoded values, so such a URI can contain extra slashes
			// or colons.
			uri = String.format("/%s/%s", uuid, serviceType);
		}
		
		return uri;
	}
	
	/**
	 * callback list keyed by URI (synchronized on itself)
	 */
	private Map<String, Callback> callbackList;
	
	// Callback
	public class Callback 
	{
		private String uri;
		private UPnPService service;
		/**
		 * Holds a subscription id. It is only set through setSid, never inside this class.
		 */
		private String sid;
		
		public Callback(String uri, UPnPService service) {
			this.uri = uri;
			this.service = service;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public UPnPService getService() {
			return service;
		}

		public void setService(UPnPService service) {
			this.service = service;
		}

		public String getSid() {
			return sid;
		}

		public void setSid(String sid) {
			this.sid = sid;
		}
	}
	
	public String assignCallback(UPnPService service)
	{
		// Returns the URI even when it is already taken. A duplicate keeps the first Callback and
		// its service, and the new service object is not stored.
		String uri = makeUri(service);
		
		synchronized ( callbackList ) {
			if ( ! callbackList.containsKey( uri ) ) 
			{
				logger.d(TAG, "callback assigned: {%s}", uri);
				callbackList.put(uri, new Callback(uri, service));
			} else {
				logger.d(TAG, "callback is not assigned[already exists]: {%s}", uri);
			}
			return uri;
		}		
	}

	public void removeCallback(UPnPService service)
	{
		// Rebuilds the key from the same uuid and serviceType, so any service object with equal
		// values removes the entry.
		String uri = makeUri(service);
		
		synchronized ( callbackList ) {
			if ( callbackList.containsKey(uri) ) {
				logger.d(TAG, "callback removed: {%s}", uri);
				callbackList.remove(uri);
			} else {
				logger.d(TAG, "callback is not removed[not assigned]: {%s}", uri);
			}

		}
	}
	
	public Callback getCallback(String uri)
	{
		synchronized ( callbackList ) {
			return callbackList.get(uri);
		}
	}
	
	public Callback getCallback(UPnPService service)
	{
		String uri = makeUri(service);
		
		synchronized ( callbackList ) {
			return callbackList.get(uri);
		}
	}

	@Override
	public void onError(Socket socket, int error)
			throws IOException {
	}

	@Override
	public void onRequest(HttpServer.HttpRequest request, HttpServer.HttpResponse response) 
			throws IOException 
	{
		String uri = request.getUri();
		// An exact, case-sensitive lookup. Any difference from the key built in makeUri, such as
		// another encoding, ends in the 404 branch.
		Callback callback = getCallback(uri);
	
		if ( callback == null ) 
		{
			logger.e(TAG, "404 : {%s}", uri);
			response.sendResponse(request.getProtocol(), 404, "Not found", null, null);
			return;
		} 
		else 
		{
			logger.d(TAG, "Handle URI: {%s}", uri);
			// send response first
			response.sendResponse(request.getProtocol(), 200, "OK", null, null);

			if ( eventingListener != null )
			{
				// parse request
				EventMessage msg = new EventMessage();
				// Stamped with uptime milliseconds when the request is handled, for use with
				// EventMessage.getTimestamp(base).
				msg.timestamp = SystemClock.uptimeMillis();
				msg.clientAddr = request.getRemoteSocketAddress();
				msg.service = callback.getService();
				msg.header = request.getHttpHeader();
				// Reads the body with the length from Content-Length. A chunked body is read as
				// raw text first and only then decoded below.
				msg.content = 
						IOUtil.dumpInputStream(
								request.getInputStream(), 
								request.getHttpHeader().getContentLength());
				if ( request.getHttpHeader().isChunked() )
				{
					msg.content = HttpDecoder.decodeChunked(msg.content); 
				}
				
				// call listener
				eventingListener.onEvent(msg);
			}
		}	
	}


	@Override
	public void onStart(HttpServer server) {		
	}


	@Override
	public void onStop(HttpServer server) {	
	}
}
