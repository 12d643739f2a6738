/*
 * Fetches the matched route of one track from the navigation server over HTTP and turns its JSON
 * into a MatchResult. match builds the request URL from apiBase, the track id and the optional
 * profile and name, and adds an optional bearer token. A 200 answer is parsed first and only then
 * written to a file named after the track id. An IOException on the way falls back to that file,
 * parsed with degraded set. An error status throws at once.
 */
package com.obnetor.gpx.nav

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Client of the navigation server (its API is in the README). The last good answer of each track is
 * kept in the app's files and comes back, degraded, while the server can't be reached.
 */
class NavApi(private val ctx: Context) {

    fun match(trackId: Int, name: String?, profile: String?, token: String?, apiBase: String): MatchResult {
        // The file is keyed by track id alone, so profile and name play no part in which kept
        // answer the fallback returns.
        val kept = File(ctx.filesDir, "route-$trackId.json")
        // Only non-null values enter the query, so profile "foot" with name null gives just
        // "profile=foot"; with both null the URL ends in a bare "?".
        val query = listOfNotNull(profile?.let { "profile=" + enc(it) }, name?.let { "name=" + enc(it) })
        val body = try {
            // Trailing slashes are trimmed from apiBase, so a base with or without a final "/"
            // gives the same path before "/tracks".
            val conn = URL("${apiBase.trimEnd('/')}/tracks/$trackId/match?${query.joinToString("&")}")
                .openConnection() as HttpURLConnection
            // When either timeout expires, a SocketTimeoutException is thrown, and it is an
            // IOException, so a slow server also leads to the kept answer.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            // Reading responseCode sends the request, so a refused or unreachable connection
            // throws its IOException here, inside the try.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // The error body may be absent, not JSON or lack "error"; runCatching then yields
                // null and the message falls back to the status, as in "Navigation server: HTTP
                // 500".
                val msg = runCatching { JSONObject(conn.errorStream.reader().readText()).getString("error") }.getOrNull()
                // IllegalStateException is not an IOException, so a server that answers with an
                // error never falls back to the kept file.
                throw IllegalStateException("Navigation server: ${msg ?: "HTTP $code"}")
            }
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            // With no kept file the original IOException reaches the caller unchanged.
            if (!kept.exists()) throw e
            return parse(kept.readText(), degraded = true)
        }
        // parse runs before writeText, so a body that fails to parse throws JSONException and
        // never replaces the kept answer.
        return parse(body, degraded = false).also { kept.writeText(body) }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * isNull is true for a missing key and for a JSON null alike, so both give Kotlin null where
     * getString would throw on a missing key.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * Every other field is required: each get call throws JSONException on a missing key, so one
     * absent field fails the whole answer.
     */
    private fun parse(json: String, degraded: Boolean): MatchResult {
        val o = JSONObject(json)
        val ms = o.getJSONArray("maneuvers")
        val geo = o.getJSONArray("geometry")
        // Each geometry entry is read as a two-element array, latitude first then longitude, and
        // the server's order of maneuvers and points is kept.
        return MatchResult(
            mode = o.getString("mode"),
            name = o.text("name"),
            distanceKm = o.getDouble("distanceKm"),
            durationSec = o.getInt("durationSec"),
            degraded = degraded,
            reason = o.text("reason"),
            maneuvers = (0 until ms.length()).map { i ->
                val m = ms.getJSONObject(i)
                Maneuver(
                    type = m.getInt("type"),
                    text = m.getString("text"),
                    voice = m.getString("voice"),
                    arrival = m.getString("arrival"),
                    lat = m.getDouble("lat"),
                    lon = m.getDouble("lon"),
                    distMeters = m.getInt("distMeters"),
                    timeSec = m.getInt("timeSec"),
                )
            },
            geometry = (0 until geo.length()).map { i ->
                geo.getJSONArray(i).let { GeoPoint(it.getDouble(0), it.getDouble(1)) }
            },
        )
    }
}
