// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// PlatformInterface: the services the Android app provides to the engine (TUN, interface monitor, DNS).
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
