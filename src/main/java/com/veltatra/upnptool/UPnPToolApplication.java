/*
 * On process start, points Base.logger at Global.logger and builds the HTTP user agent from the
 * API level and the app version.
 */
package com.veltatra.upnptool;

import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.tj.base.Base;
import com.tj.base.common.AppUtil;
import com.tj.base.common.http.HttpUrl;

public class UPnPToolApplication extends MultiDexApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		Base.logger = Global.logger;

		String version = AppUtil.getAppVersion(this) ;
		// For example, API level 30 with version "2.0" gives "Android/30 UPnP/1.1 UPnPTool/2.0".
		HttpUrl.USER_AGENT = String.format(
				"Android/%d UPnP/1.1 UPnPTool/%s",
				Build.VERSION.SDK_INT, version) ;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
	}
}
