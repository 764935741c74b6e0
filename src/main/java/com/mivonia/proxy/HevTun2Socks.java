/*
 * Holds the Java side of the native tunnel functions on one shared instance.
 */
package com.mivonia.proxy;

import android.net.VpnService;

/**
 * JNI bridge to the hev-socks5-tunnel native library.
 */
public final class HevTun2Socks {

    public static final HevTun2Socks INSTANCE = new HevTun2Socks();

    static {
        // The library loads once, when the class initializes, so a missing library fails the first
        // time the class is touched.
        System.loadLibrary("hev-socks5-tunnel");
    }

    private HevTun2Socks() {
    }

    public native void nativeSetProtectService(VpnService service);

    public native void nativeStartFromString(String configYaml, int tunFd);

    public native void nativeStop();

    public native long[] nativeGetStats();
}
