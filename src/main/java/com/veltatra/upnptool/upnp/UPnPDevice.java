/*
 * Models a UPnP device as a tree. updateDeviceDescription finds the top device element, and
 * updateDevice then builds one service object per service element and one child device per
 * embedded device element, recursing down the tree. Each child keeps a parent link, and
 * getRootDevice walks those links upward, so the SSDP getters and the base URL always read from
 * the root device. Properties are read and written on the device's XML node, which stays unset
 * until updateDevice runs.
 */
package com.veltatra.upnptool.upnp;

import com.tj.base.common.http.HttpUrl;
import com.tj.base.common.text.StringMap;
import com.tj.base.common.xml.Node;
import com.tj.base.common.xml.XmlDocument;
import com.tj.base.props.Props;
import com.veltatra.upnptool.ssdp.SSDPMessage;
import com.veltatra.upnptool.uuid.UUID;

import java.util.ArrayList;
import java.util.List;

public class UPnPDevice extends Props {
    private SSDPMessage ssdp;
    private XmlDocument description;
    private List<UPnPService> services;
    private List<UPnPDevice> embeddedDevices;
    private Node deviceNode;
    private String uuid;

    private UPnPDevice parent;

    public UPnPDevice(UPnPDevice parent) {
        ssdp = new SSDPMessage();
        description = new XmlDocument();
        services = new ArrayList<>();
        embeddedDevices = new ArrayList<>();

        this.parent = parent;
    }

    public UPnPDevice() {
        this(null);
    }

    /**
     * Sets this device's own message, but the getters below read the root's message, so a message
     * set on an embedded device is never returned by them.
     */
    public void setSsdpMessage(SSDPMessage ssdp) {
        this.ssdp = ssdp;
    }

    public SSDPMessage getSsdpMessage() {
        return getRootDevice().ssdp;
    }

    public String getSsdpValue(String key) {
        return getRootDevice().ssdp.getValue(key);
    }

    public String getSsdpValueIgnoreCase(String key) {
        return getRootDevice().ssdp.getValueIgnoreCase(key);
    }

    public void setDescription(XmlDocument description) {
        this.description = description;
    }

    /**
     * If no device element is found, the description is still stored but no services or embedded
     * devices are built.
     */
    public void updateDeviceDescription(XmlDocument description) {
        this.description = description;
        Node deviceNode = description.findNodeByTagName("device", true, 1);
        if (deviceNode != null) updateDevice(deviceNode);
    }

