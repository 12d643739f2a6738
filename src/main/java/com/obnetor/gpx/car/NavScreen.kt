/*
 * Runs an Android Auto navigation screen. On creation it reads the saved active route and matches
 * it through NavApi on a background thread, then starts one-second high-accuracy GPS updates on
 * the main thread. Each fix goes through RouteGuidance.update into the shared state field.
 * onGetTemplate reads state to build a NavigationTemplate step, an arrival message or a loading
 * view, and draw reads it to paint the route line and position puck on the host surface. Location
 * updates are removed when the screen lifecycle reaches ON_DESTROY.
 */
package com.obnetor.gpx.car

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.AppManager
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Distance
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.obnetor.gpx.nav.ActiveRoute
import com.obnetor.gpx.nav.GeoPoint
import com.obnetor.gpx.nav.GuidanceState
import com.obnetor.gpx.nav.MatchResult
import com.obnetor.gpx.nav.NavApi
import com.obnetor.gpx.nav.RouteGuidance
import kotlin.math.max

// Minimal Android Auto navigation screen: matches the phone route from the saved
// ActiveRoute, follows GPS via RouteGuidance, and shows guidance via NavigationTemplate.
class NavScreen(ctx: CarContext) : Screen(ctx) {
  private val fused = LocationServices.getFusedLocationProviderClient(carContext)
  /**
   * result and guidance are written by the matching thread in loadRoute and read on the main
   * thread; state is replaced on every location fix.
   */
  private var result: MatchResult? = null
  private var guidance: RouteGuidance? = null
  private var state: GuidanceState? = null

  // Map canvas from the host — draw the route here; NavigationTemplate only does guidance.
  private var surface: SurfaceContainer? = null
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.parseColor("#3498db"); style = Paint.Style.STROKE; strokeWidth = 10f
    strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
  }
  private val puckPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2d7dff") }
  private val puckRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f }
  private val bgPaint = Paint().apply { color = Color.parseColor("#101418") }

  private val cb = object : LocationCallback() {
    override fun onLocationResult(res: LocationResult) {
      res.lastLocation?.let {
        // startLocation runs only after guidance is assigned, so fixes normally reach it; the safe
        // call leaves state null otherwise.
        state = guidance?.update(it.latitude, it.longitude)
        invalidate() // NavigationTemplate
        draw() // map canvas
      }
    }
  }

  init {
    loadRoute()
    // GPS stops with the screen (End or the host).
    lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) fused.removeLocationUpdates(cb) })
    carContext.getCarService(AppManager::class.java).setSurfaceCallback(object : SurfaceCallback {
      override fun onSurfaceAvailable(c: SurfaceContainer) { surface = c; draw() }
      // Clearing surface makes later draw calls return before touching the released surface.
      override fun onSurfaceDestroyed(c: SurfaceContainer) { surface = null }
      override fun onVisibleAreaChanged(visibleArea: Rect) { draw() }
    })
  }

  private fun loadRoute() {
    val active = ActiveRoute.load(carContext) ?: return
    Thread {
      // Any exception from match, or a null result, ends the thread silently, so the template
      // stays in its loading view.
      val r = runCatching {
        NavApi(carContext).match(active.trackId, active.name, active.profile, active.token, active.apiBase)
      }.getOrNull() ?: return@Thread
      result = r
      guidance = RouteGuidance(r)
      // Starting location, refreshing the template and drawing are posted to the main thread,
      // where the Screen and the GPS callback's Looper run.
      carContext.mainExecutor.execute { startLocation(); invalidate(); draw() }
    }.start()
  }

  private fun startLocation() {
    // Without fine location permission no updates start, so state stays null and the template
    // keeps loading.
    if (ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION)
      != PackageManager.PERMISSION_GRANTED) return
    if (lifecycle.currentState == Lifecycle.State.DESTROYED) return // ended while matching
    val req = LocationRequest.Builder(
      Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
    // Delivering on the main looper keeps callbacks on the same thread as onGetTemplate and draw;
    // a failed request is ignored.
    runCatching { fused.requestLocationUpdates(req, cb, Looper.getMainLooper()) }
  }

  override fun onGetTemplate(): Template {
    val b = NavigationTemplate.Builder()
      .setActionStrip(ActionStrip.Builder().addAction(Action.Builder().setTitle("End")
        .setOnClickListener { finish() }.build()).build())
    val st = state
    val m = st?.nextManeuver
    // Guidance is shown only while a next maneuver exists and the route is not arrived.
    if (st != null && m != null && !st.arrived) {
      val step = Step.Builder(m.text.ifEmpty { "Continue" }).build()
      // max keeps the distance at 1 m or more, so a 0 m distance is shown as 1 m.
      b.setNavigationInfo(RoutingInfo.Builder().setCurrentStep(
        step, Distance.create(max(1, st.distanceToManeuverM).toDouble(), Distance.UNIT_METERS)).build())
    } else if (st != null && st.arrived) {
      b.setNavigationInfo(RoutingInfo.Builder().setCurrentStep(
        Step.Builder("You have arrived").build(), Distance.create(0.0, Distance.UNIT_METERS)).setLoading(false).build())
    } else {
      // Loading covers both the case with no fix yet and a state that has no next maneuver before
      // arrival.
      b.setNavigationInfo(RoutingInfo.Builder().setLoading(true).build())
    }
    return b.build()
  }

  // Equirectangular projection around the current position (or the route's middle point).
  private fun draw() {
    // Returns without drawing when no surface exists or the canvas cannot be locked.
    val c = surface ?: return
    val canvas = c.surface?.lockCanvas(null) ?: return
    try {
      canvas.drawPaint(bgPaint)
      // An early return here still posts the cleared background through the finally block.
      val r = result ?: return
      val st = state
      val w = canvas.width.toFloat(); val h = canvas.height.toFloat()
      // Without a fix the view centres on the middle geometry point, for example index 4 of 9
      // points.
      val center = st?.let { GeoPoint(it.snappedLat, it.snappedLon) } ?: r.geometry[r.geometry.size / 2]
      val mPerDegLat = 111_320.0
      // Longitude degrees shrink with latitude: at 60° one degree is about 55,660 m.
      val mPerDegLon = mPerDegLat * Math.cos(Math.toRadians(center.lat))
      val scale = 4.0 // pixels per metre
      // A point 0.001° north of centre is 111.32 m × 4 ≈ 445 px above mid-height, because screen y
      // grows downward.
      fun px(p: GeoPoint): FloatArray = floatArrayOf(
        (w / 2 + (p.lon - center.lon) * mPerDegLon * scale).toFloat(),
        (h / 2 - (p.lat - center.lat) * mPerDegLat * scale).toFloat())
      var prev: FloatArray? = null
      for (p in r.geometry) {
        val cur = px(p)
        prev?.let { canvas.drawLine(it[0], it[1], cur[0], cur[1], linePaint) }
        prev = cur
      }
      if (st != null) { // puck at centre (map is centred on the position)
        canvas.drawCircle(w / 2, h / 2, 12f, puckPaint)
        canvas.drawCircle(w / 2, h / 2, 12f, puckRing)
      }
    } finally {
      // Unlocking in finally posts every locked canvas, even after the early return; a failure
      // while unlocking is ignored.
      runCatching { c.surface?.unlockCanvasAndPost(canvas) }
    }
  }
}
