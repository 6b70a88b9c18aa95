/*
 * Parses and checks dotted IPv4 addresses and CIDR prefixes, then answers whether an address falls
 * inside a prefix. Addresses become 32-bit big-endian ints through parseAddress. The constructor
 * derives a mask and a masked network once, so each contains call is a single AND and compare.
 * Only parse creates instances, and it checks the prefix length first.
 */
package com.bralarel.android.core;

public final class Ipv4Prefix {
    private final String address;
    private final int prefixLength;
    private final int mask;
    private final int network;

    private Ipv4Prefix(String address, int prefixLength) {
        this.address = requireAddress(address, "route address");
        this.prefixLength = prefixLength;
        // Prefix 0 is special-cased to a mask of 0, which makes every address match. Otherwise the
        // all-ones long is shifted left and cast to int: for 24, the shift is 8 and the mask is
        // 0xFFFFFF00.
        this.mask = prefixLength == 0 ? 0 : (int) (0xFFFFFFFFL << (32 - prefixLength));
        this.network = parseAddress(this.address) & mask;
    }

    public static Ipv4Prefix parse(String value) {
        String text = value == null ? "" : value.trim();
        int slash = text.indexOf('/');
        // A slash at index -1 (none) or 0 (empty address), or as the last character (empty
        // length), is rejected before any parsing.
        if (slash <= 0 || slash == text.length() - 1) {
            throw new IllegalArgumentException("IPv4 prefix is invalid");
        }
        String address = text.substring(0, slash);
        int prefixLength;
        try {
            prefixLength = Integer.parseInt(text.substring(slash + 1));
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("IPv4 prefix length is invalid", ex);
        }
        if (prefixLength < 0 || prefixLength > 32) {
            throw new IllegalArgumentException("IPv4 prefix length is invalid");
        }
        return new Ipv4Prefix(address, prefixLength);
    }

    public static String requireAddress(String value, String label) {
        String address = value == null ? "" : value.trim();
        parseAddress(address);
        return address;
    }

    public boolean contains(String address) {
        return contains(parseAddress(address));
    }

    /**
     * The argument uses the same big-endian layout as parseAddress and
     * PacketView.destinationAddress. The int's sign does not matter because only bit equality is
     * compared.
     */
    public boolean contains(int address) {
        return (address & mask) == network;
    }

    public String address() {
        return address;
    }

    public int prefixLength() {
        return prefixLength;
    }

    static int parseAddress(String value) {
        // The limit of -1 keeps trailing empty strings, so "1.2.3." yields four parts with an
        // empty last one and is rejected.
        String[] parts = value == null ? new String[0] : value.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("IPv4 address is invalid");
        }
        int address = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                throw new IllegalArgumentException("IPv4 address is invalid");
            }
            int octet;
            try { octet = Integer.parseInt(part); } catch (NumberFormatException ex) { throw new IllegalArgumentException("IPv4 address is invalid", ex); }
            if (octet < 0 || octet > 255) {
                throw new IllegalArgumentException("IPv4 address is invalid");
            }
            address = (address << 8) | octet;
        }
        return address;
    }
}
