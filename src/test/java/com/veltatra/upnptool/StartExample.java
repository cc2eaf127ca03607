package com.veltatra.upnptool;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInDevice;

/**
 * The start command of the README: does the host's part and no more. It starts the stand-in
 * device (stubs/), then UPnPToolApplication and DeviceListActivity under Robolectric as the
 * launcher would, lets the app run a few seconds and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void run() throws Exception {
		StandInDevice device = new StandInDevice("admin", "secret");
		device.start();
		try (AppDriver app = new AppDriver()) {
			app.passTime(5000);

			System.out.println("== UPnP Tool main screen ==");
			if (app.rows().isEmpty()) {
				System.out.println(((TextView) app.activity.findViewById(R.id.textNoItem)).getText());
			}
			for (String row : app.rows()) {
				System.out.println(row);
			}
		} finally {
			device.stop();
		}
	}
}
