/*
 * Drives the app's main activity under Robolectric through an AppDriver. The log test first runs a
 * real search, description, SCPD and action exchange against a StandInDevice, then reads the log
 * list, opens one entry, copies it and clears the log. The other two tests need no device: one
 * opens About from the options menu and recreates the activity, the other presses back repeatedly.
 * Each test opens its driver in try-with-resources, so the driver is closed even when an assertion
 * fails, and the device is stopped in finally.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatra.upnptool.upnp.logging.UPnPLogging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInDevice;

/** The log viewer, the menu's About and the back key. */
@RunWith(RobolectricTestRunner.class)
public class ViewersAndMenuTest {
	@Test
	public void logViewerListsTheExchangesCopiesOneAndClears() throws Exception {
		StandInDevice device = new StandInDevice("admin", "secret");
		device.start();
		try (AppDriver app = new AppDriver()) {
			app.discover(2);
			app.invoke(0, "GetStatus");
			// Opening the log only after the success toast makes sure the action's round trip has
			// taken place before the entries are inspected.
			app.waitFor("the action's answer", () -> "Action invoke : Success".equals(app.toast()));

			app.activity.findViewById(R.id.logButton).performClick();
			View viewer = app.activity.findViewById(R.id.logViewer);
			assertEquals(View.VISIBLE, viewer.getVisibility());
			ListView log = app.activity.findViewById(R.id.logList);
			// The action's response is logged after the toast and reaches the list through the handler.
			List<String> expected = List.of("SSDP Search M-SEARCH * HTTP/1.1", "SSDP Search HTTP/1.1 200 OK",
					"UPnP Description HTTP/1.1 200 OK", "UPnP SCPD HTTP/1.1 200 OK",
					"UPnP Action POST /switch/control HTTP/1.1", "UPnP Action HTTP/1.1 200 OK");
			// This waits rather than asserts, because entries reach the adapter later through the
			// handler. containsAll ignores order and allows extra entries, so only the presence of
			// these six is checked.
			app.waitFor("the log entries " + expected, () -> {
				List<String> kinds = new ArrayList<String>();
				for (int i = 0; i < log.getAdapter().getCount(); i++) {
					UPnPLogging.UPnPLog item = (UPnPLogging.UPnPLog) log.getAdapter().getItem(i);
					// Each key is the tag, the subtag and the message's first line. For example,
					// the action reply becomes "UPnP Action HTTP/1.1 200 OK".
					kinds.add(item.getTag() + " " + item.getSubTag() + " " + item.getMessage().split("\r\n")[0]);
				}
				return kinds.containsAll(expected);
			});
			// Passing a null convertView makes the adapter build a fresh row. Only the first 20
			// characters of the message are compared, so the row may format or shorten the rest.
			View row = log.getAdapter().getView(0, null, log);
			assertEquals("SSDP", ((TextView) row.findViewById(R.id.tag)).getText().toString());
			assertTrue(((TextView) row.findViewById(R.id.message)).getText().toString().startsWith(
					((UPnPLogging.UPnPLog) log.getAdapter().getItem(0)).getMessage().substring(0, 20)));

			UPnPLogging.UPnPLog entry = (UPnPLogging.UPnPLog) log.getAdapter().getItem(1);
			// Clicking position 1 with id 1 opens the detail dialog for the entry read just above.
			// idle() lets the dialog be shown before its views are looked up.
			log.performItemClick(log.getAdapter().getView(1, null, log), 1, 1);
			app.idle();
			assertTrue(((TextView) app.dialog().findViewById(R.id.detail)).getText().toString()
					.startsWith(entry.getMessage().split("\r\n")[0]));
			app.dialog().findViewById(R.id.copyButton).performClick();
			ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
			// The clipboard must hold the whole message, not only the first line that the dialog
			// check used.
			assertEquals(entry.getMessage(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
			app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

			// Clearing asks for confirmation first. The count is expected to be 0 only after the
			// positive button.
			viewer.findViewById(R.id.clearLogsButton).performClick();
			app.idle();
			assertEquals("Clear log", app.title());
			app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals(0, log.getAdapter().getCount());
			viewer.findViewById(R.id.closeButton).performClick();
			assertEquals(View.GONE, viewer.getVisibility());
		} finally {
			device.stop();
		}
	}

	@Test
	public void aboutShowsNameAndVersion() {
		try (AppDriver app = new AppDriver()) {
			app.menu(R.id.action_about);
			assertEquals("About...", app.title());
			String about = ((TextView) app.dialog().findViewById(android.R.id.text1)).getText().toString();
			assertTrue(about, about.startsWith("App name: UPnP Tool\nApp version: 1.5.2\n"));

			// a rotation rebuilds the activity: the dialog, its content lost, does not come back empty
			app.controller.recreate();
			app.idle();
			assertNull(app.controller.get().getSupportFragmentManager().findFragmentByTag("dlg"));
		}
	}

	/**
	 * Sends a full key press, down then up, and then idles the looper so that any dialog shown in
	 * response exists before the caller checks the title.
	 */
	private static void back(AppDriver app) {
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		app.idle();
	}

	@Test
	public void backClosesTheLogViewerThenTheEventViewerThenAsksToExit() {
		try (AppDriver app = new AppDriver()) {
			View logViewer = app.activity.findViewById(R.id.logViewer);
			View eventViewer = app.activity.findViewById(R.id.eventViewer);
			// The event viewer is opened first and the log viewer second, so back is expected to
			// close them in reverse order.
			app.activity.findViewById(R.id.eventButton).performClick();
			app.activity.findViewById(R.id.logButton).performClick();

			back(app);
			assertEquals(View.GONE, logViewer.getVisibility());
			assertEquals(View.VISIBLE, eventViewer.getVisibility());
			back(app);
			assertEquals(View.GONE, eventViewer.getVisibility());
			// Closing the last viewer must not finish the activity. Only the third back press,
			// answered with the positive button, does that.
			assertFalse(app.activity.isFinishing());
			back(app);
			assertEquals("Exit", app.title());
			app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertTrue(app.activity.isFinishing());
		}
	}
}
