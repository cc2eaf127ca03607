package com.veltatra.upnptool.ui;

import android.widget.TextView;

/**
 * Sets the text of a view when run; post it to the view to set the text on the UI thread.
 */
public class SetTextRunnable extends ContextualRunnable<TextView>
{
	private CharSequence text;

	public SetTextRunnable(TextView textView, CharSequence text)
	{
		super(textView);
		this.text = text;
	}

	@Override
	public void run()
	{
		getContext().setText(text);
	}
}
