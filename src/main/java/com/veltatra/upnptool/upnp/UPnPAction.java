/*
 * Wraps one action element of a service description and builds its argument objects when it is
 * constructed. Property reads and writes go straight to the action node, so changes appear in the
 * shared XML tree. Each argument is linked to a state variable by looking up its
 * relatedStateVariable name in the owning service, so that service's state variables must already
 * be loaded when the action is built.
 */
package com.veltatra.upnptool.upnp;

import com.tj.base.common.text.StringMap;
import com.tj.base.common.xml.Node;
import com.tj.base.props.Props;

import java.util.ArrayList;
import java.util.List;

public class UPnPAction extends Props {
    private UPnPService service;
    private List<UPnPActionArgument> argumentList;
    private Node actionNode;

    /**
     * Both fields must be set before parsing, because parseArgumentList reads the action node and
     * asks the service for state variables.
     */
    public UPnPAction(UPnPService service, Node actionNode) {
        argumentList = new ArrayList<>();

        this.service = service;
        this.actionNode = actionNode;

        parseArgumentList(argumentList);
    }

    @Override
    public void setProperty(String name, String value) {
        actionNode.setProperty(name, value);
    }

    @Override
    public String getProperty(String name) {
        return actionNode.getProperty(name);
    }

    @Override
    public StringMap getProperties() {
        return actionNode.getProperties();
    }

    /**
     * Appends to the given list without clearing it, and an argument whose related name matches no
     * state variable gets a null state variable.
     */
    public void parseArgumentList(List<UPnPActionArgument> argumentList) {
        Node argumentListNode = actionNode.findNodeByTagName("argumentList", true);
        if (argumentListNode == null) return ;

        List<Node> argumentNodes = argumentListNode.findNodesByTagName("argument");
        if (argumentNodes == null) return ;

        for (Node argumentNode : argumentNodes) {
            UPnPStateVariable stateVariable = service.getStateVariable(argumentNode.getProperty("relatedStateVariable"));
            argumentList.add(new UPnPActionArgument(this, argumentNode, stateVariable));
        }
    }

    public UPnPService getService() {
        return service;
    }

    public void setService(UPnPService service) {
        this.service = service;
    }

    public int getArgumentCount() {
        return argumentList.size();
    }

    /**
     * Adds this action's arguments to the caller's list and returns this action's own count, not
     * the size of the caller's list.
     */
    public int getArgumentList(List<UPnPActionArgument> argumentList) {
        argumentList.addAll(this.argumentList);
        return this.argumentList.size();
    }

    public void setArgumentList(List<UPnPActionArgument> argumentList) {
        this.argumentList = argumentList;
    }
}
