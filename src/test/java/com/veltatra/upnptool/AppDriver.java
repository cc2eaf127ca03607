package com.veltatra.upnptool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tj.base.common.http.HttpHeader;
import com.tj.base.common.http.MultipleHttpClientManager;
import com.veltatra.upnptool.upnp.UPnPAction;
import com.veltatra.upnptool.upnp.UPnPBlackHole;
import com.veltatra.upnptool.upnp.UPnPDevice;
import com.veltatra.upnptool.upnp.UPnPService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.SocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Drives DeviceListActivity as a user would: it starts the activity the way the launcher does,
 * runs the main looper while the app's own threads talk to the network, and reads the screen.
 */
class AppDriver implements AutoCloseable {
	final ActivityController<DeviceListActivity> controller;
	final DeviceListActivity activity;

	AppDriver() {
		controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
		activity = controller.get();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds; the network answers meanwhile. The looper's
	 * clock stands still, so delayed messages (the first M-SEARCH) wait for passTime.
	 */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets the app run for real time, its looper clock moving along. */
	void passTime(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/** The text of a view in the latest dialog. */
	String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	/** The i-th item of the latest dialog's list, skipping the divider that follows each item. */
	View item(int i) {
		return ((ViewGroup) dialog().findViewById(android.R.id.list)).getChildAt(2 * i);
	}

	/** Waits for a dialog other than the latest one, opened by the app's own threads. */
	void waitForNewDialog(String title) {
		AlertDialog previous = dialog();
		waitFor("the dialog " + title, () -> dialog() != previous && title().equals(title));
	}

	void clickDialogButton(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	String toast() {
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Rescan -> "Send" in the M-SEARCH dialog, then waits for the rows and for the SCPD of every
	 * listed service, which the app fetches right after the description, with all its actions.
	 */
	void discover(int count) {
		activity.findViewById(R.id.rescanButton).performClick();
		idle();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(count + " rows and their SCPDs", () -> {
			if (rows().size() != count) {
				return false;
			}
			for (int i = 0; i < count; i++) {
				List<UPnPService> services = new ArrayList<UPnPService>();
				((UPnPDevice) deviceList().getAdapter().getItem(i)).getServices(services);
				// The SCPD is set before its actions are parsed: wait until all of them are in.
				for (UPnPService service : services) {
					if (!service.isAvailable() || service.getActionList(new ArrayList<UPnPAction>())
							!= service.getScpd().findNodesByTagName("action", true).size()) {
						return false;
					}
				}
			}
			return true;
		});
	}

	void tapRow(int position) {
		shadowOf(deviceList()).performItemClick(position);
		idle();
	}

	ListView deviceList() {
		return activity.findViewById(R.id.deviceListView);
	}

	View row(int position) {
		return deviceList().getAdapter().getView(position, null, deviceList());
	}

	/** Each row of the device list as "name | detail", indented two spaces a nesting level. */
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < deviceList().getAdapter().getCount(); i++) {
			View row = row(i);
			int level = ((UPnPDevice) deviceList().getAdapter().getItem(i)).getParentCount();
			rows.add("  ".repeat(level) + ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
					+ ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		return rows;
	}

	/**
	 * Taps the device row, then the first service of its "Services (...)" dialog: the service
	 * row itself (action list) or its side button (service info).
	 */
	void openService(int position, boolean sideButton) {
		deviceList().performItemClick(row(position), position, position);
		idle();
		View service = item(0);
		(sideButton ? service.findViewById(R.id.buttonWrapper1) : service).performClick();
		idle();
	}

	/** The first service of the device in the row. */
	UPnPService service(int position) {
		List<UPnPService> services = new ArrayList<UPnPService>();
		((UPnPDevice) deviceList().getAdapter().getItem(position)).getServices(services);
		return services.get(0);
	}

	/** Invokes the named action of the row's first service, once its SCPD is in; returns Invoke. */
	View invoke(int position, String action) {
		UPnPService service = service(position);
		waitFor("the SCPD", () -> service.getAction(action) != null);
		openService(position, false);
		LinearLayout actions = dialog().findViewById(android.R.id.list);
		for (int i = 0; i < actions.getChildCount(); i++) {
			TextView name = actions.getChildAt(i).findViewById(android.R.id.text1);
			if (name != null && name.getText().toString().equals(action)) {
				actions.getChildAt(i).performClick();
			}
		}
		idle();
		View invoke = dialog().findViewById(R.id.invokeButton);
		invoke.performClick();
		return invoke;
	}

	/** The app's UPnP engine, to hand it a response handler of the test's own. */
	UPnPBlackHole upnp() {
		try {
			Field field = DeviceListActivity.class.getDeclaredField("upnp");
			field.setAccessible(true);
			return (UPnPBlackHole) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A response handler that keeps the errors the engine hands on to it. */
	static class ErrorHandler extends MultipleHttpClientManager.HttpResponseHandler<Object> {
		final LinkedBlockingQueue<Throwable> errors = new LinkedBlockingQueue<Throwable>();

		ErrorHandler() {
			super(null);
		}

		@Override
		public void onResponse(SocketAddress remoteInfo, HttpHeader header, String content) {
		}

		@Override
		public void onError(SocketAddress remoteInfo, Throwable e) {
			errors.add(e);
		}

		@Override
		public void onRelease() {
		}
	}

	@Override
	public void close() {
		controller.pause().stop().destroy();
	}
}
