/*
 * Stand-in for wireguard-android's GoBackend, Tunnel and Statistics (the userspace WireGuard
 * engine is a device-side native library and is not served). It keeps each tunnel's state as the
 * app asks for it and tells the tunnel of every change. Up, the counters grow as a real idle
 * tunnel's would: one handshake (148 bytes out, 92 in) and then a 32-byte keepalive each way every
 * PersistentKeepalive seconds. No packets move.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    fun getName(): String

    fun onStateChange(newState: State)
}

class Statistics(private val rx: Long, private val tx: Long) {
    fun totalRx(): Long = rx

    fun totalTx(): Long = tx
}

class GoBackend(context: Context) {
    private class Running(val config: Config, val sinceMs: Long)

    private val running = HashMap<String, Running>()

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State =
        if (running.containsKey(tunnel.getName())) Tunnel.State.UP else Tunnel.State.DOWN

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val now = getState(tunnel)
        val want = if (state == Tunnel.State.TOGGLE) {
            if (now == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else state
        if (want == Tunnel.State.UP) {
            val cfg = config ?: running[tunnel.getName()]?.config
                ?: throw IllegalStateException("No configuration for tunnel ${tunnel.getName()}")
            running[tunnel.getName()] = Running(cfg, System.currentTimeMillis())
        } else {
            running.remove(tunnel.getName())
        }
        if (want != now) tunnel.onStateChange(want)
        return want
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics {
        val up = running[tunnel.getName()] ?: return Statistics(0, 0)
        val keepalive = up.config.peers.firstOrNull()?.persistentKeepalive ?: 0
        val seconds = (System.currentTimeMillis() - up.sinceMs) / 1000
        val beats = if (keepalive > 0) seconds / keepalive else 0
        return Statistics(92 + 32 * beats, 148 + 32 * beats)
    }
}
