/*
 * Takes the route choice of a web-side call, stores it through ActiveRoute for the car screen,
 * starts NavigationActivity with the same values as intent extras and then resolves the call.
 */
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
        val apiBase = call.getString("apiBase")
        // trackId becomes -1 when the call carries none.
        val info = ActiveRouteInfo(
            trackId = call.getInt("trackId", -1)!!,
            name = call.getString("name"),
            profile = call.getString("profile"),
            token = call.getString("token"),
            apiBase = apiBase ?: "https://gpx.example/api",
        )
        // The save comes before the activity starts, so the car screen can find the route even if
        // the phone screen never loads it.
        ActiveRoute.save(context, info)
        // The apiBase extra is the raw call value, which may be null, while the saved info holds
        // the default base in that case.
        activity.startActivity(Intent(context, NavigationActivity::class.java)
            .putExtra(NavigationActivity.EXTRA_TRACK_ID, info.trackId)
            .putExtra(NavigationActivity.EXTRA_TRACK_NAME, info.name)
            .putExtra(NavigationActivity.EXTRA_PROFILE, info.profile)
            .putExtra(NavigationActivity.EXTRA_TOKEN, info.token)
            .putExtra(NavigationActivity.EXTRA_API_BASE, apiBase))
        call.resolve()
    }
}
