/*
 * Decides whether the device is online without a Context by walking the JVM's list of network
 * interfaces. The first interface that is up, is not loopback and holds an address that is not
 * link-local answers true, and a SocketException while listing answers false.
 */
package com.evrofen.jhn.oke;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state that needs no Context.
 */
final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when an interface other than loopback is up and has an address beyond its own link,
     * which is what a connection to a network gives the device.
     */
    static boolean isOnline() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // Link-local addresses (IPv4 169.254.x.x, IPv6 fe80::) are self-assigned,
                        // so an interface can have them without being on any network.
                        if (!address.isLinkLocalAddress()) {
                            return true;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // No interface could be read, so there is no connection to report.
        }
        return false;
    }
}
