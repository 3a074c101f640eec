/*
 * Stand-in for wireguard-android's Config: parses the wg-quick text format ([Interface] and
 * [Peer] sections of "Key = value" lines) and checks each value, so a malformed config fails
 * before any tunnel is touched.
 */
package com.wireguard.config

import com.wireguard.crypto.Key
import java.io.InputStream

/**
 * Reads wg-quick text into one Interface and its Peers, checking values as it goes. Unlike
 * wireguard-android, which holds addresses and DNS servers as parsed InetNetwork and InetAddress
 * sets and optional values as Optional, this stub keeps them as plain string lists and nullable
 * Ints.
 */
class Config(val `interface`: Interface, val peers: List<Peer>) {

    class Interface(
        val privateKey: Key, val addresses: List<String>, val dnsServers: List<String>, val mtu: Int?,
    )

    class Peer(
        val publicKey: Key, val presharedKey: Key?, val allowedIps: List<String>,
        val endpoint: String?, val persistentKeepalive: Int?,
    )

    companion object {
        /** Throws IllegalArgumentException naming the first section, line or value it can't read. */
        fun parse(stream: InputStream): Config {
            val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
            stream.bufferedReader().useLines { lines ->
                for (raw in lines) {
                    val line = raw.substringBefore('#').trim()
                    if (line.isEmpty()) continue
                    if (line.startsWith("[")) {
                        require(line == "[Interface]" || line == "[Peer]") { "Unknown section $line" }
                        sections += line to mutableMapOf()
                        continue
                    }
                    val (section, values) = sections.lastOrNull() ?: throw IllegalArgumentException("Line outside a section: $line")
                    val eq = line.indexOf('=')
                    require(eq > 0) { "Not a key = value line in $section: $line" }
                    values[line.substring(0, eq).trim().lowercase()] = line.substring(eq + 1).trim()
                }
            }
            val iface = sections.filter { it.first == "[Interface]" }
            require(iface.size == 1) { "A config has exactly one [Interface]" }
            return Config(toInterface(iface[0].second), sections.filter { it.first == "[Peer]" }.map { toPeer(it.second) })
        }

        private fun list(text: String?) = text?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

        private fun key(values: Map<String, String>, name: String): Key? = values[name]?.let {
            try { Key.fromBase64(it) } catch (e: IllegalArgumentException) { throw IllegalArgumentException("Bad $name", e) }
        }

        private fun number(values: Map<String, String>, name: String, range: IntRange): Int? = values[name]?.let {
            it.toIntOrNull()?.takeIf { n -> n in range } ?: throw IllegalArgumentException("Bad $name: $it")
        }

        private fun cidr(text: String): String {
            val ip = text.substringBefore('/')
            val bits = text.substringAfter('/', if (':' in ip) "128" else "32").toIntOrNull()
            val ok = if (':' in ip) ip.all { it.isLetterOrDigit() || it == ':' } && bits in 0..128
            else ip.split('.').let { p -> p.size == 4 && p.all { it.toIntOrNull() in 0..255 } } && bits in 0..32
            require(ok) { "Bad address $text" }
            return text
        }

        private fun toInterface(v: Map<String, String>) = Interface(
            privateKey = key(v, "privatekey") ?: throw IllegalArgumentException("[Interface] has no PrivateKey"),
            addresses = list(v["address"]).map(::cidr),
            dnsServers = list(v["dns"]),
            mtu = number(v, "mtu", 576..65535),
        )

        private fun toPeer(v: Map<String, String>) = Peer(
            publicKey = key(v, "publickey") ?: throw IllegalArgumentException("[Peer] has no PublicKey"),
            presharedKey = key(v, "presharedkey"),
            allowedIps = list(v["allowedips"]).map(::cidr),
            endpoint = v["endpoint"]?.also {
                require(it.substringAfterLast(':').toIntOrNull() in 1..65535 && it.substringBeforeLast(':').isNotEmpty()) { "Bad endpoint $it" }
            },
            persistentKeepalive = number(v, "persistentkeepalive", 0..65535),
        )
    }
}
