package com.veltatra.upnptool.ui;

/**
 * A Runnable that carries the object it works on, so a posted task need not capture it.
 */
public abstract class ContextualRunnable<T> implements Runnable
{
	private T context;

	public ContextualRunnable(T context)
	{
		this.context = context;
	}

	public T getContext()
	{
		return context;
	}
}
