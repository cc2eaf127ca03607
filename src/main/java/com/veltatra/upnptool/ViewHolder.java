/*
 * Wraps a root view, registering itself as that view's tag so adapters can recover it from a
 * recycled row, and toggles the root between VISIBLE and GONE.
 */
package com.veltatra.upnptool;

import android.view.View;

public class ViewHolder
{
	private View base ;
	
	public ViewHolder(View base)
	{
		this.base = base ;
		base.setTag(this);
	}
	
	public View getBase()
	{
		return base;
	}
	
	/**
	 * The new view is not tagged with this holder.
	 */
	public void setBase(View base)
	{
		this.base = base;
	}
	
	public void init(View base)
	{
		
	}
	
	public void show()
	{
		base.setVisibility(View.VISIBLE);
	}
	
	public void hide()
	{
		base.setVisibility(View.GONE);
	}
	
	public boolean isShowing()
	{
		return (base.getVisibility() == View.VISIBLE) ;
	}
	
	
	public View findViewById(int id)
	{
		return base.findViewById(id) ;
	}
}
