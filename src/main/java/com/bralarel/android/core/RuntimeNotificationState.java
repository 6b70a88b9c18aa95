/*
 * Turns runtime log lines into short notification texts. It returns null when a line should not
 * change the shown status. Two fields, whether the runtime reports "running" and the last known
 * peer count (-1 for unknown), decide the text. Lines are matched on their prefix after an
 * optional leading UTC timestamp is removed. Counts are read from whitespace-separated name=value
 * tokens.
 */
package com.bralarel.android.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RuntimeNotificationState {
    private static final Pattern RUNTIME_TIMESTAMP = Pattern.compile("\\A[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z ");

    private int connectedPeers = -1;
    private boolean running;

    public synchronized String apply(String rawLine) {
        String line = normalize(rawLine);
        if (line.isEmpty()) return null;
        // Once running, discovery and negotiation lines return null so they cannot replace a
        // connected status.
        if (line.startsWith("UDP endpoints reported ")) {
            return running ? null : "Discovering peers";
        }
        if (line.startsWith("network selected ")) {
            return negotiationStatus(parseCount(line, "peer_candidates"));
        }
        if (line.startsWith("initial peer negotiation started ")) {
            return negotiationStatus(parseCount(line, "candidates"));
        }
        if (line.startsWith("negotiated peers=")) {
            int peers = parseCount(line, "peers");
            if (peers < 0) return null;
            connectedPeers = peers;
            // The count is stored before running is reported: "negotiated peers=2" shows "Opening
            // VPN", and a later "running" shows "Connected - 2 peers".
            return running ? connectedStatus() : "Opening VPN";
        }
        if ("running".equals(line)) {
            running = true;
            return connectedStatus();
        }
        // Peer count updates are read only while running, always from the active_peers token. An
        // update without a valid count falls through and returns null.
        if (running && isPeerCountUpdate(line)) {
            int peers = parseCount(line, "active_peers");
            if (peers >= 0) {
                connectedPeers = peers;
                return connectedStatus();
            }
        }
        if ((line.startsWith("network runtime stopped") && line.contains("reconnecting in"))
                || line.startsWith("network membership inactive; waiting to rejoin")) {
            // Clearing both fields makes the next session start from "Discovering peers" and a
            // plain "Connected".
            running = false;
            connectedPeers = -1;
            return "Reconnecting";
        }
        return null;
    }

    private String negotiationStatus(int peerCandidates) {
        // A candidate count of -1 (missing or malformed) yields null. A count of 0 yields "Waiting
        // for peers", and 3 yields "Negotiating 3 peers".
        return running || peerCandidates < 0
                ? null
                : peerCandidates == 0 ? "Waiting for peers" : "Negotiating " + peerCountText(peerCandidates);
    }

    private String connectedStatus() {
        return connectedPeers < 0 ? "Connected" : "Connected - " + peerCountText(connectedPeers);
    }

    private static String peerCountText(int count) {
        return count == 1 ? "1 peer" : count <= 0 ? "no peers" : count + " peers";
    }

    private static boolean isPeerCountUpdate(String line) {
        return (line.startsWith("peer handshake ") && "connected".equals(fieldValue(line, "status")))
                || line.startsWith("peer removed from mesh ")
                || line.startsWith("mesh_stats ");
    }

    private static int parseCount(String line, String name) {
        String value = fieldValue(line, name);
        if (value == null || value.isEmpty()) return -1;
        for (int index = 0; index < value.length(); index++) {
            // Only digits are accepted, so signs are refused. Digit strings too large for an int
            // fail parseInt and also give -1.
            if (value.charAt(index) < '0' || value.charAt(index) > '9') return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Returns the value of a {@code name=value} token, or null when it is missing or repeated. */
    private static String fieldValue(String line, String name) {
        String prefix = name + "=";
        String found = null;
        for (String field : line.split("\\s+")) {
            // Matching is on the token start, so "active_peers=4" never counts as the field
            // "peers".
            if (!field.startsWith(prefix)) continue;
            if (found != null) return null;
            found = field.substring(prefix.length());
        }
        return found;
    }

    private static String normalize(String rawLine) {
        String line = rawLine == null ? "" : rawLine.trim();
        Matcher timestamp = RUNTIME_TIMESTAMP.matcher(line);
        // The pattern is anchored at the start and includes the trailing space, so only a leading
        // timestamp followed by a space is removed.
        return timestamp.find() ? line.substring(timestamp.end()) : line;
    }
}
