package com.bralarel.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device's private key in app-private SharedPreferences of its own, which
 * res/xml/backup_rules.xml and data_extraction_rules.xml keep out of backup and device transfer.
 */
final class SecureKeyStore {
    private static final String STORE = "bralarel_device_key";
    private static final String PRIVATE_KEY = "private_key";

    private final SharedPreferences preferences;

    SecureKeyStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    boolean hasPrivateKey() {
        return !loadPrivateKey().isEmpty();
    }

    /**
     * Returns "" when no key is stored.
     */
    String loadPrivateKey() {
        return preferences.getString(PRIVATE_KEY, "");
    }

    void savePrivateKey(String privateKey) {
        // Written synchronously like ConfigStore, so a lost key surfaces as an exception.
        if (!preferences.edit().putString(PRIVATE_KEY, privateKey).commit()) {
            throw new IllegalStateException("failed to persist the device key");
        }
    }
}
