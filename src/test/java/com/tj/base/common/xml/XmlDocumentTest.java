package com.tj.base.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.List;

public class XmlDocumentTest {
	private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\r\n"
			+ "<!-- a light with one dimmer -->\r\n"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n"
			+ "  <device>\r\n"
			+ "    <friendlyName> Light </friendlyName>\r\n"
			+ "    <presentationURL/>\r\n"
			+ "    <serviceList><service><s:serviceType>urn:a</s:serviceType></service></serviceList>\r\n"
			+ "    <deviceList><device><friendlyName>Dimmer</friendlyName></device></deviceList>\r\n"
			+ "  </device>\r\n"
			+ "</root>";

	@Test
	public void descriptionTreeIsReadWithItsNamesAndProperties() throws Exception {
		XmlDocument doc = new XmlDocument(DESCRIPTION);
		Node root = doc.getRootNode();
		assertEquals("root", root.getFullTagName());
		assertEquals("\"urn:schemas-upnp-org:device-1-0\"", root.getAttribute("xmlns"));

		// depth 1 finds the root device only; the embedded one lies deeper
		Node device = doc.findNodeByTagName("device", true, 1);
		assertEquals("Light", device.getProperty("friendlyName"));
		List<Node> devices = doc.findNodesByTagName("device", false);
		assertEquals(2, devices.size());
		assertEquals("Dimmer", devices.get(1).getProperty("FRIENDLYNAME"));
		assertEquals(device, devices.get(1).getParent().getParent());

		// a self-closing tag opens nothing: its next sibling stays a child of device
		Node presentation = device.findNodeByTagName("presentationURL", 1);
		assertEquals(0, presentation.getChildrenCount());
		assertEquals(device, device.findNodeByTagName("serviceList", 1).getParent());
		assertNull(device.getProperty("presentationURL"));

		// a namespaced name matches by its tag part, or in full
		Node type = device.findNodeByTagName("serviceType");
		assertEquals("s", type.getNamespacePart());
		assertEquals(type, device.findNodeByTagName("s:serviceType"));
		assertNull(device.findNodeByTagName("x:serviceType"));

		// only single-child nodes are properties; one holding a node maps to null
		assertEquals("[friendlyName, serviceList, deviceList]", device.getProperties().keySet().toString());
		assertNull(device.getProperties().get("serviceList"));
		assertEquals(" Light ", device.getProperties().get("friendlyName"));

		// setting a property that exists replaces its text in place
		device.setProperty("FRIENDLYNAME", "Lamp");
		assertEquals("Lamp", device.getProperty("friendlyName"));
		assertEquals(1, device.findNodesByTagName("friendlyName", 1).size());
	}
}
