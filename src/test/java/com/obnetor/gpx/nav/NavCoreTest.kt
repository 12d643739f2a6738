/*
 * Tests NavApi and RouteGuidance against a NavServer that demands token "secret", using tracks 1
 * and 2 of the tracks folder. One test checks the parsed match and its offline copy, and another
 * the error messages. Two more check snapping, forward progress, off-route detection and arrival,
 * including on a loop whose end lies at its start.
 */
package com.obnetor.gpx.nav

import com.obnetor.gpx.TestHost
import com.obnetor.gpx.TestHost.walk
import navserver.NavServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NavCoreTest {
    /**
     * Each test instance gets its own server on a free port, stopped after the test.
     */
    private val server = TestHost.server("secret")

    @After
    fun stop() = server.stop(0)

    /**
     * With profile "foot" the server uses 5 km/h, about 1.389 m/s, so 899 m gives 647 s and the
     * first turn's 400 m gives 288 s.
     */
    private fun match(id: Int, token: String = "secret") =
        NavApi(RuntimeEnvironment.getApplication()).match(id, null, "foot", token, TestHost.apiBase(server))

    @Test
    fun matchFollowsTheTrackAndIsKeptForOffline() {
        val r = match(1)
        assertEquals(listOf("follow-line", "River walk", false, 0.899, 647), listOf(r.mode, r.name, r.degraded, r.distanceKm, r.durationSec))
        assertEquals(walk.map { GeoPoint(it[0], it[1]) }, r.geometry)
        assertEquals(Maneuver(10, "Turn right", "Turn right ahead", "Turn right now", walk[8][0], walk[8][1], 400, 288), r.maneuvers[0])
        assertEquals(listOf("Turn left", "Arrive at your destination"), r.maneuvers.drop(1).map { it.text })
        server.stop(0)
        // After the server stops, the answer comes from the kept file and equals the live one,
        // field by field, except for degraded.
        assertEquals(r.copy(degraded = true), match(1))
    }

    @Test
    fun serverErrorsAndUnreachableServerWithNothingKeptFail() {
        // Track 99 has no GPX file, so the server answers 404 with "Unknown track", and its error
        // text reaches the exception message.
        assertEquals("Navigation server: Unknown track", assertThrows(IllegalStateException::class.java) { match(99) }.message)
        // The token check comes before the track lookup on the server, so a wrong token gives
        // "Token refused" even for a known track.
        assertEquals("Navigation server: Token refused", assertThrows(IllegalStateException::class.java) { match(1, "wrong") }.message)
        server.stop(0)
        // No kept answer for track 1 is expected here, so the IOException reaches the caller.
        assertThrows(IOException::class.java) { match(1) }
    }

    @Test
    fun guidanceSnapsAndRunsForwardAlongTheRoute() {
        val g = RouteGuidance(match(1))
        // The fix snaps onto walk[4] itself, which is 200 m before the right turn at walk[8] and
        // 700 m before the end.
        val near = g.update(walk[4][0], walk[4][1] + 0.00015) // about 10 m east of the line
        assertEquals(listOf(walk[4][0], walk[4][1], false, "Turn right", false),
            listOf(near.snappedLat, near.snappedLon, near.offRoute, near.nextManeuver?.text, near.arrived))
        assertEquals(200.0, near.distanceToManeuverM.toDouble(), 1.0)
        assertEquals(700.0, near.remainingM.toDouble(), 1.0)

        // walk[10] is 100 m past the right turn, so the next maneuver is the left turn at
        // walk[14], 200 m ahead.
        val past = g.update(walk[10][0], walk[10][1])
        assertEquals("Turn left", past.nextManeuver?.text)
        assertEquals(200.0, past.distanceToManeuverM.toDouble(), 1.0)

        // Taking 0.0009 degrees of latitude away moves the fix about 100 m south, beyond the 40 m
        // limit in either search window.
        assertTrue(g.update(walk[12][0] - 0.0009, walk[12][1]).offRoute) // 100 m off
        val end = g.update(walk[18][0], walk[18][1])
        assertTrue(end.arrived)
        // At the last point the remaining distance truncates to 0.
        assertEquals(0, end.remainingM)
    }

    @Test
    fun loopArrivesAtItsEndNotItsStart() {
        val loop = NavServer.readPoints(NavServer.parse(File(TestHost.tracks, "2.gpx")))
        val g = RouteGuidance(match(2))
        // On the loop the start lies at the end, yet forward-only snapping keeps the first fix at
        // the start with 800 m left and no arrival.
        val start = g.update(loop[0][0], loop[0][1])
        assertFalse(start.arrived)
        assertEquals("Turn right", start.nextManeuver?.text)
        assertEquals(800.0, start.remainingM.toDouble(), 2.0)
        // Of the 8 points after the first, only the last arrives.
        assertEquals(List(7) { false } + true, loop.drop(1).map { g.update(it[0], it[1]).arrived })
    }
}
