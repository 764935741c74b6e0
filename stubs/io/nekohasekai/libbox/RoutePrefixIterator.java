// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// RoutePrefixIterator: iterates over RoutePrefix values.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
