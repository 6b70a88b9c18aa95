/*
 * Wraps the static Mobile entry points and one lazily created Runtime behind a Closeable object.
 * The one-shot calls (device creation, joining, status, trust saving) pass straight through and
 * let their exceptions propagate. start, running, requestStop and close share the runtime field
 * under the object's lock. start creates the runtime on first use and reuses it afterwards, while
 * close stops and drops it so the next start builds a fresh one. RuntimeException and LinkageError
 * from running, requestStop and close are swallowed.
 */
package com.bralarel.android;

import com.bralarel.mobile.Logger;
import com.bralarel.mobile.Mobile;
import com.bralarel.mobile.Runtime;

import java.io.Closeable;

final class GoMobileRuntimeBridge implements Closeable {
    interface LogSink {
        void log(String message);
    }

    private Runtime runtime;

    /**
     * A LinkageError while touching Mobile, such as when its native code cannot be linked, reports
     * the bridge as unavailable.
     */
    static boolean isAvailable() {
        try {
            Mobile.touch();
            return true;
        } catch (LinkageError ignored) {
            return false;
        }
    }

    String newDevice(String deviceName) throws Exception {
        return Mobile.newDevice(deviceName);
    }

    String joinNetwork(String joinOptionsJson, String joinSecret, String privateKey) throws Exception {
        return Mobile.joinNetwork(joinOptionsJson, joinSecret, privateKey);
    }

    String networkStatus(String configPath, String privateKey) throws Exception {
        return Mobile.networkStatus(configPath, privateKey);
    }

    void saveControlPlaneTrust(String configPath, String serverUrl, String spkiPinsCsv)
            throws Exception {
        Mobile.saveControlPlaneTrust(configPath, serverUrl, spkiPinsCsv);
    }

    synchronized void start(
            String configJson,
            String stateDir,
            AndroidTunProvider tun,
            LogSink logSink) throws Exception {
        if (runtime == null) {
            runtime = Mobile.newRuntime();
        }
        // If start throws, the runtime stays assigned, so a later close still stops it.
        runtime.start(configJson, stateDir, tun, logger(logSink));
    }

    synchronized boolean running() {
        if (runtime == null) {
            return false;
        }
        try {
            return runtime.running();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    synchronized void requestStop() {
        if (runtime == null) {
            return;
        }
        try {
            runtime.requestStop();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Override
    public synchronized void close() {
        if (runtime == null) {
            return;
        }
        try {
            runtime.stop();
        } catch (RuntimeException | LinkageError ignored) {
        } finally {
            // Cleared in finally, so even a failed stop leaves the bridge ready to create a new
            // runtime.
            runtime = null;
        }
    }

    /**
     * Adapts the sink to the Logger callback and drops a message when either the sink or the
     * message is null.
     */
    private static Logger logger(LogSink logSink) {
        return message -> {
            if (logSink != null && message != null) {
                logSink.log(message);
            }
        };
    }
}
