/*
 * Downloads an image with HTTP GET and decodes it into a Bitmap using the caller's options,
 * returning null on a non-200 status or an I/O failure.
 */
package com.veltatra.upnptool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tj.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebImageLoader
{
	private static final String TAG = "WebImageLoader";
	private static Logger logger	= Global.logger;

	public static Bitmap loadBitmap(String url, BitmapFactory.Options options)
	{
		InputStream is = null;
		
		try
		{
			URL myUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();

			// A non-200 response returns before the body stream is opened.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				return null;
			}
			
			is = conn.getInputStream();

			return BitmapFactory.decodeStream(is, null, options) ;
		}
		catch (IOException e)
		{
			// Malformed URLs and connection or read errors end up here and are logged with an
			// empty message, and the method then returns null.
			logger.e(TAG, "", e);
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					logger.e(TAG, "", e);
				}
			}
		}
		
		return null;
	}
}
