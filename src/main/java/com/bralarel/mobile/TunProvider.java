package com.bralarel.mobile;

/**
 * open receives the MTU as a long. protect must be applied to each transport socket, or the VPN
 * would capture the tunnel's own traffic.
 */
public interface TunProvider {
    /**
     * open opens the native tun transport.
     *
     * @param address address is the assigned local mesh address in CIDR form.
     * @param mtu mtu is the configured tun mtu.
     * @param routePrefix routePrefix is the mesh's IPv4 route prefix in CIDR form.
     * @return open result.
     * @throws Exception when the operation fails.
     */
    long open(String address, long mtu, String routePrefix) throws Exception;

    /**
     * protect protects a tunnel transport socket from being captured by the VPN.
     *
     * @param fd fd is the raw transport file descriptor. For UDP this is a UDP socket.
     * @throws Exception when the operation fails.
     */
    void protect(long fd) throws Exception;
}
