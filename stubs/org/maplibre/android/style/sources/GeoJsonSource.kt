// Stand-in for MapLibre's native map renderer (see README).
package org.maplibre.android.style.sources

import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Geometry

open class Source(val id: String)

class GeoJsonSource @JvmOverloads constructor(id: String, features: FeatureCollection? = null) : Source(id) {
    var json: String? = features?.toJson()

    fun setGeoJson(geometry: Geometry) {
        // Only stored here; MapLibre's source redraws the map.
        json = geometry.toJson()
    }
}
