/*
 * Controls one WireGuard tunnel through a GoBackend that is built lazily on the first up() and
 * reused afterwards. up() renders a text config from a Connection, parses it and asks the backend
 * to bring the tunnel UP. down(), isUp() and stats() act only on an existing backend and otherwise
 * do nothing or return false or null. A marker file written around backend construction lets the
 * next instance report, through crashedLastTime, that the previous construction ended the process.
 * The companion functions create and check base64 keys without needing an instance.
 */
package com.dortarix.app

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brings a WireGuard tunnel up/down in-process (wireguard-android GoBackend). */
class Vpn(context: Context) {
    private val ctx = context.applicationContext
    private var backend: GoBackend? = null
    private val tunnel = object : Tunnel {
        override fun getName() = "dortarix"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    // Marks an engine start in progress. A native crash kills the process without reaching the
    // Java UncaughtExceptionHandler, so the attempt is recorded and cleared once it returns;
    // finding it present at startup means the last start killed us.
    private val marker = File(ctx.filesDir, "engine_starting")
    /**
     * Initializers and init blocks run in declaration order, so this captures the marker's
     * presence before the init block below deletes it.
     */
    val crashedLastTime: Boolean = marker.exists()

    /**
     * Deleting here means a later normal launch does not report the same old crash again.
     */
    init { if (marker.exists()) marker.delete() }

    /** Lazily build the engine. Catch Throwable so a bad device shows a message instead of
     *  hard-crashing. */
    @Throws(IOException::class)
    private fun engine(): GoBackend {
        // A failed build leaves backend null, so the next call retries and rewrites the marker.
        backend?.let { return it }
        marker.writeText("1")          // cleared on success or a caught Java throw
        try {
            val b = GoBackend(ctx)
            backend = b
            return b
        } catch (e: Throwable) {
            // Catching Throwable also turns Errors from native loading into an
            // IllegalStateException with a readable message, and keeps the original as the cause.
            throw IllegalStateException("The VPN engine can't start on this device (${e.javaClass.simpleName}).", e)
        } finally {
            // finally runs on both the return and the throw, so the marker survives only if the
            // process dies inside GoBackend(ctx).
            marker.delete()            // Java-level failure clears it (we showed a message instead)
        }
    }

    /** True if the tunnel is currently up (safe probe — false if the engine isn't running). */
    val isUp: Boolean get() = try { backend?.getState(tunnel) == Tunnel.State.UP } catch (e: Exception) { false }

    /** Connect: build the tunnel config and bring it up. */
    suspend fun up(conn: Connection, privateKey: String): Tunnel.State = withContext(Dispatchers.IO) {
        val engine = engine()   // throws IllegalStateException if the engine can't start
        // Optional lines are left out for a blank DNS, an mtu or keepalive of 0 or less, and a
        // null or blank preshared key. For example, mtu = 0 writes no MTU line.
        val cfg = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = ${conn.address}")
            if (conn.dns.isNotBlank()) appendLine("DNS = ${conn.dns}")
            if (conn.mtu > 0) appendLine("MTU = ${conn.mtu}")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = ${conn.serverPublicKey}")
            if (!conn.presharedKey.isNullOrBlank()) appendLine("PresharedKey = ${conn.presharedKey}")
            appendLine("AllowedIPs = ${conn.allowedIps}")
            appendLine("Endpoint = ${conn.endpoint}")
            if (conn.keepalive > 0) appendLine("PersistentKeepalive = ${conn.keepalive}")
        }
        // A malformed field surfaces as an exception from parsing before the tunnel state is
        // touched.
        val config = Config.parse(ByteArrayInputStream(cfg.toByteArray(Charsets.UTF_8)))
        // The state returned by setState becomes the result of up().
        engine.setState(tunnel, Tunnel.State.UP, config)
    }

    suspend fun down(): Unit = withContext(Dispatchers.IO) {
        // If no backend was ever built, there is no tunnel to stop and nothing happens.
        backend?.setState(tunnel, Tunnel.State.DOWN, null)
    }

    suspend fun stats(): Pair<Long, Long>? = withContext(Dispatchers.IO) {
        // Yields (total received, total transmitted). It is null when there is no backend or
        // reading fails.
        try { backend?.getStatistics(tunnel)?.let { it.totalRx() to it.totalTx() } } catch (e: Exception) { null }
    }

    companion object {
        /** Generate a WireGuard keypair. Returns (privateKeyB64, publicKeyB64). */
        fun newKeyPair(): Pair<String, String> {
            val kp = KeyPair()
            // The pair is ordered (private, public).
            return kp.privateKey.toBase64() to kp.publicKey.toBase64()
        }

        /** Derive the WireGuard public key from a private key (base64). */
        fun publicFrom(privateB64: String): String =
            KeyPair(Key.fromBase64(privateB64)).publicKey.toBase64()

        /** True if this is a structurally valid WireGuard private key (32-byte base64). */
        fun validPrivate(b64: String?): Boolean = try {
            // fromBase64 throws on input it can't decode, which the catch maps to false.
            !b64.isNullOrBlank() && Key.fromBase64(b64).bytes.size == 32
        } catch (e: Exception) { false }
    }
}
