/*
 * Wraps the backend's JSON API over HttpURLConnection. Each public suspend method sends one
 * request through call, which runs on the IO dispatcher, adds the stored bearer token, and turns
 * HTTP errors, unreadable bodies and network failures into ApiException. The private parsers user,
 * config and freeFrom map response objects into model types and fill defaults for missing fields.
 * Prefs is the shared state: login and guest store the token that later calls send, login and
 * claim store the email, and logout clears the token. Calls made before login or guest go out with
 * no Authorization header.
 */
package com.dortarix.app

import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Api(private val prefs: Prefs) {

    /**
     * BuildConfig.SERVER_URL, or the dortarix.server_url setting when it is given. Trailing
     * slashes are trimmed so that joining "/api/v1" never produces a double slash.
     */
    private val base = (System.getProperty("dortarix.server_url") ?: BuildConfig.SERVER_URL).trimEnd('/')
    val baseUrl get() = base

    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // The path must start with a slash, so "/config" becomes base plus "/api/v1/config".
            val conn = URL("$base/api/v1$path").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 8000
                    readTimeout = 30000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "DortaRix-Android/${BuildConfig.VERSION_NAME}")
                    setRequestProperty("X-Client-Version", BuildConfig.VERSION_NAME)
                    prefs.token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // All headers are set above this line because writing the body starts the
                        // request, and headers cannot be added after that.
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = conn.responseCode
                // Statuses of 400 and above are read from errorStream, which can be null, so the
                // text falls back to an empty string.
                val stream = if (code >= 400) conn.errorStream else conn.inputStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is empty or is not JSON becomes null here instead of throwing.
                val json = try { JSONObject(text) } catch (e: Exception) { null }
                // Missing or empty error fields fall back to the status. For example, a 503 with
                // an HTML body gives code "http_503" and the message "Server error (503)".
                if (code >= 400) {
                    throw ApiException(
                        code = json?.optString("code")?.ifEmpty { null } ?: "http_$code",
                        message = json?.optString("error")?.ifEmpty { null } ?: "Server error ($code)",
                        status = code,
                        url = json?.optString("account_url")?.ifEmpty { null },
                    )
                }
                // A success status whose body is not JSON still fails, and the exception carries
                // that status.
                json ?: throw ApiException("bad_response", "Unexpected response from the server (is the server URL correct?).", code)
            } catch (e: ApiException) {
                // This catch comes first so an ApiException built above reaches the caller
                // unchanged and is never remapped by the IOException branch.
                throw e
            } catch (e: IOException) {
                // Any I/O failure, including the 8 s connect timeout and the 30 s read timeout,
                // becomes "network" with status 0.
                throw ApiException("network", "Can't reach the server. Check your internet connection.", 0)
            } finally {
                conn.disconnect()
            }
        }

    /**
     * isNull is checked first because optString would turn a JSON null into text. The result is
     * null when the key is missing, null or empty.
     */
    private fun str(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).ifEmpty { null }

    /**
     * Absent fields become 0, "" or false, and subscription stays null when the object is missing.
     */
    private fun user(j: JSONObject) = User(
        id = j.optInt("id"),
        email = j.optString("email"),
        name = j.optString("name"),
        guest = j.optBoolean("guest"),
        subscription = j.optJSONObject("subscription")?.let {
            Subscription(
                plan = it.optString("plan"),
                status = it.optString("status"),
                expiresAt = it.optString("expires_at"),
                autoRenew = it.optBoolean("auto_renew"),
                deviceLimit = it.optInt("device_limit"),
            )
        },
    )

    /**
     * Missing links are built from base, so an absent account_url gives base plus "/account".
     */
    private fun config(j: JSONObject): AppConfig {
        val dl = j.optJSONObject("download")
        return AppConfig(
            latestVersion = j.optString("latest_version", "1.0.0"),
            minVersion = j.optString("min_version", "1.0.0"),
            forceUpdate = j.optBoolean("force_update"),
            maintenance = str(j, "maintenance"),
            announcement = str(j, "announcement"),
            androidUrl = dl?.let { str(it, "android") },
            accountUrl = j.optString("account_url", "$base/account"),
            pricingUrl = j.optString("pricing_url", "$base/pricing"),
            website = j.optString("website", base),
        )
    }

    suspend fun config(): AppConfig = config(call("GET", "/config"))

    /**
     * getString and getJSONObject throw JSONException when a field is missing, and call does not
     * map that exception.
     */
    suspend fun login(email: String, password: String, totp: String?): Pair<User, AppConfig> {
        val body = JSONObject().put("email", email).put("password", password)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("platform", "android")
        // TOTP is sent only when it is non-blank.
        if (!totp.isNullOrBlank()) body.put("totp", totp)
        val j = call("POST", "/auth/login", body)
        // The token and email are saved before user and config are parsed, so they stay stored
        // even if parsing fails.
        prefs.token = j.getString("token")
        prefs.email = email
        return user(j.getJSONObject("user")) to config(j.getJSONObject("config"))
    }

    /** Silent guest token keyed to the device id. */
    suspend fun guest(deviceId: String): User {
        val body = JSONObject().put("device_id", deviceId)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        val j = call("POST", "/guest", body)
        prefs.token = j.getString("token")
        return user(j.getJSONObject("user"))
    }

    /**
     * Claim keeps the current token and updates only the stored email.
     */
    suspend fun claim(email: String, password: String): User {
        val j = call("POST", "/account/claim",
            JSONObject().put("email", email).put("password", password).put("terms", true))
        prefs.email = email
        return user(j.getJSONObject("user"))
    }

    suspend fun me(): Pair<User, AppConfig> {
        val j = call("GET", "/me")
        return user(j.getJSONObject("user")) to config(j.getJSONObject("config"))
    }

    suspend fun servers(): List<Server> {
        val j = call("GET", "/servers")
        val arr = j.getJSONArray("servers")
        // Servers are built by index, and an array element that is not an object throws.
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Server(
                id = o.optInt("id"),
                name = o.optString("name"),
                city = o.optString("city"),
                country = o.optString("country"),
                host = o.optString("host"),
                available = o.optBoolean("available"),
                maintenance = o.optBoolean("maintenance"),
                load = o.optInt("load"),
            )
        }
    }

    /** Registers our public key and returns the connection settings for the server. */
    suspend fun connect(serverId: Int, publicKey: String): Pair<Connection, User> {
        val j = call("POST", "/connect", JSONObject()
            .put("server_id", serverId)
            .put("public_key", publicKey)
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            .put("platform", "android"))
        val c = j.getJSONObject("connection")
        // When fields are absent, MTU defaults to 1380, keepalive to 25 and allowed IPs to every
        // IPv4 and IPv6 route.
        val conn = Connection(
            serverId = c.optInt("server_id"),
            serverName = c.optString("server_name"),
            address = c.optString("address"),
            dns = c.optString("dns"),
            mtu = c.optInt("mtu", 1380),
            serverPublicKey = c.optString("server_public_key"),
            presharedKey = str(c, "preshared_key"),
            endpoint = c.optString("endpoint"),
            allowedIps = c.optString("allowed_ips", "0.0.0.0/0, ::/0"),
            keepalive = c.optInt("keepalive", 25),
        )
        return conn to user(j.getJSONObject("user"))
    }

    /** The public IP the server sees for this device. */
    suspend fun ip(): String = call("GET", "/ip").optString("ip")

    suspend fun freeStatus(): FreeStatus = freeFrom(call("GET", "/free/status"))

    suspend fun freeUnlock(): FreeStatus = freeFrom(call("POST", "/free/unlock", JSONObject()))

    private fun freeFrom(j: JSONObject) = FreeStatus(
        enabled = j.optBoolean("enabled"),
        minutes = j.optInt("minutes", 15),
        adsRequired = j.optInt("ads_required", 5),
        adsWatched = j.optInt("ads_watched"),
        unlocksLeft = j.optInt("unlocks_left"),
        sessionSecondsLeft = j.optJSONObject("session")?.let { s -> s.optLong("seconds_left", 0L) },
    )

    suspend fun logout() {
        // Any failure of the server call is swallowed so the local token is always cleared
        // afterwards.
        try {
            call("POST", "/auth/logout", JSONObject())
        } catch (e: Exception) {
        }
        prefs.token = null
    }
}
