/*
 * Runs a navigation screen: once the map's first style loads, it fetches a matched route for the
 * intent's track id on an IO thread, draws it as line layers with a puck layer, then starts
 * fused-location updates. Each fix goes through RouteGuidance.update, and the returned state moves
 * the puck and follow camera and sets the banner texts and spoken cues. Drawing needs a loaded
 * style, and the route is drawn again after every style switch because a newly set style does not
 * carry the added sources and layers. Location updates, speech and the coroutine scope are stopped
 * in onDestroy.
 */
package com.obnetor.gpx.nav

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import com.obnetor.gpx.R

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * In-app turn-by-turn navigation.
 *
 * Flow:
 *  1. Match the selected track through {@link NavApi}.
 *  2. Draw the returned snapped polyline and frame the camera on it.
 *  3. Stream GPS from the fused location provider; each fix drives
 *     {@link RouteGuidance#update}: snapped puck, follow camera (tilted, rotated
 *     with the bearing), banner text + distance, and TTS voice cues for the next
 *     maneuver's {@code voice} phrasing.
 */
class NavigationActivity : AppCompatActivity(), TextToSpeech.OnInitListener {

    /**
     * The EXTRA_ keys are the intent keys read in loadAndStart; only the track id is required, and
     * a missing one ends the activity.
     */
    companion object {
        const val EXTRA_TRACK_ID = "trackId"
        const val EXTRA_TRACK_NAME = "name"
        const val EXTRA_PROFILE = "profile"
        const val EXTRA_TOKEN = "token"
        const val EXTRA_API_BASE = "apiBase"
        const val EXTRA_SAVED_MODE = "savedMode"

        /**
         * Request code that ties the location permission prompt to its result in
         * onRequestPermissionsResult.
         */
        private const val REQ_LOC = 4001

        const val STYLE_BASE = "https://nav.example/tiles/styles"
        /**
         * The order sets the style cycle: index 0 is the first style loaded, and cycleStyle wraps
         * back to 0 after the last entry.
         */
        val STYLE_IDS = listOf("dark", "light", "outdoors")

        /**
         * Source and layer ids shared by drawRoute, which adds them, and onFix, which looks up the
         * puck source by id to move it.
         */
        private const val SRC_ROUTE = "spkr-route"
        private const val LYR_ROUTE = "spkr-route-line"
        private const val LYR_ROUTE_CASE = "spkr-route-case"
        private const val SRC_PUCK = "spkr-puck"
        private const val LYR_PUCK = "spkr-puck-layer"

        // Distance (meters) at which an upcoming maneuver begins being spoken.
        private const val VOICE_TRIGGER_M = 180
    }

    private lateinit var mapView: MapView
    private lateinit var banner: TextView
    private lateinit var subBanner: TextView

    private var styleIndex = 0
    private var map: MapLibreMap? = null
    /**
     * Kept so cycleStyle can redraw the same route on a new style without fetching it again.
     */
    private var result: MatchResult? = null
    private var guidance: RouteGuidance? = null

    private lateinit var fused: FusedLocationProviderClient
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    /**
     * Work launched here resumes on the main thread, so route results can touch views directly;
     * SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Index of the last maneuver spoken, so each cue is said once even though several fixes fall
     * inside the trigger distance.
     */
    private var lastSpokenManeuverIndex = -1
    /**
     * When true, every fix animates the camera to the snapped position; the recenter button sets
     * it back to true.
     */
    private var followCamera = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be initialised before the layout inflates the MapView.
        MapLibre.getInstance(this)
        setContentView(R.layout.activity_navigation)

        banner = findViewById(R.id.maneuver_text)
        subBanner = findViewById(R.id.maneuver_sub)
        mapView = findViewById(R.id.map_view)
        mapView.onCreate(savedInstanceState)

        findViewById<View>(R.id.btn_recenter).setOnClickListener { followCamera = true }
        findViewById<View>(R.id.btn_style).setOnClickListener { cycleStyle() }
        findViewById<View>(R.id.btn_close).setOnClickListener { finish() }

        fused = LocationServices.getFusedLocationProviderClient(this)
        tts = TextToSpeech(this, this)

