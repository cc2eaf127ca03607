/*
 * Wraps platform calls that changed between API levels: picking the View background setter by SDK
 * version, and copying text to the system clipboard.
 */
package com.veltatra.upnptool.common.compatibility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * Calls whose API changed between platform versions.
 */
public class Compatibility
{
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable)
	{
		// Before Jelly Bean only the deprecated setBackgroundDrawable exists, hence the warning
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			view.setBackground(drawable);
		}
		else
		{
			view.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Puts the text on the clipboard as plain text.
	 */
	public static void clipText(Context context, String text)
	{
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text serves as both the clip's label and its content.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}
