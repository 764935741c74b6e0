// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// SystemProxyStatus: status of the system HTTP proxy (no fields are modelled here).
package io.nekohasekai.libbox;

public class SystemProxyStatus {
}
