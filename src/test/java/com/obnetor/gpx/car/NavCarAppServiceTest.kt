/*
 * Drives the Android Auto screen end to end under Robolectric. Without a saved route it reports
 * loading. With a route saved through ActiveRoute and a local NavServer, it loads the match, draws
 * onto a bitmap-backed surface and gives routing info as fixes arrive. Its first action then
 * removes the screen and stops location updates.
 */
package com.obnetor.gpx.car

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.location.LocationManager
import android.view.Surface
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import com.obnetor.gpx.TestHost
import com.obnetor.gpx.TestHost.fix
import com.obnetor.gpx.TestHost.info
import com.obnetor.gpx.TestHost.template
import com.obnetor.gpx.TestHost.walk
import com.obnetor.gpx.nav.ActiveRoute
import com.obnetor.gpx.nav.ActiveRouteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes the Canvas really draw into the Bitmap, so the pixel colours below
 * can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NavCarAppServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One car context serves both screen() calls, so the surface callback and screen manager read
     * later belong to it.
     */
    private val car = TestCarContext.createCarContext(app)

    private fun screen() = TestHost.carScreen(car)

    @Test
    fun guidesTheSavedRouteOnTemplateAndSurfaceThenEnds() {
        // This first screen is opened before any route is saved or location granted.
        assertTrue(screen().info().isLoading) // no saved route
        val server = TestHost.server()
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        ActiveRoute.save(app, ActiveRouteInfo(1, null, "foot", null, TestHost.apiBase(server)))
        val c = screen()
        val bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        // Drawing the screen does on this surface lands in bitmap, and unlockCanvasAndPost posts
        // nothing.
        val surface = object : Surface(SurfaceTexture(0)) {
            override fun lockCanvas(dirty: Rect?) = Canvas(bitmap)
            override fun unlockCanvasAndPost(canvas: Canvas) {}
        }
        // The screen registered the surface callback with the app manager, and it is given an 800
        // by 480 surface at density 160.
        car.getCarService(TestAppManager::class.java).surfaceCallback!!.onSurfaceAvailable(SurfaceContainer(surface, 800, 480, 160))
        // A fix is sent on every poll because the match arrives asynchronously. walk[4] is 200 m
        // up the first leg, 200 m before the right turn at walk[8] with points 50 m apart.
        TestHost.waitFor("guidance") { fix(walk[4]); !c.info().isLoading }
        // Once guidance has loaded the server is stopped, because the later updates need no
        // server.
        server.stop(0)
        assertEquals("Turn right", c.info().currentStep!!.cue.toString())
        assertEquals(200.0, c.info().currentDistance!!.displayDistance, 1.0)
        // The puck at the centre, the route 20 m (80 px) north of it, the background elsewhere.
        assertEquals(listOf(0x2d7dff, 0x3498db, 0x101418), listOf(bitmap.getPixel(400, 240), bitmap.getPixel(400, 160),
            bitmap.getPixel(100, 100)).map { it and 0xffffff })
        // walk[18] is the track's last point, so the route has ended.
        fix(walk[18])
        assertEquals("You have arrived", c.info().currentStep!!.cue.toString())
        // The strip's first action ends navigation. The callback uses only default methods.
        c.template().actionStrip!!.actions[0].onClickDelegate!!.sendClick(object : OnDoneCallback {})
        TestHost.idle()
        // Ending navigation must pop this screen and no other.
        assertEquals(listOf(c.screen), car.getCarService(TestScreenManager::class.java).screensRemoved)
        // No location listener may remain registered after the screen ends.
        assertEquals(listOf<Any>(), shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners)
    }
}
