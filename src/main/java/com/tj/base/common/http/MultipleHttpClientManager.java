/*
 * Sends raw HTTP request packets to many targets, with at most threadCount requests running at
 * once. request() puts each job on a waiting queue; the WorkerThread polls every 10 ms and starts
 * a RequestThread for a job only when it can take an entry from the free queue, which the
 * constructor fills with threadCount placeholder entries. Each RequestThread connects, writes the
 * packet, reads and parses the response, reports through the job's HttpResponseHandler, and then
 * puts one entry back on the free queue, keeping the total at threadCount. startWork()/stopWork()
 * control only the worker; release() also quits the running request threads.
 */
package com.tj.base.common.http;

import com.tj.base.Base;
import com.tj.base.common.ThreadUtil;
import com.tj.base.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MultipleHttpClientManager {
	private static final String TAG = "MultipleHttpClientManager";

	/**
	 * For each request that is started, the handler gets either onResponse or onError and then
	 * onRelease, all on that request's thread.
	 */
	public static abstract class HttpResponseHandler<T>{
		private T context;
		private HttpResponseHandler<?> nestedHandler;
		
		public HttpResponseHandler(T context) {
			this.context = context;
		}

		public T getContext() {
			return context;
		}
		
		public void wrap(HttpResponseHandler<?> hrh){
			nestedHandler = hrh;
		}
		
		/**
		 * Forwards a response; callNestedErrorHandler forwards an error. Release is not passed to
		 * the wrapped handler.
		 */
		public void callNestedHandler(SocketAddress remoteInfo, HttpHeader header, String content){
			if(nestedHandler != null){
				nestedHandler.onResponse(remoteInfo, header, content);
			}
		}
		
		public void callNestedErrorHandler(SocketAddress remoteInfo, Throwable e){
			if(nestedHandler != null){
				nestedHandler.onError(remoteInfo, e);
			}
		}
		
		public abstract void onResponse(SocketAddress remoteInfo, HttpHeader header,
				String content);
		
		public abstract void onError(SocketAddress remoteInfo, Throwable e);

		public abstract void onRelease();
	}
	
	/**
	 * Also serves, with all fields null, as a placeholder slot in the free queue; only the number
	 * of entries there matters.
	 */
	private class RequestHandler{
		public SocketAddress target;
		public byte[] packet;
		public HttpResponseHandler<?> responseHandler;

		public RequestHandler() {
		}
		
		public RequestHandler(SocketAddress target, byte[] packet,
				HttpResponseHandler<?> responseHandler) {
			super();
			this.target = target;
			this.packet = packet;
			this.responseHandler = responseHandler;
		}
	}
	
	/**
	 * One request's lifetime: connect, send, read until the response is complete, report, then
	 * give a slot back.
	 */
	private class RequestThread extends Thread{
		private boolean done;
		private int connectionTimeout;
		private int soTimeout;
		private Socket socket;
		private RequestHandler handler;
		
		public RequestThread(RequestHandler handler, int connectionTimeout, int soTimeout){
			this.handler = handler;
			this.connectionTimeout = connectionTimeout;
			this.soTimeout = soTimeout;
		}
		
		public void quit(){
			done = true;
			interrupt();
			
			if(socket != null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void run() {
			try{
				socket = new Socket();
				
				// Both values are in milliseconds and 0 means no limit, following java.net.Socket;
				// a read timeout throws and ends in onError.
				socket.setSoTimeout(soTimeout);
				socket.connect(handler.target, connectionTimeout);
				
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				
				os.write(handler.packet);

				HttpHeader header = new HttpHeader();
				int ch;
				HttpHeaderBuffer buffer = new HttpHeaderBuffer();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				while(!done
						&& !Thread.interrupted()
						&& (ch = is.read()) >= 0){
					// Bytes that the header buffer does not take are body bytes; the header is
					// parsed on the first one.
					if(!buffer.fillIfNeed((char)ch)){
						outputStream.write((byte)ch);
						
						if(!header.isParsed()){
							header.parse(buffer.toString());
						}
						
						// check content length, if content-length != 0, then read content bytes
						int contentLength = header.getContentLength();
						
						// With a positive Content-Length the read stops once that many body bytes
						// are held, e.g. after 120 bytes for "Content-Length: 120"; otherwise, as
						// for a chunked body, it runs until the stream ends or a timeout.
						if(contentLength > 0){
							if(outputStream.size() >= contentLength){
								break;
							}
						}
					}
					else{
						if(buffer.isBufferComplete()){
							if(!header.isParsed()){
								header.parse(buffer.toString());
							}
							
							// A complete header with Content-Length 0 means there is no body, so
							// reading stops without waiting for the peer to close.
							if(header.getContentLength() == 0){
								break;
							}
						}
					}
				}
				
				try{
					// The whole body is decoded as UTF-8 before any chunked decoding, so the chunk
					// sizes are read from the decoded string.
					String content = new String(outputStream.toByteArray(), "UTF-8");
					
					if(header.isChunked()){
						content = HttpDecoder.decodeChunked(content);
					}
					
					handler.responseHandler.onResponse(socket.getRemoteSocketAddress(), new HttpHeader(header), content);
				}
				catch(HttpParseException e){
					logger.e(TAG, "", e);
					
					// Rethrown so the outer catch also reports it to the handler through onError.
					throw e;
				}
			}
			catch(Exception e){
				logger.e(TAG, String.format("target:{%s}/packet:{%s}", handler.target, new String(handler.packet)), 
						e);
				
				// getRemoteSocketAddress() returns null when the connect never succeeded, so
				// onError can receive a null address.
				handler.responseHandler.onError(socket.getRemoteSocketAddress(), e);
			}
			finally{
				handler.responseHandler.onRelease();
				// The request's own entry goes back as the free slot, so the free queue size is
				// restored whatever the outcome.
				freeRequestQueue.add(handler);
				
				if(socket != null){
					try{
						socket.close();
					}
					catch(IOException e){
						logger.e(TAG, "", e);
					}
				}

				removeRequestThread(this);
			}
		}
	}
	
	private class WorkerThread extends Thread{
		private boolean done;
		
		public void quit(){
			done = true;
			interrupt();
		}
		
		@Override
		public void run() {
			try{
				// Checked between jobs only; quit() also interrupts the sleep, which ends the loop
				// through the InterruptedException catch.
				while(!done && !Thread.interrupted()){
					RequestHandler handler = null;
					
					synchronized (waitingRequestQueue) {
						// A request waits for one of threadCount free slots; its thread gives it back.
						if(waitingRequestQueue.size() > 0 && freeRequestQueue.poll() != null){
							handler = waitingRequestQueue.remove();
						}
					}
					
					if(handler != null){
						// The timeouts are read here, so setters affect only requests started
						// afterwards.
						RequestThread thread = new RequestThread(handler, connectionTimeout, soTimeout);
						
						addRequestThread(thread);
						
						thread.start();
					}
					else{
						Thread.sleep(10);
					}
				}
			}
			catch(InterruptedException e){
				logger.e(TAG, "", e);
			}
		}
	}

	private static Logger logger = Base.logger;
	
	private LinkedBlockingQueue<RequestHandler> waitingRequestQueue = new LinkedBlockingQueue<MultipleHttpClientManager.RequestHandler>();
	private LinkedBlockingQueue<RequestHandler> freeRequestQueue = new LinkedBlockingQueue<MultipleHttpClientManager.RequestHandler>();
	private List<RequestThread> threads = new ArrayList<RequestThread>();
	
	private int connectionTimeout, soTimeout;
	private WorkerThread workerThread;
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
	
	/**
	 * Example: with threadCount 2 and three queued requests, two start at once and the third waits
	 * until one of them finishes; with 0 nothing ever starts.
	 */
	public MultipleHttpClientManager(int threadCount, int connectionTimeout, int soTimeout){
		for(int i = 0 ; i < threadCount ; i++){
			freeRequestQueue.add(new RequestHandler());
		}
		
		this.connectionTimeout = connectionTimeout;
		this.soTimeout = soTimeout;
	}
	
	/**
	 * Returns the number of waiting requests including this one, e.g. 3 when two were already
	 * queued.
	 */
	public int request(SocketAddress target, byte[] packet, HttpResponseHandler<?> responseHandler){
		synchronized (waitingRequestQueue) {
			RequestHandler handler = new RequestHandler(target, packet,responseHandler);
			waitingRequestQueue.add(handler);
			
			return waitingRequestQueue.size();
		}
	}
	
	/**
	 * Drops only requests that have not started; their handlers get no callback at all, not even
	 * onRelease.
	 */
	public void clearRequest(){
		synchronized (waitingRequestQueue) {
			waitingRequestQueue.clear();
		}
	}
	
	public void startWork(){
		if(!ThreadUtil.isAlive(workerThread)){
			workerThread = new WorkerThread();
			
			workerThread.start();
		}
	}
	
	/**
	 * Running request threads carry on and queued requests stay queued, so a later startWork()
	 * picks them up again.
	 */
	public void stopWork(){
		if(ThreadUtil.isAlive(workerThread)){
			workerThread.quit();
		}
	}
	
	public boolean isWorking(){
		return ThreadUtil.isAlive(workerThread);
	}
	
	public void addRequestThread(RequestThread thread){
		synchronized (threads) {
			threads.add(thread);
		}
	}
	
	public void removeRequestThread(RequestThread thread){
		synchronized (threads) {
			threads.remove(thread);
		}
	}
	
	/**
	 * Request threads that finish meanwhile wait in removeRequestThread until this loop releases
	 * the lock.
	 */
	public void release(){
		stopWork();
		
		synchronized (threads) {
			for (RequestThread requestThread : threads) {
				requestThread.quit();
			}
		}
	}
}
