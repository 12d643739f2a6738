// Stand-in for MapLibre's native map renderer (see README).
package org.maplibre.android.style.layers

open class Layer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any>()

    /**
     * Only records values by name; MapLibre's layers apply them to the rendered map.
     */
    fun withProperties(vararg values: PropertyValue) = apply { values.forEach { properties[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class PropertyValue(val name: String, val value: Any)

object PropertyFactory {
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}
