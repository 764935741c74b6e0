package app.device;

import android.os.Build;

public final class SystemInfoHolder {

    public static final SystemInfoHolder INSTANCE = new SystemInfoHolder();

    /**
     * The class keeps no fields; every call reads the device's API level directly.
     */
    public final int getLevel() {
        return Build.VERSION.SDK_INT;
    }
}
