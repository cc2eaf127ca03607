/*
 * Gives activities a common base. Toast requests from any thread are posted to a Handler and shown
 * on the thread that built the activity. Static log helpers forward to a logger, and numbered
 * dialog requests become fragments through the overridable onCreateDialog hook.
 */
package com.tj.base.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.tj.base.Base;
import com.tj.base.log.Logger;

public class ActivityWrapper extends AppCompatActivity {
	/**
	 * These message codes drive the handler: arg1 carries the Toast duration and obj carries the
	 * text.
	 */
	private static final int UID_TOAST = 0;
	private static final int UID_SHOW_SINGLE_TOAST = 1;
	private static final int UID_CANCLE_SINGLE_TOAST = 2;
	/**
	 * This is copied from Base.logger when the class loads, so assigning Base.logger later does
	 * not reach this field.
	 */
	private static Logger logger = Base.logger;
	/**
	 * One Toast is reused, so new text replaces what is on screen instead of queuing another
	 * toast. It exists only after onCreate.
	 */
	private Toast singleToast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here rather than at field initialization because Toast.makeText needs a live
		// Context.
		singleToast = Toast.makeText(me(), "", Toast.LENGTH_SHORT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Handler() binds to the Looper of the thread that constructs the activity, normally the main
	 * thread, so handleMessage and the Toast calls run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {
			case UID_TOAST:
			{
				// arg1 is passed straight through as the duration, for example Toast.LENGTH_SHORT
				// or Toast.LENGTH_LONG.
				Toast.makeText(me(), (CharSequence) message.obj, message.arg1).show();
			}
			break;
			case UID_SHOW_SINGLE_TOAST:
			{
				CharSequence msg = (CharSequence) message.obj;
				int duration = message.arg1;
				
				singleToast.setText(msg);
				singleToast.setDuration(duration);
				singleToast.show();
			}
			break;
			case UID_CANCLE_SINGLE_TOAST: {
				singleToast.cancel();
			}
			break;
			}
		}
	};
	
	/**
	 * This only enqueues the request and returns, so it can be called from a worker thread. The
	 * toast appears when the handler's thread reaches the message.
	 */
	public void toast(CharSequence text, int length) {
		handler.sendMessage(handler.obtainMessage(UID_TOAST, length, 0, text));
	}
	
	public void showSingleToast(CharSequence text, int length) {
		handler.sendMessage(handler.obtainMessage(UID_SHOW_SINGLE_TOAST, length, 0, text));
	}
	
	/**
	 * This cancels only singleToast. Toasts made by toast() are separate objects and are not
	 * affected.
	 */
	public void cancleToast() {
		handler.sendEmptyMessage(UID_CANCLE_SINGLE_TOAST);
	}
	
	public static void logd(String tag, String msg, Object... args) {
		logger.d(tag, msg, args);
	}
	public static void logi(String tag, String msg, Object... args) {
		logger.i(tag, msg, args);
	}
	public static void logw(String tag, String msg, Object... args) {
		logger.w(tag, msg, args);
	}
	public static void logv(String tag, String msg, Object... args) {
		logger.v(tag, msg, args);
	}
	public static void loge(String tag, String msg, Object... args) {
		logger.e(tag, msg, args);
	}
	public static void loge(String tag, String msg, Throwable throwable) {
		logger.e(tag, msg, throwable);
	}

	public void showDialog(DialogFragment fragment, String tag) {
		if (fragment != null)
			fragment.show(getSupportFragmentManager(), tag);
	}
	/**
	 * All dialogs opened this way share the tag "dlg".
	 */
	public void openDialog(int dialogID, Object... args) {
		openDialogWithTag(dialogID, "dlg", args);
	}

	public void openDialogWithTag(int dialogID, String tag, Object... args) {
		// When onCreateDialog returns null, showDialog skips it, so unknown IDs show nothing.
		showDialog(onCreateDialog(dialogID, args), tag);
	}
	/**
	 * Subclasses override this to map a dialogID and its args to a fragment. The default null
	 * means no dialog.
	 */
	public DialogFragment onCreateDialog(int dialogID, Object... args) {
		return null;
	}

	/**
	 * Inside the anonymous Handler, `this` is the Handler, so that code uses this method to reach
	 * the activity as a Context.
	 */
	public Context me() {
		return this;
	}

}
