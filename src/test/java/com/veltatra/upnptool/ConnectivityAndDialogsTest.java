/*
 * Exercises DeviceListActivity's connectivity broadcast receiver and two dialogs opened by number
 * through openDialog. The connectivity test gives the shadow ConnectivityManager an active
 * network, or none, sends the broadcast and reads the labels after idling. The search-type test
 * sets a type, then rescans and reads the outgoing M-SEARCH back from the app's log list.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltatra.upnptool.upnp.logging.UPnPLogging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The connectivity labels, and the dialogs only openDialog reaches. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityAndDialogsTest {
	/**
	 * The address the tests expect the app to report for its interface; both the IPv4 label and
	 * the Interfaces dialog must show it.
	 */
	private static final String HOST = "10.77.0.1";

	@Test
	public void connectivityBroadcastSetsTheLabels() {
		try (AppDriver app = new AppDriver()) {
			TextView connectivity = app.activity.findViewById(R.id.displayConnectivity);
			TextView address = app.activity.findViewById(R.id.displayIPAddress);
			ConnectivityManager manager = app.activity.getSystemService(ConnectivityManager.class);

			// The system's part: a connected network with its type name, which Robolectric's leaves out.
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
			shadowOf(manager).setActiveNetworkInfo(wifi);
			app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// The receiver runs on the main looper, so idle must run before the labels are read.
			app.idle();
			assertEquals("WIFI", connectivity.getText().toString());
			assertEquals("ipv4 : " + HOST, address.getText().toString());

			// Only the connectivity label is checked after disconnecting; the address label's
			// value in that case is not asserted.
			shadowOf(manager).setActiveNetworkInfo(null);
			app.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			app.idle();
			assertEquals("No connection", connectivity.getText().toString());
		}
	}

	@Test
	public void pickedSearchTypeIsSetAndTheNextMsearchCarriesIt() {
		String type = "urn:schemas-upnp-org:device:BinaryLight:1";
		try (AppDriver app = new AppDriver()) {
			app.activity.openDialog(14);
			app.idle();
			assertEquals("Edit Search Type", app.title());
			Spinner types = app.dialog().findViewById(R.id.searchTypes);
			// Selecting spinner index 5 is expected to copy the BinaryLight type into the edit
			// field, which the positive button then applies.
			types.setSelection(5);
			app.idle();
			EditText field = app.dialog().findViewById(R.id.searchType);
			assertEquals(type, field.getText().toString());
			app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			assertEquals("Search Type is set to \"" + type + "\"", app.toast());

			app.activity.findViewById(R.id.rescanButton).performClick();
			app.idle();
			app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
			ListView log = app.activity.findViewById(R.id.logList);
			// The startup M-SEARCH stays queued because the looper clock has not been moved, so
			// the log's first entry is the request sent from the dialog.
			app.waitFor("the M-SEARCH back through the app's own receiver", () -> log.getAdapter().getCount() > 0);
			String msearch = ((UPnPLogging.UPnPLog) log.getAdapter().getItem(0)).getMessage();
			// The CRLFs on both sides make the check match the whole ST header line, so a longer
			// type with the same prefix would not pass.
			assertTrue(msearch, msearch.startsWith("M-SEARCH * HTTP/1.1\r\n") && msearch.contains("\r\nST: " + type + "\r\n"));
		}
	}

	@Test
	public void interfacesListsEachInterfaceWithItsAddresses() {
		try (AppDriver app = new AppDriver()) {
			app.activity.openDialog(9);
			app.idle();
			assertEquals("Interfaces", app.title());
			String text = shadowOf(app.dialog()).getMessage().toString();
			// The bullet and newline around each address check whole list lines; the loopback
			// interface is expected with an empty hardware address.
			assertTrue(text, text.contains("\u2022 " + HOST + "\n"));
			assertTrue(text, text.contains("Interface: [lo] HW: []\n") && text.contains("\u2022 127.0.0.1\n"));
		}
	}
}
