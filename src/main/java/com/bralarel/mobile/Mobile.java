package com.bralarel.mobile;

import go.Seq;

/**
 * Mobile bridges the mesh runtime to native mobile packet fd transports.
 */
public abstract class Mobile {
    static {
        // Seq must be set up before _init runs, because _init is a native method that is bound
        // through it.
        Seq.touch();
        _init();
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private Mobile() {} // uninstantiable

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    /**
     * _init runs once, from the static block, when the class is first loaded.
     */
    private static native void _init();

    /**
     * Each get/set pair reads or replaces one error value held on the native side. A set applies
     * to every later getter call in the process.
     */
    public static native Exception getErrInvalidOptions();
    public static native void setErrInvalidOptions(Exception v);

    public static native Exception getErrMissingJoinSecret();
    public static native void setErrMissingJoinSecret(Exception v);

    public static native Exception getErrMissingPrivateKey();
    public static native void setErrMissingPrivateKey(Exception v);

    public static native Exception getErrMissingProvider();
    public static native void setErrMissingProvider(Exception v);

    public static native Exception getErrRuntimeRunning();
    public static native void setErrRuntimeRunning(Exception v);

    /**
     * configPathForAndroid returns the conventional config path under dataDir.
     *
     * @param dataDir dataDir is the app-private runtime data directory.
     * @return configPathForAndroid result.
     */
    public static native String configPathForAndroid(String dataDir);

    /**
     * joinNetwork enrolls the device into a network using an invite/join secret
     * and writes the config to disk. Returns the joined networkId and virtualIp as JSON.
     *
     * @param joinOptionsJson joinOptionsJson is the join options JSON, with the config path.
     * @param joinSecret joinSecret is the invite or one-time join secret.
     * @param privateKey privateKey is the device's private key.
     * @return joinNetwork result.
     * @throws Exception when the operation fails.
     */
    public static native String joinNetwork(String joinOptionsJson, String joinSecret, String privateKey) throws Exception;

    /**
     * networkStatus returns a JSON summary of current network membership,
     * peer list, and DNS configuration from the config file.
     *
     * @param configPath configPath is the path to the runtime config JSON file.
     * @param privateKey privateKey is the device's private key.
     * @return networkStatus result.
     * @throws Exception when the operation fails.
     */
    public static native String networkStatus(String configPath, String privateKey) throws Exception;

    /**
     * newDevice provisions a persistent device keypair and returns it as JSON,
     * with its privateKey.
     *
     * @param deviceName deviceName is the device's name.
     * @return newDevice result.
     * @throws Exception when the operation fails.
     */
    public static native String newDevice(String deviceName) throws Exception;

    /**
     * newRuntime creates a single-owner gomobile runtime wrapper.
     *
     * @return newRuntime result.
     */
    public static native Runtime newRuntime();

    /**
     * saveControlPlaneTrust persists a validated bootstrap trust context into the
     * mobile config so the runtime will pin the expected control-plane identity
     * during join and startup.
     *
     * @param configPath configPath is the path to the runtime config JSON file.
     * @param serverUrl serverUrl is the control-plane server URL.
     * @param spkiPinsCsv spkiPinsCsv is the pinned SPKI values to match at join time, comma-separated.
     * @throws Exception when the operation fails.
     */
    public static native void saveControlPlaneTrust(String configPath, String serverUrl, String spkiPinsCsv) throws Exception;

    /**
     * Java-side handle for a Logger that lives on the native side. refnum identifies that object
     * across the boundary.
     */
    private static final class proxyLogger implements Seq.Proxy, Logger {
        private final int refnum;

        /**
         * Takes another native reference before refnum is passed across, so the object stays alive
         * while the other side holds it.
         */
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Tracking ties the native object's lifetime to this proxy, so the object is released only
         * after the proxy becomes unreachable.
         */
        proxyLogger(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public native void log(String message);
    }

    /**
     * Same reference handling as proxyLogger.
     */
    private static final class proxyPacketFlowProvider implements Seq.Proxy, PacketFlowProvider {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPacketFlowProvider(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public native void close() throws Exception;

        @Override
        public native void open(String address, long mtu, String hostname) throws Exception;

        @Override
        public native byte[] readPacket() throws Exception;

        @Override
        public native void writePacket(byte[] packet) throws Exception;
    }

    /**
     * Same reference handling as proxyLogger. protect takes a raw transport file descriptor as a
     * long.
     */
    private static final class proxyTunProvider implements Seq.Proxy, TunProvider {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyTunProvider(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override
        public native long open(String address, long mtu, String routePrefix) throws Exception;

        @Override
        public native void protect(long fd) throws Exception;
    }
}
