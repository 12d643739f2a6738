/*
 * Bundles a snapped coordinate, route flags, integer distances and an optional next maneuver.
 */
package com.obnetor.gpx.nav

data class GuidanceState(
    val snappedLat: Double,
    val snappedLon: Double,
    val offRoute: Boolean,
    val distanceToManeuverM: Int,
    val nextManeuver: Maneuver?,
    val remainingM: Int,
    val arrived: Boolean,
)
