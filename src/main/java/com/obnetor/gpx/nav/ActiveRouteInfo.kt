/*
 * Holds the route fields that ActiveRoute saves and loads; apiBase is never null.
 */
package com.obnetor.gpx.nav

data class ActiveRouteInfo(
    val trackId: Int,
    val name: String?,
    val profile: String?,
    val token: String?,
    val apiBase: String,
)
