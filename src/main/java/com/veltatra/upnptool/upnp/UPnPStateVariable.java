/*
 * Wraps one stateVariable element of a service's SCPD. It reads and writes properties on that node
 * and answers questions about its attributes and allowed values.
 */
package com.veltatra.upnptool.upnp;

import com.tj.base.common.text.StringMap;
import com.tj.base.common.xml.Node;
import com.tj.base.props.Props;

import java.util.List;

public class UPnPStateVariable extends Props {
    private UPnPService service;
    private Node stateVariableNode;

    public UPnPStateVariable(UPnPService service, Node stateVariableNode) {
        this.service = service;
        this.stateVariableNode = stateVariableNode;
    }

    @Override
    public void setProperty(String name, String value) {
        stateVariableNode.setProperty(name, value);
    }

    @Override
    public String getProperty(String name) {
        return stateVariableNode.getProperty(name, true);
    }

    @Override
    public StringMap getProperties() {
        return stateVariableNode.getProperties();
    }

    public UPnPService getService() {
        return service;
    }

    public void setService(UPnPService service) {
        this.service = service;
    }

    /**
     * Defaults to true, and only a sendEvents attribute equal to "no", in any letter case, turns
     * events off.
     */
    public boolean isSendEvents() {
        String sendEvents = stateVariableNode.getAttribute("sendEvents", true);
        if (sendEvents != null && sendEvents.equalsIgnoreCase("no") == true) {
            return false;
        }

        return true;
    }

    /**
     * Defaults to false, and only a multicast attribute equal to "yes", in any letter case, turns
     * it on.
     */
    public boolean isMulticast() {
        String multicast = stateVariableNode.getAttribute("multicast", true);
        if (multicast != null && multicast.equalsIgnoreCase("yes") == true)
            return true;

        return false;
    }

    /**
     * Appends the first content of each allowedValue element to the caller's list and returns how
     * many elements were found, or 0 when the list element is absent.
     */
    public int getAllowedValues(List<String> values) {
        Node allowedValueListNode = stateVariableNode.findNodeByTagName("allowedValueList", true);
        if (allowedValueListNode == null) return 0;

        List<Node> allowedValueNodes = allowedValueListNode.findNodesByTagName("allowedValue", true);
        if (allowedValueNodes == null) return 0;

        for (Node allowedValueNode : allowedValueNodes) {
            String value = allowedValueNode.getFirstContent();
            values.add(value);
        }

        return allowedValueNodes.size();
    }
}
