/*
 * Checks that UUID.getUuid returns the text between "uuid:" and the first "::" of a USN, or all of
 * the rest when there is no "::". It returns null for a value without the prefix and for null.
 */
package com.veltatra.upnptool.uuid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UUIDTest {
	@Test
	public void uuidIsTakenFromTheUsnUpToTheDoubleColon() {
		assertEquals("abc-1", UUID.getUuid("uuid:abc-1::upnp:rootdevice"));
		assertEquals("abc-1", UUID.getUuid("uuid:abc-1::urn:schemas-upnp-org:device:BinaryLight:1"));
		assertEquals("abc-1", UUID.getUuid("uuid:abc-1"));
		assertNull(UUID.getUuid("upnp:rootdevice"));
		assertNull(UUID.getUuid(null));
	}
}
