/*
 * A point of route geometry: latitude and longitude in degrees.
 */
package com.obnetor.gpx.nav

data class GeoPoint(val lat: Double, val lon: Double)
