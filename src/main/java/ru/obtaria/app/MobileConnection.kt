/*
 * Calls a JSON HTTPS API under api/v1 and keeps a bearer token in memory between calls. pair
 * stores the token that later snapshot calls send. logout clears the token even when its server
 * call fails. Every call goes through request, which throws when the configured base is empty or
 * the status falls outside 2xx.
 */
package ru.obtaria.app

import org.json.JSONArray
import org.json.JSONObject
import javax.net.ssl.HttpsURLConnection

class MobileConnection {
    /**
     * An empty configured base disables the client, and request's check then throws
     * IllegalStateException on every call.
     */
    val enabled = BuildConfig.OBTARIA_API.isNotEmpty()
    private var token: String? = null

    private fun request(method: String, route: String, body: JSONObject? = null): JSONObject {
        check(enabled)
        val connection: HttpsURLConnection = https(BuildConfig.OBTARIA_API, "api/v1/$route")
        try {
            connection.requestMethod = method
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            body?.let {
                val bytes = it.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            // An unauthorized response invalidates the stored session token
            if (status == 401) token = null
            // This runs after the 401 handling, so an unauthorized reply both clears the token and
            // throws.
            check(status in 200..299)
            return JSONObject(connection.inputStream.use { it.bounded(524288) }.toString(Charsets.UTF_8))
        } finally {
            // disconnect runs on every path, including failed checks, so the connection is
            // released even when the call throws.
            connection.disconnect()
        }
    }

    fun pair(code: String) {
        token = request("POST", "pair", JSONObject().put("code", code)).getString("token")
    }

    fun snapshot(): List<JSONObject> {
        val array: JSONArray = request("GET", "sync").getJSONArray("records")
        return List(array.length()) { array.getJSONObject(it) }
    }

    fun logout() {
        try {
            // With no token the server call is skipped. If the DELETE throws, the exception still
            // propagates after the token is cleared.
            if (token != null) request("DELETE", "session")
        } finally {
            token = null
        }
    }
}
