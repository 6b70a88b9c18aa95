// Stand-in for the device's VPN facility (the kernel's TUN interface), which Robolectric lacks:
// its VpnService.Builder throws on addAddress and addRoute and establishes nothing. This shadow,
// registered in robolectric.properties, records the interface that the app asks for and
// establishes one end of a pipe in its place.
package com.bralarel.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private int mtu;

    /** The builder of the last interface established, or null. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        return lastEstablished;
    }

    @Resetter
    public static void forgetEstablished() {
        lastEstablished = null;
    }

    public List<String> addresses() {
        return addresses;
    }

    public List<String> routes() {
        return routes;
    }

    public int mtu() {
        return mtu;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        lastEstablished = this;
        return ParcelFileDescriptor.createPipe()[0];
    }
}
