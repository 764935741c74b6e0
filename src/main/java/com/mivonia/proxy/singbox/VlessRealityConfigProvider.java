/*
 * Reports whether the VLESS Reality profile is usable, judged solely by MivoNiaApi's maintenance
 * flag.
 */
package com.mivonia.proxy.singbox;

import com.mivonia.proxy.MivoNiaApi;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class VlessRealityConfigProvider {

    public static final VlessRealityConfigProvider INSTANCE = new VlessRealityConfigProvider();

    private VlessRealityConfigProvider() {
    }

    public boolean isConfigured() {
        return !MivoNiaApi.INSTANCE.isMaintenanceMode();
    }

    public Map<String, Object> status() {
        // Reading the flag once keeps configured and maintenance exact opposites within one map;
        // for example, maintenance true gives configured false.
        boolean maintenanceMode = MivoNiaApi.INSTANCE.isMaintenanceMode();
        // Server is always empty and port always 0 here; only the two flags and the profile name
        // vary.
        return MapsKt.mapOf(new Pair[]{
                new Pair("configured", !maintenanceMode),
                new Pair("profile", VlessRealityEndpoint.PROFILE_NAME),
                new Pair("server", ""),
                new Pair("port", 0),
                new Pair("maintenance", maintenanceMode),
        });
    }
}
