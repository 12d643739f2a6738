/*
 * Holds a route summary, maneuver list and geometry, with a degraded flag and optional reason.
 */
package com.obnetor.gpx.nav

data class MatchResult(
    val mode: String,
    val name: String?,
    val distanceKm: Double,
    val durationSec: Int,
    val degraded: Boolean,
    val reason: String?,
    val maneuvers: List<Maneuver>,
    val geometry: List<GeoPoint>,
) {
    /**
     * True only on an exact, case-sensitive match of mode.
     */
    val isFollowLine: Boolean get() = mode == "follow-line"
}
