/*
 * Watches the device's non-VPN, internet-capable networks and tells the listener, after a
 * debounce, when their transports or usable IPv4 addresses change. ConnectivityManager callbacks
 * update a map of per-network capabilities and link properties. Each update rebuilds a sorted text
 * signature of the map and gives it to NetworkChangeState, which decides whether a dispatch is
 * due. A due change posts one delayed runnable on the handler, replacing any pending one, so
 * bursts of callbacks collapse into one notification. On Android 12 and later only the single best
 * matching network is tracked. start must come before any callbacks and close undoes it.
 */
package com.bralarel.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.bralarel.android.core.NetworkChangeState;

import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PhysicalNetworkMonitor implements Closeable {
    private static final String TAG = "PhysicalNetworkMonitor";
    /**
     * Until this many milliseconds after start, signatures are passed to changeState as not ready.
     */
    private static final long STARTUP_GRACE_MS = 2_000;
    /**
     * Delay before dispatch; any newer change in that window cancels the pending callback and
     * posts a replacement.
     */
    private static final long RESTART_DEBOUNCE_MS = 1_200;

    private final Context context;
    private final Handler handler;
    private final Listener listener;
    private final NetworkChangeState changeState = new NetworkChangeState();
    /**
     * Insertion-ordered, but signature sorts its parts, so the order of entries does not affect
     * comparison.
     */
    private final Map<Network, NetworkState> networks = new LinkedHashMap<>();

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * True when registered with registerBestMatchingNetworkCallback. The map then holds only
     * selectedNetwork.
     */
    private boolean bestMatchingCallback;
    private Network selectedNetwork;
    private Runnable pendingCallback;
    /**
     * elapsedRealtime deadline at which the startup grace period ends.
     */
    private long readyAtMillis;

    PhysicalNetworkMonitor(Context context, Handler handler, Listener listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Returns true if a callback is already registered or registration succeeds. Returns false
     * when there is no ConnectivityManager or registration throws. In the throwing case the
     * registration fields are cleared, so start can be tried again.
     */
    boolean start() {
        if (networkCallback != null) {
            return true;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return false;
        }
        connectivityManager = manager;
        // The grace deadline starts at registration, so the first burst of onAvailable callbacks
        // falls inside it.
        readyAtMillis = SystemClock.elapsedRealtime() + STARTUP_GRACE_MS;
        changeState.reset();

        // NOT_VPN keeps VPN networks out of the request, so only physical networks are watched.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                add(network, "physical network available");
            }

            @Override
            public void onLost(Network network) {
                remove(network, "network lost");
            }

            @Override
            public void onCapabilitiesChanged(
                    Network network,
                    NetworkCapabilities capabilities) {
                updateCapabilities(network, capabilities,
                        "physical network capabilities changed");
            }

            @Override
            public void onLinkPropertiesChanged(
                    Network network,
                    LinkProperties linkProperties) {
                updateLinkProperties(network, linkProperties,
                        "physical network link changed");
            }
        };
        try {
            // Android 12 and later report only the single best network for the request, and
            // Android 8 to 11 deliver callbacks on the given handler. Older versions register
            // without a handler, so the callbacks can arrive on another thread; the synchronized
            // update methods cover that case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                bestMatchingCallback = true;
                manager.registerBestMatchingNetworkCallback(request, networkCallback, handler);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.registerNetworkCallback(request, networkCallback, handler);
            } else {
                manager.registerNetworkCallback(request, networkCallback);
            }
            return true;
        } catch (RuntimeException exception) {
            Log.w(TAG, "network monitor registration failed", exception);
            connectivityManager = null;
            networkCallback = null;
            bestMatchingCallback = false;
            return false;
        }
    }

    /**
     * Clears all state before unregistering, so a callback already queued finds
     * connectivityManager null and returns. A failed unregister is ignored.
     */
    @Override
    public synchronized void close() {
        if (pendingCallback != null) {
            handler.removeCallbacks(pendingCallback);
            pendingCallback = null;
        }
        ConnectivityManager manager = connectivityManager;
        ConnectivityManager.NetworkCallback callback = networkCallback;
        connectivityManager = null;
        networkCallback = null;
        bestMatchingCallback = false;
        selectedNetwork = null;
        changeState.reset();
        networks.clear();
        if (manager == null || callback == null) {
            return;
        }
        try {
            manager.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * In best-matching mode a newly available network replaces the previous one, so the map never
     * holds more than one entry. Otherwise each network is added once and keeps any state already
     * recorded for it.
     */
    private synchronized void add(Network network, String reason) {
        if (connectivityManager == null || network == null) {
            return;
        }
        if (bestMatchingCallback) {
            selectedNetwork = network;
            networks.clear();
        }
        networks.putIfAbsent(network, new NetworkState());
        scheduleIfChanged(reason);
    }

    private synchronized void updateCapabilities(
            Network network,
            NetworkCapabilities capabilities,
            String reason) {
        // A network that gains VPN transport or loses internet capability is removed. Otherwise
        // state() creates its entry if needed, so capabilities may arrive before onAvailable.
        if (!accepts(network) || capabilities == null) {
            return;
        }
        if (isVpnNetwork(capabilities) || !capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            networks.remove(network);
        } else {
            state(network).capabilities = capabilities;
        }
        scheduleIfChanged(reason);
    }

    private synchronized void updateLinkProperties(
            Network network,
            LinkProperties linkProperties,
            String reason) {
        if (!accepts(network)) {
            return;
        }
        // Unlike capabilities, link properties never create an entry. A network removed for losing
        // internet therefore stays out until its capabilities qualify again.
        NetworkState state = networks.get(network);
        if (state == null) {
            return;
        }
        state.linkProperties = linkProperties;
        scheduleIfChanged(reason);
    }

    private synchronized void remove(Network network, String reason) {
        if (network == null || connectivityManager == null) {
            return;
        }
        // In best-matching mode a loss of any network other than the selected one is ignored,
        // because that network was already replaced in the map.
        if (bestMatchingCallback && !network.equals(selectedNetwork)) {
            return;
        }
        networks.remove(network);
        if (network.equals(selectedNetwork)) {
            selectedNetwork = null;
        }
        scheduleIfChanged(reason);
    }

    /**
     * Every caller holds the lock. If observe rejects the new signature, any pending dispatch is
     * cancelled as well. Otherwise a fresh runnable carrying this signature replaces the pending
     * one, so three callbacks 300 ms apart yield one dispatch 1,200 ms after the last.
     */
    private void scheduleIfChanged(String reason) {
        String signature = signature();
        boolean ready = SystemClock.elapsedRealtime() >= readyAtMillis;
        if (!changeState.observe(signature, ready)) {
            cancelPendingCallback();
            return;
        }
        cancelPendingCallback();
        Runnable callback = () -> dispatch(signature, reason);
        pendingCallback = callback;
        handler.postDelayed(callback, RESTART_DEBOUNCE_MS);
    }

    /**
     * Runs on the handler thread and calls the listener outside the lock, so a slow listener does
     * not block network callbacks. If the listener declines or changeState.accept rejects the
     * signature, the current state is checked again and may schedule another attempt.
     */
    private void dispatch(String signature, String reason) {
        synchronized (this) {
            pendingCallback = null;
            if (!changeState.shouldDispatch(signature)) {
                return;
            }
        }
        boolean accepted = listener.onChanged(reason);
        synchronized (this) {
            if (!accepted || !changeState.accept(signature)) {
                scheduleIfChanged("physical network changed during reconnect");
            }
        }
    }

    /**
     * Callers hold the lock.
     */
    private void cancelPendingCallback() {
        Runnable callback = pendingCallback;
        if (callback == null) {
            return;
        }
        handler.removeCallbacks(callback);
        pendingCallback = null;
    }

    /**
     * In best-matching mode only callbacks for the selected network are accepted.
     */
    private boolean accepts(Network network) {
        return connectivityManager != null
                && network != null
                && (!bestMatchingCallback || network.equals(selectedNetwork));
    }

    private NetworkState state(Network network) {
        NetworkState state = networks.get(network);
        if (state != null) {
            return state;
        }
        state = new NetworkState();
        networks.put(network, state);
        return state;
    }

    private String signature() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Network, NetworkState> entry : networks.entrySet()) {
            NetworkState state = entry.getValue();
            parts.add(entry.getKey().toString()
                    + '|'
                    + transportSignature(state.capabilities)
                    + '|'
                    + linkAddressSignature(state.linkProperties));
        }
        Collections.sort(parts);
        StringBuilder signature = new StringBuilder();
        for (String part : parts) {
            if (signature.length() > 0) {
                signature.append(',');
            }
            signature.append(part);
        }
        return signature.toString();
    }

    /**
     * Null capabilities give an empty string. A network on both Wi-Fi and cellular gives
     * "wifi+cellular", always in this fixed order.
     */
    private static String transportSignature(NetworkCapabilities capabilities) {
        if (capabilities == null) {
            return "";
        }
        StringBuilder transports = new StringBuilder();
        appendTransport(transports, capabilities,
                NetworkCapabilities.TRANSPORT_WIFI, "wifi");
        appendTransport(transports, capabilities,
                NetworkCapabilities.TRANSPORT_CELLULAR, "cellular");
        appendTransport(transports, capabilities,
                NetworkCapabilities.TRANSPORT_ETHERNET, "ethernet");
        return transports.toString();
    }

    private static void appendTransport(
            StringBuilder transports,
            NetworkCapabilities capabilities,
            int transport,
            String name) {
        if (!capabilities.hasTransport(transport)) {
            return;
        }
        if (transports.length() > 0) {
            transports.append('+');
        }
        transports.append(name);
    }

    /**
     * Only usable IPv4 addresses count, sorted so the order they are reported in does not matter.
     * With a null interface name and addresses a and b, the result is "a;b", because ';' is only
     * added after existing text.
     */
    private static String linkAddressSignature(LinkProperties linkProperties) {
        if (linkProperties == null) {
            return "";
        }
        List<String> addresses = new ArrayList<>();
        for (LinkAddress address : linkProperties.getLinkAddresses()) {
            if (isUsableIpv4(address.getAddress())) {
                addresses.add(address.toString());
            }
        }
        Collections.sort(addresses);
        String interfaceName = linkProperties.getInterfaceName();
        StringBuilder signature = new StringBuilder(interfaceName == null ? "" : interfaceName);
        for (String address : addresses) {
            if (signature.length() > 0) {
                signature.append(';');
            }
            signature.append(address);
        }
        return signature.toString();
    }

    /**
     * Applies the same address filter as AndroidEndpointCandidates, without the virtual subnet
     * check.
     */
    private static boolean isUsableIpv4(InetAddress address) {
        return address instanceof Inet4Address
                && !address.isAnyLocalAddress()
                && !address.isLoopbackAddress()
                && !address.isLinkLocalAddress()
                && !address.isMulticastAddress()
                && !"255.255.255.255".equals(address.getHostAddress());
    }

    private static boolean isVpnNetwork(NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * Either field stays null until its callback arrives.
     */
    private static final class NetworkState {
        private NetworkCapabilities capabilities;
        private LinkProperties linkProperties;
    }

    /**
     * Returns whether the change was handled. False makes the monitor re-check the state and
     * possibly schedule another dispatch.
     */
    interface Listener {
        boolean onChanged(String reason);
    }
}
