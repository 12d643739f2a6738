/*
 * Helpers that the Robolectric tests share to play the device and host around the app. They start
 * NavServer over stubs/tracks on a free loopback port, feed GPS fixes through the LocationManager
 * shadow and run the main looper so that callbacks land before the assertions. They call the
 * SpkrNav plugin through the Capacitor bridge and collect its answer from a queue. They open the
 * car session's first screen and force a fresh template for each read. TestHost is an object, so
 * clock is shared by every test in the JVM.
 */
package com.obnetor.gpx

import android.content.Intent
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle.State
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.obnetor.gpx.car.NavCarAppService
import com.sun.net.httpserver.HttpServer
import navserver.NavServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The host's part: server stand-in, WebView, GPS fixes, car host, main looper. */
object TestHost {
    /**
     * The tracks folder is found relative to the working directory of the test run.
     */
    val tracks = File("stubs/tracks")
    /** Track 1: 400 m north, right turn, 300 m east, left turn, 200 m north (19 points, 50 m apart). */
    val walk: List<DoubleArray> = NavServer.readPoints(NavServer.parse(File(tracks, "1.gpx")))
    /**
     * The clock starts high and rises 1000 ms per fix, so each simulated Location is newer than
     * the one before.
     */
    private var clock = 1_000_000L

    /**
     * Port 0 lets the system choose a free port. A null token means requests need no Authorization
     * header.
     */
    fun server(token: String? = null): HttpServer = NavServer.start(0, tracks, token)

    /**
     * The port is read back from the bound server, because port 0 leaves it unknown until start.
     */
    fun apiBase(server: HttpServer) = "http://127.0.0.1:${server.address.port}/api"

    /**
     * Runs the tasks queued on the paused main looper, which is how work posted from other threads
     * reaches the UI in these tests.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s plus idle time). It idles before each check,
     * so results posted from background work are delivered, and it fails the test when time runs
     * out.
     */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Both timestamps come from one clock in milliseconds, converted to nanoseconds for
     * elapsedRealtimeNanos (1000 ms gives 10^9 ns). The idle at the end delivers the fix to its
     * listeners before return.
     */
    fun fix(p: DoubleArray) {
        clock += 1000
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = p[0]
            longitude = p[1]
            time = clock
            elapsedRealtimeNanos = clock * 1_000_000
        })
        idle()
    }

    fun mainActivity(): MainActivity {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.0"
        })
        // setup() carries the activity through create, start and resume, so the bridge and its
        // plugins exist when this returns.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls SpkrNav.startNavigation through the bridge as the web side does: "resolved", or the error. */
    fun startNavigation(main: MainActivity, data: JSObject): Any {
        val bridge = main.bridge
        val answers = LinkedBlockingQueue<Any>()
        // The handler takes the place of the WebView's reply path, so a success is recorded as
        // "resolved" and an error as its PluginResult.
        val handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, error: PluginResult?) {
                answers.add(error ?: "resolved")
            }
        }
        // The plugin may answer on another thread, so the answer is awaited through the blocking
        // queue, not read at once.
        bridge.callPluginMethod("SpkrNav", "startNavigation", PluginCall(handler, "SpkrNav", "1", "startNavigation", data))
        // poll gives null after 10 s without an answer, and the !! turns that into a
        // NullPointerException; the idle runs anything the plugin posted to the main looper.
        return answers.poll(10, TimeUnit.SECONDS)!!.also { idle() }
    }

    /** The first screen of the car app service's session, as the Android Auto host opens it. */
    fun carScreen(car: TestCarContext): ScreenController {
        // setupService creates the service, and onCreateSession returns the session the host would
        // get.
        val session = Robolectric.setupService(NavCarAppService::class.java).onCreateSession()
        SessionController(session, car, Intent()).moveToState(State.CREATED)
        // The session has to reach CREATED before its screen is on the TestScreenManager stack.
        // top is then moved to RESUMED as a shown screen would be.
        return ScreenController(car.getCarService(TestScreenManager::class.java).top).moveToState(State.RESUMED)
    }

    /**
     * invalidate then idle makes the screen build a new template, so last() reflects the state
     * after the latest fix and not a stale one.
     */
    fun ScreenController.template(): NavigationTemplate {
        screen.invalidate()
        idle()
        return templatesReturned.last() as NavigationTemplate
    }

    /**
     * Throws when the template's navigation info is not a RoutingInfo.
     */
    fun ScreenController.info() = template().navigationInfo as RoutingInfo
}
