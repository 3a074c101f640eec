/*
 * Immutable value describing one server connection's settings; only the preshared key is nullable.
 */
package com.dortarix.app

data class Connection(
    val serverId: Int, val serverName: String, val address: String, val dns: String,
    val mtu: Int, val serverPublicKey: String, val presharedKey: String?,
    val endpoint: String, val allowedIps: String, val keepalive: Int,
)
