/*
 * Holds the fixed SSDP multicast group, port and notification type strings, and
 * getBroadcastAddress builds a new socket address for that group and port on each call.
 */
package com.veltatra.upnptool.upnp;

import java.net.InetSocketAddress;

public class UPnPConstants {
    public static final String UPNP_BROADCAST_GROUP = "239.255.255.250";
    public static final int UPNP_PORT = 1900;

    public static final String UPNP_ROOT_DEVICE = "upnp:rootdevice";
    public static final String UPNP_NT_EVENT = "upnp:event";
    public static final String UPNP_NTS_PROPCHANGE = "upnp:propchange";

    public enum ArgumentDirection {
        UNKNOWN, IN, OUT;
    }

    public static InetSocketAddress getBroadcastAddress() {
        return new InetSocketAddress(UPNP_BROADCAST_GROUP, UPNP_PORT);
    }
}
