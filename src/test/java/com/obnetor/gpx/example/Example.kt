/*
 * Runs the app with the device and host played here and prints what it shows, without assertions.
 * Track, name, profile, token, API base, server port, tracks folder and a GPX file of fixes come
 * from system properties. phone goes through MainActivity and the SpkrNav plugin into
 * NavigationActivity. car saves the route directly and opens the car screen. Each then replays the
 * fixes, printing one line per fix.
 */
package com.obnetor.gpx.example

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.speech.tts.TextToSpeech.SUCCESS
import android.widget.TextView
import androidx.car.app.testing.TestCarContext
import com.getcapacitor.JSObject
import com.obnetor.gpx.R
import com.obnetor.gpx.TestHost
import com.obnetor.gpx.TestHost.info
import com.obnetor.gpx.nav.ActiveRoute
import com.obnetor.gpx.nav.ActiveRouteInfo
import com.obnetor.gpx.nav.NavigationActivity
import navserver.NavServer
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Starts the app here, doing the host's part only (see README): Example#phone and Example#car. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An empty property counts as unset, as an absent one does.
     */
    private fun arg(key: String) = System.getProperty(key)?.ifEmpty { null }
    /**
     * JUnit makes one instance per test method, so each test starts its own server, and stop()
     * closes it afterwards.
     */
    private val server = NavServer.start(arg("port")?.toIntOrNull() ?: 0, File(arg("tracks") ?: "stubs/tracks"), null)
    /**
     * With no fixes property the !! throws inside runCatching, and an unreadable file fails there
     * too; both give an empty list, so no fixes are replayed.
     */
    private val fixes = runCatching { NavServer.readPoints(NavServer.parse(File(arg("fixes")!!))) }.getOrDefault(emptyList())

    @After
    fun stop() = server.stop(0)

    @Test
    fun phone() {
        val main = TestHost.mainActivity()
        // A numeric trackId is sent as an Int and anything else as the raw string, so the plugin
        // receives what was given.
        TestHost.startNavigation(main, JSObject().put("trackId", arg("trackId")?.let { it.toIntOrNull() ?: it })
            .put("name", arg("name")).put("profile", arg("profile")).put("token", arg("token")).put("apiBase", arg("apiBase")))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // The intent the plugin started is used to build the real NavigationActivity, with
        // location granted just before.
        val nav = Robolectric.buildActivity(NavigationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The text-to-speech init is called by hand, so spoken prompts are recorded.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).apply { onInitListener.onInit(SUCCESS) }
        val map = nav.findViewById<MapView>(R.id.map_view).map
        fun shown() = "${nav.findViewById<TextView>(R.id.maneuver_text).text} | ${nav.findViewById<TextView>(R.id.maneuver_sub).text}" +
            " | toast: ${ShadowToast.getTextOfLatestToast()} | says: ${tts.spokenTextList.lastOrNull()} | camera: ${map.cameraPosition.target}"
        // Waiting ends when the activity finishes, when the route source appears, or when a
        // "Couldn't" message is shown.
        TestHost.waitFor("the route") { nav.isFinishing || map.style?.getSource("spkr-route") != null || "Couldn't" in shown() }
        println("route: " + shown())
        // Fixes are replayed only when the route was drawn.
        if (map.style?.getSource("spkr-route") != null) for (p in fixes) {
            TestHost.fix(p)
            println("fix ${p[0]},${p[1]}: " + shown())
        }
    }

    @Test
    fun car() {
        // Unlike phone, a missing or non-numeric trackId becomes -1 here.
        ActiveRoute.save(app, ActiveRouteInfo(arg("trackId")?.toIntOrNull() ?: -1, arg("name"), arg("profile"), arg("token"),
            arg("apiBase") ?: "https://gpx.example/api"))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        val screen = TestHost.carScreen(TestCarContext.createCarContext(app))
        // A fixed pause is used, not waitFor, so a slower match shows as "loading" on the first
        // fixes.
        Thread.sleep(2000) // the match runs off the main thread
        for (p in fixes) {
            TestHost.fix(p)
            val info = screen.info()
            println("fix ${p[0]},${p[1]}: " + if (info.isLoading) "loading" else "${info.currentStep?.cue} in ${info.currentDistance?.displayDistance} m")
        }
    }
}
