/*
 * Wraps a root view and looks up its children by id, casting them to common widget types; unlike
 * the app package's ViewHolder, it leaves the root's tag untouched.
 */
package com.tj.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class ViewHolder
{
	private View base;

	public ViewHolder(View base)
	{
		this.base = base;
	}

	public View findView(int id)
	{
		return base.findViewById(id);
	}
	
	/**
	 * Each typed finder casts whatever findViewById returns, so an id naming a different widget
	 * class throws ClassCastException, while an absent id yields null.
	 */
	public ViewGroup findViewGroup(int id)
	{
		return (ViewGroup) base.findViewById(id);
	}
	
	public EditText findEditText(int id)
	{
		return (EditText) base.findViewById(id);
	}

	public TextView findTextView(int id)
	{
		return (TextView) base.findViewById(id);
	}
	
	public Button findButton(int id)
	{
		return (Button) base.findViewById(id);
	}
	
	public CheckBox findCheckBox(int id)
	{
		return (CheckBox) base.findViewById(id);
	}
	
	public Spinner findSpinner(int id)
	{
		return (Spinner) base.findViewById(id);
	}
	
	public SeekBar findSeekBar(int id)
	{
		return (SeekBar) base.findViewById(id);
	}

	
	public View getBase()
	{
		return base;
	}

}
