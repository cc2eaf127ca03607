/*
 * Keeps an in-memory, optionally bounded FIFO of UPnPLog entries and notifies a single handler as
 * each entry is added. The loge, logw, logi and logd methods all go through log, which builds the
 * entry with an uptime timestamp, drops the oldest entry when the limit is reached, appends the
 * new one and calls the handler. It does all of this while holding the queue's lock. getLogs and
 * clearLogs take the same lock, so readers see a consistent snapshot. Levels run from 0 (error) to
 * 3 (debug), and higher numbers mean more detail.
 */
package com.veltatra.upnptool.upnp.logging;

import android.os.SystemClock;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class UPnPLogging 
{
	public final static int LOG_LEVEL_ERROR = 0;
	public final static int LOG_LEVEL_WARNING = 1;
	public final static int LOG_LEVEL_INFO = 2;
	public final static int LOG_LEVEL_DEBUG = 3;
	
	public interface UPnPLogEventHandler
	{
		public void updated(UPnPLogging logging, UPnPLog log);
	}
	
	public static class UPnPLog
	{
		private UPnPLogging logging;
		/**
		 * Defaults to debug. Both constructors overwrite it with the level passed in.
		 */
		private int level = LOG_LEVEL_DEBUG;
		private long timestamp;
		private SocketAddress from;
		private String tag;
		private String subTag;
		private String message;
		private String description;
		
		public String getTag() {
			return tag;
		}
		
		public void setTag(String tag) {
			this.tag = tag;
		}
		
		public String getSubTag() {
			return subTag;
		}

		public void setSubTag(String subTag) {
			this.subTag = subTag;
		}
		
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public long getTimestamp() {
			return timestamp;
		}
		
		/**
		 * Gives the time relative to a start point on the same uptime clock: a timestamp of 12000
		 * with beginTime 10000 gives 2000.
		 */
		public long getTimestamp(long beginTime) {
			return timestamp - beginTime;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public SocketAddress getFrom() {
			return from;
		}

		public void setFrom(SocketAddress from) {
			this.from = from;
		}
		
		public UPnPLogging getLogging() {
			return logging;
		}

		public void setLogging(UPnPLogging logging) {
			this.logging = logging;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public UPnPLog(UPnPLogging logging, int level, long timestamp,
				SocketAddress from, String tag, String subTag,
				String message, String description) {
			super();
			this.logging = logging;
			this.level = level;
			this.timestamp = timestamp;
			this.tag = tag;
			this.subTag = subTag;
			this.from = from;
			this.message = message;
			this.description = description;
		}
		
		public UPnPLog(UPnPLogging logging, int level, SocketAddress from,
				String tag, String subTag, 
				String message, String description)
		{
			// Takes the timestamp from SystemClock.uptimeMillis(), which stops while the device
			// sleeps and restarts at boot.
			this(logging, level, SystemClock.uptimeMillis(), from, tag, subTag, message, description);
		}
		
		@Override
		public String toString()
		{
			// Replaces each CR or LF in the message with a space so that one entry prints on one
			// line.
			return String.format("UPnPLog[%d : %s - %s]", timestamp, from, message.replaceAll("[\r\n]", " "));
		}
	}
	
	/**
	 * A value of 0 or less means no limit, because the trim check in log only runs when max is
	 * greater than 0.
	 */
	private int max = 0;
	private UPnPLogEventHandler loggingEventHandler;
	private LinkedBlockingQueue<UPnPLog> queue = 
			new LinkedBlockingQueue<UPnPLog>();
	
	public UPnPLogging(int max)
	{
		this.max = max;
	}
	
	public void loge(SocketAddress from, String tag, String subTag, String message, String description)
	{
		log(LOG_LEVEL_ERROR, from, tag, subTag, message, description);
	}
	
	public void logw(SocketAddress from, String tag, String subTag, String message, String description)
	{
		log(LOG_LEVEL_WARNING, from, tag, subTag, message, description);
	}
	
	public void logi(SocketAddress from, String tag, String subTag, String message, String description)
	{
		log(LOG_LEVEL_INFO, from, tag, subTag, message, description);
	}
	
	
	public void logd(SocketAddress from, String tag, String subTag, String message, String description)
	{
		log(LOG_LEVEL_DEBUG, from, tag, subTag, message, description);
	}
	
	public void log(int level, SocketAddress from, String tag, String subTag, String message, String description)
	{	
		synchronized (queue) 
		{
			// Check max
			if ( max > 0 && queue.size() >= max )
			{
				queue.remove();
			}
			
			// Make a new log
			UPnPLog log = new UPnPLog(this, level, from, tag, subTag, message, description);
			
			queue.add(log);
			
			// Reads the field once into a local, so a concurrent setLoggingEventHandler(null)
			// between the check and the call is harmless.
			UPnPLogEventHandler loggingEventHandler = this.loggingEventHandler;
			if ( loggingEventHandler != null )
			{
				// Runs while the queue lock is held. Other threads calling log, getLogs or
				// clearLogs wait until the handler returns, and the handler sees the new entry
				// already queued.
				loggingEventHandler.updated(this, log);
			}			
		}
	}
	
	public void getLogs(List<UPnPLog> logs)
	{
		synchronized (queue) {
			// Appends to the caller's list without clearing it, oldest entry first.
			logs.addAll(queue);
		}
	}
	
	public void clearLogs()
	{
		synchronized (queue) {
			queue.clear();
		}
	}

	public UPnPLogEventHandler getLoggingEventHandler() {
		return loggingEventHandler;
	}

	public void setLoggingEventHandler(UPnPLogEventHandler loggingEventHandler) {
		this.loggingEventHandler = loggingEventHandler;
	}
}
