/*
 * Wraps a caller's buffer as an IPv4 packet after checking its header, then reads the protocol and
 * destination fields at fixed header offsets. The array is kept by reference, not copied.
 */
package com.bralarel.android.core;

public final class PacketView {
    private final byte[] packet;
    private final int length;

    private PacketView(byte[] packet, int length) {
        this.packet = packet;
        this.length = length;
    }

    public static PacketView ipv4(byte[] buffer, int length) {
        if (buffer == null || length < 20) throw new IllegalArgumentException("packet is too short");
        int version = (buffer[0] >>> 4) & 0x0F;
        // The low nibble counts 32-bit words: 0x45 gives version 4 and a 20-byte header.
        int headerLength = (buffer[0] & 0x0F) * 4;
        if (version != 4 || headerLength < 20 || headerLength > length) throw new IllegalArgumentException("packet is not IPv4");
        int totalLength = readU16(buffer, 2);
        if (totalLength < headerLength || totalLength > length) throw new IllegalArgumentException("IPv4 length is invalid");
        // The view length becomes the header's total length, so bytes past it in the buffer are
        // excluded.
        return new PacketView(buffer, totalLength);
    }

    public int protocol() { return packet[9] & 0xFF; }
    public int destinationAddress() { return ((packet[16] & 0xFF) << 24) | ((packet[17] & 0xFF) << 16) | ((packet[18] & 0xFF) << 8) | (packet[19] & 0xFF); }
    public int length() { return length; }

    private static int readU16(byte[] source, int offset) {
        return ((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF);
    }
}
