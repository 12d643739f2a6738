/*
 * Robolectric tests of NavigationActivity and of the SpkrNav plugin that opens it, each against
 * its own token-free NavServer. start() builds the activity from explicit extras, and the tests
 * wait on the "spkr-route" map source as the sign that the route has been drawn. They cover the
 * plugin's saved route and intent, the view binding, drawing, guidance with speech through the
 * fixes of track 1, the buttons, the permission request and the error and offline cases.
 */
package com.obnetor.gpx.nav

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.getcapacitor.JSObject
import com.obnetor.gpx.R
import com.obnetor.gpx.TestHost
import com.obnetor.gpx.TestHost.fix
import com.obnetor.gpx.TestHost.walk
import com.obnetor.gpx.databinding.ActivityNavigationBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class NavigationActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * No token is given, so requests without an Authorization header are accepted.
     */
    private val server = TestHost.server()

    @After
    fun stop() = server.stop(0)

    /**
     * The literal keys "apiBase" and "trackId" are the ones that the plugin test reads back from
     * the plugin's intent.
     */
    private fun start(trackId: Int?, grant: Boolean = true): NavigationActivity {
        if (grant) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val intent = Intent(app, NavigationActivity::class.java).putExtra("apiBase", TestHost.apiBase(server))
        // A null trackId leaves the extra out entirely, which the missing-track case relies on.
        trackId?.let { intent.putExtra("trackId", it) }
        return Robolectric.buildActivity(NavigationActivity::class.java, intent).setup().get()
    }

    private val NavigationActivity.map get() = findViewById<MapView>(R.id.map_view).map
    private fun NavigationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each style change drops the route source, so this wait also serves after a style reload.
     */
    private fun routeShown(a: NavigationActivity) = TestHost.waitFor("the route") { a.map.style?.getSource("spkr-route") != null }

    @Test
    fun mainActivityPluginSavesTheRouteAndOpensNavigation() {
        val main = TestHost.mainActivity()
        assertNotNull(main.bridge.getPlugin("SpkrNav"))
        // The activity started from here is only inspected, never built, so no request goes to
        // this API base.
        val api = "http://127.0.0.1:9/api"
        assertEquals("resolved", TestHost.startNavigation(main, JSObject().put("trackId", 1).put("name", "River walk")
            .put("profile", "foot").put("token", "t").put("apiBase", api)))
        // The saved route must hold exactly the values of the call.
        assertEquals(ActiveRouteInfo(1, "River walk", "foot", "t", api), ActiveRoute.load(app))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, started.component!!.className)
        assertEquals(listOf(1, "River walk", "foot", "t", api), listOf(started.getIntExtra("trackId", -1), started.getStringExtra("name"),
            started.getStringExtra("profile"), started.getStringExtra("token"), started.getStringExtra("apiBase")))
    }

    @Test
    fun layoutBindsAllSixViewsAndNamesAMissingOne() {
        // Inflating with the application context checks the layout alone, outside any activity.
        val b = ActivityNavigationBinding.inflate(LayoutInflater.from(app))
        assertEquals(listOf(R.id.btn_close, R.id.btn_recenter, R.id.btn_style, R.id.maneuver_sub, R.id.maneuver_text, R.id.map_view),
            listOf(b.btnClose, b.btnRecenter, b.btnStyle, b.maneuverSub, b.maneuverText, b.mapView).map { it.id })
        // After map_view is removed, bind() throws a NullPointerException naming the missing view
        // by its resource name.
        b.root.removeView(b.root.findViewById<View>(R.id.map_view))
        val e = assertThrows(NullPointerException::class.java) { ActivityNavigationBinding.bind(b.root) }
        assertEquals("Missing required view with ID: com.obnetor.gpx:id/map_view", e.message)
    }

    @Test
    fun drawsTheRouteThenGuidesSpeaksAndArrives() {
        val a = start(1)
        // One idle before the match arrives shows the waiting text.
        TestHost.idle()
        assertEquals("Preparing route…", a.text(R.id.maneuver_text))
        routeShown(a)
        // The layers are listed bottom first, so the route casing is under the line and the puck
        // is on top.
        assertEquals(listOf("spkr-route-case", "spkr-route-line", "spkr-puck-layer"), a.map.style!!.layers.map { it.id })
        // The camera is expected on the midpoint latitude of the first and last points, which are
        // the track's southern and northern ends.
        assertEquals((walk[0][0] + walk[18][0]) / 2, a.map.cameraPosition.target!!.latitude, 1e-6)
        assertEquals("Follow the track", a.text(R.id.maneuver_sub))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init callback is fired by hand, so speech is recorded from here on.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)

        fix(walk[4])
        // At walk[4] the screen expects 199 m and 699 m, a metre under the 200 and 700 that
        // NavCoreTest accepts within 1 m.
        assertEquals("Turn right 199 m  •  699 m left", a.text(R.id.maneuver_text) + " " + a.text(R.id.maneuver_sub))
        fix(walk[5])
        fix(walk[6])
        // Fixes at 200, 150 and 100 m before the right turn give only one spoken prompt.
        assertEquals(listOf("Turn right ahead"), tts.spokenTextList)
        // GeoJSON writes longitude before latitude, so the puck source must hold "lon,lat" of
        // walk[6].
        assertTrue((a.map.style!!.getSource("spkr-puck") as GeoJsonSource).json!!.contains("${walk[6][1]},${walk[6][0]}"))
        assertEquals(walk[6][0], a.map.cameraPosition.target!!.latitude, 1e-6)

        // This fix is about 100 m south of walk[12] and is shown as off route.
        fix(doubleArrayOf(walk[12][0] - 0.0009, walk[12][1]))
        assertEquals("Off route — return to the track", a.text(R.id.maneuver_sub))
        repeat(2) { fix(walk[18]) }
        assertEquals("You have arrived", a.text(R.id.maneuver_text))
        // No left-turn prompt is expected, because the fixes jump from off route to the end, past
        // the left turn at walk[14].
        assertEquals(listOf("Turn right ahead", "You have arrived at your destination"), tts.spokenTextList)
    }

    @Test
    fun buttonsRecenterCycleTheStyleAndClose() {
        val a = start(1)
        routeShown(a)
        // Each press moves to the next of light, outdoors and dark and reloads the style. The test
        // therefore waits for the route again and expects exactly its three layers back.
        for (id in listOf("light", "outdoors", "dark")) {
            a.findViewById<TextView>(R.id.btn_style).performClick()
            assertEquals("Map: $id", getTextOfLatestToast())
            routeShown(a)
            assertEquals("${NavigationActivity.STYLE_BASE}/$id/style.json", a.map.style!!.uri)
            assertEquals(3, a.map.style!!.layers.size)
        }
        // After a recenter, the next fix must bring the camera to that fix.
        a.findViewById<TextView>(R.id.btn_recenter).performClick()
        fix(walk[3])
        assertEquals(walk[3][0], a.map.cameraPosition.target!!.latitude, 1e-6)
        a.findViewById<TextView>(R.id.btn_close).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun asksForLocationAndExplainsADenial() {
        // Without the permission the route still loads, and the activity asks for fine location
        // only.
        val a = start(1, grant = false)
        routeShown(a)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // The result callback is called directly, with a denial first.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertEquals("Location permission is required to navigate", getTextOfLatestToast())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // Granting the permission and then reporting it as granted must start location updates, as
        // the next fix shows.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        fix(walk[4])
        assertEquals("Turn right", a.text(R.id.maneuver_text))
    }

    @Test
    fun missingTrackServerErrorAndOfflineRoute() {
        // Without a trackId the activity finishes and says why in a toast.
        val none = start(null)
        TestHost.waitFor("no route") { none.isFinishing }
        assertEquals("No route selected", getTextOfLatestToast())
        val unknown = start(99)
        // An unknown track shows the failure text and puts the server's error message in a toast.
        TestHost.waitFor("the error") { unknown.text(R.id.maneuver_text) == "Couldn't load route" }
        assertEquals("Navigation server: Unknown track", getTextOfLatestToast())

        // A direct match through NavApi fills the kept file for track 1 in the same app files, so
        // the activity started after the server stops gets the degraded answer.
        NavApi(app).match(1, null, null, null, TestHost.apiBase(server))
        server.stop(0)
        routeShown(start(1))
        assertEquals("Offline/last-known guidance (server unreachable)", getTextOfLatestToast())
    }
}
