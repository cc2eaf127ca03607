/*
 * Tests UPnP eventing against the StandInDevice: subscribing from the service info dialog, events
 * in the event viewer, unsubscribing, subscribing to a device that no longer answers, and NOTIFY
 * bodies posted straight to the app's callback. Before starts the device and then AppDriver; After
 * closes the app, then stops the device. The callback URL is read back from the logged SUBSCRIBE
 * request in the log list.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatra.upnptool.upnp.UPnPService;
import com.veltatra.upnptool.upnp.logging.UPnPLogging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInDevice;

/** Subscribe/Unsubscribe, and the stand-in's events in the Event viewer. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	private static final String SOURCE = "Stand-in Light/urn:upnp-org:serviceId:SwitchPower:1";
	/**
	 * Captures the URL between the angle brackets of a CALLBACK header in a logged message.
	 */
	private static final Pattern CALLBACK = Pattern.compile("CALLBACK: <([^>]+)>");

	private final StandInDevice device = new StandInDevice("admin", "secret");
	private AppDriver app;

	@Before
	public void start() throws Exception {
		device.start();
		app = new AppDriver();
	}

	@After
	public void stop() {
		app.close();
		device.stop();
	}

	/** Discovers the stand-in and subscribes to its SwitchPower from the service info dialog. */
	private static Button subscribe(AppDriver app) {
		app.discover(2);
		app.openService(0, true);
		assertEquals("urn:schemas-upnp-org:service:SwitchPower:1", app.title());
		Button subscription = app.dialog().findViewById(R.id.subscriptionButton);
		assertEquals("Subscribe", subscription.getText().toString());
		subscription.performClick();
		// The button label changes only once the device has answered on another thread, so it is
		// polled; the toast is read afterwards.
		app.waitFor("the subscription", () -> subscription.getText().toString().equals("Unsubscribe"));
		assertEquals("Subscribe : Success", app.toast());
		return subscription;
	}

	/** A row of the Event viewer as variable, value, source. */
	private static List<String> row(ListView events, int i) {
		// Builds the row's view fresh from the adapter, so the texts reflect the adapter's current
		// data.
		View row = events.getAdapter().getView(i, null, events);
		List<String> texts = new ArrayList<String>();
		for (int id : new int[] { R.id.name, R.id.value, R.id.source }) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	@Test
	public void subscribedEventsFillTheViewerUntilUnsubscribed() {
		Button subscription = subscribe(app);
		app.activity.findViewById(R.id.eventButton).performClick();
		ListView events = app.activity.findViewById(R.id.eventList);
		// Subscribing brings an initial event with the current Status, so that one row is awaited
		// before the Toggle.
		app.waitFor("the initial event", () -> events.getAdapter().getCount() == 1);
		assertEquals(List.of("Status", "0", SOURCE), row(events, 0));

		// The Invoke button is kept so the same action can be sent again after unsubscribing.
		View invoke = app.invoke(0, "Toggle");
		app.waitFor("the event of the change", () -> events.getAdapter().getCount() == 2);
		assertEquals(List.of("Status", "1", SOURCE), row(events, 1));

		events.performItemClick(events.getAdapter().getView(1, null, events), 1, 1);
		app.idle();
		String detail = shadowOf(app.dialog()).getMessage().toString();
		assertTrue(detail, detail.contains("StateVariable: Status\nValue: 1\nSource: " + SOURCE));
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

		View viewer = app.activity.findViewById(R.id.eventViewer);
		viewer.findViewById(R.id.clearButton).performClick();
		app.idle();
		assertEquals("Clear event", app.title());
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, events.getAdapter().getCount());

		subscription.performClick();
		app.waitFor("the unsubscription", () -> subscription.getText().toString().equals("Subscribe"));
		assertEquals("Unsubscribe : Success", app.toast());
		invoke.performClick();
		app.waitFor("the second Toggle", () -> "Action invoke : Success".equals(app.toast()));
		// Real time is passed so any event still sent would have had time to appear; none is
		// expected after unsubscribing.
		app.passTime(1000);
		assertEquals(0, events.getAdapter().getCount());

		viewer.findViewById(R.id.closeButton).performClick();
		assertEquals(View.GONE, viewer.getVisibility());
	}

	@Test
	public void aSubscribeThatCannotConnectIsReportedAndCanBeSentAgain() throws Exception {
		app.discover(2);
		UPnPService service = app.service(0);
		// Stopping the device after discovery leaves the app holding a service whose server no
		// longer accepts connections.
		device.stop();
		// A second round checks the engine can send the same subscribe again after a failure and
		// reports that error too.
		for (int i = 0; i < 2; i++) {
			AppDriver.ErrorHandler handler = new AppDriver.ErrorHandler();
			app.upnp().subscribe(service, 1800, handler);
			// poll waits up to 15 seconds on the queue that onError fills from the engine's
			// thread; null means no error arrived.
			assertNotNull("subscribe " + i, handler.errors.poll(15, TimeUnit.SECONDS));
		}
	}

	/** Posts a NOTIFY to the callback the app gave in its SUBSCRIBE, as a publisher would. */
	private static void notify(String callback, String body) throws Exception {
		URI uri = URI.create(callback);
		byte[] content = body.getBytes(StandardCharsets.UTF_8);
		try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
			OutputStream os = socket.getOutputStream();
			// A minimal NOTIFY with a fixed SID and SEQ and an exact CONTENT-LENGTH, so the server
			// reads the body and no more.
			os.write(("NOTIFY " + uri.getRawPath() + " HTTP/1.1\r\nHOST: " + uri.getAuthority()
					+ "\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: uuid:x\r\nSEQ: 9\r\nCONTENT-LENGTH: "
					+ content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			os.write(content);
			os.flush();
			// Reads until the server closes the connection, so the next NOTIFY is not sent before
			// this one has been answered.
			while (socket.getInputStream().read() >= 0) {
			}
		}
	}

	@Test
	public void eachPropertyIsARowAnEmptyValueShowsEmptyAndOtherBodiesNone() throws Exception {
		subscribe(app);
		ListView events = app.activity.findViewById(R.id.eventList);
		app.waitFor("the initial event", () -> events.getAdapter().getCount() == 1);
		ListView log = app.activity.findViewById(R.id.logList);
		String callback = null;
		// If several logged messages carry a callback, the last one in the list is kept.
		for (int i = 0; i < log.getAdapter().getCount(); i++) {
			Matcher m = CALLBACK.matcher(((UPnPLogging.UPnPLog) log.getAdapter().getItem(i)).getMessage());
			if (m.find()) {
				callback = m.group(1);
			}
		}
		assertTrue(callback, callback.startsWith("http://10.77.0.1:"));

		// The first body is not a propertyset and must add no row; the second holds two
		// properties, so the count must go from one to exactly three.
		notify(callback, "<e:event xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><Status>1</Status></e:event>");
		notify(callback, "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><Status></Status>"
				+ "</e:property><e:property><Target>1</Target></e:property></e:propertyset>");
		app.waitFor("two more rows", () -> events.getAdapter().getCount() == 3);
		assertEquals(List.of("Status", "(Empty)", SOURCE), row(events, 1));
		assertEquals(List.of("Target", "1", SOURCE), row(events, 2));
	}
}
