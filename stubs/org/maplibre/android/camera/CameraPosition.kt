// Stand-in for MapLibre's native map renderer (see README).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

data class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    class Builder {
        private var position = CameraPosition(null, 0.0, 0.0, 0.0)

        fun target(target: LatLng) = apply { position = position.copy(target = target) }
        fun zoom(zoom: Double) = apply { position = position.copy(zoom = zoom) }
        fun tilt(tilt: Double) = apply { position = position.copy(tilt = tilt) }
        fun bearing(bearing: Double) = apply { position = position.copy(bearing = bearing) }
        fun build() = position
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(current: CameraPosition): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    /** Centres the bounds; with no renderer, the zoom that would fit them is not worked out. */
    @JvmStatic fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate {
        CameraPosition(LatLng((bounds.north + bounds.south) / 2, (bounds.east + bounds.west) / 2), it.zoom, 0.0, 0.0)
    }
}
