/*
 * Drives the VPN service under Robolectric as the screen would: a click on the start button queues
 * a start intent, the test hands that intent to a freshly built service, and it then polls for
 * effects of the service's worker thread. One test joins a network first, checks the tunnel, the
 * protected socket and the notification, feeds network switches to the registered callback and
 * stops the VPN. Another starts without joining and expects the failure notification, and a third
 * checks AndroidTunProvider's argument errors. Shadows from the stubs package record protected
 * sockets and built tunnels.
 */
package com.bralarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bralarel.android.core.BralaRelConfig;
import com.bralarel.stubs.ShadowProtectingVpnService;
import com.bralarel.stubs.ShadowVpnServiceBuilder;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class BralaRelVpnServiceTest {
    private final NotificationManager notifications =
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    @Test
    public void startFollowsRuntimeRestartsOnNetworkChangeAndStops() throws Exception {
        Screen screen = new Screen();
        // The virtual IP that the join returns is the address the tunnel must carry.
        String virtualIp = screen.join();
        ServiceController<BralaRelVpnService> service = startFromScreen(screen);
        List<Integer> protectedSockets =
                ((ShadowProtectingVpnService) Shadow.extract(service.get())).protectedSockets();
        // The network monitor is posted once the runtime's start and its log lines are through.
        ConnectivityManager connectivity =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The runtime starts on the worker thread and the monitor is posted to the main looper
        // only afterwards, so the test polls until a network callback is registered.
        Screen.await(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // Advancing the main clock lets notification updates that were scheduled with postDelayed
        // reach the notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, protectedSockets.size());
        assertEquals("Connected", notificationText());
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.lastEstablished();
        assertEquals(Arrays.asList(virtualIp + "/16"), tunnel.addresses());
        assertEquals(Arrays.asList("10.253.0.0/16"), tunnel.routes());
        assertEquals(1280, tunnel.mtu());

        // The first network seen in the start-up grace is the baseline; a switch after it restarts.
        ConnectivityManager.NetworkCallback callback =
                shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds later there is still one protected socket, so the baseline network caused
        // no restart.
        assertEquals(1, protectedSockets.size());
        callback.onAvailable(ShadowNetwork.newInstance(101));
        // restartRuntime closes the bridge and starts it again, which protects a second socket and
        // builds a new tunnel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, protectedSockets.size());
        assertTrue(ShadowVpnServiceBuilder.lastEstablished() != tunnel);

        screen.click("Stop VPN");
        // The stop intent goes to the same service controller with start id 2, and onStartCommand
        // sends it to stopVpn.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .startCommand(0, 2);
        assertFalse(BralaRelVpnService.isStartRequested());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // stopVpn removes the foreground notification with STOP_FOREGROUND_REMOVE, so none is left
        // active.
        assertEquals(0, notifications.getActiveNotifications().length);
        // Binding the default listen port throws if the runtime still held it, so this shows that
        // its socket was released.
        new DatagramSocket(BralaRelConfig.DEFAULT_LISTEN_PORT).close();
        // Closing the network monitor unregistered its callback.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void startFailureIsShownAndStopsTheService() {
        Screen screen = new Screen();
        // Without a join there is no client config, so startRuntime throws on the worker.
        ServiceController<BralaRelVpnService> service = startFromScreen(screen);
        // failStart runs from a main-looper post, so the test waits for stopSelf.
        Screen.await(() -> shadowOf(service.get()).isStoppedBySelf());
        // The failure text is posted after the foreground notification was removed, so it is still
        // there under id 1.
        assertTrue(notificationText().startsWith("VPN start failed: client config not found"));
        assertFalse(BralaRelVpnService.isStartRequested());
    }

    @Test
    public void tunProviderRejectsBadAddressesAndOutOfRangeValues() {
        AndroidTunProvider tun = new AndroidTunProvider(Robolectric.buildService(BralaRelVpnService.class).get());
        // Each row pairs a bad CIDR address with the message that open must throw.
        String[][] cases = {
            {"10.253.0.1", "CIDR address is invalid"},
            {"/16", "CIDR address is invalid"},
            {"10.253.0.1/", "CIDR address is invalid"},
            {"10.253.0.1/0", "TUN prefix is invalid"},
            {"10.253.0.1/33", "TUN prefix is invalid"},
            {"10.253.0.300/16", "IPv4 address is invalid"},
        };
        for (String[] bad : cases) {
            assertEquals(bad[1], assertThrows(IllegalArgumentException.class,
                    () -> tun.open(bad[0], 1280, "10.253.0.0/16")).getMessage());
        }
        // 1L << 32 is 4294967296, which is beyond the int range.
        assertEquals("MTU is out of range", assertThrows(IllegalArgumentException.class,
                () -> tun.open("10.253.0.1/16", 1L << 32, "10.253.0.0/16")).getMessage());
        assertEquals("file descriptor is out of range",
                assertThrows(IllegalArgumentException.class, () -> tun.protect(-1)).getMessage());
    }

    private ServiceController<BralaRelVpnService> startFromScreen(Screen screen) {
        // A null prepare result makes VpnService.prepare report that consent was already given, so
        // the screen goes straight to requestStart.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        screen.click("Start VPN");
        assertEquals("VPN start requested", screen.status());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<BralaRelVpnService> service =
                Robolectric.buildService(BralaRelVpnService.class, start).create().startCommand(0, 1);
        assertEquals("VPN start requested", notificationText());
        return service;
    }

    private String notificationText() {
        // Id 1 is the service's notification id for both the foreground notification and every
        // later update.
        Notification notification = shadowOf(notifications).getNotification(1);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }
}
