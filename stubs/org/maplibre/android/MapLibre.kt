// Stand-in for MapLibre's native map renderer (see README): draws nothing, keeps what the app hands it.
package org.maplibre.android

import android.content.Context

object MapLibre {
    @JvmStatic fun getInstance(context: Context): MapLibre = this
}
