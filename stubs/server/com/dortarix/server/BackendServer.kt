/*
 * Stand-in for the DortaRix backend (the real service is not served): a JDK HttpServer on this
 * machine that keeps its accounts, locations, plans and free-time counters in memory, seeded from
 * data.json, and answers /api/v1 as the app's Api calls it, with the statuses and error codes the
 * app handles. The ad network's server-side verification callback arrives at /api/v1/ads/verify.
 * Peers get an address and this server's X25519 key; no tunnel traffic is carried.
 */
package com.dortarix.server

import com.google.crypto.tink.subtle.X25519
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class BackendServer(port: Int = 0) {
    /** The live state; tests and the start may change it while the server runs. */
    val data = JSONObject(javaClass.getResourceAsStream("/data.json")!!.bufferedReader().readText())

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = HashMap<String, Int>()          // bearer token -> user id
    private val guests = HashMap<String, Int>()          // device id -> user id
    private val devices = HashMap<Int, MutableSet<String>>() // user id -> public keys
    private val transactions = HashSet<String>()
    private val serverPublicKey = Base64.getEncoder().encodeToString(X25519.publicFromPrivate(X25519.generatePrivateKey()))

    val url: String get() = "http://${http.address.hostString}:${http.address.port}"

    private class Fail(val status: Int, val code: String, message: String, val accountUrl: String? = null) :
        Exception(message)

    init {
        http.createContext("/") { ex -> synchronized(this) { answer(ex) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(ex: HttpExchange) {
        val (status, body) = try {
            200 to route(ex)
        } catch (f: Fail) {
            f.status to JSONObject().put("code", f.code).put("error", f.message).put("account_url", f.accountUrl ?: JSONObject.NULL)
        } catch (e: Exception) {
            400 to JSONObject().put("code", "bad_request").put("error", "The request could not be read.")
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path.removePrefix("/api/v1")
        val text = ex.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val cfg = data.getJSONObject("config")
        val route = "${ex.requestMethod} $path"
        if (route == "GET /ads/verify") return verifyAd(query(ex))
        if (route == "GET /config") return config()
        val version = ex.requestHeaders.getFirst("X-Client-Version") ?: "0"
        if (older(version, cfg.getString("min_version"))) {
            throw Fail(426, "update_required", "This version of DortaRix is no longer supported. Please update.")
        }
        return when (route) {
            "POST /guest" -> guest(body.getString("device_id"))
            "POST /auth/login" -> login(body)
            "GET /ip" -> JSONObject().put("ip", ex.remoteAddress.address.hostAddress)
            else -> {
                val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val user = tokens[token]?.let(::user)
                    ?: throw Fail(401, "unauthorized", "Please sign in.")
                when (route) {
                    "GET /me" -> JSONObject().put("user", public(user)).put("config", config())
                    "POST /account/claim" -> claim(user, body)
                    "POST /auth/logout" -> { tokens.remove(token); JSONObject().put("ok", true) }
                    "GET /servers" -> servers(ex.requestHeaders.getFirst("Host") ?: url.removePrefix("http://"))
                    "POST /connect" -> connect(user, body, ex.requestHeaders.getFirst("Host") ?: "")
                    "GET /free/status" -> free(user)
                    "POST /free/unlock" -> unlock(user)
                    else -> throw Fail(404, "not_found", "No such endpoint.")
                }
            }
        }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun older(current: String, required: String): Boolean {
        val a = current.split('.', '-').mapNotNull { it.toIntOrNull() }
        val b = required.split('.', '-').mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x < y
        }
        return false
    }

    private fun config(): JSONObject {
        val c = data.getJSONObject("config")
        return JSONObject(c.toString()).put("account_url", url + c.getString("account_path"))
            .put("pricing_url", url + c.getString("pricing_path")).put("website", url)
    }

    private fun users(): List<JSONObject> = data.getJSONArray("users").let { a -> (0 until a.length()).map(a::getJSONObject) }

    private fun user(id: Int) = users().firstOrNull { it.getInt("id") == id }

    private fun public(u: JSONObject) = JSONObject().put("id", u.getInt("id")).put("email", u.optString("email"))
        .put("name", u.optString("name")).put("guest", u.optBoolean("guest"))
        .put("subscription", u.opt("subscription") ?: JSONObject.NULL)

    private fun issue(u: JSONObject): String = UUID.randomUUID().toString().also { tokens[it] = u.getInt("id") }

    private fun guest(deviceId: String): JSONObject {
        val known = guests[deviceId]?.let(::user)
        if (known != null && !known.optBoolean("guest")) {
            throw Fail(409, "has_account", "This device already belongs to an account. Please sign in.")
        }
        val u = known ?: JSONObject().put("id", users().maxOf { it.getInt("id") } + 1).put("email", "")
            .put("name", "Guest").put("guest", true).put("subscription", JSONObject.NULL)
            .also { data.getJSONArray("users").put(it); guests[deviceId] = it.getInt("id") }
        return JSONObject().put("token", issue(u)).put("user", public(u))
    }

    private fun login(body: JSONObject): JSONObject {
        val u = users().firstOrNull {
            !it.optBoolean("guest") && it.getString("email").equals(body.getString("email"), ignoreCase = true) &&
                it.getString("password") == body.getString("password")
        } ?: throw Fail(401, "invalid_credentials", "That email and password don't match.")
        val secret = if (u.isNull("totp_secret")) null else u.getString("totp_secret")
        if (secret != null) {
            val code = body.optString("totp")
            if (code.isEmpty()) throw Fail(401, "totp_required", "Enter the 6-digit code from your authenticator app.")
            val step = System.currentTimeMillis() / 30_000
            if ((-1..1).none { totp(secret, step + it) == code }) throw Fail(401, "invalid_totp", "That code isn't right. Try the newest one.")
        }
        return JSONObject().put("token", issue(u)).put("user", public(u)).put("config", config())
    }

    private fun claim(u: JSONObject, body: JSONObject): JSONObject {
        if (!u.optBoolean("guest")) throw Fail(400, "not_guest", "This account is already saved.")
        val email = body.getString("email").trim()
        val password = body.getString("password")
        if (!email.contains('@') || password.length < 8) {
            throw Fail(422, "invalid", "Use a valid email and a password of at least 8 characters.")
        }
        if (users().any { it.getString("email").equals(email, ignoreCase = true) }) {
            throw Fail(409, "email_taken", "That email already has an account. Sign in instead.")
        }
        u.put("email", email).put("password", password).put("guest", false).put("totp_secret", JSONObject.NULL)
        return JSONObject().put("user", public(u))
    }

    private fun servers(host: String): JSONObject {
        val list = JSONArray()
        val all = data.getJSONArray("servers")
        for (i in 0 until all.length()) {
            list.put(JSONObject(all.getJSONObject(i).toString()).put("host", host.substringBeforeLast(':')))
        }
        return JSONObject().put("servers", list)
    }

    private fun connect(u: JSONObject, body: JSONObject, host: String): JSONObject {
        val cfg = data.getJSONObject("config")
        if (!cfg.isNull("maintenance")) throw Fail(503, "maintenance", cfg.getString("maintenance"))
        val all = data.getJSONArray("servers")
        val server = (0 until all.length()).map(all::getJSONObject).firstOrNull { it.getInt("id") == body.getInt("server_id") }
            ?: throw Fail(404, "not_found", "That location no longer exists.")
        if (server.optBoolean("maintenance")) throw Fail(503, "maintenance", "${server.getString("name")} is under maintenance.")
        if (!server.optBoolean("available")) throw Fail(409, "unavailable", "${server.getString("name")} is full right now.")
        val key = body.getString("public_key")
        if (Base64.getDecoder().decode(key).size != 32) throw Fail(400, "bad_key", "The device key is not valid.")
        val sub = u.optJSONObject("subscription")
        val id = u.getInt("id")
        if (sub != null && sub.optString("status") == "active") {
            val keys = devices.getOrPut(id) { LinkedHashSet() }
            val limit = sub.optInt("device_limit")
            if (key !in keys && limit > 0 && keys.size >= limit) {
                throw Fail(403, "device_limit", "You've reached your plan's limit of $limit devices.", "$url/account/devices")
            }
            keys += key
        } else {
            if (sessionSeconds(id) <= 0) throw Fail(403, "no_subscription", "Your plan doesn't include this. Choose a plan to connect.")
            if (!server.optBoolean("free")) throw Fail(403, "location_not_in_plan", "Free time covers the free location only.")
        }
        val net = data.getJSONObject("network")
        val connection = JSONObject().put("server_id", server.getInt("id")).put("server_name", server.getString("name"))
            .put("address", net.getString("address_prefix") + (id % 250 + 2) + "/32").put("dns", net.getString("dns"))
            .put("mtu", net.getInt("mtu")).put("server_public_key", serverPublicKey).put("preshared_key", JSONObject.NULL)
            .put("endpoint", host.substringBeforeLast(':') + ":" + net.getInt("port"))
            .put("allowed_ips", "0.0.0.0/0, ::/0").put("keepalive", net.getInt("keepalive"))
        return JSONObject().put("connection", connection).put("user", public(u))
    }

    /** Today's free-time counters of a user, started afresh each day. */
    private fun today(id: Int): JSONObject {
        val u = user(id)!!
        val day = LocalDate.now().toString()
        val f = u.optJSONObject("free_day")
        if (f != null && f.getString("day") == day) return f
        return JSONObject().put("day", day).put("watched", 0)
            .put("unlocks_left", data.getJSONObject("free").getInt("unlocks_per_day")).put("ends_at", 0L)
            .also { u.put("free_day", it) }
    }

    private fun sessionSeconds(id: Int) = (today(id).getLong("ends_at") - System.currentTimeMillis()) / 1000

    private fun free(u: JSONObject): JSONObject {
        val plan = data.getJSONObject("free")
        val f = today(u.getInt("id"))
        val left = sessionSeconds(u.getInt("id"))
        return JSONObject().put("enabled", plan.getBoolean("enabled")).put("minutes", plan.getInt("minutes"))
            .put("ads_required", plan.getInt("ads_required")).put("ads_watched", f.getInt("watched"))
            .put("unlocks_left", f.getInt("unlocks_left"))
            .put("session", if (left > 0) JSONObject().put("seconds_left", left) else JSONObject.NULL)
    }

    private fun unlock(u: JSONObject): JSONObject {
        val plan = data.getJSONObject("free")
        val f = today(u.getInt("id"))
        if (f.getInt("unlocks_left") <= 0) throw Fail(429, "daily_limit", "Today's free time is used up.")
        if (f.getInt("watched") < plan.getInt("ads_required")) {
            throw Fail(400, "ads_required", "Watch ${plan.getInt("ads_required")} ads to unlock free time.")
        }
        f.put("watched", 0).put("unlocks_left", f.getInt("unlocks_left") - 1)
            .put("ends_at", System.currentTimeMillis() + plan.getInt("minutes") * 60_000L)
        return free(u)
    }

    /** The ad network's reward callback: each transaction counts once, for a known user. */
    private fun verifyAd(q: Map<String, String>): JSONObject {
        val id = q["user_id"]?.toIntOrNull()?.takeIf { user(it) != null }
            ?: throw Fail(400, "unknown_user", "No such user.")
        val transaction = q["transaction_id"] ?: throw Fail(400, "bad_request", "No transaction.")
        if (transactions.add(transaction)) {
            val f = today(id)
            val required = data.getJSONObject("free").getInt("ads_required")
            f.put("watched", minOf(required, f.getInt("watched") + 1))
        }
        return JSONObject().put("ok", true)
    }

    companion object {
        /** RFC 6238 code (HMAC-SHA1, 30-second steps, 6 digits) of a base32 secret at a time step. */
        fun totp(secret: String, step: Long): String {
            val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
            var bits = 0L; var count = 0
            val key = java.io.ByteArrayOutputStream()
            for (c in secret.uppercase().filter { it != '=' && it != ' ' }) {
                bits = (bits shl 5) or alphabet.indexOf(c).toLong(); count += 5
                if (count >= 8) { key.write((bits shr (count - 8)).toInt() and 0xFF); count -= 8 }
            }
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val o = h[h.size - 1].toInt() and 0x0F
            val n = ((h[o].toInt() and 0x7F) shl 24) or ((h[o + 1].toInt() and 0xFF) shl 16) or
                ((h[o + 2].toInt() and 0xFF) shl 8) or (h[o + 3].toInt() and 0xFF)
            return String.format("%06d", n % 1_000_000)
        }
    }
}
