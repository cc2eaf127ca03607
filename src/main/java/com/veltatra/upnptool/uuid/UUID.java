/*
 * Pulls a UUID out of a USN string, returning null when the input is null or contains no "uuid:".
 */
package com.veltatra.upnptool.uuid;

public class UUID {
	public static String getUuid(final String usn) {
		if (usn == null) {
			return null;
		}
		
	    String uuid = null;
	    int uuidIndex = usn.indexOf("uuid:");
	    if (uuidIndex >= 0) {
	    	uuidIndex += 5;
	    	String uuidString = usn.substring(uuidIndex);
	    	// For "uuid:abc::upnp:rootdevice" this yields "abc"; without "::" the whole remainder
	    	// is returned.
	    	int endOfUUID = uuidString.indexOf("::");
	    	if (endOfUUID >= 0) {
	    		uuid = uuidString.substring(0,endOfUUID);
	    	} else {
	    		uuid = uuidString;
	    	}
	    }
	    
	    return uuid;  
	}
}
