// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// RoutePrefix: an IP address with a prefix length, e.g. "172.19.0.1/30".
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }

    /** Parses "a.b.c.d/n" or "fc00::1/126"; without "/n" the prefix is 32 (IPv4) or 128 (IPv6). */
    public static RoutePrefix parse(String cidr) {
        if (cidr == null || cidr.trim().isEmpty()) {
            throw new IllegalArgumentException("invalid prefix: empty");
        }
        String text = cidr.trim();
        int slash = text.indexOf('/');
        String address = slash < 0 ? text : text.substring(0, slash);
        boolean ipv6 = address.indexOf(':') >= 0;
        int max = ipv6 ? 128 : 32;
        if (address.isEmpty()) {
            throw new IllegalArgumentException("invalid prefix: " + cidr);
        }
        if (slash < 0) {
            return new RoutePrefix(address, max);
        }
        int prefix;
        try {
            prefix = Integer.parseInt(text.substring(slash + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid prefix: " + cidr, e);
        }
        if (prefix < 0 || prefix > max) {
            throw new IllegalArgumentException("invalid prefix: " + cidr);
        }
        return new RoutePrefix(address, prefix);
    }

    boolean isIPv6() {
        return address.indexOf(':') >= 0;
    }

    @Override
    public String toString() {
        return address + "/" + prefix;
    }
}
