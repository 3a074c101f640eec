/*
 * Keeps the login token, email, private key, last server index and auto-connect flag in one
 * SharedPreferences store chosen when Prefs is built. open first tries an encrypted store through
 * secure on a daemon thread, waiting at most 4 seconds. If that times out or fails, it writes a
 * lasting flag to a plain app-private store, and every later Prefs then uses that plain store
 * without trying encryption again. Setters use apply, so writes are asynchronous.
 */
package com.dortarix.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class Prefs(context: Context) {
    /**
     * Resolved once per instance; every property below reads and writes this same store.
     */
    private val sp = open(context.applicationContext)

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var email: String?
        get() = sp.getString("email", null)
        set(v) { sp.edit().putString("email", v).apply() }

    var privateKey: String?
        get() = sp.getString("priv", null)
        set(v) { sp.edit().putString("priv", v).apply() }

    /**
     * Returns 0 when no server index has been saved.
     */
    var lastServer: Int
        get() = sp.getInt("last_server", 0)
        set(v) { sp.edit().putInt("last_server", v).apply() }

    var autoConnect: Boolean
        get() = sp.getBoolean("auto_connect", false)
        set(v) { sp.edit().putBoolean("auto_connect", v).apply() }

    private companion object {
        fun encrypted(ctx: Context): SharedPreferences {
            val key = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                ctx, "zen_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        fun secure(ctx: Context): SharedPreferences {
            return try {
                encrypted(ctx)
            } catch (e: Exception) {
                // Wipe possibly-corrupt encrypted store + keystore entry and retry once.
                Log.w("DortaRix", "Secure storage unreadable, resetting it", e)
                // Deleting both the file and the default master key lets the retry create a fresh
                // key, but every value saved earlier is lost.
                ctx.deleteSharedPreferences("zen_secure")
                val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                ks.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                encrypted(ctx)
            }
        }

        // Never let an unavailable keystore block startup: after 4 seconds, persist
        // a plain fallback and continue.
        fun open(ctx: Context): SharedPreferences {
            val plain = ctx.getSharedPreferences("zen_plain", Context.MODE_PRIVATE)
            // Nothing here clears this flag, so once the fallback is taken, encryption is not
            // attempted again.
            if (plain.getBoolean("use_plain", false)) return plain
            // A daemon thread does not keep the process alive if a keystore call hangs past the
            // timeout.
            val executor = java.util.concurrent.Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "zen-keystore").apply { isDaemon = true }
            }
            return try {
                // get throws TimeoutException after 4 seconds, or ExecutionException if the retry
                // in secure also throws. Both cases land in the catch below.
                executor.submit(java.util.concurrent.Callable<SharedPreferences> { secure(ctx) })
                    .get(4, java.util.concurrent.TimeUnit.SECONDS)
            } catch (e: Exception) {
                Log.w("DortaRix", "Secure storage unavailable, using app-private storage", e)
                plain.edit().putBoolean("use_plain", true).apply()
                plain
            } finally {
                // shutdown does not interrupt a running task, so a stuck keystore call keeps
                // running in the background.
                executor.shutdown()
            }
        }
    }
}
