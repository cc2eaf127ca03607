/*
 * End-to-end tests of the action invoke dialog: each test starts a StandInDevice built with admin
 * and secret, lets AppDriver discover its two devices, and opens actions by row and list position.
 * They check the argument editors (a spinner for allowed values, an editor otherwise), the OUT
 * value and its clipboard copy, errors reaching a caller's handler, a 500 answer for a refused
 * value, and the credential dialog for right, wrong and unanswerable challenge schemes.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tj.base.common.text.StringMap;
import com.veltatra.upnptool.upnp.UPnPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import standin.StandInDevice;

/** Action invoke dialogs and credentials against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class ActionInvokeTest {
	private final StandInDevice device = new StandInDevice("admin", "secret");
	private AppDriver app;

	/** Each test starts on the app's list of the stand-in's two devices, SCPDs in. */
	@Before
	public void discover() throws Exception {
		// The device starts first so it can answer the discovery that follows.
		device.start();
		app = new AppDriver();
		app.discover(2);
	}

	@After
	public void stop() {
		app.close();
		device.stop();
	}

	/** Taps the row, its first service and then the action: the action invoke dialog opens. */
	private static void openAction(AppDriver app, int row, int action) {
		app.tapRow(row);
		app.item(0).performClick();
		app.idle();
		app.item(action).performClick();
		app.idle();
	}

	private static void invoke(AppDriver app) {
		app.dialog().findViewById(R.id.invokeButton).performClick();
	}

	private static void waitForToast(AppDriver app, String text) {
		app.waitFor("the toast " + text, () -> text.equals(app.toast()));
	}

	private static void answer(AppDriver app, String user, String password) {
		((EditText) app.dialog().findViewById(R.id.edit_username)).setText(user);
		((EditText) app.dialog().findViewById(R.id.edit_password)).setText(password);
		app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	/** Invokes the dimmer's SetLoadLevelTarget with the level and answers the Digest challenge. */
	private static void setLevel(AppDriver app, String level, String password) {
		((EditText) app.item(0).findViewById(R.id.editor)).setText(level);
		invoke(app);
		// setLevel is only used on row 1, whose SetLoadLevelTarget asks for credentials before it
		// answers.
		app.waitForNewDialog("Credential Required");
		answer(app, "admin", password);
	}

	@Test
	public void invokeSendsTheChosenValueAndShowsWhatTheDeviceAnswers() {
		openAction(app, 0, 0);
		assertEquals("Action Invoke (SetTarget)", app.title());
		assertEquals("newTargetValue (string)", app.text(android.R.id.text1));
		Spinner spinner = app.item(0).findViewById(R.id.spinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertEquals(View.GONE, app.item(0).findViewById(R.id.editor).getVisibility());
		// The two allowed values become the spinner's only entries, in order, and the free editor
		// is hidden.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("0", spinner.getAdapter().getItem(0));
		assertEquals("1", spinner.getAdapter().getItem(1));
		spinner.setSelection(1);
		app.idle();
		invoke(app);
		// The device accepted the chosen value 1, which GetTarget returns below.
		waitForToast(app, "Action invoke : Success");
		app.dialog().dismiss();

		openAction(app, 0, 1);
		assertEquals("Action Invoke (GetTarget)", app.title());
		TextView out = app.item(0).findViewById(R.id.plainText);
		// The OUT field stays empty until the invoke answers, so the wait below sees the returned
		// value.
		assertEquals("", out.getText().toString());
		invoke(app);
		app.waitFor("the OUT value", () -> out.getText().toString().equals("1"));

		// A long press on an OUT value opens a dialog titled with that value, whose copy button
		// puts it on the clipboard and shows a toast.
		out.performLongClick();
		app.idle();
		assertEquals("1", app.title());
		assertEquals("1", app.text(R.id.editView));
		app.dialog().findViewById(R.id.copyButton).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copy to clipboard (1)", app.toast());
	}

	@Test
	public void anInvokeThatCannotConnectReachesTheCallersHandler() throws Exception {
		UPnPService service = app.service(0);
		// Stopping the device after its service is known makes the invoke fail to connect; the
		// error must reach the handler passed in within 15 seconds.
		device.stop();
		AppDriver.ErrorHandler handler = new AppDriver.ErrorHandler();
		app.upnp().invokeAction(service.getAction("GetTarget"), new StringMap(), handler);
		assertNotNull(handler.errors.poll(15, TimeUnit.SECONDS));
	}

	@Test
	public void argumentlessActionAndRefusedValue() {
		openAction(app, 0, 3);
		assertEquals("Action Invoke (Toggle)", app.title());
		// With no arguments the list holds one plain text row instead of an editor.
		assertEquals("No argument required", ((TextView) app.item(0)).getText().toString());
		app.dialog().dismiss();

		// An unsigned integer argument without allowed values gets an editor starting at "0".
		openAction(app, 1, 0);
		assertEquals("newLoadlevelTarget (ui1)", app.text(android.R.id.text1));
		assertEquals("0", ((EditText) app.item(0).findViewById(R.id.editor)).getText().toString());
		// The credentials are right, so the 500 comes from the value 150 itself.
		setLevel(app, "150", "secret");
		waitForToast(app, "Action invoke : Failed (HTTP/1.1 500 Internal Server Error)");
	}

	@Test
	public void guardedActionAsksForCredentialsAndSucceedsWithTheRightOnes() {
		openAction(app, 1, 0);
		assertEquals("Action Invoke (SetLoadLevelTarget)", app.title());
		((EditText) app.item(0).findViewById(R.id.editor)).setText("42");
		invoke(app);
		app.waitForNewDialog("Credential Required");
		// The dialog shows the realm from the device's challenge.
		assertEquals("Stand-in Light", app.text(R.id.realm));
		answer(app, "admin", "secret");
		waitForToast(app, "Action invoke : Success");
	}

	@Test
	public void wrongCredentialsAskAgainAndAnUnknownSchemeIsRefused() {
		openAction(app, 1, 0);
		// A wrong password brings the credential dialog back; cancelling it ends that invoke.
		setLevel(app, "42", "wrong");
		app.waitForNewDialog("Credential Required");
		app.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

		// Bearer is a scheme the app cannot answer, so it toasts instead of asking, and the invoke
		// dialog stays open.
		device.setChallengeScheme("Bearer");
		openAction(app, 1, 0);
		invoke(app);
		waitForToast(app, "Wrong authenticate header");
		assertTrue(app.title().startsWith("Action Invoke"));
	}
}
