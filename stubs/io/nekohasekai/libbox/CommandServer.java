// Stand-in for the sing-box core library `io.nekohasekai.libbox` (the Go engine, not available here).
// CommandServer: starts and stops the (simulated) service: checks the config, starts the
// default interface monitor, opens the TUN through the platform and logs through the handler.
// No traffic is proxied and no DNS is resolved.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;

    private boolean started;
    private boolean closed;
    private boolean running;
    private InterfaceUpdateListener listener;
    private LocalDNSTransport localDNSTransport;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /**
     * In this stub this only marks the server started, while the real library also opens the
     * command socket that clients connect to.
     */
    public synchronized void start() throws Exception {
        if (closed) {
            throw new IllegalStateException("command server closed");
        }
        started = true;
    }

    public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        if (closed) {
            throw new IllegalStateException("command server closed");
        }
        if (!started) {
            throw new IllegalStateException("command server not started");
        }
        if (running) {
            closeService();
        }
        // This stub's checkConfig looks only at tag references, so a config the real core would
        // reject can still start here.
        Libbox.checkConfig(configContent);
        JSONObject config = Libbox.parseConfig(configContent);

        // In this stub this listener only logs the default interface, while the real core uses
        // these updates to bind its outgoing connections.
        InterfaceUpdateListener monitor = (name, index, isExpensive, isConstrained) -> {
            if (name == null || name.isEmpty()) {
                handler.writeDebugMessage("default interface: none");
            } else {
                handler.writeDebugMessage("default interface: " + name + " (" + index + ")");
            }
        };
        platform.startDefaultInterfaceMonitor(monitor);

        try {
            if (hasLocalDnsServer(config)) {
                // Kept only; the stand-in resolves nothing itself.
                localDNSTransport = platform.localDNSTransport();
            }
            JSONObject tun = findTunInbound(config);
            if (tun != null) {
                TunOptions tunOptions = new TunInboundOptions(tun);
                int fd;
                try {
                    fd = platform.openTun(tunOptions);
                } catch (Throwable t) {
                    throw new Exception("start service: open tun: " + t, t);
                }
                String tag = Libbox.string(tun, "tag");
                handler.writeDebugMessage("inbound/tun[" + (tag == null ? "" : tag) + "]: started at fd " + fd);
            }
        } catch (Throwable failure) {
            localDNSTransport = null;
            try {
                platform.closeDefaultInterfaceMonitor(monitor);
            } catch (Throwable closeFailure) {
                failure.addSuppressed(closeFailure);
            }
            throw failure;
        }

        JSONArray outbounds = config.optJSONArray("outbounds");
        int count = outbounds == null ? 0 : outbounds.length();
        handler.writeDebugMessage("sing-box started (" + count + " outbounds)");
        listener = monitor;
        running = true;
    }

    public synchronized void closeService() throws Exception {
        if (!running) {
            return;
        }
        InterfaceUpdateListener monitor = listener;
        running = false;
        listener = null;
        localDNSTransport = null;
        platform.closeDefaultInterfaceMonitor(monitor);
        handler.writeDebugMessage("sing-box stopped");
    }

    public synchronized void close() {
        try {
            closeService();
        } catch (Exception ignored) {
            // Closing must not fail.
        }
        closed = true;
    }

    private static boolean hasLocalDnsServer(JSONObject config) {
        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            if (server != null && "local".equals(Libbox.string(server, "type"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject findTunInbound(JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(Libbox.string(inbound, "type"))) {
                return inbound;
            }
        }
        return null;
    }
}
