package com.obnetor.gpx.nav

import kotlin.math.cos
import kotlin.math.hypot

/**
 * Follows fixes along a matched route, forward only: a fix is snapped onto the segments from the
 * current one to LOOKAHEAD_M ahead (so a loop is taken in order), else onto the rest for a rejoin.
 */
class RouteGuidance(result: MatchResult) {

    companion object {
        private const val OFF_ROUTE_M = 40.0
        private const val LOOKAHEAD_M = 250.0
        private const val ARRIVE_M = 20.0
        private const val M_PER_DEG = 111_320.0
    }

    val maneuvers: List<Maneuver> = result.maneuvers

    private val pts = result.geometry.let { if (it.size == 1) it + it else it }
    private val cum = DoubleArray(pts.size).also { c ->
        for (i in 1 until pts.size) c[i] = c[i - 1] + dist(pts[i - 1], pts[i])
    }
    private val total = cum.last()
    // Each maneuver's place along the route, found in order (a loop's end is not its start).
    private val maneuverAlong = DoubleArray(maneuvers.size).also { a ->
        var seg = 0
        maneuvers.forEachIndexed { k, m ->
            val s = nearest(m.lat, m.lon, seg, pts.size - 2)
            seg = s.seg
            a[k] = s.along
        }
    }

    private var seg = 0
    private var next = 0

    private class Snap(val seg: Int, val along: Double, val lat: Double, val lon: Double, val off: Double)

    fun update(lat: Double, lon: Double): GuidanceState {
        var last = seg
        while (last < pts.size - 2 && cum[last + 1] <= cum[seg + 1] + LOOKAHEAD_M) last++
        var s = nearest(lat, lon, seg, last)
        if (s.off > OFF_ROUTE_M) {
            val further = nearest(lat, lon, seg, pts.size - 2)
            if (further.off <= OFF_ROUTE_M) s = further
        }
        val offRoute = s.off > OFF_ROUTE_M
        if (!offRoute) {
            seg = s.seg
            while (next < maneuvers.size && maneuverAlong[next] < s.along) next++
        }
        val m = maneuvers.getOrNull(next)
        val remaining = total - s.along
        return GuidanceState(
            snappedLat = s.lat,
            snappedLon = s.lon,
            offRoute = offRoute,
            distanceToManeuverM = if (m == null) 0 else (maneuverAlong[next] - s.along).toInt(),
            nextManeuver = m,
            remainingM = remaining.toInt(),
            arrived = !offRoute && remaining <= ARRIVE_M,
        )
    }

    /** The point nearest (lat, lon) on segments from..to (segment i runs from pts[i] to pts[i+1]). */
    private fun nearest(lat: Double, lon: Double, from: Int, to: Int): Snap {
        var best: Snap? = null
        for (i in from..to) {
            val a = pts[i]; val b = pts[i + 1]
            val kx = M_PER_DEG * cos(Math.toRadians(a.lat))
            val bx = (b.lon - a.lon) * kx; val by = (b.lat - a.lat) * M_PER_DEG
            val px = (lon - a.lon) * kx; val py = (lat - a.lat) * M_PER_DEG
            val len2 = bx * bx + by * by
            val t = if (len2 == 0.0) 0.0 else ((px * bx + py * by) / len2).coerceIn(0.0, 1.0)
            val off = hypot(px - t * bx, py - t * by)
            if (best == null || off < best.off) {
                best = Snap(i, cum[i] + t * (cum[i + 1] - cum[i]),
                    a.lat + t * (b.lat - a.lat), a.lon + t * (b.lon - a.lon), off)
            }
        }
        return best!!
    }

    private fun dist(a: GeoPoint, b: GeoPoint) =
        hypot((b.lon - a.lon) * M_PER_DEG * cos(Math.toRadians(a.lat)), (b.lat - a.lat) * M_PER_DEG)
}
