// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// LocalDNSTransport: a platform-provided DNS resolver used by "local" DNS servers.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
