package com.veltatra.upnptool.adview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.veltatra.upnptool.ui.SizeUtils;

/**
 * Stand-in for the ad service, which is not part of this build: it shows a plain placeholder
 * panel where the ad would be and loads nothing.
 */
public class AdComp
{
	public static final boolean SUPPORT_ADS = true;

	private TextView adView;

	public void init(Activity activity)
	{
		adView = new TextView(activity);
		adView.setText("Ad");
		adView.setGravity(Gravity.CENTER);
		adView.setTextColor(Color.WHITE);
		adView.setBackgroundColor(Color.GRAY);
		adView.setMinHeight((int) SizeUtils.getDip(activity, 50));
	}

	public View getAdView()
	{
		return adView;
	}

	public void load()
	{
	}

	public void destroy()
	{
	}
}