        // loadAndStart runs only in the style-loaded callback, so drawRoute always finds a style
        // to add layers to.
        mapView.getMapAsync { m ->
            map = m
            m.setStyle(Style.Builder().fromUri(styleUrl(styleIndex))) {
                loadAndStart()
            }
        }
    }

    private fun loadAndStart() {
        // A missing extra falls back to -1, which fails the check below and closes the screen.
        val id = intent.getIntExtra(EXTRA_TRACK_ID, -1)
        if (id < 0) { toast("No route selected"); finish(); return }
        val name = intent.getStringExtra(EXTRA_TRACK_NAME)
        val profile = intent.getStringExtra(EXTRA_PROFILE)
        val token = intent.getStringExtra(EXTRA_TOKEN)
        val apiBase = intent.getStringExtra(EXTRA_API_BASE) ?: "https://nav.example/api"

        banner.text = "Preparing route…"

        // match runs on Dispatchers.IO; runCatching turns any exception into a failed Result,
        // which is handled back on the main thread.
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                runCatching {
                    NavApi(applicationContext).match(id, name, profile, token, apiBase)
                }
            }
            // Guidance is set before location starts, so onFix never receives a fix while guidance
            // is still null.
            res.onSuccess { r ->
                result = r
                guidance = RouteGuidance(r)
                drawRoute(r)
                if (r.degraded) toast("Offline/last-known guidance (server unreachable)")
                subBanner.text = if (r.isFollowLine) "Follow the track" else ""
                startLocation()
            }.onFailure { e ->
                banner.text = "Couldn't load route"
                toast(e.message ?: "Navigation error")
            }
        }
    }

    /** Draw the snapped route line and the puck layer, and frame the camera on the route. */
    private fun drawRoute(r: MatchResult) {
        // With no loaded style there is nothing to draw on, so the call returns quietly.
        val style = map?.style ?: return
        val points = r.geometry.map { Point.fromLngLat(it.lon, it.lat) }
        // With fewer than two points nothing is added, not even the puck layer, so later fixes
        // find no puck source and the safe cast in onFix skips the update.
        if (points.size < 2) return

        style.addSource(
            GeoJsonSource(
                SRC_ROUTE,
                FeatureCollection.fromFeature(Feature.fromGeometry(LineString.fromLngLats(points)))
            )
        )
        // Casing + fill for a visible route line over any basemap.
        style.addLayer(
            LineLayer(LYR_ROUTE_CASE, SRC_ROUTE).withProperties(
                lineColor("#0c2233"), lineWidth(11f),
                lineCap("round"), lineJoin("round")
            )
        )
        // Added after the casing so this narrower 6-pixel line draws on top of the 11-pixel dark
        // casing.
        style.addLayer(
            LineLayer(LYR_ROUTE, SRC_ROUTE).withProperties(
                lineColor(if (r.isFollowLine) "#e67e22" else "#3498db"), lineWidth(6f),
                lineCap("round"), lineJoin("round")
            )
        )

        // Puck source (position updated per fix).
        style.addSource(GeoJsonSource(SRC_PUCK))
        style.addLayer(
            CircleLayer(LYR_PUCK, SRC_PUCK).withProperties(
                circleRadius(8f), circleColor("#2d7dff"),
                circleStrokeColor("#ffffff"), circleStrokeWidth(2.5f)
            )
        )

        // Padding is 80 pixels; any exception from building the bounds or moving the camera is
        // swallowed, leaving the camera where it was.
        val bounds = LatLngBounds.Builder()
        r.geometry.forEach { bounds.include(LatLng(it.lat, it.lon)) }
        runCatching {
            map?.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80))
        }
    }

    /**
     * Without permission this asks for it and returns; a granted result calls this method again.
     */
    private fun startLocation() {
        if (!hasLocationPermission()) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOC
            )
            return
        }
        // Asks for high-accuracy fixes about every second, accepting them as often as every 500
        // ms.
        val req = LocationRequest
            .Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .build()
        runCatching {
            fused.requestLocationUpdates(req, locationCallback, Looper.getMainLooper())
        }
    }

    /**
     * Only the newest location of each batch is used; a batch with no location is ignored.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(res: LocationResult) {
            val loc = res.lastLocation ?: return
            onFix(loc.latitude, loc.longitude, loc.bearing)
        }
    }

    /**
     * The puck and camera use the snapped position from guidance, while the camera bearing comes
     * from the raw device heading.
     */
    private fun onFix(lat: Double, lon: Double, bearing: Float) {
        val g = guidance ?: return
        val st = g.update(lat, lon)

        // Puck at the snapped position.
        (map?.style?.getSource(SRC_PUCK) as? GeoJsonSource)
            ?.setGeoJson(Point.fromLngLat(st.snappedLon, st.snappedLat))

        // Birds-eye follow camera, rotated with heading.
        if (followCamera) {
            // Each fix starts an 800 ms animation, which is shorter than the requested 1000 ms
            // interval.
            val pos = CameraPosition.Builder()
                .target(LatLng(st.snappedLat, st.snappedLon))
                .zoom(16.5).tilt(45.0).bearing(bearing.toDouble())
                .build()
            map?.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 800)
        }

        // Banner + voice.
        val m = st.nextManeuver
        // Arrival is checked first, so it takes priority over any pending maneuver.
        if (st.arrived) {
            banner.text = "You have arrived"
            subBanner.text = ""
            // Int.MAX_VALUE stands in for a maneuver index that no list position can match, so the
            // arrival phrase is spoken once.
            speakOnce(Int.MAX_VALUE, "You have arrived at your destination")
        } else if (m != null) {
            banner.text = m.text.ifEmpty { "Continue" }
            subBanner.text = "${formatDist(st.distanceToManeuverM)}  •  ${formatDist(st.remainingM)} left"
            // Range 1 to 180 inclusive, so a distance of 0 triggers no cue; 250 m stays silent and
            // 120 m speaks.
            if (st.distanceToManeuverM in 1..VOICE_TRIGGER_M) {
                // Falls back to the banner text when the maneuver has no voice phrasing.
                speakOnce(g.maneuvers.indexOf(m), m.voice.ifEmpty { m.text })
            }
        }
        // Set last so it overwrites the distance line from the branch above.
        if (st.offRoute) subBanner.text = "Off route — return to the track"
    }

    /**
     * Rejected calls leave lastSpokenManeuverIndex unchanged, so a cue dropped before TTS is ready
     * can still be spoken on a later fix.
     */
    private fun speakOnce(maneuverIndex: Int, text: String) {
        if (!ttsReady || text.isBlank() || maneuverIndex == lastSpokenManeuverIndex) return
        lastSpokenManeuverIndex = maneuverIndex
        // QUEUE_FLUSH cuts off any phrase still playing, so the newest cue is heard at once.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "m$maneuverIndex")
    }

    private fun cycleStyle() {
        // Cycles through the list, so with three ids the index goes 0, 1, 2, 0.
        styleIndex = (styleIndex + 1) % STYLE_IDS.size
        map?.setStyle(Style.Builder().fromUri(styleUrl(styleIndex))) {
            // Re-add the route/puck after a style switch.
            result?.let { r -> drawRoute(r) }
        }
        toast("Map: ${STYLE_IDS[styleIndex]}")
    }

    /**
     * For example index 1 yields STYLE_BASE followed by /light/style.json.
     */
    private fun styleUrl(i: Int) = "$STYLE_BASE/${STYLE_IDS[i]}/style.json"

    /**
     * Speech stays disabled unless the engine reports success; the language follows the device's
     * default locale.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.getDefault()
            ttsReady = true
        }
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the prompt is dismissed, gives null from firstOrNull and falls
        // to the toast.
        if (requestCode == REQ_LOC && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startLocation()
        } else {
            toast("Location permission is required to navigate")
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /**
     * 1540 gives "1.5 km" and 999 gives "999 m"; String.format uses the default locale, so the
     * decimal separator can be a comma.
     */
    private fun formatDist(m: Int): String =
        if (m >= 1000) String.format("%.1f km", m / 1000.0) else "$m m"

    // ---- MapView lifecycle ----
    override fun onStart() { super.onStart(); mapView.onStart() }
    override fun onResume() { super.onResume(); mapView.onResume() }
    override fun onPause() { mapView.onPause(); super.onPause() }
    override fun onStop() { mapView.onStop(); super.onStop() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); mapView.onSaveInstanceState(outState) }
    override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    /**
     * Location updates, speech and pending coroutines stop before the map view is destroyed, so no
     * later fix or route result reaches a destroyed map.
     */
    override fun onDestroy() {
        runCatching { fused.removeLocationUpdates(locationCallback) }
        tts?.shutdown()
        scope.cancel()
        mapView.onDestroy()
        super.onDestroy()
    }
}
