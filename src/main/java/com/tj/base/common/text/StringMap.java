/*
 * A LinkedHashMap of String keys and values whose constructors only pass through, plus a lookup
 * that ignores key case.
 */
package com.tj.base.common.text;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringMap extends LinkedHashMap<String, String> {
	public StringMap() {
		super();
	}

	public StringMap(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	public StringMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public StringMap(int initialCapacity) {
		super(initialCapacity);
	}

	public StringMap(Map<? extends String, ? extends String> map) {
		super(map);
	}
	
	public String getIgnoreCase(String key) {
		// Makes a linear pass in iteration order and returns the value of the first key that
		// matches ignoring case, or null.
		Iterator<String> i=keySet().iterator();
		while(i.hasNext()) {
			String s=i.next();
			if(s.equalsIgnoreCase(key)) return get(s);
		}
		
		return null;
	}
}
