package com.tj.base.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tj.base.Base;

public class AppUtil {
	private static final String TAG = "AppUtil";

	/**
	 * The versionName of this app's manifest, or null when the package cannot be read.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Base.logger.e(TAG, "", e);
			return null;
		}
	}
}
