// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// StringIterator: iterates over String values.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
