/*
 * Holds process-wide state: the uptime in milliseconds captured when this class loads, used as the
 * base for log and event timestamps, and a Logger that formats messages and forwards them to
 * android.util.Log.
 */
package com.veltatra.upnptool;

import android.os.SystemClock;
import android.util.Log;

import com.tj.base.log.Logger;

public class Global
{
	public static long startTimestamp = SystemClock.uptimeMillis();
	
	public final static Logger logger	= new Logger()
	{
		@Override
		public void v(String tag, String fmt, Object... args)
		{
			// Every formatting call runs String.format even with no arguments, so a literal
			// percent sign in fmt must be written as %% or formatting throws.
			Log.v(tag, String.format(fmt, args)) ;
		}

		@Override
		public void d(String tag, String fmt, Object... args)
		{
			Log.d(tag, String.format(fmt, args));
		}

		@Override
		public void i(String tag, String fmt, Object... args)
		{
			Log.i(tag, String.format(fmt, args));
		}

		@Override
		public void w(String tag, String fmt, Object... args)
		{
			Log.w(tag, String.format(fmt, args));
		}

		@Override
		public void e(String tag, String fmt, Object... args)
		{
			Log.e(tag, String.format(fmt, args));
		}

		@Override
		public void e(String tag, String msg, Throwable tr)
		{
			Log.e(tag, msg, tr);
		}
	};
}
