/*
 * Stand-in for wireguard-android's Key and KeyPair: 32-byte Curve25519 keys in base64, with the
 * public key derived by X25519 (Tink's implementation, which security-crypto brings in).
 */
package com.wireguard.crypto

import com.google.crypto.tink.subtle.X25519
import java.util.Base64

class Key private constructor(private val key: ByteArray) {
    val bytes: ByteArray get() = key.copyOf()

    fun toBase64(): String = Base64.getEncoder().encodeToString(key)

    companion object {
        /** Throws IllegalArgumentException when the text is not base64 of exactly 32 bytes. */
        fun fromBase64(text: String): Key {
            val raw = Base64.getDecoder().decode(text.trim())
            require(raw.size == 32) { "A key is 32 bytes, got ${raw.size}" }
            return Key(raw)
        }

        internal fun of(raw: ByteArray) = Key(raw)
    }
}

class KeyPair(val privateKey: Key) {
    /** A fresh random private key. */
    constructor() : this(Key.of(X25519.generatePrivateKey()))

    val publicKey: Key = Key.of(X25519.publicFromPrivate(privateKey.bytes))
}
