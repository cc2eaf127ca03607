/*
 * Builds a description in which root A holds one service and the embedded devices B (which
 * contains D) and C. It attaches an SSDP message whose LOCATION points into /dev/, then checks the
 * flattened device list and each device's depth. It also checks that embedded devices share the
 * root's SSDP message and base URL, and how relative URLs are resolved.
 */
package com.veltatra.upnptool.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.tj.base.common.xml.XmlDocument;
import com.veltatra.upnptool.ssdp.SSDPMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UPnPDeviceTest {
	/**
	 * The UDN is "uuid:" plus the name, so getUuid is expected to return the bare name, as in "A".
	 */
	private static String device(String name, String inner) {
		return "<device><friendlyName>" + name + "</friendlyName><UDN>uuid:" + name + "</UDN>" + inner + "</device>";
	}

	@Test
	public void treeOfEmbeddedDevicesAndUrls() throws Exception {
		String b = device("B", "<deviceList>" + device("D", "") + "</deviceList>");
		String xml = "<root>" + device("A", "<serviceList><service><SCPDURL>scpd.xml</SCPDURL></service></serviceList>"
				+ "<deviceList>" + b + device("C", "") + "</deviceList>") + "</root>";
		SSDPMessage ssdp = new SSDPMessage();
		ssdp.setProperty("LOCATION", "http://10.77.0.9:49152/dev/desc.xml");
		ssdp.parseLocation();

		UPnPDevice a = new UPnPDevice();
		a.setSsdpMessage(ssdp);
		a.updateDeviceDescription(new XmlDocument(xml));
		assertEquals("A", a.getUuid());

		List<UPnPDevice> all = new ArrayList<UPnPDevice>();
		a.getAllExpandedEmbeddedDevices(all);
		List<String> names = new ArrayList<String>();
		for (UPnPDevice d : all) {
			names.add(d.getProperty("friendlyName") + d.getParentCount());
		}
		// The list is depth-first and excludes the root: B, then its child D, then C. The digit is
		// the parent count: 1 for B and C, 2 for D.
		assertEquals("[B1, D2, C1]", names.toString());

		UPnPDevice d = all.get(1);
		assertSame(a, d.getRootDevice());
		assertSame(ssdp, d.getSsdpMessage());
		assertEquals("10.77.0.9", d.getBaseUrl().getHostname());
		// Both the relative and the absolute form resolve against the host root. The /dev/
		// directory of the description's URL is dropped.
		assertEquals("http://10.77.0.9:49152/icon.png", d.manipulateUrl("icon.png"));
		assertEquals("http://10.77.0.9:49152/icon.png", d.manipulateUrl("/icon.png"));

		List<UPnPService> services = new ArrayList<UPnPService>();
		a.getServices(services);
		// The service's relative "scpd.xml" is stored with a leading slash, and the full path
		// prefixes it with scheme, host and port.
		assertEquals("/scpd.xml", services.get(0).getScpdUrl());
		assertEquals("http://10.77.0.9:49152/scpd.xml", services.get(0).getScpdUrlFullpath());

		// a device whose root was never located has no base URL
		assertEquals("", new UPnPDevice().manipulateUrl("/icon.png"));
	}
}
