// Stand-in for MapLibre's native map renderer (see README).
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

private val main = Handler(Looper.getMainLooper())

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val map = MapLibreMap()

    fun getMapAsync(callback: OnMapReadyCallback) = main.post { callback.onMapReady(map) }

    // Empty here; MapLibre's MapView drives its renderer through these lifecycle calls.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onLowMemory() {}
    fun onDestroy() {}
}

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapLibreMap {
    /** Null from setStyle until the new style has loaded, as on the real map. */
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(null, 0.0, 0.0, 0.0)
        private set

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        style = null
        val loaded = Style(builder.uri)
        main.post {
            style = loaded
            callback.onStyleLoaded(loaded)
        }
    }

    fun moveCamera(update: CameraUpdate) = run { cameraPosition = update.getCameraPosition(cameraPosition) }

    /**
     * Jumps at once and ignores durationMs, whereas MapLibre animates over that time.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)
}

class Style(val uri: String) {
    val sources = LinkedHashMap<String, Source>()
    val layers = ArrayList<Layer>()

    fun addSource(source: Source) = sources.set(source.id, source)
    fun addLayer(layer: Layer) = layers.add(layer)
    fun getSource(id: String): Source? = sources[id]

    class Builder {
        var uri = ""
        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
