/*
 * Alert dialog fragment configured through setters before it is shown. The setters only store
 * values in fields, and onCreateDialog copies whichever ones are set into an AlertDialog.Builder
 * built on the host activity. None of these values is written to the saved-state bundle.
 */
package com.tj.base.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

public class AlertDialogFragment extends DialogFragment{

	/**
	 * The context argument is not used; a fragment with no settings is returned.
	 */
	public static AlertDialogFragment newInstance(Context context) {
		return new AlertDialogFragment();
	}

	public static AlertDialogFragment newInstance(Context context,int icon) {
		AlertDialogFragment dialog = new AlertDialogFragment();
		dialog.setIcon(icon);
		return dialog;
	}

	private AlertDialog.Builder createBuilder() {
		return new AlertDialog.Builder(getActivity());
	}

	/**
	 * A dialog the system rebuilds, e.g. after a rotation, has lost its texts, view and listeners,
	 * so it removes itself instead of showing empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildCustom(createBuilder());
	}

	private CharSequence title;
	private CharSequence message;
	private ButtonInfo positive;
	private ButtonInfo negative;
	private int iconId;
	private Drawable iconDrawable;
	private View view;

	/**
	 * An empty or null title or message is left out, and an icon id of zero counts as no icon. If
	 * both an id and a drawable are set, the drawable is applied second and so replaces the icon
	 * from the id.
	 */
	private Dialog buildCustom(AlertDialog.Builder builder) {
		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
		if (iconId != 0) {
			builder.setIcon(iconId);
		}
		if (iconDrawable != null) {
			builder.setIcon(iconDrawable);
		}
		if (view != null) {
			builder.setView(view);
		}
		// A button appears only if its setter was called, and the latest call for each side wins.
		if (positive != null) {
			builder.setPositiveButton(positive.text, positive.listener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative.text, negative.listener);
		}
		return builder.create();
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		positive = new ButtonInfo();
		positive.text = text;
		positive.listener = listener;
	}

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		negative = new ButtonInfo();
		negative.text = text;
		negative.listener = listener;
	}

	public void setIcon(int iconId) {
		this.iconId = iconId;
	}

	public void setIcon(Drawable drawable) {
		iconDrawable = drawable;
	}

	public void setView(View view) {
		this.view = view;
	}

	/**
	 * Holds one button's text and click listener, which buildCustom passes to the builder.
	 */
	static public class ButtonInfo {
		public String text;
		public DialogInterface.OnClickListener listener;
	}
}
