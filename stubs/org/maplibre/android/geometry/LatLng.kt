// Stand-in for MapLibre's native map renderer (see README).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val north: Double, val east: Double, val south: Double, val west: Double) {
    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng) = apply { points += point }

        /**
         * A single point builds here; MapLibre throws below two.
         */
        fun build() = LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude },
            points.minOf { it.latitude }, points.minOf { it.longitude })
    }
}
