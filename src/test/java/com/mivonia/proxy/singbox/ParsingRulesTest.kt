/*
 * Checks the parsing of VLESS share links, the normalizing and validating of MTProto secrets, and
 * the reading of the home WireGuard profile from JSON. Each test feeds literal input to
 * VlessUriParser, MtProtoSecret or HomeVpnConfigProvider. Most compare several resulting fields as
 * one list, so a mismatch shows every field at once.
 */
package com.mivonia.proxy.singbox

import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VLESS URIs, MTProto secrets and the home WireGuard profile. */
@RunWith(RobolectricTestRunner::class)
class ParsingRulesTest {
    private val uuid = "11111111-2222-3333-4444-555555555555"

    @Test
    fun vlessRealityTakesSniForTlsAndHostForTheHeader() {
        // There is no security parameter, yet pbk makes it reality. sni becomes serverName and
        // host the header, and the transport defaults to tcp.
        val e = VlessUriParser.parse("vless://$uuid@vpn.example:8443?pbk=KEY&sid=ab&sni=a.example&host=b.example&fp=chrome&flow=xtls-rprx-vision#x")
        assertEquals("reality", e.security)
        assertTrue(e.useReality)
        assertEquals(listOf("vpn.example", 8443, "KEY", "ab", "a.example", "b.example", "chrome", "xtls-rprx-vision", "tcp"),
            listOf(e.server, e.port, e.publicKey, e.shortId, e.serverName, e.hostHeader, e.fingerprint, e.flow, e.transport))
    }

    @Test
    fun vlessWithoutPbkIsTlsOnPort443AndGrpcDefaultsItsService() {
        // Without a port it is 443, and gRPC without a service name gets api. serverName and
        // hostHeader both fall back to the server host.
        val e = VlessUriParser.parse("vless://$uuid@vpn.example?type=grpc")
        assertEquals(listOf("tls", 443, "grpc", "api", "vpn.example", "vpn.example"),
            listOf(e.security, e.port, e.transport, e.grpcServiceName, e.serverName, e.hostHeader))
    }

    @Test
    fun splithttpIsXhttpWithItsDefaults() {
        // type=splithttp is reported as xhttp, with the default path, mode, padding settings and
        // OPTIONS uplink method shown.
        val e = VlessUriParser.parse("vless://$uuid@vpn.example?type=splithttp&security=tls")
        assertEquals(listOf("xhttp", "/api-test", "packet-up", true, "dc", "query", "tokenish", "OPTIONS"),
            listOf(e.transport, e.xhttpPath, e.xhttpMode, e.xPaddingObfsMode, e.xPaddingKey, e.xPaddingPlacement, e.xPaddingMethod, e.uplinkHttpMethod))
    }

    @Test
    fun extraJsonFillsOnlyWhatTheQueryLeavesOut() {
        // mode=stream-one in the query beats packet-up in extra. The padding flag and uplink
        // method, absent from the query, come from extra.
        val extra = URLEncoder.encode("""{"mode":"packet-up","xPaddingObfsMode":false,"uplinkHTTPMethod":"PUT"}""", "UTF-8")
        val e = VlessUriParser.parse("vless://$uuid@vpn.example?type=xhttp&security=tls&mode=stream-one&extra=$extra")
        assertEquals(listOf("stream-one", false, "PUT"), listOf(e.xhttpMode, e.xPaddingObfsMode, e.uplinkHttpMethod))
    }

    @Test
    fun badVlessUrisAreRejected() {
        // A wrong scheme, a missing user id and reality without pbk each throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { VlessUriParser.parse("https://$uuid@vpn.example") }
        assertThrows(IllegalArgumentException::class.java) { VlessUriParser.parse("vless://vpn.example:443") }
        assertThrows(IllegalArgumentException::class.java) { VlessUriParser.parse("vless://$uuid@vpn.example?security=reality") }
    }

    @Test
    fun mtProtoSecretIsTakenFromLinksAndPrefixes() {
        // Input is trimmed, and the secret parameter is taken from t.me and tg links or from a
        // bare secret= prefix. Anything else passes through unchanged.
        assertEquals("ddabc", MtProtoSecret.normalize(" https://t.me/proxy?server=a&port=1&secret=ddabc "))
        assertEquals("ee01", MtProtoSecret.normalize("tg://proxy?server=a&port=1&secret=ee01"))
        assertEquals("dd12", MtProtoSecret.normalize("secret=dd12"))
        assertEquals("plainsecret", MtProtoSecret.normalize("plainsecret"))
    }

    @Test
    fun mtProtoSecretValidation() {
        // 32 hex characters.
        val hex32 = "0123456789abcdef".repeat(2)
        assertEquals("Укажите secret MTProto", MtProtoSecret.validate(""))
        // dd followed by only 30 hex characters is rejected with the ee/dd hex message.
        assertEquals("Secret MTProto (ee/dd) должен содержать hex-строку", MtProtoSecret.validate("dd" + hex32.drop(2)))
        // An ee secret with a non-hex last character.
        assertEquals("Secret MTProto содержит недопустимые символы", MtProtoSecret.validate("ee" + hex32.dropLast(1) + "g"))
        // The prefix and the hex digits are accepted in upper case.
        assertNull(MtProtoSecret.validate("DD" + hex32.uppercase()))
        // A plain secret of 3 characters is too short, while 8 characters pass.
        assertEquals("Secret MTProto слишком короткий", MtProtoSecret.validate("abc"))
        assertNull(MtProtoSecret.validate("abcdefgh"))
    }

    @Test
    fun homeProfileNeedsEnabledServerKeysAndAPort() {
        // Each variant breaks one requirement of this complete profile: it is disabled, the peer
        // key is blank, or the port is 70000, above 65535. Each yields null.
        val full = """{"enabled":true,"server":"h","private_key":"p","peer_public_key":"k"}"""
        assertNull(HomeVpnConfigProvider.parse(JSONObject(full.replace("true", "false"))))
        assertNull(HomeVpnConfigProvider.parse(JSONObject(full.replace("\"k\"", "\" \""))))
        assertNull(HomeVpnConfigProvider.parse(JSONObject(full.replace("}", ",\"server_port\":70000}"))))
    }

    @Test
    fun homeProfileDefaultsAndClamps() {
        // A blank label and blank allowed_ips, a missing port and address, keepalive 500 and MTU
        // 9000 come out as the defaults and limits listed below.
        val p = HomeVpnConfigProvider.parse(JSONObject(
            """{"enabled":true,"label":" ","server":"h","private_key":"p","peer_public_key":"k","allowed_ips":[" "],"persistent_keepalive":500,"mtu":9000}""",
        ))!!
        assertEquals(listOf("Дом", 51820, "10.66.66.2/32", listOf("0.0.0.0/0", "::/0"), 120, 1500),
            listOf(p.label, p.serverPort, p.localAddress, p.allowedIps, p.persistentKeepalive, p.mtu))
    }
}
