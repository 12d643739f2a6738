package com.obnetor.gpx.nav

import android.content.Intent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * The web side's way into native navigation: saves the route for the Android Auto screen and opens
 * NavigationActivity on it.
 */
@CapacitorPlugin(name = "SpkrNav")
class SpkrNavPlugin : Plugin() {

    @PluginMethod
    fun startNavigation(call: PluginCall) {
        val trackId = call.getInt("trackId", -1)!!
        val apiBase = call.getString("apiBase")
        ActiveRoute.save(context, ActiveRouteInfo(
            trackId = trackId,
            name = call.getString("name"),
            profile = call.getString("profile"),
            token = call.getString("token"),
            apiBase = apiBase ?: "https://gpx.example/api",
        ))
        activity.startActivity(Intent(context, NavigationActivity::class.java)
            .putExtra(NavigationActivity.EXTRA_TRACK_ID, trackId)
            .putExtra(NavigationActivity.EXTRA_TRACK_NAME, call.getString("name"))
            .putExtra(NavigationActivity.EXTRA_PROFILE, call.getString("profile"))
            .putExtra(NavigationActivity.EXTRA_TOKEN, call.getString("token"))
            .putExtra(NavigationActivity.EXTRA_API_BASE, apiBase))
        call.resolve()
    }
}
