// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// Func: a no-argument callback.
package io.nekohasekai.libbox;

public interface Func {
    void invoke();
}
