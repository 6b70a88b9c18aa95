package com.bralarel.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoreRulesTest {
    @Test
    public void configValidatesEachFieldAtItsBounds() {
        assertEquals(576, BralaRelConfig.builder().mtu(576).build().mtu());
        assertEquals(1500, BralaRelConfig.builder().mtu(1500).build().mtu());
        assertInvalid("MTU is invalid", BralaRelConfig.builder().mtu(575));
        assertInvalid("MTU is invalid", BralaRelConfig.builder().mtu(1501));
        assertEquals(536, BralaRelConfig.builder().mssClamp(536).build().mssClamp());
        assertEquals(8960, BralaRelConfig.builder().mssClamp(8960).build().mssClamp());
        assertInvalid("MSS clamp is invalid", BralaRelConfig.builder().mssClamp(535));
        assertInvalid("MSS clamp is invalid", BralaRelConfig.builder().mssClamp(8961));
        assertEquals("my-net_1.x", BralaRelConfig.builder().networkName(" My-Net_1.X ").build().networkName());
        assertEquals(64, BralaRelConfig.builder().networkName("n".repeat(64)).build().networkName().length());
        assertInvalid("network name is invalid", BralaRelConfig.builder().networkName("n".repeat(65)));
        assertInvalid("network name is invalid", BralaRelConfig.builder().networkName("a/b"));
        assertInvalid("device name is invalid", BralaRelConfig.builder().deviceName("d".repeat(65)));
        assertInvalid("device name is invalid", BralaRelConfig.builder().deviceName("a\u0007b"));
        assertEquals(128, BralaRelConfig.builder().networkId("i".repeat(128)).build().networkId().length());
        assertInvalid("network id is invalid", BralaRelConfig.builder().networkId("i".repeat(129)));
        assertEquals("https://h.example:1", BralaRelConfig.builder().serverUrl(" https://h.example:1/ ").build().serverUrl());
        assertInvalid("server URL must use HTTPS", BralaRelConfig.builder().serverUrl("http://h.example"));
        assertInvalid("server URL host is required", BralaRelConfig.builder().serverUrl("https:h.example"));
        assertInvalid("server URL path is not supported", BralaRelConfig.builder().serverUrl("https://h.example/api"));
        assertInvalid("server URL is invalid", BralaRelConfig.builder().serverUrl("https://u@h.example"));
        assertInvalid("server URL is invalid", BralaRelConfig.builder().serverUrl("https://h.example?q"));
        assertInvalid("server URL is required", BralaRelConfig.builder().serverUrl(" "));
        assertInvalid("IPv4 prefix length is invalid", BralaRelConfig.builder().route("10.0.0.0/33"));
    }

    @Test
    public void configJsonEscapesValuesAndSplitsLists() {
        BralaRelConfig config = BralaRelConfig.builder()
                .controlPlaneSpkiPinsCsv("a, b;;c\td\"")
                .deviceName("dev \"x\" \\ é")
                .networkId("id-1")
                .build();
        assertEquals("{\"configPath\":\"/p\\n\\t\\u0001\",\"serverUrl\":\"https://api.overlay-net.example:2053\","
                + "\"controlPlaneSpkiPins\":[\"a\",\"b\",\"c\",\"d\\\"\"],\"networkName\":\"home\","
                + "\"deviceName\":\"dev \\\"x\\\" \\\\ é\"}", config.joinOptionsJson("/p\n\t\u0001"));
        assertTrue(BralaRelConfig.builder().build().joinOptionsJson("/p").contains("\"controlPlaneSpkiPins\":[]"));
        assertEquals("{\"configPath\":\"/c\",\"networkName\":\"home\",\"networkId\":\"id-1\","
                + "\"listenAddr\":\"0.0.0.0:42004\",\"advertiseAddrsCsv\":\"\","
                + "\"discoveryServersCsv\":\"relay.overlay-net.example:3478\",\"broadcastUdpPortsCsv\":\"\","
                + "\"allowInboundTcpCsv\":\"\",\"allowInboundUdpCsv\":\"\",\"allowOutboundTcpCsv\":\"\","
                + "\"allowOutboundUdpCsv\":\"\",\"route\":\"10.253.0.0/16\",\"mtu\":1280,\"mssClamp\":0,"
                + "\"eagerMeshLimit\":8,\"hybridMeshLimit\":64,\"activePeerLimit\":8}",
                config.runtimeOptionsJson("/c", null));
        assertEquals(config.joinOptionsJson("/p"), config.toBuilder().build().joinOptionsJson("/p"));
    }

    @Test
    public void ipv4PrefixParsesAndMatchesByMask() {
        Ipv4Prefix prefix = Ipv4Prefix.parse(" 10.253.7.9/16 ");
        assertEquals("10.253.7.9", prefix.address());
        assertTrue(prefix.contains("10.253.255.255"));
        assertFalse(prefix.contains("10.254.0.0"));
        assertTrue(Ipv4Prefix.parse("1.2.3.4/0").contains("255.255.255.255"));
        assertTrue(Ipv4Prefix.parse("1.2.3.4/32").contains("1.2.3.4"));
        assertFalse(Ipv4Prefix.parse("1.2.3.4/32").contains("1.2.3.5"));
        assertTrue(Ipv4Prefix.parse("128.0.0.0/1").contains(0xFF000000));
        for (String bad : new String[] {"/8", "10.0.0.0/", "10.0.0.0", "10.0.0/8", "1.2.3./8", "256.0.0.0/8",
                "1.2.3.0004/8", "1.2.x.4/8", "10.0.0.0/-1", "10.0.0.0/x"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> Ipv4Prefix.parse(bad));
        }
    }

    @Test
    public void packetViewChecksLengthVersionAndTotalLength() {
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 24;
        packet[9] = 17;
        packet[16] = 10;
        packet[17] = (byte) 253;
        packet[18] = 1;
        packet[19] = (byte) 200;
        PacketView view = PacketView.ipv4(packet, 28);
        assertEquals(17, view.protocol());
        assertEquals(0x0AFD01C8, view.destinationAddress());
        assertEquals(24, view.length());
        assertPacketInvalid("packet is too short", packet, 19);
        packet[0] = 0x65;
        assertPacketInvalid("packet is not IPv4", packet, 28);
        packet[0] = 0x44;
        assertPacketInvalid("packet is not IPv4", packet, 28);
        packet[0] = 0x46;
        assertPacketInvalid("packet is not IPv4", packet, 23);
        packet[0] = 0x45;
        assertPacketInvalid("IPv4 length is invalid", packet, 23);
        packet[3] = 19;
        assertPacketInvalid("IPv4 length is invalid", packet, 28);
    }

    @Test
    public void networkChangeStateKeepsBaselineAndDispatchesAfterGap() {
        NetworkChangeState state = new NetworkChangeState();
        assertFalse(state.observe("wifi", false));
        assertFalse(state.observe("wifi", true));
        assertTrue(state.observe("cell", true));
        assertFalse(state.accept("wifi"));
        assertTrue(state.accept("cell"));
        assertFalse(state.observe("cell", true));
        assertFalse(state.observe("", true));
        assertTrue(state.observe("cell", true));
        assertTrue(state.accept("cell"));
        assertFalse(state.shouldDispatch("cell"));
        state.reset();
        assertFalse(state.observe("", true));
        assertFalse(state.observe(null, true));
        assertTrue(state.observe("cell", true));
    }

    @Test
    public void notificationStateReadsEachLogForm() {
        RuntimeNotificationState state = new RuntimeNotificationState();
        assertNull(state.apply(" "));
        assertEquals("Discovering peers", state.apply("UDP endpoints reported local=x"));
        assertEquals("Waiting for peers", state.apply("network selected name=home peer_candidates=0"));
        assertEquals("Negotiating 2 peers", state.apply("network selected peer_candidates=2"));
        assertEquals("Negotiating 1 peer", state.apply("initial peer negotiation started candidates=1"));
        assertNull(state.apply("network selected peer_candidates=+1"));
        assertEquals("Opening VPN", state.apply("negotiated peers=3"));
        assertEquals("Connected - 3 peers", state.apply("running"));
        assertNull(state.apply("UDP endpoints reported local=x"));
        assertNull(state.apply("network selected peer_candidates=5"));
        assertEquals("Connected - 1 peer",
                state.apply("2026-01-02T03:04:05Z peer handshake status=connected active_peers=1"));
        assertNull(state.apply("peer handshake status=failed active_peers=4"));
        assertNull(state.apply("mesh_stats active_peers=1 active_peers=2"));
        assertNull(state.apply("mesh_stats active_peers=99999999999"));
        assertEquals("Connected - no peers", state.apply("peer removed from mesh active_peers=0"));
        assertNull(state.apply("network runtime stopped"));
        assertEquals("Reconnecting", state.apply("network runtime stopped; reconnecting in 2s"));
        assertNull(state.apply("mesh_stats active_peers=2"));
        assertEquals("Connected", state.apply("running"));
        assertEquals("Reconnecting", state.apply("network membership inactive; waiting to rejoin"));
    }

    @Test
    public void notificationUpdatesCoalesceAndIgnoreStaleSessions() {
        List<Runnable> scheduled = new ArrayList<>();
        List<String> published = new ArrayList<>();
        boolean[] refuse = {false};
        RuntimeNotificationUpdates updates = new RuntimeNotificationUpdates(new RuntimeNotificationUpdates.Scheduler() {
            @Override
            public boolean postDelayed(Runnable runnable, long delayMilliseconds) {
                return !refuse[0] && scheduled.add(runnable);
            }

            @Override
            public void removeCallbacks(Runnable runnable) {
                scheduled.remove(runnable);
            }
        }, published::add);
        RuntimeNotificationUpdates.Session first = updates.beginRuntime();
        first.onLog("UDP endpoints reported x");
        first.onLog("network selected peer_candidates=0");
        assertEquals(1, scheduled.size());
        scheduled.remove(0).run();
        assertEquals(List.of("Waiting for peers"), published);
        first.onLog("network selected peer_candidates=0");
        assertTrue(scheduled.isEmpty());

        first.onLog("running");
        Runnable stale = scheduled.get(0);
        RuntimeNotificationUpdates.Session second = updates.beginRuntime();
        assertTrue(scheduled.isEmpty());
        stale.run();
        first.onLog("UDP endpoints reported x");
        assertEquals(List.of("Waiting for peers"), published);
        assertTrue(scheduled.isEmpty());

        refuse[0] = true;
        second.onLog("UDP endpoints reported x");
        refuse[0] = false;
        second.onLog("network selected peer_candidates=0");
        second.onLog("running");
        scheduled.remove(0).run();
        assertEquals(List.of("Waiting for peers", "Connected"), published);

        updates.showImmediately("Connected");
        updates.reset("Stopped");
        updates.showImmediately("Stopped");
        updates.showImmediately("Starting");
        assertEquals(List.of("Waiting for peers", "Connected", "Starting"), published);
    }

    private static void assertInvalid(String message, BralaRelConfig.Builder builder) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, builder::build).getMessage());
    }

    private static void assertPacketInvalid(String message, byte[] packet, int length) {
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> PacketView.ipv4(packet, length)).getMessage());
    }
}
