/*
 * Wraps one argument element of an action, reading and writing its properties directly on the
 * argument node and keeping links to its action and its related state variable. The direction is
 * worked out again from the node's direction value on each call.
 */
package com.veltatra.upnptool.upnp;

import com.tj.base.common.text.StringMap;
import com.tj.base.common.xml.Node;
import com.tj.base.props.Props;
import com.veltatra.upnptool.upnp.UPnPConstants.ArgumentDirection;

public class UPnPActionArgument extends Props {
    private UPnPAction action;
    private UPnPStateVariable stateVariable;
    private Node argumentNode;

    public UPnPActionArgument(UPnPAction action, Node argumentNode, UPnPStateVariable stateVariable) {
        this.action = action;
        this.argumentNode = argumentNode;
        this.stateVariable = stateVariable;
    }

    @Override
    public void setProperty(String name, String value) {
        argumentNode.setProperty(name, value);
    }

    @Override
    public String getProperty(String name) {
        return argumentNode.getProperty(name);
    }

    @Override
    public StringMap getProperties() {
        return argumentNode.getProperties();
    }

    public UPnPAction getAction() {
        return action;
    }

    public void setAction(UPnPAction action) {
        this.action = action;
    }

    public UPnPStateVariable getStateVariable() {
        return stateVariable;
    }

    public void setStateVariable(UPnPStateVariable stateVariable) {
        this.stateVariable = stateVariable;
    }

    /**
     * Compares the value with the enum names without regard to case: "in" gives IN and "OUT" gives
     * OUT, while a missing value or any other text, such as "inout", gives UNKNOWN.
     */
    public ArgumentDirection getDirection() {
        String direction = getProperty("direction");
        if (direction == null) return ArgumentDirection.UNKNOWN;

        if (direction.equalsIgnoreCase(ArgumentDirection.IN.toString()) == true)
            return ArgumentDirection.IN;
        else if (direction.equalsIgnoreCase(ArgumentDirection.OUT.toString()) == true)
            return ArgumentDirection.OUT;

        return ArgumentDirection.UNKNOWN;
    }

    /**
     * Both isIn and isOut return false when the direction is UNKNOWN.
     */
    public boolean isIn() {
        return getDirection() == ArgumentDirection.IN;
    }

    public boolean isOut() {
        return getDirection() == ArgumentDirection.OUT;
    }
}
