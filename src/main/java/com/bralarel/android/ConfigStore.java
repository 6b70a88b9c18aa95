/*
 * Stores the client configuration in a private SharedPreferences file and converts it to and from
 * BralaRelConfig. load reads each key with a fallback, so a fresh install still yields a complete
 * config with built-in defaults. On a fresh install the device name comes from the phone model.
 * save writes all six keys in one edit and fails loudly if the write does not persist. Only the
 * discovery servers value also falls back when it is stored blank; the other keys return a stored
 * empty string unchanged.
 */
package com.bralarel.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.bralarel.android.core.BralaRelConfig;

final class ConfigStore {
    private static final String STORE = "bralarel_config";
    private static final String SERVER_URL = "server_url";
    private static final String CONTROL_PLANE_SPKI_PINS = "control_plane_spki_pins";
    private static final String NETWORK_NAME = "network_name";
    private static final String NETWORK_ID = "network_id";
    private static final String DEVICE_NAME = "device_name";
    private static final String DISCOVERY_SERVERS = "discovery_servers";

    private final SharedPreferences preferences;

    ConfigStore(Context context) {
        // Uses the application context so the store does not keep an activity or service context
        // alive.
        preferences = context.getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    BralaRelConfig load() {
        // Discovery servers are read with a null default, so a missing key and a blank stored
        // value both become the built-in server list.
        return BralaRelConfig.builder()
                .serverUrl(preferences.getString(SERVER_URL, "https://api.overlay.example:2053"))
                .controlPlaneSpkiPinsCsv(preferences.getString(CONTROL_PLANE_SPKI_PINS, ""))
                .networkName(preferences.getString(NETWORK_NAME, "home"))
                .networkId(preferences.getString(NETWORK_ID, ""))
                .deviceName(preferences.getString(DEVICE_NAME, defaultDeviceName()))
                .discoveryServersCsv(defaultIfBlank(
                        preferences.getString(DISCOVERY_SERVERS, null),
                        "edge.overlay.example:3478"))
                .build();
    }

    /**
     * commit writes synchronously and returns whether it succeeded. A failed write therefore
     * surfaces as IllegalStateException instead of being lost, and all six keys land together or
     * not at all.
     */
    void save(BralaRelConfig config) {
        boolean written = preferences.edit()
                .putString(SERVER_URL, config.serverUrl())
                .putString(CONTROL_PLANE_SPKI_PINS, config.controlPlaneSpkiPinsCsv())
                .putString(NETWORK_NAME, config.networkName())
                .putString(NETWORK_ID, config.networkId())
                .putString(DEVICE_NAME, config.deviceName())
                .putString(DISCOVERY_SERVERS, config.discoveryServersCsv())
                .commit();
        if (!written) {
            throw new IllegalStateException("failed to persist Android client config");
        }
    }

    /**
     * Turns the model into "android-<model>", for example " Pixel 8 " becomes "android-Pixel-8". A
     * null or empty model gives "android-device", and the result is cut to 64 characters.
     */
    private static String defaultDeviceName() {
        String model = sanitizeDeviceName(Build.MODEL);
        return model.isEmpty() ? "android-device" : trimDeviceName("android-" + model);
    }

    private static String defaultIfBlank(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /**
     * Trims the text, turns each whitespace run into one hyphen, drops remaining control
     * characters and limits the length to 64. A null model gives an empty string.
     */
    private static String sanitizeDeviceName(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim().replaceAll("\\s+", "-");
        StringBuilder clean = new StringBuilder(trimmed.length());
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            if (!Character.isISOControl(character)) {
                clean.append(character);
            }
        }
        return trimDeviceName(clean.toString());
    }

    private static String trimDeviceName(String name) {
        return name.length() <= 64 ? name : name.substring(0, 64);
    }
}
