package app.device;

import I.G_2;

public final class SystemInfoHolder {

    public static final SystemInfoHolder INSTANCE = new SystemInfoHolder();

    /**
     * The class keeps no fields; every call delegates directly to G_2.
     */
    public final int getLevel() {
        return G_2.c();
    }
}
