// Stand-in for the Go mesh runtime behind com.bralarel.mobile.Runtime, which gomobile builds into
// a native library that is not at hand here. A Robolectric shadow, registered in
// robolectric.properties, of the natives that GoMobileRuntimeBridge calls: it opens the tunnel
// through the TunProvider, binds and protects its UDP socket and logs as the runtime does, but
// exchanges no packets with peers.
package com.bralarel.stubs;

import com.bralarel.mobile.Logger;
import com.bralarel.mobile.TunProvider;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bralarel.mobile.Runtime", isInAndroidSdk = false)
public class ShadowRuntime {
    private static final AtomicInteger refnums = new AtomicInteger();

    private DatagramChannel socket;
    private Logger logger;
    private volatile boolean running;

    @Implementation
    protected static int __NewRuntime() {
        return refnums.incrementAndGet();
    }

    /** Runs the network of the options (by networkId, else by name) that client.json holds. */
    @Implementation
    protected synchronized void start(String optionsJson, String stateDir, TunProvider tun, Logger logger)
            throws Exception {
        if (running) {
            throw new Exception("runtime is already running");
        }
        JSONObject options = new JSONObject(optionsJson);
        JSONObject network = joinedNetwork(ShadowMobile.readConfig(options.getString("configPath")), options);
        if (network == null) {
            throw new Exception("network " + options.optString("networkName") + " is not joined");
        }
        String route = options.getString("route");
        tun.open(network.getString("virtualIp") + route.substring(route.indexOf('/')), options.getLong("mtu"), route);
        closeSocket();
        String listenAddr = options.getString("listenAddr");
        int colon = listenAddr.lastIndexOf(':');
        socket = DatagramChannel.open().bind(new InetSocketAddress(
                listenAddr.substring(0, colon), Integer.parseInt(listenAddr.substring(colon + 1))));
        Method fd = Class.forName("sun.nio.ch.SelChImpl").getMethod("getFDVal");
        fd.setAccessible(true);
        tun.protect((Integer) fd.invoke(socket));
        this.logger = logger;
        running = true;
        log("UDP endpoints reported local=" + listenAddr + " advertised=" + options.optString("advertiseAddrsCsv"));
        log("network selected name=" + network.getString("name") + " id=" + network.getString("id")
                + " peer_candidates=0");
        log("running");
    }

    @Implementation
    protected boolean running() {
        return running;
    }

    @Implementation
    protected synchronized void requestStop() {
        running = false;
        closeSocket();
    }

    /** There is no packet loop to wait for: closing the socket ends the runtime. */
    @Implementation
    protected synchronized void stop() {
        running = false;
        closeSocket();
        log("network runtime stopped");
    }

    private static JSONObject joinedNetwork(JSONObject config, JSONObject options) {
        JSONArray networks = config.optJSONArray("networks");
        String id = options.optString("networkId");
        JSONObject byName = null;
        for (int i = 0; networks != null && i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            if (!id.isEmpty() && id.equals(network.optString("id"))) {
                return network;
            }
            if (network.optString("name").equals(options.optString("networkName"))) {
                byName = network;
            }
        }
        return byName;
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception ignored) {
        }
        socket = null;
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
