package com.bralarel.mobile;

import go.Seq;

import java.util.Arrays;

/**
 * Runtime runs the mesh runtime against a native mobile tun fd transport.
 */
public final class Runtime implements Seq.Proxy {
    static { Mobile.touch(); }

    /**
     * Identifies the native runtime this proxy stands for, and stays fixed for the proxy's life.
     */
    private final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Creates a fresh native runtime. Tracking releases it once this object becomes unreachable.
     */
    public Runtime() { this.refnum = __NewRuntime(); Seq.trackGoRef(refnum, this); }

    /**
     * Wraps an existing native reference instead of creating a new runtime.
     */
    Runtime(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * No fields are compared, so any two Runtime instances are equal. They also share one hash
     * code, so a HashSet keeps only one.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Runtime)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    /**
     * Always yields "Runtime{}", because no state is shown.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Runtime").append("{");
        return b.append("}").toString();
    }

    /**
     * Returns the refnum of a newly created native runtime.
     */
    private static native int __NewRuntime();

    /**
     * requestStop requests cancellation of the running packet-fd runtime without waiting for teardown to finish.
     */
    public native void requestStop();

    /**
     * running reports whether the packet-fd runtime is still active.
     *
     * @return running result.
     */
    public native boolean running();

    /**
     * start launches the packet-fd runtime.
     *
     * @param optionsJson optionsJson is the runtime options JSON, with the config path.
     * @param stateDir stateDir is the app-private runtime data directory.
     * @param p p is the native tun adapter provider.
     * @param logger logger is the optional runtime logger.
     * @throws Exception when the operation fails.
     */
    public native void start(String optionsJson, String stateDir, TunProvider p, Logger logger) throws Exception;

    /**
     * startPacketFlow launches the packet-fd runtime using a native packet-flow provider.
     *
     * @param optionsJson optionsJson is the runtime options JSON, with the config path.
     * @param stateDir stateDir is the app-private runtime data directory.
     * @param p p is the native packet-flow provider.
     * @param logger logger is the optional runtime logger.
     * @throws Exception when the operation fails.
     */
    public native void startPacketFlow(String optionsJson, String stateDir, PacketFlowProvider p, Logger logger) throws Exception;

    /**
     * stop stops the packet-fd runtime and waits for it to exit.
     */
    public native void stop();
}
