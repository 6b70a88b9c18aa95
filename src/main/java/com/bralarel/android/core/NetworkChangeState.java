/*
 * Decides whether a network signature should trigger work, comparing the latest observed signature
 * with the last one applied. observe records each change. accept then checks shouldDispatch and
 * commits under one lock. All state is guarded by the instance monitor.
 */
package com.bralarel.android.core;

public final class NetworkChangeState {
    private String appliedSignature = "";
    private String observedSignature = "";
    private boolean disconnectedAfterApply;

    public synchronized boolean observe(String signature, boolean connected) {
        String candidate = normalize(signature);
        observedSignature = candidate;
        // While disconnected, the observed signature is taken as already applied, so reconnecting
        // to the same signature alone dispatches nothing.
        if (!connected) {
            appliedSignature = candidate;
            disconnectedAfterApply = false;
            return false;
        }
        if (candidate.isEmpty()) {
            // A connected report with no signature after something was applied forces the next
            // matching signature to dispatch, even if it equals the applied one.
            disconnectedAfterApply = disconnectedAfterApply || !appliedSignature.isEmpty();
            return false;
        }
        return shouldDispatch(observedSignature);
    }

    public synchronized boolean shouldDispatch(String signature) {
        String candidate = normalize(signature);
        // A signature other than the latest observed one is refused, so a caller holding a stale
        // signature cannot apply it.
        return !candidate.isEmpty()
                && candidate.equals(observedSignature)
                && (disconnectedAfterApply || !candidate.equals(appliedSignature));
    }

    public boolean accept(String signature) {
        synchronized (this) {
            if (!shouldDispatch(signature)) {
                return false;
            }
            appliedSignature = observedSignature;
            disconnectedAfterApply = false;
            return true;
        }
    }

    public synchronized void reset() {
        appliedSignature = "";
        observedSignature = "";
        disconnectedAfterApply = false;
    }

    private static String normalize(String signature) {
        return signature == null ? "" : signature;
    }
}
