/*
 * Wraps one service element of a device description and, once its SCPD document is supplied, the
 * actions and state variables parsed from that document. updateServiceScpd builds the state
 * variables before the actions, because each action finds its arguments' state variables by name
 * through getStateVariable. Property access goes to the service node, and the URL helpers combine
 * the node's SCPDURL, controlURL and eventSubURL values with the owning device's base URL. The sid
 * field holds an event subscription id that is set from outside.
 */
package com.veltatra.upnptool.upnp;

import com.tj.base.common.http.HttpUrl;
import com.tj.base.common.text.StringMap;
import com.tj.base.common.xml.Node;
import com.tj.base.common.xml.XmlDocument;
import com.tj.base.props.Props;

import java.util.ArrayList;
import java.util.List;

public class UPnPService extends Props {
    private UPnPDevice device;
    private XmlDocument scpd;
    private Node serviceNode;
    private Node actionListNode;
    private Node serviceStateTableNode;
    private List<UPnPAction> actionList;
    private List<UPnPStateVariable> stateVariableList;

    private String sid;


    public UPnPService(UPnPDevice device, Node serviceNode) {
        actionList = new ArrayList<>();
        stateVariableList = new ArrayList<>();

        this.device = device;
        this.serviceNode = serviceNode;
    }

    public void setDevice(UPnPDevice device) {
        this.device = device;
    }

    public UPnPDevice getDevice() {
        return device;
    }

    public void setServiceNode(Node serviceNode) {
        this.serviceNode = serviceNode;
    }

    public Node getServiceNode() {
        return serviceNode;
    }

    /**
     * Appends the parsed objects without clearing earlier ones, and isAvailable reports true from
     * this call on.
     */
    public void updateServiceScpd(XmlDocument scpd) {
        this.scpd = scpd;

        actionListNode = scpd.findNodeByTagName("actionList", true, 1);
        serviceStateTableNode = scpd.findNodeByTagName("serviceStateTable", true, 1);

        if (serviceStateTableNode != null) {
            List<Node> stateVariableNodes = serviceStateTableNode.findNodesByTagName("stateVariable", true, 1);
            for (Node stateVariableNode : stateVariableNodes) {
                UPnPStateVariable stateVariable = new UPnPStateVariable(this, stateVariableNode);
                stateVariableList.add(stateVariable);
            }
        }

        if (actionListNode != null) {
            List<Node> actionNodes = actionListNode.findNodesByTagName("action", true, 1);
            for (Node actionNode : actionNodes) {
                UPnPAction action = new UPnPAction(this, actionNode);
                actionList.add(action);
            }
        }
    }

    public XmlDocument getScpd() {
        return scpd;
    }

    @Override
    public void setProperty(String key, String value) {
        if (serviceNode != null) serviceNode.setProperty(key, value);
    }

    @Override
    public String getProperty(String key) {
        if (serviceNode == null) return null;
        return serviceNode.getProperty(key, true);
    }

    @Override
    public StringMap getProperties() {
        if (serviceNode == null) return new StringMap();
        return serviceNode.getProperties();
    }

    public HttpUrl getRepresentiveUrl() {
        if (device != null)
            return device.getBaseUrl();
        return null;
    }

    /**
     * A null value becomes an empty string, a value starting with "http" is returned unchanged,
     * and any other value gets a leading slash, so "ctl" becomes "/ctl".
     */
    public String polishUri(String uri) {
        if (uri == null) return "";
        if (uri.startsWith("http")) return uri;

        if (uri.startsWith("/") == false)
            uri = '/' + uri;
        return uri;
    }

    public String getScpdUrl() {
        return polishUri(getProperty("SCPDURL"));
    }

    public String getControlUrl() {
        return polishUri(getProperty("controlURL"));
    }

    public String getEventSubUrl() {
        return polishUri(getProperty("eventSubURL"));
    }

    public String getScpdUrlFullpath() {
        HttpUrl representiveUrl = getRepresentiveUrl();
        if (representiveUrl != null) {
            String path = getProperty("SCPDURL");
            if (path == null) path = "";
            else {
                if (path.startsWith("http")) return path;
                if (path.startsWith("/") == false) path = '/' + path;
            }

            return String.format("http://%s:%s%s", representiveUrl.getHostname(), representiveUrl.getPort(), path);
        }

        return null;
    }

    public boolean isAvailable() {
        return scpd != null;
    }

    public int getActionList(List<UPnPAction> actionList) {
        actionList.addAll(this.actionList);
        return this.actionList.size();
    }

    /**
     * Returns the first action whose name matches the key without regard to case, skipping actions
     * that have no name. A null key matches nothing.
     */
    public UPnPAction getAction(String key) {
        for (UPnPAction action : actionList) {
            String name = action.getProperty("name");
            if (name == null) continue;
            if (name.equalsIgnoreCase(key)) return action;
        }
        return null;
    }

    public void getStateVariableList(List<UPnPStateVariable> stateVariableList) {
        stateVariableList.addAll(this.stateVariableList);
    }

    /**
     * Uses the same lookup as getAction, so a null key, such as one from an argument with no
     * relatedStateVariable, yields null.
     */
    public UPnPStateVariable getStateVariable(String key) {
        for (UPnPStateVariable stateVariable : stateVariableList) {
            String name = stateVariable.getProperty("name");
            if (name == null) continue;
            if (name.equalsIgnoreCase(key)) return stateVariable;
        }
        return null;
    }

    public int getActionCount() {
        return actionList.size();
    }

    public int getStateVariableCount() {
        return stateVariableList.size();
    }

    /**
     * Checks only that an eventSubURL value is present, not what it contains.
     */
    public boolean isSubscriptionAvailable() {
        String eventSubUrl = getProperty("eventSubURL");
        return eventSubUrl != null;
    }


    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }
}
