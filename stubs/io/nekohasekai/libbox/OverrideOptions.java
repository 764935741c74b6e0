// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// OverrideOptions: options that override parts of a config at service start (none are modelled here).
package io.nekohasekai.libbox;

public class OverrideOptions {
    public OverrideOptions() {
    }
}
