/*
 * Checks the main screen right after launch through AppDriver, and that TestActivity's button
 * copies its text to the clipboard. The first test reads views and the log list, moving the looper
 * clock so the delayed first M-SEARCH can fire; the second builds its own activity without
 * AppDriver.
 */
package com.veltatra.upnptool;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tj.base.common.http.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void mainScreenStartsEmptyAndSearchesAfterHalfASecond() {
		try (AppDriver app = new AppDriver()) {
			DeviceListActivity activity = app.activity;
			assertEquals("Android/35 UPnP/1.1 UPnPTool/1.5.2", HttpUrl.USER_AGENT);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.textNoItem).getVisibility());
			assertEquals(View.GONE, app.deviceList().getVisibility());
			for (int id : new int[] { R.id.rescanButton, R.id.logButton, R.id.eventButton, R.id.admobPanel }) {
				assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			}
			assertEquals(1, ((LinearLayout) activity.findViewById(R.id.admobPanel)).getChildCount());

			// The first M-SEARCH goes out 500 ms after start; the app's own receiver logs it.
			ListView log = activity.findViewById(R.id.logList);
			assertEquals(0, log.getAdapter().getCount());
			// AppDriver's looper clock does not move by itself, so the 500 ms delay must be passed
			// before the M-SEARCH goes out; waitFor then runs the looper while sending and
			// receiving happen on other threads.
			app.passTime(500);
			app.waitFor("the M-SEARCH in the log", () -> log.getAdapter().getCount() > 0);

			app.menu(R.id.action_server_status);
			TextView status = app.dialog().findViewById(android.R.id.text1);
			assertEquals("Status: running", status.getText().toString());
		}
	}

	@Test
	public void testActivityClipsText() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		View row = ((LinearLayout) activity.findViewById(R.id.testLayout)).getChildAt(0);
		row.findViewById(android.R.id.button1).performClick();

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// No looper idle runs after the click, so both the clip and the "Done" label must already
		// be set when performClick returns.
		assertEquals("clip test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Done", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}
}
