// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// Libbox: global setup, version info and a small config check (outbound tag references only).
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    private static volatile String locale;
    private static volatile SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setLocale(String locale) {
        Libbox.locale = locale;
    }

    public static void setup(SetupOptions options) throws Exception {
        if (options == null) {
            throw new IllegalArgumentException("setup options must not be null");
        }
        setupOptions = options;
    }

    /**
     * This stub returns a fixed string, while the real library returns the sing-box version it was
     * built from.
     */
    public static String version() {
        return "stand-in-1.0";
    }

    /**
     * This stub reports the Java runtime version, while the real call gives the Go version the
     * core was built with.
     */
    public static String goVersion() {
        return "java" + System.getProperty("java.version");
    }

    /**
     * Checks that every outbound has a unique tag and that every tag referenced by
     * urltest/selector outbounds, route rules, route.final and dns server detours exists.
     */
    public static void checkConfig(String configContent) throws Exception {
        // The real check builds the whole configuration, so errors it would catch in inbounds, DNS
        // rules or option types pass this stub.
        JSONObject config = parseConfig(configContent);

        JSONArray outbounds = config.optJSONArray("outbounds");
        Set<String> tags = new HashSet<>();
        int count = outbounds == null ? 0 : outbounds.length();
        for (int i = 0; i < count; i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            String tag = outbound == null ? null : string(outbound, "tag");
            if (tag == null || tag.isEmpty()) {
                throw new Exception("outbound[" + i + "]: missing tag");
            }
            if (!tags.add(tag)) {
                throw new Exception("outbound[" + i + "]: duplicate outbound tag: " + tag);
            }
        }

        for (int i = 0; i < count; i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            String type = string(outbound, "type");
            if (!"urltest".equals(type) && !"selector".equals(type)) {
                continue;
            }
            JSONArray members = outbound.optJSONArray("outbounds");
            for (int j = 0; members != null && j < members.length(); j++) {
                String member = members.optString(j, null);
                if (!tags.contains(member)) {
                    throw new Exception("outbound/" + type + "[" + string(outbound, "tag")
                            + "]: outbound not found: " + member);
                }
            }
        }

        JSONObject route = config.optJSONObject("route");
        if (route != null) {
            JSONArray rules = route.optJSONArray("rules");
            for (int i = 0; rules != null && i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                String target = rule == null ? null : string(rule, "outbound");
                if (target != null && !tags.contains(target)) {
                    throw new Exception("route/rules[" + i + "]: outbound not found: " + target);
                }
            }
            String fin = string(route, "final");
            if (fin != null && !tags.contains(fin)) {
                throw new Exception("route/final: outbound not found: " + fin);
            }
        }

        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            String detour = server == null ? null : string(server, "detour");
            if (detour != null && !tags.contains(detour)) {
                String tag = string(server, "tag");
                String where = tag != null ? "dns/server[" + tag + "]" : "dns/servers[" + i + "]";
                throw new Exception(where + ": detour outbound not found: " + detour);
            }
        }
    }

    static JSONObject parseConfig(String configContent) throws Exception {
        if (configContent == null || configContent.trim().isEmpty()) {
            throw new Exception("decode config: empty config");
        }
        try {
            return new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }

    /** The value of key when it is a string, else null. */
    static String string(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? (String) value : null;
    }
}
