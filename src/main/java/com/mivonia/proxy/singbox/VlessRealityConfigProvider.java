package com.mivonia.proxy.singbox;

import A2.G_2;

import com.mivonia.proxy.MivoNiaApi;

import java.util.Map;

import z2.h_2;

public final class VlessRealityConfigProvider {

    public static final VlessRealityConfigProvider INSTANCE = new VlessRealityConfigProvider();

    private VlessRealityConfigProvider() {
    }

    public boolean isConfigured() {
        return !MivoNiaApi.INSTANCE.isMaintenanceMode();
    }

    public Map<String, Object> status() {
        // Read once, so configured and maintenance in one map are always opposite and never
        // disagree.
        boolean maintenanceMode = MivoNiaApi.INSTANCE.isMaintenanceMode();
        // Server and port are always an empty string and 0 here; only the two flags vary.
        return G_2.y(new h_2[]{
                new h_2("configured", !maintenanceMode),
                new h_2("profile", "premium-vless-reality"),
                new h_2("server", ""),
                new h_2("port", 0),
                new h_2("maintenance", maintenanceMode),
        });
    }
}
