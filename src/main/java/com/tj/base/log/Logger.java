/*
 * Defines a logging contract with verbose, debug, info, warning and error calls taking a tag, a
 * format string and arguments, plus an error overload that takes a Throwable.
 */
package com.tj.base.log;

public abstract class Logger
{

	public abstract void v(String tag, String fmt, Object... args);

	public abstract void d(String tag, String fmt, Object... args);

	public abstract void i(String tag, String fmt, Object... args);

	public abstract void w(String tag, String fmt, Object... args);

	public abstract void e(String tag, String fmt, Object... args);

	public abstract void e(String tag, String msg, Throwable tr);

}
