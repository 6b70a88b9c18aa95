/*
 * Opens the VPN TUN interface through the platform VpnService and lets the native side keep its
 * own sockets off the tunnel. open parses the interface address in CIDR form and the route prefix.
 * It builds one session with a single address and a single route for the virtual subnet,
 * establishes it in non-blocking mode, and hands over the raw file descriptor. protect passes a
 * socket descriptor to VpnService.protect so that socket's traffic bypasses the VPN. Both methods
 * narrow long arguments to int and report failures as exceptions.
 */
package com.bralarel.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.bralarel.android.core.Ipv4Prefix;
import com.bralarel.mobile.TunProvider;

import java.io.IOException;

final class AndroidTunProvider implements TunProvider {
    private final VpnService service;

    AndroidTunProvider(VpnService service) {
        this.service = service;
    }

    @Override
    public long open(String cidrAddress, long mtu, String routePrefix) throws IOException {
        Cidr tunAddress = Cidr.parse(cidrAddress);
        Ipv4Prefix virtualSubnet = Ipv4Prefix.parse(routePrefix);
        VpnService.Builder builder = service.new Builder()
                .setSession("BralaRel")
                .setMtu(requireInt(mtu, "MTU"))
                .addAddress(tunAddress.address, tunAddress.prefixLength)
                .addRoute(virtualSubnet.address(), virtualSubnet.prefixLength());
        // Makes reads and writes on the returned descriptor non-blocking.
        builder.setBlocking(false);
        ParcelFileDescriptor descriptor = builder.establish();
        // establish returns null when the app is not prepared as the VPN, for example when consent
        // was never given or was revoked.
        if (descriptor == null) {
            throw new IOException("VPN permission was not allowed");
        }
        // detachFd gives up ownership: the ParcelFileDescriptor will no longer close it, so
        // whoever receives the number must close it.
        return descriptor.detachFd();
    }

    @Override
    public void protect(long fileDescriptor) throws IOException {
        if (!service.protect(requireInt(fileDescriptor, "file descriptor"))) {
            throw new IOException("failed to protect BralaRel UDP socket");
        }
    }

    /**
     * Rejects negatives and values above Integer.MAX_VALUE instead of letting the cast wrap.
     * Without this, 4294967296 would cast to 0.
     */
    private static int requireInt(long value, String name) {
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " is out of range");
        }
        return (int) value;
    }

    private static final class Cidr {
        private final String address;
        private final int prefixLength;

        private Cidr(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }

        private static Cidr parse(String value) {
            int slash = value == null ? -1 : value.indexOf('/');
            if (slash <= 0 || slash == value.length() - 1) {
                throw new IllegalArgumentException("CIDR address is invalid");
            }
            String address = Ipv4Prefix.requireAddress(value.substring(0, slash), "TUN address");
            int prefix = Integer.parseInt(value.substring(slash + 1));
            if (prefix < 1 || prefix > 32) {
                throw new IllegalArgumentException("TUN prefix is invalid");
            }
            return new Cidr(address, prefix);
        }
    }
}
