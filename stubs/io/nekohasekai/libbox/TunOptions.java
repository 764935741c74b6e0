// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// TunOptions: the TUN interface settings the engine asks the platform to open.
// Every getter returns a fresh iterator.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    boolean getAutoRoute();

    StringIterator getDNSServerAddress();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    RoutePrefixIterator getInet4RouteRange();

    RoutePrefixIterator getInet6RouteRange();
}
