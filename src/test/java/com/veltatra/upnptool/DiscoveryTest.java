/*
 * Covers how devices reach and leave the list: an M-SEARCH from the rescan dialog, NOTIFY messages
 * from a FakeDevice and the StandInDevice, a URL typed into Add Device, and the clear and restart
 * menu items. Rows are compared as the text from AppDriver.rows, where the embedded device sits
 * under its root with a two-space indent. Each test builds its own AppDriver, and the After method
 * closes it and stops the device.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.veltatra.upnptool.ui.SizeUtils;
import com.veltatra.upnptool.upnp.test.FakeDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.StandInDevice;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	private static final String ROOT = "Stand-in Light | Services:1, Embedded:1 (type:urn:schemas-upnp-org:device:BinaryLight:1)";
	private static final String EMBEDDED = "  Stand-in Dimmer | Services:1, Embedded:0 (type:urn:schemas-upnp-org:device:DimmableLight:1)";

	private StandInDevice device = new StandInDevice("admin", "secret");
	private AppDriver app;

	@After
	public void stop() {
		app.close();
		device.stop();
	}

	/**
	 * Opens the rescan dialog, types the search target into it and sends it with the positive
	 * button; answers arrive later, so callers wait for the rows.
	 */
	private void search(String searchType) {
		app.activity.findViewById(R.id.rescanButton).performClick();
		app.idle();
		assertEquals("M-SEARCH", app.title());
		EditText type = app.dialog().findViewById(R.id.msearch_type);
		type.setText(searchType);
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void rescanListsRootAndEmbeddedDevicesWithIcon() throws Exception {
		device.start();
		app = new AppDriver();
		// An empty search type is rejected with a toast, and the list stays empty.
		search("");
		assertEquals("Error) empty string", app.toast());
		assertTrue(app.rows().isEmpty());

		search("upnp:rootdevice");
		app.waitFor("both devices", () -> app.rows().equals(Arrays.asList(ROOT, EMBEDDED)));
		assertEquals(View.GONE, app.activity.findViewById(R.id.textNoItem).getVisibility());
		assertEquals(View.GONE, app.row(0).findViewById(R.id.indent).getVisibility());
		View indent = app.row(1).findViewById(R.id.indent);
		assertEquals(View.VISIBLE, indent.getVisibility());
		// The indent width is compared in pixels, so the expected dp value is converted through
		// SizeUtils first.
		assertEquals((int) SizeUtils.getDip(app.activity, 25), indent.getLayoutParams().width);

		// the stand-in's 48px icons, downloaded and scaled to the row's 32dp, the embedded one's too
		int rowIcon = (int) SizeUtils.getDip(app.activity, 32);
		// Icons are downloaded separately after the rows appear, so their scaled height is polled
		// instead of read once.
		app.waitFor("the downloaded icons", () -> iconHeight(app.row(0)) == rowIcon && iconHeight(app.row(1)) == rowIcon);
	}

	/**
	 * Expects the icon view to hold a BitmapDrawable; any other drawable fails the cast.
	 */
	private static int iconHeight(View row) {
		Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(android.R.id.icon)).getDrawable()).getBitmap();
		return icon.getHeight();
	}

	@Test
	public void notifyAddsUpdatesAndRemovesDevices() throws Exception {
		app = new AppDriver();
		// No rescan is clicked in this test, so each change to the list must come from messages
		// the devices send on their own.
		FakeDevice fake = new FakeDevice(app.activity, "/etc/linuxigd/gatedesc.xml");
		fake.start();
		app.waitFor("the fake gateway", () -> app.rows().size() == 1 && app.rows().get(0).startsWith("Fake Gateway | Services:1"));
		fake.stop();
		app.waitFor("the byebye", () -> app.rows().isEmpty());

		device.start();
		app.waitFor("the stand-in's alive", () -> app.rows().equals(Arrays.asList(ROOT, EMBEDDED)));
		device.setFriendlyName("Renamed Light");
		device.sendUpdate();
		// The new friendly name must reach the root row, which the app can only learn from the
		// device's update.
		app.waitFor("the update", () -> app.rows().get(0).startsWith("Renamed Light | "));
	}

	@Test
	public void addDeviceByUrl() throws Exception {
		device.start();
		app = new AppDriver();
		// Without its scheme the URL fails to parse, which the app reports by toast and adds
		// nothing.
		addDevice(device.getDescriptionUrl().substring("http://".length()));
		assertEquals("Error) Url parse failed", app.toast());
		assertTrue(app.rows().isEmpty());

		addDevice(device.getDescriptionUrl());
		app.waitFor("the added device", () -> app.rows().equals(Arrays.asList(ROOT, EMBEDDED)));
	}

	private void addDevice(String url) {
		app.menu(R.id.action_add_device);
		assertEquals("Add Device", app.title());
		((EditText) app.dialog().findViewById(R.id.edit_url)).setText(url);
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void clearAndRestartEmptyTheList() throws Exception {
		device.start();
		app = new AppDriver();
		search("ssdp:all");
		app.waitFor("both devices", () -> app.rows().size() == 2);

		app.menu(R.id.action_clear_devices);
		assertEquals("Clear devices", app.title());
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The list is checked without waiting, so clearing must empty it within the button click
		// and the idle that follows.
		assertTrue(app.rows().isEmpty());

		search("upnp:rootdevice");
		app.waitFor("both devices again", () -> app.rows().size() == 2);
		app.menu(R.id.action_restart_upnp);
		assertEquals("Restart UPnP", app.title());
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Right after the restart the list is empty, and the devices must come back with no
		// further search from the test.
		assertTrue(app.rows().isEmpty());
		app.waitFor("rediscovery after the restart", () -> app.rows().equals(Arrays.asList(ROOT, EMBEDDED)));
	}
}
