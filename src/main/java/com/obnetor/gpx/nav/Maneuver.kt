/*
 * Describes one maneuver: numeric type, three text strings, coordinate, integer distance and time.
 */
package com.obnetor.gpx.nav

data class Maneuver(
    val type: Int,
    val text: String,
    val voice: String,
    val arrival: String,
    val lat: Double,
    val lon: Double,
    val distMeters: Int,
    val timeSec: Int,
)
