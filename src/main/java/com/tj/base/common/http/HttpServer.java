/*
 * Runs a minimal HTTP server: start() launches a ServerThread that binds a ServerSocket, calls the
 * ServerHandler's onStart, then accepts connections in a loop and gives each one its own
 * ClientHandlerThread. Each client thread reads the request header from the socket, wraps the
 * socket in an HttpRequest/HttpResponse pair and passes both to the HttpRequestHandler, then
 * closes the socket and takes itself off the server thread's shared list. stop() closes the
 * listening socket, which ends the accept loop; the server thread then quits every client thread
 * still in the list and calls onStop.
 */
package com.tj.base.common.http;

import com.tj.base.Base;
import com.tj.base.common.ThreadUtil;
import com.tj.base.common.text.StringMap;
import com.tj.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpServer{

	private static final String TAG = "HttpServer";

	/**
	 * onStart runs on the server thread right after the bind succeeds; onStop runs in that
	 * thread's finally block, so it also fires when the bind or accept loop fails.
	 */
	public static interface ServerHandler{
		public void onStart(HttpServer server);

		public void onStop(HttpServer server);
	}

	/**
	 * onRequest runs once per connection on that connection's own thread; onError is called with
	 * 500 when a connection is refused because too many handlers are active.
	 */
	public static interface HttpRequestHandler{
		public void onRequest(HttpRequest request, HttpResponse response)
			throws IOException;
		public void onError(Socket client, int errorCode) throws IOException;
	}

	/**
	 * Abstract with no abstract methods, so the server builds it as an empty anonymous subclass;
	 * method, URI and protocol are read from the first, second and third parts of the parsed
	 * header line.
	 */
	public static abstract class HttpRequest {
		private Socket client;
		private HttpHeader httpHeader;

		public HttpRequest(Socket client, String str) throws HttpParseException{
			httpHeader = new HttpHeader();

			this.client = client;
			httpHeader.parse(str);
		}

		public Map<String, String[]> getHeaderFileds(){
			return httpHeader.getFields();
		}

		public OutputStream getOutputStream() throws IOException{
			return client.getOutputStream();
		}

		public InputStream getInputStream() throws IOException{
			return client.getInputStream();
		}

		public String getMethod(){
			return httpHeader.getFirstPart();
		}

		public String getUri(){
			return httpHeader.getSecondPart();
		}

		public String getProtocol(){
			return httpHeader.getThirdPart();
		}

		public HttpHeader getHttpHeader(){
			return httpHeader;
		}
		
		public SocketAddress getRemoteSocketAddress(){
			return client.getRemoteSocketAddress();
		}
	}

	public static abstract class HttpResponse {
		private Socket client;

		public HttpResponse(Socket client){
			this.client = client;
		}

		public OutputStream getOutputStream() throws IOException{
			return client.getOutputStream();
		}

		/**
		 * The packet holds only the status line, the given headers and the content, so a
		 * Content-Length header is sent only if the caller puts one in headers.
		 */
		public void sendResponse(String version, int status, String statusMsg,
				StringMap headers, byte[] content) throws IOException{
			byte[] packet = HttpUrl.generateResponsePacket(version, status, statusMsg, headers, content);
			client.getOutputStream().write(packet);
		}
	}

	private class ClientHandlerThread extends Thread{
		private boolean done;
		private ServerThread serverThread;
		private Socket client;
		private HttpRequestHandler handler;

		public ClientHandlerThread(ServerThread serverThread, Socket client, HttpRequestHandler handler) {
			this.serverThread = serverThread;
			this.client = client;
			this.handler = handler;
		}

		/**
		 * Closing the socket is what unblocks a thread stuck in read(), since interrupt() does not
		 * wake a blocking socket read.
		 */
		public void quit(){
			done = true;
			if(client != null){
				try{
					client.close();
				}
				catch(IOException e){
					logger.e(TAG, "", e);
				}
			}
			interrupt();
		}

		@Override
		public void run() {
			try{
				InputStream is = client.getInputStream();
				int ch;
				HttpHeaderBuffer buffer = new HttpHeaderBuffer();

				// The stream is read one byte at a time so nothing past the header is consumed;
				// the loop also stops at end of stream or after quit().
				while((ch = is.read()) >= 0
						&& !done
						&& !Thread.interrupted()){
					buffer.fillIfNeed((char)ch);
					if(buffer.isBufferComplete()){
						break;
					}
				}
				
				// Built from whatever the buffer holds, even when the loop ended before the header
				// was complete.
				HttpRequest request = new HttpRequest(client, buffer.toString()) {
				};
				HttpResponse response = new HttpResponse(client){
				};

				handler.onRequest(request, response);

				is.close();
			}
			catch(Exception e){
				logger.e(TAG, "", e);
			}
			finally{
				try{
					if(client != null){
						client.close();
					}
				}
				catch(IOException e){
					logger.e(TAG, "", e);
				}

				// Runs for every outcome, so a finished or failed connection always stops counting
				// toward MAX_CLIENT.
				serverThread.removeClientHandlerThread(this);
			}
		}
	}

	private class ServerThread extends Thread{
		private boolean done;
		private ServerSocket socket;
		private HttpServer server;
		private ServerHandler serverHandler;
		private HttpRequestHandler handler;
		private List<ClientHandlerThread> list = new ArrayList<ClientHandlerThread>();
		private int port;

		public ServerThread(HttpServer server, int port,
				ServerHandler serverHandler, HttpRequestHandler handler){
			this.server = server;
			this.port = port;
			this.serverHandler = serverHandler;
			this.handler = handler;
		}

		/**
		 * Closing the ServerSocket makes the blocked accept() throw, which ends the loop through
		 * the catch and finally blocks in run().
		 */
		public void quit(){
			done = true;
			if(socket != null){
				try{
					socket.close();
				}
				catch(IOException e){
					logger.e(TAG, "", e);
				}
			}
			interrupt();
			logger.d(TAG, "trying to quit");
		}
		
		/**
		 * Returns 0 until the socket is made and -1 until it is bound; with port 0 the system picks
		 * a free port and this reports it.
		 */
		public int getPort(){
			if(socket == null){
				return 0;
			}
			else{
				return socket.getLocalPort();
			}
		}

		@Override
		public void run() {
			super.run();

			try{
				socket = new ServerSocket();
				// Set before bind so a restart on the same port is not refused while the old
				// socket's address is still held by the system.
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(port));

				if(serverHandler != null){
					serverHandler.onStart(server);
				}

				logger.d(TAG, "starting : %d", port);

				while(!done && !Thread.interrupted()){
					Socket client = socket.accept();
					logger.d(TAG, "Accept:%s", client);
					if(client == null){
						continue;
					}
					else{
						synchronized (list) {
							// The check is size greater than MAX_CLIENT, so with 200 a connection
							// is refused only once 201 handlers are already registered.
							if(list.size() > MAX_CLIENT){
								try{
									handler.onError(client, 500);
								}
								catch(IOException e){
									logger.e(TAG, "", e);
								}
								client.close();
							}
							else{
								ClientHandlerThread cht = new ClientHandlerThread(this, client, handler);
								list.add(cht);
								cht.start();
							}
						}
					}
				}
			}
			catch(Exception e){
				logger.e(TAG, "", e);
			}
			finally{
				// Handler threads that finish meanwhile block in removeClientHandlerThread until
				// this loop releases the lock, so the list is not changed while it is iterated.
				synchronized (list) {
					for (ClientHandlerThread clientHandlerThread : list) {
						clientHandlerThread.quit();
					}
				}
				
				if(socket != null){
					try{
						socket.close();
					}
					catch(IOException e){
						logger.e(TAG, "", e);
					}
				}

				if(serverHandler != null){
					serverHandler.onStop(server);
				}

				logger.d(TAG, "stopped");
			}
		}

		public void removeClientHandlerThread(ClientHandlerThread cht){
			synchronized (list) {
				list.remove(cht);
			}
		}
	}

	private static Logger logger = Base.logger;

	private ServerHandler serverHandler;

	private ServerThread serverThread;

	private int MAX_CLIENT = 200;

	public HttpServer(ServerHandler serverHandler){
		this.serverHandler = serverHandler;
	}

	/**
	 * Returns true once the thread is started, before the port is bound; a bind failure shows up
	 * only in the log and through onStop.
	 */
	public boolean start(int port, HttpRequestHandler handler){
		if(ThreadUtil.isAlive(serverThread)){
			return false;
		}
		else{
			serverThread = new ServerThread(this, port, serverHandler, handler);
			serverThread.start();

			return true;
		}
	}

	public boolean isWorking(){
		return ThreadUtil.isAlive(serverThread);
	}

	public void stop(){
		if(ThreadUtil.isAlive(serverThread)){
			serverThread.quit();
		}
	}
	
	/**
	 * -1 whenever the server thread is not alive, otherwise whatever ServerThread.getPort reports.
	 */
	public int getPort(){
		if(!ThreadUtil.isAlive(serverThread)){
			return -1;
		}
		else{
			return serverThread.getPort();
		}
	}
}
