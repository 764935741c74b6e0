// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// CommandServerHandler: callbacks from the command server into the app.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void writeDebugMessage(String message);

    void triggerNativeCrash() throws Exception;

    int connectSSHAgent() throws Exception;
}
