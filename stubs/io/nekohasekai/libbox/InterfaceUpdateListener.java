// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// InterfaceUpdateListener: receives default network interface changes from the platform.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
