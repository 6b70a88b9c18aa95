/*
 * Builds a comma-separated list of "address:port" candidates from this device's own IPv4
 * addresses. localIpv4Csv walks every network interface and keeps those that are up and not
 * loopback. It then keeps each address that isUsableAddress accepts and pairs it with the given
 * port. Addresses that the virtual subnet contains are left out. Any failure to list interfaces
 * gives an empty string rather than an exception.
 */
package com.bralarel.android;

import com.bralarel.android.core.Ipv4Prefix;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class AndroidEndpointCandidates {
    private AndroidEndpointCandidates() {
    }

    static String localIpv4Csv(int port, Ipv4Prefix virtualSubnet) {
        if (port <= 0 || port > 65535) {
            return "";
        }
        List<String> values = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                try {
                    if (!isUsableInterface(networkInterface)) {
                        continue;
                    }
                } catch (SocketException ignored) {
                    // An interface that fails its query is skipped; the others' addresses stay.
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (isUsableAddress(address, virtualSubnet)) {
                        values.add(address.getHostAddress() + ":" + port);
                    }
                }
            }
        } catch (SocketException ignored) {
            // Only a failure to list the interfaces at all leaves no candidates.
            return "";
        }
        return String.join(",", values);
    }

    private static boolean isUsableInterface(NetworkInterface networkInterface) throws SocketException {
        return networkInterface.isUp() && !networkInterface.isLoopback();
    }

    private static boolean isUsableAddress(InetAddress address, Ipv4Prefix virtualSubnet) {
        if (!(address instanceof Inet4Address)
                || address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        String host = address.getHostAddress();
        // The limited broadcast address is rejected by its text, since none of the checks above
        // cover it.
        if ("255.255.255.255".equals(host)
                || (virtualSubnet != null && virtualSubnet.contains(host))) {
            return false;
        }
        return true;
    }
}
