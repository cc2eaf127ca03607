/*
 * Stores configuration as string keys and values behind abstract setProperty and getProperty; the
 * bulk setters and copy constructors replay each entry of a StringMap or another Props through
 * setProperty.
 */
package com.tj.base.props;

import com.tj.base.common.text.StringMap;

/**
 * 환경설정 값을 관리한다. key, value 는 String 만 가능하다.
 */
public abstract class Props
{
	public Props()
	{
		
	}
	
	/**
	 * Calls the abstract setProperty before any subclass constructor body runs, so subclass
	 * storage must already be usable at that point.
	 */
	public Props(StringMap props)
	{
		setProperties(props);
	}
	
	public Props(Props props)
	{
		setProperties(props);
	}
	
	
	public abstract void setProperty(String key, String value) ;
	public abstract String getProperty(String key);
	
	public abstract StringMap getProperties();
	
	public void setProperties(StringMap props)
	{
		for(String key : props.keySet())
		{
			String value = props.get(key);
			setProperty(key, value);
		}
	}

	public void setProperties(Props props)
	{
		setProperties(props.getProperties());
	}
}
