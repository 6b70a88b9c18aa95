package com.bralarel.mobile;

/**
 * Receives runtime log lines; start and startPacketFlow treat the logger as optional.
 */
public interface Logger {
    /**
     * log writes a runtime log entry.
     *
     * @param message message is the runtime log message.
     */
    void log(String message);
}
