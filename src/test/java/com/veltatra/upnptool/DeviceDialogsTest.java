/*
 * Walks the dialogs reached from the device list against a StandInDevice with one root and one
 * embedded device, each with one service. Each test starts the device before AppDriver, waits in
 * discover for both rows and every SCPD, and stops the device in finally so a failed assertion
 * still stops it. Dialogs are read through AppDriver's latest-dialog helpers, so each step's
 * assertions concern only the dialog that step just opened.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

import standin.StandInDevice;

/** Device info, service list, action list and service info, through the device list's rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDialogsTest {
	private static final String SWITCH = "urn:schemas-upnp-org:service:SwitchPower:1";

	/**
	 * Clicks a button in the latest dialog and checks the activity asked to view the given URL;
	 * getNextStartedActivity takes the intent off the queue, so each call sees only the one its
	 * click started.
	 */
	private static void assertOpens(AppDriver app, int button, String url) {
		app.dialog().findViewById(button).performClick();
		Intent intent = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private static String line(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void sideButtonShowsDeviceInfoAndOpensTheDescription() throws Exception {
		StandInDevice device = new StandInDevice("admin", "secret");
		device.start();
		try (AppDriver app = new AppDriver()) {
			app.discover(2);
			// The info text must end with the host of the description URL, so the expected IP is
			// taken from that URL rather than fixed.
			String host = URI.create(device.getDescriptionUrl()).getHost();

			app.row(0).findViewById(R.id.buttonWrapper1).performClick();
			app.idle();
			assertEquals("Device Info (Stand-in Light)", app.title());
			String info = app.text(R.id.deviceInfo);
			assertTrue(info, info.contains("friendlyName: Stand-in Light\nmanufacturer: Stand-in\n"));
			assertTrue(info, info.contains("UDN: " + device.getUdn() + "\n"));
			assertTrue(info, info.contains("services: 1\nembedded devices: 1\nIP address: "));
			assertTrue(info, info.endsWith(host));
			assertOpens(app, R.id.deviceXml, device.getDescriptionUrl());

			// The embedded device has its own properties but opens the root's description.
			app.row(1).findViewById(R.id.buttonWrapper1).performClick();
			app.idle();
			assertEquals("Embedded Device Info (Stand-in Dimmer)", app.title());
			info = app.text(R.id.deviceInfo);
			assertTrue(info, info.contains("UDN: " + device.getEmbeddedUdn() + "\n"));
			assertTrue(info, info.contains("services: 1\nembedded devices: 0\nIP address: "));
			assertOpens(app, R.id.deviceXml, device.getDescriptionUrl());
		} finally {
			device.stop();
		}
	}

	@Test
	public void tappingRowsListsServicesThenActions() throws Exception {
		StandInDevice device = new StandInDevice("admin", "secret");
		device.start();
		try (AppDriver app = new AppDriver()) {
			app.discover(2);

			app.tapRow(1);
			assertEquals("Services (Stand-in Dimmer)", app.title());
			assertEquals("urn:schemas-upnp-org:service:Dimming:1", line(app.item(0).findViewById(android.R.id.text1)));
			// item(1) reads child 2 of the list; null there means there is no second service row
			// after the first row and its divider.
			assertNull(app.item(1));

			app.tapRow(0);
			assertEquals("Services (Stand-in Light)", app.title());
			assertEquals(SWITCH, line(app.item(0).findViewById(android.R.id.text1)));
			// The count of four comes from the parsed SCPD, which discover has already waited for
			// until every action was in.
			assertEquals("Actions: 4, Service ID:urn:upnp-org:serviceId:SwitchPower:1",
					line(app.item(0).findViewById(android.R.id.text2)));

			app.item(0).performClick();
			app.idle();
			assertEquals("Action List (" + SWITCH + ")", app.title());
			String[] actions = { "SetTarget", "GetTarget", "GetStatus", "Toggle" };
			for (int i = 0; i < actions.length; i++) {
				assertEquals(actions[i], line(app.item(i).findViewById(android.R.id.text1)));
			}
		} finally {
			device.stop();
		}
	}

	@Test
	public void serviceSideButtonShowsServiceInfoAndOpensTheScpd() throws Exception {
		StandInDevice device = new StandInDevice("admin", "secret");
		device.start();
		try (AppDriver app = new AppDriver()) {
			app.discover(2);
			// resolve("/") keeps the scheme, host and port of the description URL and drops its
			// path, so the SCPD paths below are built against the root's server.
			URI base = URI.create(device.getDescriptionUrl()).resolve("/");

			app.tapRow(0);
			app.item(0).findViewById(R.id.buttonWrapper1).performClick();
			app.idle();
			assertEquals(SWITCH, app.title());
			String info = app.text(R.id.serviceInfo);
			assertTrue(info, info.startsWith("serviceType: " + SWITCH + "\n"
					+ "serviceId: urn:upnp-org:serviceId:SwitchPower:1\nSCPDURL: /switch/scpd.xml\n"));
			assertOpens(app, R.id.scpdXmlButton, base.resolve("/switch/scpd.xml").toString());

			// An embedded device's SCPD lies on its root's host and port.
			app.tapRow(1);
			app.item(0).findViewById(R.id.buttonWrapper1).performClick();
			app.idle();
			assertOpens(app, R.id.scpdXmlButton, base.resolve("/dimmer/scpd.xml").toString());
		} finally {
			device.stop();
		}
	}

	@Test
	public void deviceWithoutServicesAndServiceWithoutActionsOnlyToast() throws Exception {
		// The third constructor argument gives a device whose embedded device lists no services
		// and whose service has no actions, as the toasts below expect.
		StandInDevice device = new StandInDevice("admin", "secret", true);
		device.start();
		try (AppDriver app = new AppDriver()) {
			app.discover(2);

			app.tapRow(1);
			assertEquals("No service found", app.toast());
			// The title is still the M-SEARCH dialog's from discover, showing that no dialog
			// opened for the device without services.
			assertEquals("M-SEARCH", app.title());

			app.tapRow(0);
			assertEquals("Actions: 0, Service ID:urn:upnp-org:serviceId:SwitchPower:1",
					line(app.item(0).findViewById(android.R.id.text2)));
			app.item(0).performClick();
			assertEquals("No action item found", app.toast());
			// Likewise the Services dialog stays the latest, since the empty action list only
			// raises a toast.
			assertEquals("Services (Stand-in Light)", app.title());
		} finally {
			device.stop();
		}
	}
}
