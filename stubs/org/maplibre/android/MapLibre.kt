// Stand-in for MapLibre's native map renderer (see README).
package org.maplibre.android

import android.content.Context

object MapLibre {
    @JvmStatic fun getInstance(context: Context): MapLibre = this
}
