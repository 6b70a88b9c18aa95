package com.bralarel.mobile;

/**
 * readPacket returns one whole IPv4 or IPv6 packet per call. In open, address is in CIDR form.
 */
public interface PacketFlowProvider {
    /**
     * close closes the packet flow provider.
     */
    void close() throws Exception;

    /**
     * open opens the native packet provider.
     *
     * @param address address is the assigned local mesh address in CIDR form.
     * @param mtu mtu is the configured MTU.
     * @param hostname hostname is the local MagicDNS hostname.
     */
    void open(String address, long mtu, String hostname) throws Exception;

    /**
     * readPacket reads a full IPv4 or IPv6 packet from the native packet flow.
     */
    byte[] readPacket() throws Exception;

    /**
     * writePacket writes an IP packet back into the native packet flow.
     *
     * @param packet packet is the packet body.
     */
    void writePacket(byte[] packet) throws Exception;
}
