/*
 * Saves one active route's fields under fixed keys in a private preferences file and rebuilds them
 * on load, so each save replaces the keys of the route saved before it and load returns null until
 * a non-negative track id has been stored.
 */
package com.obnetor.gpx.nav

import android.content.Context
import androidx.core.content.edit

/**
 * Persists the active route info in shared preferences.
 */
object ActiveRoute {
    private const val PREFS = "spkr_active_route"

    fun save(ctx: Context, info: ActiveRouteInfo) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putInt("trackId", info.trackId)
            putString("name", info.name)
            putString("profile", info.profile)
            putString("token", info.token)
            putString("apiBase", info.apiBase)
        }
    }

    fun load(ctx: Context): ActiveRouteInfo? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = p.getInt("trackId", -1)
        // A missing trackId reads as -1, so load returns null when nothing was saved and also when
        // a negative id was saved.
        if (id < 0) return null
        return ActiveRouteInfo(
            trackId = id,
            name = p.getString("name", null),
            profile = p.getString("profile", null),
            token = p.getString("token", null),
            apiBase = p.getString("apiBase", "https://gpx.example/api") ?: "https://gpx.example/api",
        )
    }

}
