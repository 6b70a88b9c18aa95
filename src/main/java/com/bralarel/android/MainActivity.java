/*
 * Builds a single scrolling form in code for the control-plane host and port, a server key pin,
 * network and device names, an edge discovery host and port, and a join secret, and drives
 * joining, status refresh, server trust and VPN start and stop from its buttons. Form values are
 * validated into a config record and saved through ConfigStore before each network action. Native
 * calls run on one background thread through runBackground, which allows one operation at a time
 * and hands a UiUpdate back to the main thread. At startup a client.json file in the app's files
 * directory, when present, seeds the server trust and the joined-network line. Starting the VPN
 * goes through notification permission (Android 13 and later), then system VPN consent, then a
 * start request to the service, with vpnStartInProgress blocking repeat taps.
 */
package com.bralarel.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bralarel.android.core.BralaRelConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Limit for reading client.json: 4 * 1024 * 1024 = 4194304 bytes. readText checks it against
     * both the file length and the bytes actually read.
     */
    private static final int MAX_LOCAL_CONFIG_BYTES = 4 * 1024 * 1024;
    private static final int COLOR_TEXT_PRIMARY = Color.rgb(17, 24, 39);

    private EditText apiHost;
    private EditText apiPort;
    private EditText serverSpkiPin;
    private EditText networkName;
    private EditText deviceName;
    private EditText edgeHost;
    private EditText edgePort;
    private EditText joinSecret;
    private TextView networkInfo;
    private TextView batteryInfo;
    private TextView status;
    private ConfigStore configStore;
    private SecureKeyStore secureKeyStore;
    private ActivityResultLauncher<Intent> vpnPermissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    /**
     * Set when a VPN start flow begins. It is cleared on consent denial, on start failure, on
     * stop, or whenever the service reports that no start was requested.
     */
    private boolean vpnStartInProgress;
    /**
     * Once set, requiresNotificationPermission returns false for the rest of this activity
     * instance, so a denied request is not repeated on every tap.
     */
    private boolean notificationPermissionRequested;
    /**
     * Guard for runBackground. It is set before the task is queued and cleared inside
     * runOnUiThread, so it is only read and written on the main thread.
     */
    private boolean operationInProgress;
    /**
     * A single worker thread, so background operations never overlap. It is shut down in
     * onDestroy.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableEdgeToEdge();
        // Both launchers are registered here in onCreate, because activity-result launchers must
        // be registered before the activity is started.
        registerPermissionLaunchers();
        configStore = new ConfigStore(this);
        secureKeyStore = new SecureKeyStore(this);
        // Stored settings are overlaid with the server URL and pins from client.json when that
        // file exists, so the form shows the trust the native side will use.
        BralaRelConfig config = configWithLocalControlPlaneTrust(configStore.load());
        EndpointParts parts = splitServerUrl(config.serverUrl());
        EndpointParts edgeParts = splitDiscoveryEndpoint(config.discoveryServersCsv());

        apiHost = field(parts.host());
        apiPort = field(parts.port());
        apiPort.setInputType(InputType.TYPE_CLASS_NUMBER);
        serverSpkiPin = field(config.controlPlaneSpkiPinsCsv());
        networkName = field(config.networkName());
        deviceName = field(config.deviceName());
        edgeHost = field(edgeParts.host());
        edgePort = field(edgeParts.port());
        edgePort.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The join secret is never prefilled or stored with the config. It is only read by
        // joinNetwork and is cleared after a successful join.
        joinSecret = field("");
        joinSecret.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        networkInfo = label(getString(R.string.network_info_not_joined));
        batteryInfo = label("");
        status = label(GoMobileRuntimeBridge.isAvailable()
                ? getString(R.string.status_native_ready)
                : getString(R.string.status_native_missing));
        // Shows "not joined" first, because an empty IP selects that text. The next call replaces
        // it only if client.json names a matching network.
        updateNetworkInfo(config.networkName(), "");
        updateNetworkInfoFromLocalConfig(config);
        // batteryInfo now exists, so the null guard in updateBatteryInfo lets this call through.
        updateBatteryInfo();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        root.addView(brandHeader());
        root.addView(label(getString(R.string.label_api_host)));
        root.addView(apiHost);
        root.addView(label(getString(R.string.label_api_port)));
        root.addView(apiPort);
        root.addView(label(getString(R.string.label_server_spki_pin)));
        root.addView(serverSpkiPin);
        root.addView(button(getString(R.string.action_trust_server), v -> trustServerIdentity()));
        root.addView(label(getString(R.string.label_network)));
        root.addView(networkName);
        root.addView(label(getString(R.string.label_device)));
        root.addView(deviceName);
        root.addView(label(getString(R.string.label_edge_host)));
        root.addView(edgeHost);
        root.addView(label(getString(R.string.label_edge_port)));
        root.addView(edgePort);
        root.addView(label(getString(R.string.label_join_secret)));
        root.addView(joinSecret);
        root.addView(button(getString(R.string.action_save), v -> saveConfig()));
        root.addView(button(getString(R.string.action_join_network), v -> joinNetwork()));
        root.addView(button(getString(R.string.action_refresh_status), v -> refreshNetworkStatus()));
        root.addView(button(getString(R.string.action_prepare_vpn), v -> prepareVpn()));
        root.addView(button(getString(R.string.action_stop), v -> stopVpn()));
        root.addView(button(getString(R.string.action_battery_settings), v -> openBatterySettings()));
        root.addView(networkInfo);
        root.addView(batteryInfo);
        root.addView(status);

        ScrollView scrollView = new ScrollView(this);
        // Pads the scroll view by the system bar insets, because edge-to-edge drawing would
        // otherwise put the form under the status and navigation bars.
        applySystemBarInsets(scrollView);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    @Override
    protected void onDestroy() {
        // Stops the worker thread. Any later runBackground call gets a RejectedExecutionException,
        // which it reports in the status line.
        background.shutdownNow();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may have stopped while the activity was in the background. Clearing the flag
        // lets Prepare VPN start a new flow.
        if (!BralaRelVpnService.isStartRequested()) {
            vpnStartInProgress = false;
        }
        updateBatteryInfo();
    }

    private void registerPermissionLaunchers() {
        vpnPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // If consent is refused or the dialog is dismissed, the flow ends and the flag
                    // is cleared so the user can try again.
                    if (result.getResultCode() != RESULT_OK) {
                        vpnStartInProgress = false;
                        status.setText(R.string.status_vpn_permission_denied);
                        return;
                    }
                    status.setText(R.string.status_vpn_permission_allowed);
                    startVpn();
                });
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // The VPN flow continues whether or not notifications were allowed. Only the
                    // status text differs.
                    status.setText(granted
                            ? R.string.status_notification_permission_allowed
                            : R.string.status_notification_permission_denied);
                    continuePrepareVpn();
                });
    }

    /**
     * Returns the saved config, or null when validation fails. In that case the status line shows
     * the IllegalArgumentException message, and every caller treats null as "stop here".
     */
    private BralaRelConfig saveConfig() {
        try {
            BralaRelConfig config = configFromFields();
            configStore.save(config);
            status.setText(R.string.status_saved);
            return config;
        } catch (RuntimeException ex) {
            status.setText(ex.getMessage());
            return null;
        }
    }

    private void joinNetwork() {
        // Without the native library there is nothing to join with, so no settings are saved
        // either.
        if (!GoMobileRuntimeBridge.isAvailable()) {
            status.setText(R.string.status_native_missing);
            return;
        }
        BralaRelConfig config = saveConfig();
        if (config == null) {
            return;
        }
        String secret = joinSecret.getText().toString().trim();
        if (secret.isEmpty()) {
            status.setText(R.string.status_join_secret_required);
            return;
        }
        // With no pin yet, the user must first confirm the fetched server identity. The join then
        // runs from the dialog's callback, using the config that now carries that pin.
        if (config.controlPlaneSpkiPinsCsv().isEmpty()) {
            fetchAndConfirmServerIdentity(config, trusted -> startNetworkJoin(trusted, secret));
            return;
        }
        startNetworkJoin(config, secret);
    }

    private void startNetworkJoin(BralaRelConfig config, String secret) {
        runBackground(R.string.status_joining, () -> {
            // A fresh bridge is opened for each operation and closed by try-with-resources, even
            // when the join throws.
            try (GoMobileRuntimeBridge bridge = new GoMobileRuntimeBridge()) {
                // The device key is created on the first join and reused afterwards, so re-joining
                // keeps the same device identity.
                String privateKey = loadOrCreatePrivateKey(bridge, config.deviceName());
                String joinJSON = bridge.joinNetwork(
                        config.joinOptionsJson(configPath()),
                        secret,
                        privateKey);
                JSONObject join = new JSONObject(joinJSON);
                // Stores the returned networkId, so later refreshes can match the network by id
                // instead of by name.
                configStore.save(config.toBuilder()
                        .networkId(join.getString("networkId"))
                        .build());
                // Values are read on the worker thread. Only the returned lambda touches views,
                // and runBackground runs it on the main thread.
                String ready = getString(R.string.status_joined, join.getString("virtualIp"));
                String name = config.networkName();
                String virtualIP = join.getString("virtualIp");
                return () -> {
                    // The secret leaves the field only on success. A failed join keeps it for a
                    // retry.
                    joinSecret.setText("");
                    updateNetworkInfo(name, virtualIP);
                    status.setText(ready);
                };
            }
        });
    }

    private void refreshNetworkStatus() {
        if (!GoMobileRuntimeBridge.isAvailable()) {
            status.setText(R.string.status_native_missing);
            return;
        }
        // No stored key means this device never joined. The form's network name is passed with an
        // empty IP, which shows "not joined" without calling the native side.
        if (!secureKeyStore.hasPrivateKey()) {
            updateNetworkInfo(networkName.getText().toString(), "");
            return;
        }
        final BralaRelConfig config;
        try {
            // Saves the current fields without the "saved" message, which the refreshing progress
            // text would replace anyway.
            config = configFromFields();
            configStore.save(config);
        } catch (RuntimeException ex) {
            status.setText(ex.getMessage());
            return;
        }
        runBackground(R.string.status_refreshing, () -> {
            try (GoMobileRuntimeBridge bridge = new GoMobileRuntimeBridge()) {
                String statusJSON = bridge.networkStatus(
                        configPath(),
                        secureKeyStore.loadPrivateKey());
                JSONObject networkStatus = new JSONObject(statusJSON);
                // Returns null when the status has no networks list, or when nothing matches by id
                // or name and there is more than one network.
                JSONObject selected = selectedNetwork(networkStatus, config);
                if (selected == null) {
                    return () -> {
                        updateNetworkInfo(config.networkName(), "");
                        status.setText(R.string.network_info_not_joined);
                    };
                }
                String name = selected.optString("name", config.networkName());
                String virtualIP = selected.optString("virtualIp", "");
                return () -> {
                    updateNetworkInfo(name, virtualIP);
                    // A matched network with a blank virtual IP is still reported as not joined.
                    if (virtualIP.trim().isEmpty()) {
                        status.setText(R.string.network_info_not_joined);
                    } else {
                        status.setText(getString(R.string.network_info_joined, name, virtualIP));
                    }
                };
            }
        });
    }

    private void trustServerIdentity() {
        BralaRelConfig config = saveConfig();
        if (config == null) {
            return;
        }
        // An empty action: this button only trusts and saves the pin, and nothing runs afterwards.
        fetchAndConfirmServerIdentity(config, trusted -> { });
    }

    private void fetchAndConfirmServerIdentity(
            BralaRelConfig config,
            TrustedServerAction action) {
        runBackground(R.string.status_server_identity_fetching, () -> {
            // Fetching needs the network, so it runs on the worker thread. The dialog is shown
            // from the returned update on the main thread.
            ServerIdentity identity = ServerIdentityFetcher.fetch(config.serverUrl());
            return () -> showServerIdentityDialog(config, identity, action);
        });
    }

    private void showServerIdentityDialog(
            BralaRelConfig config,
            ServerIdentity identity,
            TrustedServerAction action) {
        String message = getString(
                R.string.dialog_server_identity_message,
                identity.host(),
                identity.pin(),
                identity.subject(),
                identity.issuer());
        // The positive button replaces the whole pin list with the single fetched pin. Cancel
        // leaves the saved config unchanged.
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_server_identity_title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.action_trust_and_save,
                        (dialog, which) -> persistTrustedServerIdentity(
                                config.toBuilder()
                                        .controlPlaneSpkiPinsCsv(identity.pin())
                                        .build(),
                                action))
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialog, which) -> status.setText(R.string.status_server_identity_cancelled))
                .show();
    }

    private void persistTrustedServerIdentity(
            BralaRelConfig config,
            TrustedServerAction action) {
        // Read on the main thread before the background work, so the restart decision reflects the
        // service state when trust was confirmed.
        boolean startRequested = BralaRelVpnService.isStartRequested();
        runBackground(R.string.status_server_identity_saving, () -> {
            // Native trust is written only when client.json already exists. Otherwise the pin is
            // kept in ConfigStore alone.
            if (new File(configPath()).isFile()) {
                try (GoMobileRuntimeBridge bridge = new GoMobileRuntimeBridge()) {
                    bridge.saveControlPlaneTrust(
                            configPath(),
                            config.serverUrl(),
                            config.controlPlaneSpkiPinsCsv());
                }
            }
            configStore.save(config);
            return () -> {
                // A VPN that was started is stopped, and the status text asks for a restart so the
                // service picks up the new pin.
                if (startRequested) {
                    BralaRelVpnService.requestStop(this);
                }
                serverSpkiPin.setText(config.controlPlaneSpkiPinsCsv());
                status.setText(startRequested
                        ? R.string.status_server_identity_trusted_restart_vpn
                        : R.string.status_server_identity_trusted);
                // Runs after runBackground has cleared operationInProgress, so an action such as
                // startNetworkJoin can start its own background operation.
                action.run(config);
            };
        });
    }

    /**
     * Callback run on the main thread after a confirmed pin is saved. It receives the config that
     * now holds that pin.
     */
    private interface TrustedServerAction {
        void run(BralaRelConfig config);
    }

    /**
     * Called on the worker thread. newDevice is only called when no key is stored, and its
     * privateKey is saved before it is returned.
     */
    private String loadOrCreatePrivateKey(GoMobileRuntimeBridge bridge, String deviceName) throws Exception {
        if (secureKeyStore.hasPrivateKey()) {
            return secureKeyStore.loadPrivateKey();
        }
        String deviceJSON = bridge.newDevice(deviceName);
        JSONObject device = new JSONObject(deviceJSON);
        String privateKey = device.getString("privateKey");
        secureKeyStore.savePrivateKey(privateKey);
        return privateKey;
    }

    /**
     * Falls back to the exception's simple class name, such as "NullPointerException", when the
     * message is null or blank.
     */
    private String errorMessage(Throwable ex) {
        String message = ex.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return ex.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Builds the config from the form. The stored networkId is kept only when the trimmed new name
     * equals the stored name, ignoring case. For example, stored "Home" and typed " home " keeps
     * the id, while typed "Office" clears it, so lookups fall back to matching by name.
     */
    private BralaRelConfig configFromFields() {
        BralaRelConfig current = configStore.load();
        String newNetworkName = networkName.getText().toString();
        String networkId = current.networkName().equalsIgnoreCase(newNetworkName.trim())
                ? current.networkId()
                : "";
        return BralaRelConfig.builder()
                .serverUrl(serverUrlFromFields())
                .controlPlaneSpkiPinsCsv(serverSpkiPin.getText().toString())
                .networkName(newNetworkName)
                .networkId(networkId)
                .deviceName(deviceName.getText().toString())
                .discoveryServersCsv(discoveryEndpointFromFields())
                .build();
    }

    private String serverUrlFromFields() {
        String host = requireEndpointHost(apiHost.getText().toString(), "API host/domain");
        String port = requireEndpointPort(apiPort.getText().toString(), "API HTTPS port");
        return "https://" + formatEndpointHost(host) + ":" + port;
    }

    /**
     * Gives host:port with no scheme, for example "[::1]:3478" for an IPv6 host. This becomes the
     * whole discovery list.
     */
    private String discoveryEndpointFromFields() {
        String host = requireEndpointHost(edgeHost.getText().toString(), "Edge discovery host/domain");
        String port = requireEndpointPort(edgePort.getText().toString(), "Edge UDP port");
        return formatEndpointHost(host) + ":" + port;
    }

    /**
     * Splits a saved URL for the form. URI.getHost returns IPv6 addresses in brackets, for example
     * "[::1]", and requireEndpointHost accepts and strips those brackets again on save.
     */
    private static EndpointParts splitServerUrl(String serverUrl) {
        if (serverUrl == null || serverUrl.trim().isEmpty()) {
            return new EndpointParts("api.service.example", "2053");
        }
        try {
            URI uri = new URI(serverUrl.trim());
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) {
                return new EndpointParts("api.service.example", "2053");
            }
            int port = uri.getPort() > 0 ? uri.getPort() : 443;
            return new EndpointParts(host, Integer.toString(port));
        } catch (URISyntaxException ex) {
            return new EndpointParts("api.service.example", "2053");
        }
    }

    /**
     * Only the first comma-separated entry is shown. "[2001:db8::1]:3479" gives host "2001:db8::1"
     * and port 3479. "[::1]" gives port 3478. "host:4000" splits at its single colon. An
     * unbracketed "2001:db8::1" has several colons, so it is taken whole with port 3478.
     */
    private static EndpointParts splitDiscoveryEndpoint(String discoveryServersCsv) {
        if (discoveryServersCsv == null || discoveryServersCsv.trim().isEmpty()) {
            return new EndpointParts("edge.service.example", "3478");
        }
        String first = discoveryServersCsv.split(",", 2)[0].trim();
        if (first.isEmpty()) {
            return new EndpointParts("edge.service.example", "3478");
        }
        // A "[" with no closing bracket falls through to the colon-count rules below. A suffix
        // that does not start with ":" gets the default port.
        if (first.startsWith("[")) {
            int end = first.indexOf(']');
            if (end > 0) {
                String host = first.substring(1, end);
                String suffix = first.substring(end + 1);
                String port = suffix.startsWith(":") ? suffix.substring(1) : "3478";
                return new EndpointParts(host, port);
            }
        }
        if (countChar(first, ':') == 1) {
            int colon = first.lastIndexOf(':');
            return new EndpointParts(first.substring(0, colon), first.substring(colon + 1));
        }
        return new EndpointParts(first, "3478");
    }

    /**
     * Rejects anything that looks like a URL or a list: a scheme, path, query, fragment, comma,
     * whitespace, unbalanced brackets, brackets with no colon inside, or an unbracketed host with
     * exactly one colon. For example, "host:8080" is rejected, while "::1" and "[::1]" pass and
     * both return "::1".
     */
    private static String requireEndpointHost(String value, String label) {
        String host = value == null ? "" : value.trim();
        boolean bracketedIPv6 = host.startsWith("[") && host.endsWith("]");
        boolean malformedBracket = host.startsWith("[") != host.endsWith("]");
        if (host.isEmpty()
                || host.contains("://")
                || host.contains("/")
                || host.contains("?")
                || host.contains("#")
                || host.contains(",")
                || containsWhitespace(host)
                || malformedBracket
                || (bracketedIPv6 && !host.contains(":"))
                || (!bracketedIPv6 && countChar(host, ':') == 1)) {
            throw new IllegalArgumentException(label + " must be a host name or IP address, not a URL");
        }
        if (bracketedIPv6) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.isEmpty()) {
            throw new IllegalArgumentException(label + " is required");
        }
        return host;
    }

    /**
     * Returns the port in canonical decimal form. "08080" becomes "8080". Values outside 1 to
     * 65535, non-numbers and int overflow all end up in the same catch, so they produce one
     * message.
     */
    private static String requireEndpointPort(String value, String label) {
        String port = value == null ? "" : value.trim();
        if (port.isEmpty()) {
            throw new IllegalArgumentException(label + " is required");
        }
        try {
            int parsed = Integer.parseInt(port);
            if (parsed < 1 || parsed > 65535) {
                throw new NumberFormatException("out of range");
            }
            return Integer.toString(parsed);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(label + " must be a port between 1 and 65535");
        }
    }

    /**
     * Hosts reaching here have had their brackets stripped by requireEndpointHost. Any host with a
     * colon is taken as IPv6 and bracketed so that a port can follow it.
     */
    private static String formatEndpointHost(String host) {
        if (host.startsWith("[") && host.endsWith("]")) {
            return host;
        }
        if (host.contains(":")) {
            return "[" + host + "]";
        }
        return host;
    }

    /**
     * Used by requireEndpointHost. It checks every character with Character.isWhitespace, so tabs
     * and other Unicode spaces are caught as well as plain spaces.
     */
    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i += 1) {
            if (Character.isWhitespace(value.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used to tell host:port apart from IPv6. Exactly one colon means host:port, and two or more
     * mean an IPv6 literal.
     */
    private static int countChar(String value, char needle) {
        int count = 0;
        for (int i = 0; i < value.length(); i += 1) {
            if (value.charAt(i) == needle) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Host and port strings for the form. Null becomes "", so field() always receives text.
     */
    private static final class EndpointParts {
        private final String host;
        private final String port;

        EndpointParts(String host, String port) {
            this.host = host == null ? "" : host;
            this.port = port == null ? "" : port;
        }

        String host() {
            return host;
        }

        String port() {
            return port;
        }
    }

    /**
     * Matching order: an id match returns at once; otherwise the last entry whose name matches the
     * config name (ignoring case) wins; otherwise a list with exactly one network returns that
     * one. Non-object entries are skipped. For example, with networks A (id "1") and B (id "2"),
     * an empty config id and name "b" select B.
     */
    private JSONObject selectedNetwork(JSONObject statusJSON, BralaRelConfig config) {
        JSONArray networks = statusJSON.optJSONArray("networks");
        if (networks == null) {
            return null;
        }
        JSONObject selected = null;
        for (int i = 0; i < networks.length(); i += 1) {
            JSONObject network = networks.optJSONObject(i);
            if (network == null) {
                continue;
            }
            if (!config.networkId().isEmpty() && config.networkId().equals(network.optString("id"))) {
                return network;
            }
            if (config.networkName().equalsIgnoreCase(network.optString("name"))) {
                selected = network;
            }
        }
        if (selected != null) {
            return selected;
        }
        return networks.length() == 1 ? networks.optJSONObject(0) : null;
    }

    /**
     * A null or blank IP shows "not joined". Otherwise the joined text is formatted from the name
     * and the trimmed IP.
     */
    private void updateNetworkInfo(String networkName, String virtualIP) {
        String safeIP = virtualIP == null ? "" : virtualIP.trim();
        if (safeIP.isEmpty()) {
            networkInfo.setText(R.string.network_info_not_joined);
            return;
        }
        networkInfo.setText(getString(R.string.network_info_joined, networkName, safeIP));
    }

    /**
     * Reads client.json at startup. The view changes only when a network is selected from it.
     */
    private void updateNetworkInfoFromLocalConfig(BralaRelConfig config) {
        try {
            File file = new File(configPath());
            if (!file.isFile()) {
                return;
            }
            JSONObject statusJSON = new JSONObject(readText(file));
            JSONObject selected = selectedNetwork(statusJSON, config);
            if (selected != null) {
                updateNetworkInfo(
                        selected.optString("name", config.networkName()),
                        selected.optString("virtualIp", ""));
            }
        } catch (Exception ignored) {
            // Keep the empty state when no local joined configuration is available.
        }
    }

    /**
     * The server URL from client.json wins when it is non-blank. The pins are then replaced
     * wholesale by the file's list, so a missing or empty list clears the stored pin. For example,
     * ["a", " ", "b"] becomes "a,b". Any read or parse error returns the stored config unchanged.
     */
    private BralaRelConfig configWithLocalControlPlaneTrust(BralaRelConfig config) {
        try {
            File file = new File(configPath());
            if (!file.isFile()) {
                return config;
            }
            JSONObject localConfig = new JSONObject(readText(file));
            String serverUrl = localConfig.optString("serverUrl", config.serverUrl()).trim();
            JSONArray pins = localConfig.optJSONArray("controlPlaneSpkiPins");
            if (serverUrl.isEmpty()) {
                return config;
            }
            StringBuilder pinsCsv = new StringBuilder();
            if (pins != null) {
                for (int i = 0; i < pins.length(); i += 1) {
                    String pin = pins.optString(i, "").trim();
                    if (!pin.isEmpty()) {
                        if (pinsCsv.length() > 0) {
                            pinsCsv.append(',');
                        }
                        pinsCsv.append(pin);
                    }
                }
            }
            return config.toBuilder()
                    .serverUrl(serverUrl)
                    .controlPlaneSpkiPinsCsv(pinsCsv.toString())
                    .build();
        } catch (Exception ignored) {
            return config;
        }
    }

    /**
     * The length check fails early on a large file. The running total still guards against a file
     * that grows or reports a smaller size while it is read. The bytes are decoded as UTF-8.
     */
    private static String readText(File file) throws IOException {
        if (file.length() > MAX_LOCAL_CONFIG_BYTES) {
            throw new IOException("local client config exceeds size limit");
        }
        try (
                FileInputStream inputStream = new FileInputStream(file);
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                total += count;
                if (total > MAX_LOCAL_CONFIG_BYTES) {
                    throw new IOException("local client config exceeds size limit");
                }
                outputStream.write(buffer, 0, count);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Refuses a second operation while one is running. Otherwise it shows the progress text and
     * queues the work, whose result is applied on the main thread.
     */
    private void runBackground(int progressMessageRes, BackgroundOperation operation) {
        if (operationInProgress) {
            status.setText(R.string.status_operation_in_progress);
            return;
        }
        operationInProgress = true;
        status.setText(progressMessageRes);
        try {
            background.execute(() -> {
                UiUpdate update;
                try {
                    // Exceptions and LinkageError, which includes UnsatisfiedLinkError from a
                    // missing native library, are turned into a status message instead of killing
                    // the worker thread.
                    update = operation.run();
                } catch (Exception | LinkageError error) {
                    String message = errorMessage(error);
                    update = () -> status.setText(message);
                }
                final UiUpdate result = update;
                runOnUiThread(() -> {
                    // Cleared before result.apply(), so an update may chain another runBackground
                    // call, as in trust-then-join.
                    operationInProgress = false;
                    // An operation may return null, meaning nothing to apply.
                    if (result != null) {
                        result.apply();
                    }
                });
            });
        } catch (RejectedExecutionException ex) {
            // Rejected after shutdown, so the guard is reset here; otherwise every later operation
            // would be refused.
            operationInProgress = false;
            status.setText(errorMessage(ex));
        }
    }

    /**
     * Work run on the worker thread. It may block and throw, and returns the view changes to apply
     * afterwards, or null.
     */
    private interface BackgroundOperation {
        UiUpdate run() throws Exception;
    }

    /**
     * View changes, always applied on the main thread.
     */
    private interface UiUpdate {
        void apply();
    }

    private void prepareVpn() {
        // Brings the local flag in line with the service before the duplicate-start check.
        if (!BralaRelVpnService.isStartRequested()) {
            vpnStartInProgress = false;
        }
        if (vpnStartInProgress || BralaRelVpnService.isStartRequested()) {
            status.setText(R.string.status_service_start_requested);
            return;
        }
        if (saveConfig() == null) {
            return;
        }
        // Set before any permission prompt, so taps while the prompt is showing are answered with
        // the "start requested" status.
        vpnStartInProgress = true;
        if (requiresNotificationPermission()) {
            notificationPermissionRequested = true;
            status.setText(R.string.status_notification_permission_required);
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }
        continuePrepareVpn();
    }

    /**
     * Asks only on API 33 (Android 13) and above, only while the permission is not granted, and at
     * most once per activity instance.
     */
    private boolean requiresNotificationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !notificationPermissionRequested;
    }

    private void continuePrepareVpn() {
        status.setText(R.string.status_preparing_vpn);
        // VpnService.prepare returns null when this app already holds VPN consent. Otherwise it
        // returns the intent for the system consent dialog.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            status.setText(R.string.status_vpn_permission_required);
            vpnPermissionLauncher.launch(intent);
            return;
        }
        status.setText(R.string.status_vpn_permission_already_allowed);
        startVpn();
    }

    private void startVpn() {
        try {
            // Any RuntimeException from the start request clears the flag and is shown together
            // with its message.
            BralaRelVpnService.requestStart(this);
            status.setText(R.string.status_service_start_requested);
        } catch (RuntimeException ex) {
            vpnStartInProgress = false;
            status.setText(getString(R.string.status_vpn_start_failed, ex.getMessage()));
        }
    }

    private void stopVpn() {
        // Cleared first, so Prepare VPN is usable again right after a stop request.
        vpnStartInProgress = false;
        BralaRelVpnService.requestStop(this);
        status.setText(R.string.status_service_stop_requested);
    }

    private void updateBatteryInfo() {
        // Returns early if the label is not yet built. onCreate creates it before the first call.
        if (batteryInfo == null) {
            return;
        }
        // If PowerManager is unavailable, the app is reported as optimized.
        PowerManager powerManager = getSystemService(PowerManager.class);
        boolean ignoringOptimizations = powerManager != null
                && powerManager.isIgnoringBatteryOptimizations(getPackageName());
        batteryInfo.setText(ignoringOptimizations
                ? R.string.battery_status_unrestricted
                : R.string.battery_status_optimized);
    }

    /**
     * The new state shows when the user returns, because onResume calls updateBatteryInfo.
     */
    private void openBatterySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (RuntimeException ex) {
            status.setText(errorMessage(ex));
        }
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(15);
        return view;
    }

    /**
     * Returns a Button typed as TextView. Caps are turned off so the label appears as written in
     * the resource.
     */
    private TextView button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        return button;
    }

    private LinearLayout brandHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, 28);

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.ic_bralarel_mark);
        // A null content description marks the logo as decorative, because the title next to it
        // already names the app.
        mark.setContentDescription(null);
        header.addView(mark, new LinearLayout.LayoutParams(64, 64));

        TextView title = label(getString(R.string.app_name));
        title.setTextSize(22);
        title.setTextColor(COLOR_TEXT_PRIMARY);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(18, 0, 0, 0);
        header.addView(title, titleParams);
        return header;
    }

    /**
     * Single-line fields, so Enter cannot add a newline to hosts, ports or names.
     */
    private EditText field(String value) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(value);
        return field;
    }

    private void enableEdgeToEdge() {
        // Transparent light styles for both bars. The bars keep dark icons over the light form
        // drawn behind them.
        SystemBarStyle lightStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT);
        EdgeToEdge.enable(this, lightStyle, lightStyle);
    }

    private void applySystemBarInsets(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            // requestApplyInsets below triggers the first pass.
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    private String configPath() {
        // The one client.json path, shared by the native join, status and trust calls and by the
        // startup reads in this activity.
        return getFilesDir().getAbsolutePath() + "/client.json";
    }
}
