/*
 * Builds sing-box JSON configurations for a TUN-based VPN from several endpoint kinds: pools of
 * plain HTTP/SOCKS proxies, a single SOCKS5 server, VLESS, WireGuard and MTProto. Each public
 * generator builds its own outbounds plus a direct outbound, then hands them to
 * resolveTunnelConfig. That method walks an ordered list of profile candidates, renders a full
 * config for each through buildTunnelJson, and returns the first one that Libbox.checkConfig
 * accepts, recording its name in activeDnsProfile. A candidate decides the DNS block, the sniffing
 * and which reject rules enter the route. The volatile flags are read while a config is generated,
 * so they must be set before a generate call for it to see them.
 */
package com.mivonia.proxy.singbox

import com.mivonia.proxy.VpnSessionLogger
import io.nekohasekai.libbox.Libbox
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SingboxConfigGenerator {
    /**
     * When true and localRuleSetDir is non-null, rule sets are read from local files and no remote
     * download is used. It also switches the direct DNS server to the "local" type.
     */
    @Volatile
    var useBundledRuleSets: Boolean = false

    /**
     * Directory searched for geosite-ru.srs and geoip-ru.srs. When it is null, buildRuleSet uses
     * the remote rule sets even if useBundledRuleSets is true.
     */
    @Volatile
    var localRuleSetDir: String? = null

    /**
     * Makes buildDnsDirectServer emit the "local" DNS type even when bundled rule sets are off.
     */
    @Volatile
    var forceMobileWhitelistDns: Boolean = false

    /**
     * Name of the last candidate that passed checkConfig. Only resolveTunnelConfig writes it, so
     * it keeps its previous value when every candidate fails.
     */
    @Volatile
    var activeDnsProfile: String = "stable-udp-baseline-v1"
        private set

    /**
     * generate rejects a pool larger than this, so the urltest group never has more than three
     * members.
     */
    const val MAX_URLTEST_OUTBOUNDS = 3
    /**
     * Shared by the fake-IP DNS servers and the fake-IP route rule. If the two used different
     * ranges, fake addresses would not be captured by the route.
     */
    private const val FAKEIP_V4_RANGE = "198.18.0.0/15"

    private const val RULES_BASE_URL = "https://api.vpn-rules.example/api/v1/rules"
    const val RULE_SET_GEOSITE_RU = "geosite-ru"
    const val RULE_SET_GEOIP_RU = "geoip-ru"
    private const val RULE_SET_GEOSITE_RU_URL = "$RULES_BASE_URL/geosite-ru.srs"
    private const val RULE_SET_GEOIP_RU_URL = "$RULES_BASE_URL/geoip-ru.srs"

    /**
     * NONE emits no sniff rule at all. OVERRIDE also sets override_destination on it.
     */
    enum class SniffStyle { NONE, BASIC, OVERRIDE }

    /**
     * Selects which build*Dns method buildTunnelJson calls for a candidate.
     */
    enum class DnsMode {
        STABLE_UDP,
        STABLE_TCP,
        FAKEIP_NEW,
        FAKEIP_LEGACY,
    }

    /**
     * Default for preferTcpDns. It only reorders the default candidate list and has no effect on
     * tcpOnly or stableOnly resolution.
     */
    @Volatile
    var preferMobileTcpDns: Boolean = false

    /**
     * One config variant to try. Its flags map directly to optional route rules in buildRoute, and
     * dnsMode maps to the DNS block.
     */
    data class ProfileCandidate(
        val name: String,
        val dnsMode: DnsMode,
        val sniffStyle: SniffStyle,
        val routeFakeIp: Boolean = false,
        val blockQuic: Boolean = false,
        val blockBrowserDoh: Boolean = false,
        val resolveIpv4: Boolean = false,
    )

    /**
     * The accepted config text paired with the name of the candidate that produced it.
     */
    data class ResolvedConfig(
        val json: String,
        val profile: String,
    )

    /**
     * Output order is one outbound per proxy, then the urltest group, then direct. For example,
     * proxies tagged "a" and "b" give [a, b, proxy-out{a,b}, direct-outbound], and proxy-out
     * becomes the route's final outbound and the remote DNS detour.
     */
    fun generate(proxies: List<ProxyItem>): String {
        require(proxies.isNotEmpty()) { "At least one proxy is required" }
        /**
         * With three or fewer proxies accepted, a list of four fails here with
         * IllegalArgumentException before any JSON is built.
         */
        require(proxies.size <= MAX_URLTEST_OUTBOUNDS) {
            "urltest pool too large (${proxies.size} > $MAX_URLTEST_OUTBOUNDS)"
        }

        val proxyTags = ArrayList<String>(proxies.size)
        val outbounds = JSONArray()
        for (proxy in proxies) {
            // A blank tag throws IllegalStateException through error(), because the urltest group
            // refers to members by tag.
            val tag = proxy.outboundTag
                .ifBlank { error("ProxyItem.outboundTag is required") }
            proxyTags.add(tag)
            outbounds.put(buildProxyOutbound(tag, proxy))
        }

        outbounds.put(
            JSONObject()
                .put("type", "urltest")
                .put("tag", URLTEST_TAG)
                .put("outbounds", JSONArray(proxyTags))
                .put("url", HEALTH_CHECK_URL)
                .put("interval", HEALTH_CHECK_INTERVAL)
                .put("tolerance", HEALTH_CHECK_TOLERANCE)
        )
        outbounds.put(buildDirectOutbound())

        /**
         * stableOnly limits the attempts to stable-tcp-v2, then stable-udp-baseline-v1, and never
         * tries the fake-IP candidates.
         */
        return resolveTunnelConfig(URLTEST_TAG, outbounds, stableOnly = true).json
    }

    fun generateSingleProxy(proxy: ProxyItem): String {
        // A blank outboundTag falls back to "free-0". That same tag is then the route's final
        // outbound and the DNS detour.
        val outboundTag = proxy.outboundTag.ifBlank { "free-0" }
        // An HTTP proxy carries no UDP, so its remote DNS is tried over TCP first.
        return buildSingleOutboundTunnel(
            outboundTag,
            buildProxyOutbound(outboundTag, proxy),
            preferTcpDns = preferMobileTcpDns || proxy.singBoxType == "http",
        )
    }

    /**
     * Builds a SOCKS version 5 outbound and wraps it with the direct outbound in the default
     * candidate list.
     */
    fun generateSocks5(endpoint: Socks5Endpoint): String {
        val outbound = JSONObject()
            .put("type", "socks")
            .put("tag", endpoint.tag)
            .put("server", endpoint.host)
            .put("server_port", endpoint.port)
            .put("version", "5")
        // The username is trimmed, and credentials are added only when it is non-blank. A null
        // password is then written as an empty string, and the password is not trimmed.
        val user = endpoint.username?.trim().orEmpty()
        if (user.isNotEmpty()) {
            outbound.put("username", user)
            outbound.put("password", endpoint.password ?: "")
        }
        return buildSingleOutboundTunnel(endpoint.tag, outbound)
    }

    fun generateVlessReality(endpoint: VlessRealityEndpoint): String {
        val outbound = buildVlessRealityOutbound(endpoint)
        return buildSingleOutboundTunnel(endpoint.tag, outbound)
    }

    /**
     * Returns just the outbound object, so callers can place it in their own config.
     * generateVlessReality wraps it in a full tunnel.
     */
    fun buildVlessRealityOutbound(endpoint: VlessRealityEndpoint): JSONObject {
        // A blank fingerprint becomes "firefox", so uTLS is always enabled with some fingerprint.
        val fingerprint = endpoint.fingerprint.trim().ifEmpty { "firefox" }
        val tls = JSONObject()
            .put("enabled", true)
            .put("server_name", endpoint.serverName)
            .put(
                "utls",
                JSONObject()
                    .put("enabled", true)
                    .put("fingerprint", fingerprint),
            )
        // Without useReality the outbound still uses TLS with server_name and uTLS, but carries no
        // reality block and no key or short_id.
        if (endpoint.useReality) {
            tls.put(
                "reality",
                JSONObject()
                    .put("enabled", true)
                    .put("public_key", endpoint.publicKey)
                    .put("short_id", endpoint.shortId),
            )
        }
        val outbound = JSONObject()
            .put("type", "vless")
            .put("tag", endpoint.tag)
            .put("server", endpoint.server)
            .put("server_port", endpoint.port)
            .put("uuid", endpoint.uuid)
            .put("tls", tls)
            .put(
                "multiplex",
                JSONObject().put("enabled", false),
            )
        // flow is written only when non-blank after trimming, so an empty flow leaves the key out
        // instead of sending "".
        val flow = endpoint.flow.trim()
        if (flow.isNotEmpty()) {
            outbound.put("flow", flow)
        }
        // transport is matched case-insensitively. Any value other than grpc or xhttp leaves
        // "transport" out entirely.
        if (endpoint.transport.equals("grpc", ignoreCase = true)) {
            // A blank gRPC service name defaults to "api".
            val serviceName = endpoint.grpcServiceName.trim().ifEmpty { "api" }
            outbound.put(
                "transport",
                JSONObject()
                    .put("type", "grpc")
                    .put("service_name", serviceName),
            )
        } else if (endpoint.transport.equals("xhttp", ignoreCase = true)) {
            // Defaults for blank values: path "/" and mode "packet-up".
            val path = endpoint.xhttpPath.trim().ifEmpty { "/" }
            val xhttpMode = endpoint.xhttpMode.trim().ifEmpty { "packet-up" }
            // Host falls back in turn: hostHeader, then serverName, then server, each checked
            // after trimming hostHeader.
            val xhttpHost = endpoint.hostHeader.trim().ifEmpty { endpoint.serverName }.ifEmpty { endpoint.server }
            val xhttp = JSONObject()
                .put("type", "xhttp")
                .put("mode", xhttpMode)
                .put("path", path)
                .put("host", xhttpHost)
            // The padding keys are written only when obfs mode is on, and each blank padding field
            // is skipped on its own.
            if (endpoint.xPaddingObfsMode) {
                xhttp.put("x_padding_obfs_mode", true)
                if (endpoint.xPaddingKey.isNotBlank()) {
                    xhttp.put("x_padding_key", endpoint.xPaddingKey)
                }
                if (endpoint.xPaddingHeader.isNotBlank()) {
                    xhttp.put("x_padding_header", endpoint.xPaddingHeader)
                }
                if (endpoint.xPaddingMethod.isNotBlank()) {
                    xhttp.put("x_padding_method", endpoint.xPaddingMethod)
                }
                if (endpoint.xPaddingPlacement.isNotBlank()) {
                    xhttp.put("x_padding_placement", endpoint.xPaddingPlacement)
                }
            }
            if (endpoint.uplinkHttpMethod.isNotBlank()) {
                // The method is upper-cased, so "post" is written as "POST".
                xhttp.put("uplink_http_method", endpoint.uplinkHttpMethod.uppercase())
            }
            // These two values are written for every xhttp outbound and do not depend on the
            // endpoint.
            xhttp.put("sc_max_each_post_bytes", "1000000-1000000")
            xhttp.put("sc_min_posts_interval_ms", "15-15")
            outbound.put("transport", xhttp)
        }
        return outbound
    }

    /**
     * The tunnel's route and DNS use profile.outboundTag. localAddress becomes a one-element
     * array, and allowedIps is copied into a JSON array.
     */
    fun generateWireGuard(profile: HomeVpnProfile): String {
        val outbound = JSONObject()
            .put("type", "wireguard")
            .put("tag", profile.outboundTag)
            .put("local_address", JSONArray().put(profile.localAddress))
            .put("private_key", profile.privateKey)
            .put("mtu", profile.mtu)
            .put(
                "peers",
                JSONArray().put(
                    JSONObject()
                        .put("server", profile.server)
                        .put("server_port", profile.serverPort)
                        .put("public_key", profile.peerPublicKey)
                        .put("allowed_ips", JSONArray(profile.allowedIps))
                        .put("persistent_keepalive_interval", profile.persistentKeepalive),
                ),
            )
        val outbounds = JSONArray()
            .put(outbound)
            .put(buildDirectOutbound())
        // tcpOnly yields exactly one candidate, stable-tcp-v2, so a rejection there fails the
        // whole call with no fallback.
        return resolveTunnelConfig(profile.outboundTag, outbounds, tcpOnly = true).json
    }

    fun generateMtProto(endpoint: MtProtoEndpoint): String {
        val secret = endpoint.secret.trim()
        // The secret is trimmed before the check, so a whitespace-only secret is rejected and the
        // stored value has no surrounding spaces.
        require(secret.isNotEmpty()) { "MTProto secret is required" }
        val outbound = JSONObject()
            .put("type", "telegram")
            .put("tag", endpoint.tag)
            .put("server", endpoint.host)
            .put("server_port", endpoint.port)
            .put("secret", secret)
        val outbounds = JSONArray()
            .put(outbound)
            .put(buildDirectOutbound())
        // Like WireGuard, MTProto resolves with only the stable-tcp-v2 candidate.
        return resolveTunnelConfig(endpoint.tag, outbounds, tcpOnly = true).json
    }

    /**
     * Shared by the single-outbound generators. preferTcpDns defaults to the global flag unless
     * the caller overrides it, as generateSingleProxy does for HTTP proxies.
     */
    private fun buildSingleOutboundTunnel(
        tag: String,
        outbound: JSONObject,
        preferTcpDns: Boolean = preferMobileTcpDns,
    ): String {
        val outbounds = JSONArray()
            .put(outbound)
            .put(buildDirectOutbound())
        return resolveTunnelConfig(tag, outbounds, preferTcpDns = preferTcpDns).json
    }

    /**
     * Produces one config per candidate and keeps the first that libbox validates. The order of
     * the list therefore sets the priority.
     */
    private fun resolveTunnelConfig(
        proxyTag: String,
        outbounds: JSONArray,
        tcpOnly: Boolean = false,
        stableOnly: Boolean = false,
        preferTcpDns: Boolean = preferMobileTcpDns,
    ): ResolvedConfig {
        // tcpOnly is checked before stableOnly, so if both were true only stable-tcp-v2 would be
        // tried.
        val candidates = when {
            tcpOnly -> listOf(
                ProfileCandidate(
                    name = "stable-tcp-v2",
                    dnsMode = DnsMode.STABLE_TCP,
                    sniffStyle = SniffStyle.BASIC,
                    blockQuic = true,
                ),
            )
            // In this list the UDP candidate has no blockQuic, unlike the UDP candidate in the
            // default list.
            stableOnly -> listOf(
                ProfileCandidate(
                    name = "stable-tcp-v2",
                    dnsMode = DnsMode.STABLE_TCP,
                    sniffStyle = SniffStyle.BASIC,
                    blockQuic = true,
                ),
                ProfileCandidate(
                    name = "stable-udp-baseline-v1",
                    dnsMode = DnsMode.STABLE_UDP,
                    sniffStyle = SniffStyle.BASIC,
                ),
            )
            else -> run {
                val stableTcp = ProfileCandidate(
                    name = "stable-tcp-v2",
                    dnsMode = DnsMode.STABLE_TCP,
                    sniffStyle = SniffStyle.BASIC,
                    blockQuic = true,
                )
                val stableUdp = ProfileCandidate(
                    name = "stable-udp-baseline-v1",
                    dnsMode = DnsMode.STABLE_UDP,
                    sniffStyle = SniffStyle.BASIC,
                    blockQuic = true,
                )
                // These fake-IP candidates are tried only after both stable ones are rejected. The
                // second also blocks browser DNS-over-HTTPS and DNS-over-TLS.
                val rescue = listOf(
                    ProfileCandidate(
                        name = "fakeip-route-sniff-v3",
                        dnsMode = DnsMode.FAKEIP_NEW,
                        sniffStyle = SniffStyle.BASIC,
                        routeFakeIp = true,
                        blockQuic = true,
                    ),
                    ProfileCandidate(
                        name = "fakeip-doh-block-v4",
                        dnsMode = DnsMode.FAKEIP_NEW,
                        sniffStyle = SniffStyle.BASIC,
                        routeFakeIp = true,
                        blockQuic = true,
                        blockBrowserDoh = true,
                    ),
                )
                // TCP DNS first when preferTcpDns is set, otherwise UDP first
                if (preferTcpDns) {
                    listOf(stableTcp, stableUdp) + rescue
                } else {
                    // With preferTcpDns false the order is stable-udp-baseline-v1, stable-tcp-v2,
                    // fakeip-route-sniff-v3, fakeip-doh-block-v4.
                    listOf(stableUdp, stableTcp) + rescue
                }
            }
        }

        var lastError: Throwable? = null
        // Each candidate is rendered in full before validation, because the DNS block and the
        // route differ between candidates.
        for (candidate in candidates) {
            val json = buildTunnelJson(proxyTag, outbounds, candidate)
            try {
                Libbox.checkConfig(json)
                // activeDnsProfile changes only on success, just before the accepted config is
                // returned.
                activeDnsProfile = candidate.name
                VpnSessionLogger.i("config", "selected profile=${candidate.name}")
                return ResolvedConfig(json = json, profile = candidate.name)
            } catch (e: Exception) {
                lastError = e
                VpnSessionLogger.w("config", "profile=${candidate.name} rejected: ${e.message}")
            }
        }
        // Rethrows the error from the last rejected candidate. The IllegalStateException is used
        // only if no error was recorded.
        throw lastError ?: IllegalStateException("No compatible sing-box profile")
    }

    private fun buildTunnelJson(
        proxyTag: String,
        outbounds: JSONArray,
        candidate: ProfileCandidate,
    ): String {
        // The candidate's dnsMode picks which DNS builder runs, and every mode needs the proxy tag
        // for the remote server's detour.
        val dns = when (candidate.dnsMode) {
            DnsMode.STABLE_UDP -> buildStableUdpDns(proxyTag)
            DnsMode.STABLE_TCP -> buildStableTcpDns(proxyTag)
            DnsMode.FAKEIP_NEW -> buildFakeIpDnsNew(proxyTag)
            DnsMode.FAKEIP_LEGACY -> buildFakeIpDnsLegacy(proxyTag)
        }
        // The same outbounds array is put into every candidate's config.
        val config = JSONObject()
            .put("log", logJson())
            .put("dns", dns)
            .put("inbounds", JSONArray().put(buildTunInbound()))
            .put("outbounds", outbounds)
            .put("route", buildRoute(proxyTag, candidate))
            .put("experimental", JSONObject().put("cache_file", JSONObject().put("enabled", true)))
        // The config is pretty-printed with two-space indentation, and the same text goes to
        // checkConfig and back to the caller.
        return config.toString(2)
    }

    /**
     * Debug-level logging with timestamps is the same for all profiles.
     */
    private fun logJson(): JSONObject {
        return JSONObject().put("level", "debug").put("timestamp", true)
    }

    /** Stable DNS block with a UDP remote server, IPv4 only. */
    private fun buildStableUdpDns(proxyTag: String): JSONObject {
        // Queries that match either RU rule set are answered by dns-direct. All other queries fall
        // to dns-remote, which is dialed through proxyTag.
        return JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(buildDnsDirectServer())
                    .put(
                        JSONObject()
                            .put("type", "udp")
                            .put("tag", "dns-remote")
                            .put("server", "1.1.1.1")
                            .put("server_port", 53)
                            .put("detour", proxyTag),
                    ),
            )
            .put(
                "rules",
                JSONArray().put(buildRussiaDnsRule()),
            )
            .put("strategy", "ipv4_only")
            .put("final", "dns-remote")
    }

    /** Stable DNS block with a plain TCP remote server. */
    private fun buildStableTcpDns(proxyTag: String): JSONObject {
        // Unlike the UDP variant, this block sets no strategy, so no IPv4-only restriction is
        // written.
        return JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(buildDnsDirectServer())
                    .put(
                        JSONObject()
                            .put("type", "tcp")
                            .put("tag", "dns-remote")
                            .put("server", "8.8.8.8")
                            .put("server_port", 53)
                            .put("detour", proxyTag),
                    ),
            )
            .put("rules", JSONArray().put(buildRussiaDnsRule()))
            .put("final", "dns-remote")
    }

    /**
     * Rule order matters here. RU rule-set domains get real answers from dns-direct first,
     * remaining A and AAAA queries get addresses from the fake range, and all other query types go
     * to dns-remote over TCP through the proxy.
     */
    private fun buildFakeIpDnsNew(proxyTag: String): JSONObject {
        return JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(buildDnsDirectServer())
                    .put(
                        JSONObject()
                            .put("type", "fakeip")
                            .put("tag", "dns-fake")
                            .put("inet4_range", FAKEIP_V4_RANGE),
                    )
                    .put(
                        JSONObject()
                            .put("type", "tcp")
                            .put("tag", "dns-remote")
                            .put("server", "1.1.1.1")
                            .put("server_port", 53)
                            .put("detour", proxyTag),
                    ),
            )
            .put(
                "rules",
                JSONArray()
                    .put(buildRussiaDnsRule())
                    .put(
                        JSONObject()
                            .put("query_type", JSONArray().put("A").put("AAAA"))
                            .put("server", "dns-fake"),
                    ),
            )
            .put("final", "dns-remote")
    }

    /**
     * Same rules as buildFakeIpDnsNew, but the fake server is declared by "address" and the range
     * sits in a top-level "fakeip" object instead of on the server.
     */
    private fun buildFakeIpDnsLegacy(proxyTag: String): JSONObject {
        return JSONObject()
            .put(
                "servers",
                JSONArray()
                    .put(buildDnsDirectServer())
                    .put(
                        JSONObject()
                            .put("address", "fakeip")
                            .put("tag", "dns-fake"),
                    )
                    .put(
                        JSONObject()
                            .put("type", "tcp")
                            .put("tag", "dns-remote")
                            .put("server", "1.1.1.1")
                            .put("server_port", 53)
                            .put("detour", proxyTag),
                    ),
            )
            .put(
                "rules",
                JSONArray()
                    .put(buildRussiaDnsRule())
                    .put(
                        JSONObject()
                            .put("query_type", JSONArray().put("A").put("AAAA"))
                            .put("server", "dns-fake"),
                    ),
            )
            .put("final", "dns-remote")
            .put("fakeip", JSONObject().put("enabled", true).put("inet4_range", FAKEIP_V4_RANGE))
    }

    /**
     * Both variants carry DNS_DIRECT_TAG, which the RU DNS rule names. The UDP variant has no
     * detour, so it is not sent through the proxy.
     */
    private fun buildDnsDirectServer(): JSONObject {
        return if (useBundledRuleSets || forceMobileWhitelistDns) {
            JSONObject()
                .put("type", "local")
                .put("tag", DNS_DIRECT_TAG)
        } else {
            JSONObject()
                .put("type", "udp")
                .put("tag", DNS_DIRECT_TAG)
                .put("server", "8.8.8.8")
                .put("server_port", 53)
        }
    }

    /**
     * Matches a query when it hits either rule set. Both tags are always defined by
     * buildRussiaRuleSets, even when a set is empty.
     */
    private fun buildRussiaDnsRule(): JSONObject {
        return JSONObject()
            .put(
                "rule_set",
                JSONArray()
                    .put(RULE_SET_GEOSITE_RU)
                    .put(RULE_SET_GEOIP_RU),
            )
            .put("server", DNS_DIRECT_TAG)
    }

    /**
     * The "tun-in" tag is what the sniff and resolve route rules match on. auto_route together
     * with strict_route sends device traffic into this interface.
     */
    private fun buildTunInbound(): JSONObject {
        return JSONObject()
            .put("type", "tun")
            .put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30"))
            .put("mtu", 1500)
            .put("auto_route", true)
            .put("strict_route", true)
            .put("stack", "system")
    }

    /**
     * Rules are evaluated in the order they are added, so sniffing and resolving come first. Next,
     * fake-IP capture proxies fake addresses, DNS is hijacked, RU traffic goes direct, and only
     * then do the reject rules apply.
     */
    private fun buildRoute(proxyTag: String, candidate: ProfileCandidate): JSONObject {
        val rules = JSONArray()
        if (candidate.sniffStyle != SniffStyle.NONE) {
            val sniff = JSONObject().put("inbound", "tun-in").put("action", "sniff")
            // OVERRIDE makes later rules and the outbound use the sniffed destination in place of
            // the original one.
            if (candidate.sniffStyle == SniffStyle.OVERRIDE) {
                sniff.put("override_destination", true)
            }
            rules.put(sniff)
        }
        if (candidate.resolveIpv4) {
            rules.put(
                JSONObject()
                    .put("inbound", "tun-in")
                    .put("action", "resolve")
                    .put("strategy", "prefer_ipv4"),
            )
        }
        // Every connection to the fake range goes to the proxy, so the fake address is never
        // dialed directly.
        if (candidate.routeFakeIp) {
            rules.put(
                JSONObject()
                    .put("ip_cidr", JSONArray().put(FAKEIP_V4_RANGE))
                    .put("action", "route")
                    .put("outbound", proxyTag),
            )
        }
        // DNS-protocol connections are answered by the DNS block above rather than forwarded to
        // any outbound.
        rules.put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        // The RU direct rules sit before the reject rules, so RU-bound UDP port 443 traffic goes
        // direct rather than being rejected.
        appendRussiaSplitTunnelRouteRules(rules)
        if (candidate.blockBrowserDoh) {
            rules.put(
                JSONObject()
                    .put(
                        "domain",
                        JSONArray()
                            .put("dns.google")
                            .put("dns.google.com")
                            .put("chrome.cloudflare-dns.com")
                            .put("cloudflare-dns.com")
                            .put("dns.cloudflare.com")
                            .put("security.cloudflare-dns.com")
                            .put("dns.quad9.net")
                            .put("dns.adguard.com")
                            .put("doh.opendns.com"),
                    )
                    .put("action", "reject"),
            )
            // Rejects TCP to port 853, the standard DNS-over-TLS port, alongside the
            // DNS-over-HTTPS hostnames above.
            rules.put(
                JSONObject()
                    .put("network", "tcp")
                    .put("port", 853)
                    .put("action", "reject"),
            )
        }
        // Rejects UDP to port 443, the port QUIC uses, for connections not matched by an earlier
        // rule.
        if (candidate.blockQuic) {
            rules.put(
                JSONObject()
                    .put("network", "udp")
                    .put("port", 443)
                    .put("action", "reject"),
            )
        }
        // Unmatched traffic goes to proxyTag. The rule_set list supplies the tags that the RU DNS
        // rule and route rules refer to.
        return JSONObject()
            .put("rules", rules)
            .put("rule_set", buildRussiaRuleSets())
            .put("final", proxyTag)
            .put("auto_detect_interface", true)
    }

    /** Routes traffic matching the Russian geosite and geoip rule sets to the direct outbound. */
    private fun appendRussiaSplitTunnelRouteRules(rules: JSONArray) {
        // These rules carry no action key, only an outbound to use.
        rules.put(
            JSONObject()
                .put("rule_set", RULE_SET_GEOSITE_RU)
                .put("outbound", DIRECT_OUTBOUND_TAG),
        )
        rules.put(
            JSONObject()
                .put("rule_set", RULE_SET_GEOIP_RU)
                .put("outbound", DIRECT_OUTBOUND_TAG),
        )
    }

    /**
     * buildRuleSet returns an object on every path, so both tags are always defined.
     */
    private fun buildRussiaRuleSets(): JSONArray {
        val sets = JSONArray()
        buildRuleSet(
            tag = RULE_SET_GEOSITE_RU,
            fileName = "geosite-ru.srs",
            remoteUrl = RULE_SET_GEOSITE_RU_URL,
        )?.let { sets.put(it) }
        buildRuleSet(
            tag = RULE_SET_GEOIP_RU,
            fileName = "geoip-ru.srs",
            remoteUrl = RULE_SET_GEOIP_RU_URL,
        )?.let { sets.put(it) }
        return sets
    }

    private fun buildRuleSet(
        tag: String,
        fileName: String,
        remoteUrl: String,
    ): JSONObject? {
        val dir = localRuleSetDir
        // With bundled rule sets enabled, a missing or zero-length file leaves that set empty, and
        // the remote URL is not tried. If localRuleSetDir is null, the remote form is used even
        // when useBundledRuleSets is set.
        if (useBundledRuleSets && dir != null) {
            val local = File(dir, fileName)
            if (local.exists() && local.length() > 0L) {
                return buildLocalRuleSet(tag, local.path)
            }
            VpnSessionLogger.w("config", "bundled rule-set missing: $fileName (skip remote on mobile)")
            // An empty inline set keeps the tag that the DNS and route rules name; it matches
            // nothing.
            return JSONObject().put("tag", tag).put("type", "inline").put("rules", JSONArray())
        }
        // Reached when bundled rule sets are off or no local directory is set.
        return buildRemoteRuleSet(tag, remoteUrl)
    }

    /**
     * Points sing-box at a compiled binary rule-set file on disk.
     */
    private fun buildLocalRuleSet(tag: String, path: String): JSONObject {
        return JSONObject()
            .put("tag", tag)
            .put("type", "local")
            .put("format", "binary")
            .put("path", path)
    }

    /**
     * download_detour sends the rule-set download through the direct outbound, so it does not
     * depend on the proxy.
     */
    private fun buildRemoteRuleSet(tag: String, url: String): JSONObject {
        return JSONObject()
            .put("tag", tag)
            .put("type", "remote")
            .put("format", "binary")
            .put("url", url)
            .put("download_detour", DIRECT_OUTBOUND_TAG)
    }

    /**
     * Only singBoxType "http" and "socks" are accepted, and socks is always written as version 5.
     * Any other type throws IllegalArgumentException.
     */
    private fun buildProxyOutbound(tag: String, proxy: ProxyItem): JSONObject {
        val outbound = JSONObject()
            .put("tag", tag)
            .put("server", proxy.ip)
            .put("server_port", proxy.port)

        return when (proxy.singBoxType) {
            "http" -> outbound.put("type", "http")
            "socks" -> outbound.put("type", "socks").put("version", "5")
            else -> throw IllegalArgumentException("Unsupported protocol: ${proxy.protocol}")
        }
    }

    /**
     * Its tag is the target of the RU split-tunnel rules and of remote rule-set downloads.
     */
    private fun buildDirectOutbound(): JSONObject {
        return JSONObject()
            .put("type", "direct")
            .put("tag", DIRECT_OUTBOUND_TAG)
    }

    /**
     * Tag of the urltest group built by generate, which also serves as that tunnel's proxyTag.
     */
    const val URLTEST_TAG = "proxy-out"
    const val DIRECT_OUTBOUND_TAG = "direct-outbound"
    const val DNS_DIRECT_TAG = "dns-direct"
    const val WIREGUARD_TAG = "wg-home"
    /**
     * The urltest group probes this URL through each member every HEALTH_CHECK_INTERVAL.
     */
    const val HEALTH_CHECK_URL = "http://cp.cloudflare.com/generate_204"
    const val HEALTH_CHECK_INTERVAL = "5m"
    /**
     * urltest switches members only when another one is faster than the current one by more than
     * this tolerance.
     */
    const val HEALTH_CHECK_TOLERANCE = 50
}
