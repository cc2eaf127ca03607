/*
 * Runs a worker thread that takes Msg objects from a queue and passes each one, on this thread, to
 * every registered MessageHandler. Any thread may queue work through sendRequest or
 * sendEmptyRequest, using Msg instances from obtainMessage. The loop polls every 10 ms when idle
 * and ends on quit, on an interrupt, or when any exception escapes a handler.
 */
package com.tj.base.common;

import com.tj.base.Base;
import com.tj.base.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagingThread extends Thread {
	private static final String TAG = "MessagingThread";
	private static Logger logger = Base.logger;
	/**
	 * Unbounded, so add never blocks producers. Only run removes from it.
	 */
	private LinkedBlockingQueue<Msg> messageQueue = new LinkedBlockingQueue<Msg>();
	/**
	 * Pool of Msg objects that obtainMessage takes from before allocating.
	 */
	private LinkedBlockingQueue<Msg> messageCacheQueue = new LinkedBlockingQueue<Msg>();
	private List<MessageHandler> handlers = new ArrayList<MessagingThread.MessageHandler>();
	/**
	 * Set by quit and checked at the top of each loop pass.
	 */
	private boolean done;
	
	
	public MessagingThread() {
	}
	
	public void quit() {
		this.done = true;
		// This interrupts a sleep in progress. The InterruptedException lands in run's catch and
		// ends the thread.
		interrupt();
	}
	
	/**
	 * Messages are dispatched in FIFO order, one per loop pass.
	 */
	public void sendRequest(Msg msg) {
		messageQueue.add(msg);
	}
	
	public void sendEmptyRequest(int what) {
		sendRequest(obtainMessage(what, 0, 0));
	}
	
	public Msg obtainMessage(int what, int arg1, int arg2) {
		return obtainMessage(what, arg1, arg2, null);
	}
	
	public Msg obtainMessage(int what, int arg1, int arg2, Object obj) {
		// The lock makes the size check and remove atomic between concurrent callers.
		synchronized (messageCacheQueue) {
		if (messageCacheQueue.size() > 0) {
			Msg req = messageCacheQueue.remove();
			req.what = what;
			return req;
		}
		
		// Reached when the pool is empty.
		return new Msg(what, arg1, arg2, obj);
		}
	}
	
	public void registerMessgeHandler(MessageHandler handler) {
		synchronized (handlers) {
			this.handlers.add(handler);
		}
	}
	public void unregisterMessageHandler(MessageHandler handler) {
		synchronized (handlers) {
			this.handlers.remove(handler);
		}
	}
	
	
	@Override
	public void run() {
		try {
			for (;;) {
				if (Thread.interrupted())
					break;
				if (done)
					break;
				
				Msg req = null;
				// The size check avoids the exception remove throws on an empty queue. This is
				// safe because no other thread removes.
				if (messageQueue.size() > 0) {
					req = messageQueue.remove();
				}
				
				if (req != null) {
					// Handlers run on this thread while holding the list lock, so register and
					// unregister from other threads wait until dispatch finishes. A handler may
					// register or unregister itself: the loop walks a copy.
					synchronized (handlers) {
						for (MessageHandler handler : new ArrayList<MessageHandler>(handlers)) {
							handler.handleMessage(req);
						}
					}
				} else {
					// Polling delay: a new request waits up to about 10 ms before dispatch.
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			// An interrupt or a handler exception ends the whole loop, so the thread stops after
			// logging.
			logger.e(TAG, "", e);
		}
	}
	
	public interface MessageHandler {
		public void handleMessage(Msg msg);
	}
	
	/**
	 * Inner, not static, so each Msg belongs to a MessagingThread instance and is created through
	 * it.
	 */
	public class Msg {
		public int what;
		public int arg1;
		public int arg2;
		public Object obj;
		
		public Msg (int what) {
			this(what, 0, 0, null);
		}

		public Msg (int what, int arg1, int arg2, Object obj) {
			this.what = what;
			this.arg1 = arg1;
			this.arg2 = arg2;
			this.obj = obj;
		}

	}
}