    /**
     * Appends to the existing service and embedded-device lists without clearing them, so both
     * lists grow on each call.
     */
    public void updateDevice(Node deviceNode) {
        this.deviceNode = deviceNode;
        uuid = UUID.getUuid(this.deviceNode.getProperty("UDN"));

        Node listOfServicesNode = this.deviceNode.findNodeByTagName("serviceList", true, 1);
        if (listOfServicesNode != null) {
            List<Node> serviceNodeList = listOfServicesNode.findNodesByTagName("service", true, 1);

            if (serviceNodeList != null && serviceNodeList.size() > 0) {
                for (Node serviceNode : serviceNodeList) {
                    UPnPService service = new UPnPService(this, serviceNode);
                    services.add(service);
                }
            }
        }

        Node listOfDevicesNode = deviceNode.findNodeByTagName("deviceList", true, 1); // dive into device node
        if (listOfDevicesNode != null) {
            List<Node> deviceNodeList = listOfDevicesNode.findNodesByTagName("device", true, 1);

            if (deviceNodeList != null && deviceNodeList.size() > 0) {
                for (Node embeddedDeviceNode : deviceNodeList) {
                    // Passing this device as the parent is what lets the child reach the root's
                    // SSDP message. The child parses its own subtree first and then shares the
                    // same description document.
                    UPnPDevice embeddedDevice = new UPnPDevice(this);
                    embeddedDevice.updateDevice(embeddedDeviceNode);
                    embeddedDevice.setDescription(description);
                    embeddedDevices.add(embeddedDevice);
                }
            }
        }
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getEmbeddedDeviceCount() {
        return embeddedDevices.size();
    }

    public void getEmbeddedDevices(List<UPnPDevice> embeddedDevices) {
        embeddedDevices.addAll(this.embeddedDevices);
    }

    public UPnPDevice getEmbeddedDevice(int n) {
        return embeddedDevices.get(n);
    }

    /**
     * Collects the whole subtree below this device in depth-first order, with each device placed
     * before its children and this device itself left out.
     */
    public void getAllExpandedEmbeddedDevices(List<UPnPDevice> all){
        for (int i = 0; i < embeddedDevices.size(); i++) {
            recurseAdd(all, embeddedDevices.get(i));
        }
    }

    private void recurseAdd(List<UPnPDevice> all, UPnPDevice node){
        all.add(node);
        for (int i = 0; i < node.getEmbeddedDeviceCount(); i++)
            recurseAdd(all, node.getEmbeddedDevice(i));
    }

    public void clearEmbeddedDevices() {
        embeddedDevices.clear();
    }

    public void removeEmbeddedDevice(UPnPDevice embeddedDevice) {
        embeddedDevices.remove(embeddedDevice);
    }

    public void addEmbeddedDevice(UPnPDevice device) {
        embeddedDevices.add(device);
    }

    public int getServiceCount() {
        return services.size();
    }

    public int getServices(List<UPnPService> services) {
        services.addAll(this.services);
        return this.services.size();
    }

    /**
     * Adds this device's services, then each embedded device's services depth first, and returns
     * the total number added.
     */
    public int getServicesRecursive(List<UPnPService> services) {
        int count = getServices(services);
        for (UPnPDevice embeddedDevice : embeddedDevices)
            count += embeddedDevice.getServicesRecursive(services);

        return count;
    }

    public void clearServices() {
        services.clear();
    }

    public void removeService(UPnPService service) {
        services.remove(service);
    }

    public void addService(UPnPService service) {
        services.add(service);
    }

    @Override
    public void setProperty(String key, String value) {
        if (deviceNode != null) deviceNode.setProperty(key, value);
    }

    /**
     * Returns null until updateDevice has stored a device node.
     */
    @Override
    public String getProperty(String key) {
        if (deviceNode == null) return null;
        return deviceNode.getProperty(key, true);
    }

    /**
     * Before updateDevice runs, this returns a new empty map each time, so writes to it are not
     * kept.
     */
    @Override
    public StringMap getProperties() {
        if (deviceNode == null) return new StringMap();
        return deviceNode.getProperties();
    }

    public UPnPDevice getParent() {
        return parent;
    }

    /**
     * Counts the links up to the root: 0 for the root, 1 for a direct child, and so on.
     */
    public int getParentCount() {
        UPnPDevice device = getParent();

        int count = 0;
        while (device != null) {
            device = device.getParent();
            count++;
        }
        return count;
    }

    public UPnPDevice getRootDevice() {
        UPnPDevice device = this;
        while (device.getParent() != null)
            device = device.getParent();
        return device;
    }

    public Node getDeviceNode() {
        return deviceNode;
    }

    /**
     * getRootDevice never returns null, so the result is null only when the root's message was set
     * to null or its getUrl returns null.
     */
    public HttpUrl getBaseUrl() {
        HttpUrl url = null;

        UPnPDevice rootDevice = getRootDevice();
        if (rootDevice != null) {
            SSDPMessage ssdpMessage = rootDevice.getSsdpMessage();
            if (ssdpMessage != null)
                url = ssdpMessage.getUrl();
        }
        return url;
    }

    public String manipulateUrl(String url) {
        HttpUrl ssdpUrl = getBaseUrl();
        if (ssdpUrl != null) {
            if (!url.startsWith("/"))
                url = "/" + url;
            return String.format("http://%s:%s%s", ssdpUrl.getHostname(), ssdpUrl.getPort(), url);
        }

        return "";
    }
}
