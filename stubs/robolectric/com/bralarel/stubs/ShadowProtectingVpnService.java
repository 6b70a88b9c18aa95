// Stand-in for the device's VPN facility: Robolectric's VpnService protects no socket. This
// shadow, registered in robolectric.properties, records each socket that the app protects and
// reports it protected.
package com.bralarel.stubs;

import android.net.VpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    private final List<Integer> protectedSockets = new CopyOnWriteArrayList<>();

    public List<Integer> protectedSockets() {
        return protectedSockets;
    }

    @Implementation
    protected boolean protect(int socket) {
        protectedSockets.add(socket);
        return true;
    }
}
