// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// ExchangeContext: the reply channel of one DNS query handed to a LocalDNSTransport.
package io.nekohasekai.libbox;

public interface ExchangeContext {
    void onCancel(Func callback);

    void rawSuccess(byte[] result);

    void success(String result);

    void errorCode(int code);

    void errnoCode(int code);
}
