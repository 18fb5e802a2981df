/*
 * Shows a map that loads zone markers from the app's server and filters them by type. It adds
 * traffic alerts from an XML feed within 50 km of the user, draws routes, and runs a follow mode
 * with speedometer, instruction banner and arrival estimate. onCreate sets the Compose content,
 * whose map view calls onMapReady. That stores gMap and only then starts the marker, route and
 * alert loads and an MQTT subscription that adds cone markers. Follow-mode state lives in
 * top-level properties shared with the helper functions at the end, and detenerNavegacion undoes
 * what iniciarSeguimientoEnTiempoReal sets up.
 */
package com.torritia.appnativabus

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color as AndroidColor
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Xml
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil
import com.torritia.appnativabus.network.ApiClient
import com.torritia.appnativabus.network.MarkerData
import com.torritia.appnativabus.network.MarkersResponse
import com.torritia.appnativabus.network.AvisoResponse
import com.torritia.appnativabus.network.RegisterResponse
import com.torritia.appnativabus.ui.theme.AppnativabusTheme

import java.io.InputStreamReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlin.math.abs
import kotlin.text.Regex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import okhttp3.OkHttpClient
import okhttp3.Request

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import android.animation.ValueAnimator
import android.app.Activity
import android.location.Geocoder
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog as ComposeAlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.Polyline
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import java.io.IOException
import kotlin.coroutines.resume

/**
 * The map view, created inside the Compose content and handed back through onMapViewCreated, calls
 * onMapReady on this activity. Until then gMap is null, and the many gMap?. calls below do nothing
 * on the map.
 */
class MapActivity : ComponentActivity(), OnMapReadyCallback {


    /**
     * Public so that MapTypeFab can reach the map by casting its context to this activity and set
     * mapType on it.
     */
    var gMap: GoogleMap? = null
    /**
     * Assigned only when the Compose content creates the view, which happens after onCreate
     * returns. That is why every lifecycle override checks isInitialized before forwarding to it.
     */
    internal lateinit var mapView: MapView
    /**
     * Set in onCreate before setContent, so onMapReady, the route button and the alert loader can
     * all rely on it being initialised.
     */
    internal lateinit var fused: FusedLocationProviderClient

    /**
     * Compose state list handed to the screen. loadMarkersFromApi replaces its whole content, a
     * successful report removes entries, and drawMarkers turns the entries that pass the filter
     * into map markers.
     */
    private val markers = mutableStateListOf<MarkerData>()
    /**
     * These two are read with .value inside setContent, so a change made by loadMarkersFromApi
     * recomposes the loading and error UI.
     */
    internal val isLoading = mutableStateOf(false)
    internal val loadError = mutableStateOf<String?>(null)

    // Iconos
    private val iconCache = mutableMapOf<String, BitmapDescriptor>()
    /**
     * One bitmap per distinct tipo string, built at 82 by 82 pixels on first use. Both a label and
     * its raw key map to the same drawable but are cached as two entries: "Parking" and
     * "parking_zones" each get their own cache slot. Any unknown type falls back to the parking
     * drawable.
     */
    private fun getIconCached(tipo: String): BitmapDescriptor {
        return iconCache.getOrPut(tipo) {
            val resId = when (tipo) {
                "Carga/Descarga", "carga_descarga" -> R.drawable.arrow
                "Parking", "parking_zones" -> R.drawable.parking
                "Empresas", "empresas_mapa" -> R.drawable.empresa_icon
                "Area de Servicio", "pdi_zones" -> R.drawable.pdi_icon
                "Restricciones", "restricciones" -> R.drawable.restriccion
                "aviso" -> R.drawable.aviso
                "aparcamientos_temporales" -> R.drawable.bus_icon
                else -> R.drawable.parking
            }
            // A missing drawable resource throws here instead of producing a marker without an
            // icon.
            val drawable = ContextCompat.getDrawable(this, resId)!!
            BitmapDescriptorFactory.fromBitmap(drawable.toBitmap(82, 82))
        }
    }

    // Filtros
    private val allTypes = listOf(
        "carga_descarga", "parking_zones", "empresas_mapa",
        "pdi_zones", "restricciones", "aviso",
        "aparcamientos_temporales", "dgt_alertas"
    )
    /**
     * Starts with every type, so all markers show until the user filters. It is a plain var, so
     * changing it does not itself recompose the UI that received its value in setContent.
     */
    private var visibleTypes = allTypes.toSet()

    /**
     * Redraws the server markers with the new filter, then handles the alert markers separately
     * because drawMarkers never touches them. Turning alerts on with none loaded yet triggers a
     * fetch, and otherwise the existing markers are only made visible. Turning them off hides them
     * without removing them.
     */
    fun setVisibleTypes(types: Set<String>) {
        visibleTypes = types
        drawMarkers()

        if (types.contains("dgt_alertas")) {
            if (marcadoresDgt.isEmpty()) {
                cargarMarcadoresDgt()
            } else {
                marcadoresDgt.forEach { it.isVisible = true }
            }
        } else {
            marcadoresDgt.forEach { it.isVisible = false }
        }
    }

    // Velocímetro circular en la esquina inferior izquierda
    private fun showSpeedView() {
        // Only one speedometer may exist. detenerNavegacion and the info view's close button clear
        // velocidadView, so the next call builds a new one.
        if (velocidadView != null) return
        val view = TextView(this).apply {
            text = "0 km/h"
            textSize = 14f
            setTypeface(null, Typeface.BOLD)
            setLineSpacing(-4f, 1f)
            setTextColor(AndroidColor.WHITE)
            setBackgroundResource(R.drawable.circular_speed_background)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 0)
            setWidth(dpToPx(90))
            setHeight(dpToPx(90))
        }
        // A 90dp square pinned to the bottom-start corner, 144dp above the bottom edge and 16dp
        // from the start edge.
        val lp = FrameLayout.LayoutParams(dpToPx(90), dpToPx(90)).apply {
            gravity = Gravity.BOTTOM or Gravity.START
            bottomMargin = dpToPx(144)
            marginStart = dpToPx(16)
        }
        // addContentView stacks the view on top of the Compose content already set, so it floats
        // over the map without being part of the Compose tree.
        addContentView(view, lp)
        velocidadView = view
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel. At density 2.75, 90dp
     * gives 247.5 + 0.5 = 248 px.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The boolean array starts as a copy of the current filter. The dialog's click listener only
     * edits that array, so Cancel leaves visibleTypes untouched and OK applies the whole new set
     * at once.
     */
    fun showFilterDialog() {
        // Each raw type is shown by its label from tipoLabels, or by the raw key when it has no
        // label.
        val labels = allTypes.map { tipoLabels[it] ?: it }.toTypedArray()
        val checked = BooleanArray(allTypes.size) { visibleTypes.contains(allTypes[it]) }
        AlertDialog.Builder(this)
            .setTitle("Filtrar tipos de zona")
            .setMultiChoiceItems(labels, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("OK") { _, _ ->
                setVisibleTypes(allTypes.filterIndexed { i, _ -> checked[i] }.toSet())
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Null whenever no ad is loaded, including right after one has been shown or has failed to
     * show.
     */
    internal var interstitialAd: InterstitialAd? = null

    private val interstitialId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    /**
     * Set by showAdThen when it is asked to show an ad that is not loaded yet. onAdLoaded then
     * shows the ad as soon as it arrives and clears the flag.
     */
    private var wantToShow = false
    /**
     * The action to run once the current ad closes or fails to show. It is read and nulled before
     * it is invoked, so it runs at most once per ad.
     */
    internal var pendingAfterAd: (() -> Unit)? = null

    private val dgtHandler = Handler(Looper.getMainLooper())
    /**
     * Reloads the alert markers and re-posts itself 180,000 ms (3 × 60 × 1000) later, so it keeps
     * repeating until removeCallbacks is called. iniciarSeguimientoEnTiempoReal starts it and
     * detenerNavegacion stops it.
     */
    private val dgtUpdater = object : Runnable {
        override fun run() {
            cargarMarcadoresDgt()
            dgtHandler.postDelayed(this, 3 * 60 * 1000L)
        }
    }


    /**
     * Each loaded ad gets a callback that, on dismissal or on a failed show, drops the ad and
     * takes the pending action before calling loadInterstitial again. The next ad is therefore
     * already requested when the action runs.
     */
    internal fun loadInterstitial() {
        val request = com.google.android.gms.ads.AdRequest.Builder().build()
        InterstitialAd.load(
            this,
            interstitialId,
            request,
            object : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interstitialAd?.fullScreenContentCallback = object : com.google.android.gms.ads.FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            interstitialAd = null
                            val cb = pendingAfterAd
                            pendingAfterAd = null
                            loadInterstitial()
                            cb?.invoke()
                        }

                        override fun onAdFailedToShowFullScreenContent(err: com.google.android.gms.ads.AdError) {
                            interstitialAd = null
                            val cb = pendingAfterAd
                            pendingAfterAd = null
                            loadInterstitial()
                            cb?.invoke()
                        }
                    }
                    // Covers the case where showAdThen was called before any ad had loaded. The
                    // flag is cleared first so a later load does not show a second ad by itself.
                    if (wantToShow) {
                        wantToShow = false
                        interstitialAd?.show(this@MapActivity)
                    }
                }

                // Only the ad reference is cleared on a failed load. wantToShow and pendingAfterAd
                // keep their values.
                override fun onAdFailedToLoad(error: com.google.android.gms.ads.LoadAdError) {
                    interstitialAd = null
                }
            }
        )
    }

    /**
     * Holds only markers drawn from the server list, so drawMarkers can remove exactly those.
     * Alert markers live in marcadoresDgt and are cleared only by cargarMarcadoresDgt.
     */
    private val marcadoresBaseDatos = mutableListOf<Marker>()
    internal val marcadoresDgt = mutableListOf<Marker>()

    /**
     * With an ad ready, the action is queued and the ad is shown at once. Its callback is
     * installed again here with the same dismissal logic as in loadInterstitial. With no ad, the
     * action is queued and wantToShow makes the next successful load show the ad.
     */
    private fun showAdThen(after: () -> Unit) {
        val ad = interstitialAd
        if (ad != null) {
            pendingAfterAd = after
            ad.fullScreenContentCallback = object : com.google.android.gms.ads.FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    val cb = pendingAfterAd
                    pendingAfterAd = null
                    loadInterstitial()
                    cb?.invoke()
                }

                override fun onAdFailedToShowFullScreenContent(err: com.google.android.gms.ads.AdError) {
                    interstitialAd = null
                    val cb = pendingAfterAd
                    pendingAfterAd = null
                    loadInterstitial()
                    cb?.invoke()
                }
            }
            ad.show(this)
        } else {
            pendingAfterAd = after
            wantToShow = true
            loadInterstitial()
        }
    }


    /**
     * The permission request is not awaited. If the user grants either location permission,
     * onRequestPermissionsResult recreates the activity, so this method and onMapReady run again
     * with permission.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        if (!hasPermission()) {
            requestPerms()
        }
        fused = LocationServices.getFusedLocationProviderClient(this)

        enableEdgeToEdge()

        // Passed on to the map view so that it can restore its own saved state after a recreate.
        val mapViewBundle = savedInstanceState?.getBundle(MAP_BUNDLE)

        val prefs = getSharedPreferences("auth", MODE_PRIVATE)
        // When the saved "disable_ads" flag is true, no ad is ever loaded or shown from here.
        // Otherwise an ad is requested, and 1500 ms later an empty continuation is shown behind
        // it. That delay gives the load time to finish first.
        val noAds = prefs.getBoolean("disable_ads", false)
        if (!noAds) {
            loadInterstitial()

            lifecycleScope.launch {
                kotlinx.coroutines.delay(1500)
                showAdThen { }
            }
        }
        // isLoading, loadError and enNavegacion are read through .value inside the composition, so
        // their changes recompose the screen. llegadaTexto is passed as the state object itself
        // and is read inside the screen.
        setContent {
            AppnativabusTheme {
                com.torritia.appnativabus.ui.MapScreenWithMenu(
                    activity = this@MapActivity,
                    onMapReadyCallback = this@MapActivity,
                    mapViewBundle = mapViewBundle,
                    onMapViewCreated = { mapView = it },
                    markers = markers,
                    isLoading = isLoading.value,
                    loadError = loadError.value,
                    onRetry = { loadMarkersFromApi() },
                    enNavegacion = enNavegacion.value,
                    llegadaTextoState = llegadaTexto,
                    allTypes = allTypes,
                    visibleTypes = visibleTypes,
                    setVisibleTypes = { types -> setVisibleTypes(types) },
                    tipoLabels = tipoLabels,
                    onDetenerNavegacion = { detenerNavegacion() }
                )
            }
        }
    }


    /**
     * Any granted result counts, so coarse location alone is enough to recreate. A full denial
     * only shows a toast, and the map stays on its fallback position.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST) {
            if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) recreate()
            else Toast.makeText(this, "Sin permiso de ubicación: funcionamiento limitado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The location layer is switched on only after hasPermission passes, which is why the lint
     * check is suppressed for the whole method.
     */
    @SuppressLint("MissingPermission")
    override fun onMapReady(map: GoogleMap) {
        map.uiSettings.isMyLocationButtonEnabled = false
        if (hasPermission()) map.isMyLocationEnabled = true
        map.isTrafficEnabled = true
        map.isBuildingsEnabled = true
        map.uiSettings.isTiltGesturesEnabled = true
        map.uiSettings.isRotateGesturesEnabled = true
        map.setOnInfoWindowClickListener { marker -> showReportReasonDialog(marker) }
        gMap = map
        // The bottom padding equals the system navigation bar height, so map controls and the
        // map's logo stay above the bar when content is drawn edge to edge.
        map.setPadding(0, 0, 0, navBarHeightPx())
        // Tapping empty map space starts the two-step zone registration for the tapped point.
        gMap?.setOnMapClickListener { latLng -> showRegisterDialog(latLng) }
        // Returning true consumes the tap, so the map neither opens its default info window nor
        // recentres on the marker. The custom dialog handles the marker instead.
        gMap?.setOnMarkerClickListener { marker ->
            mostrarVentanaPersonalizada(marker)
            true // Indicamos que ya hemos "consumido" el evento
        }
        gMap?.setOnCameraIdleListener { }

        // With permission, the data loads are chained after the location lookup, so they start
        // only once a fix or null comes back. Without permission they start at once, after a
        // camera move to a fixed default point at zoom 12.
        if (hasPermission()) {
            lifecycleScope.launch {
                val loc = fused.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    CancellationTokenSource().token
                ).await()
                // A null fix skips only the camera move. The marker, route and alert loads below
                // still run.
                loc?.let {
                    val pos = CameraPosition.Builder()
                        .target(LatLng(it.latitude, it.longitude))
                        .zoom(16f).tilt(45f).bearing(0f).build()
                    gMap?.animateCamera(CameraUpdateFactory.newCameraPosition(pos))
                }
                loadMarkersFromApi()
                cargarRutasManualDesdeServidor()

                cargarMarcadoresDgt()

            }
        } else {
            val pos = CameraPosition.Builder()
                .target(LatLng(40.4168, -3.7038)).zoom(12f).tilt(45f).bearing(0f).build()
            gMap?.animateCamera(CameraUpdateFactory.newCameraPosition(pos))
            loadMarkersFromApi()
            cargarRutasManualDesdeServidor()

            cargarMarcadoresDgt()
        }

        // The subscription is made only inside the connect success callback, because subscribing
        // needs a connected client. runOnUiThread puts the marker work on the main thread, where
        // map calls must run.
        val mqttService = MqttService(this)
        mqttService.connect {
            mqttService.subscribeToTopic("cu12/cono") { message ->
                runOnUiThread {
                    mostrarAlertaCono(message)
                }
            }


        }
    }


    @SuppressLint("InflateParams", "MissingPermission")
    private fun mostrarVentanaPersonalizada(marker: Marker) {
        // 1. Inflamos el nuevo diseño XML en una vista
        val view = layoutInflater.inflate(R.layout.marker_info_window, null)

        // 2. Encontramos todos los componentes de la vista
        val titleView = view.findViewById<TextView>(R.id.marker_title)
        val descriptionView = view.findViewById<TextView>(R.id.marker_description)
        val imageView = view.findViewById<ImageView>(R.id.marker_image)
        val btnReport = view.findViewById<Button>(R.id.btn_report)
        val btnIr = view.findViewById<Button>(R.id.btn_ir)
        // 3. Rellenamos los datos del marcador
        titleView.text = marker.title
        descriptionView.text = marker.snippet
        imageView.setImageResource(R.drawable.ic_location)

        // 4. Construimos el diálogo, pero guardamos una referencia para poder cerrarlo
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        // 5. Asignamos las acciones a los botones
        val btnCalcularRuta = view.findViewById<Button>(R.id.btn_calcular_ruta)

        // Acción para el botón de ruta usando Coroutines
        btnCalcularRuta.setOnClickListener {
            // The dialog is closed before the location lookup, so it does not stay open while the
            // route is fetched.
            dialog.dismiss()

            // The lookup and the route request run on the IO dispatcher. A null fix ends the
            // coroutine and no route is requested.
            lifecycleScope.launch(Dispatchers.IO) {
                val loc = fused.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    CancellationTokenSource().token
                ).await() ?: return@launch
                fetchRoute(directionsUrl(LatLng(loc.latitude, loc.longitude), marker.position))
            }
        }

        btnReport.setOnClickListener {
            showReportReasonDialog(marker) // Llamamos a la función de reporte
            dialog.dismiss() // Cerramos el diálogo después
        }

        // Builds a navigation URI of the form latitude,longitude from the marker position.
        // setPackage restricts the intent to the Maps app instead of offering a chooser.
        btnIr.setOnClickListener {
            // Creamos un 'Intent' para abrir Google Maps con la ubicación del marcador
            val gmmIntentUri = Uri.parse("google.navigation:q=${marker.position.latitude},${marker.position.longitude}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps") // Forzamos que se abra en Google Maps
            startActivity(mapIntent)
            dialog.dismiss() // Cerramos el diálogo después
        }

        // 6. Mostramos el diálogo por fin
        dialog.show()
    }
    // ====== Dibujar ruta simple ======
    internal fun directionsUrl(origin: LatLng, destination: LatLng): String {
        val apiKey = "YOUR_API_KEY"

        return System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/json") + "?" +
                    "origin=${origin.latitude},${origin.longitude}&" +
                    "destination=${destination.latitude},${destination.longitude}&" +
                    "mode=driving&departure_time=now&traffic_model=best_guess&" +
                    "language=es&key=$apiKey"
    }

    /**
     * Removes the old route at once, on the calling thread, then fetches a new route on IO and
     * draws only the first route's overview polyline. Any failure, including an empty routes array
     * where getJSONObject(0) throws, ends in showSimpleRouteError on the main thread.
     */
    internal fun dibujarRutaSimple(origin: LatLng, destination: LatLng) {

        currentPolyline?.remove()

        val directionsUrl = directionsUrl(origin, destination)


        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder().url(directionsUrl).build()
                val resp = client.newCall(request).execute()
                // A response without a body ends the request silently, with no error shown and no
                // route drawn.
                val body = resp.body?.string() ?: return@launch

                val json = JSONObject(body)
                val routes = json.optJSONArray("routes")
                val encoded =
                    routes?.getJSONObject(0)?.getJSONObject("overview_polyline")
                        ?.getString("points")
                        ?: return@launch

                // Decoding and drawing happen on the main thread because map polylines can only be
                // added there. The result is kept in currentPolyline so the next route or
                // detenerNavegacion can remove it.
                withContext(Dispatchers.Main) {
                    val decoded = PolyUtil.decode(encoded)

                    currentPolyline = gMap?.addPolyline(
                        PolylineOptions()
                            .addAll(decoded)
                            .width(10f)
                            .color(ContextCompat.getColor(this@MapActivity, android.R.color.holo_blue_light))
                            .zIndex(10f)
                    )
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showSimpleRouteError(e) }
            }
        }
    }

    /**
     * Works like dibujarRutaSimple but asks without departure or traffic parameters and draws a
     * thicker dark grey line at a lower z-index. It removes the old polyline only once the new
     * route has arrived. Every error is swallowed, so a failure leaves whatever route was already
     * on the map.
     */
    private fun calcularRuta(origin: LatLng, destination: LatLng) {

        // 1. CONSTRUCCIÓN DE LA VARIABLE 'directionsUrl'
        // Reemplaza 'YOUR_API_KEY' con tu clave real.
        val directionsUrl =
            System.getProperty("directions.url", "https://maps.googleapis.com/maps/api/directions/json") + "?" +
                    "origin=${origin.latitude},${origin.longitude}&" +
                    "destination=${destination.latitude},${destination.longitude}&" +
                    "mode=driving&language=es&" +
                    "key=YOUR_API_KEY" // ⬅️ IMPORTANTE: Sustituye esto

        // 2. INICIO DE COROUTINES
        lifecycleScope.launch(Dispatchers.IO) { // Usamos Dispatchers.IO para la red

            try {
                // 3. CREACIÓN DEL CLIENTE Y LA PETICIÓN
                val client = OkHttpClient()
                val request = Request.Builder().url(directionsUrl).build()

                // 4. EJECUCIÓN Y LECTURA DE LA RESPUESTA
                val response = client.newCall(request).execute()
                val body = response.body?.string() ?: return@launch

                // 5. ANÁLISIS DEL JSON Y EXTRACCIÓN DE LA POLILÍNEA
                val json = JSONObject(body)
                val routes = json.optJSONArray("routes")

                val encoded =
                    routes?.getJSONObject(0)
                        ?.getJSONObject("overview_polyline")
                        ?.getString("points")
                        ?: return@launch

                // ⚠️ System.err.println solo para depuración, puedes eliminarlo.
                System.err.println("${json}, RUTA ENCONTRADA")

                // 6. Volver al hilo principal (UI) para dibujar
                withContext(Dispatchers.Main) {

                    // 7. Limpiar y Dibujar
                    currentPolyline?.remove()
                    val pathPoints = PolyUtil.decode(encoded)

                    currentPolyline = gMap?.addPolyline(
                        PolylineOptions()
                            .addAll(pathPoints)
                            .width(12f)
                            .color(AndroidColor.DKGRAY)
                            .zIndex(5f)
                    )

                }

            } catch (_: Exception) {
            }
        }
    }

    /**
     * Must run after the map is ready: it needs gMap for the bus marker and the camera, and fused
     * for location updates. Removing the alert updater before posting it keeps exactly one
     * three-minute refresh chain running even if follow mode is started twice.
     */
    internal fun iniciarSeguimientoEnTiempoReal() {
        enNavegacion.value = true //Estado true
        dgtHandler.removeCallbacks(dgtUpdater)
        dgtHandler.post(dgtUpdater)

        // Desactiva "mi ubicación" nativa para que solo se vea el velocímetro
        gMap?.isMyLocationEnabled = false

        // 1) Velocímetro
        showSpeedView()

        // 2) Banner superior con indicación
        if (indicacionView == null) {
            // Built only once per follow session. detenerNavegacion removes the view and nulls the
            // field, so the next session builds a fresh banner.
            indicacionView = TextView(this).apply {
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                setTextColor(AndroidColor.BLACK)
                setBackgroundColor(AndroidColor.WHITE)
                setPadding(36, 24, 36, 24)
                elevation = 16f
            }
            val lpTop = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                topMargin = dpToPx(40)   // ~ bajo la status bar
            }
            addContentView(indicacionView!!, lpTop)
        }

        // 3) GPS real
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
            .setMinUpdateDistanceMeters(1f)
            .build()

        // Any earlier callback is unregistered before the field is replaced, so two callbacks
        // never update the same views at once.
        fused.removeLocationUpdates(locationCallback)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(res: LocationResult) {
                // Results without a location are ignored, so the views keep their last values.
                val loc = res.lastLocation ?: return
                val now = LatLng(loc.latitude, loc.longitude)

                // Cálculo de cercanías vs polilínea (opcional)
                if (currentPath.isNotEmpty()) {
                    getClosestPointOnPolyline(now, currentPath)
                }

                // 1) Velocímetro
                val kmh = (loc.speed * 3.6).toInt()
                velocidadView?.text = "$kmh km/h"
                velocidadView?.setTextColor(if (kmh >= 100) AndroidColor.RED else AndroidColor.WHITE)

                // 2) Indicación (desde DIRECTIONS)
                obtenerNuevaInstruccion(now)
                // Shows the step after the current one, capped at the last index. With five steps
                // and pasoActualIndex 2 this is step 3. With no steps, lastIndex is -1,
                // getOrNull(-1) gives null and the banner falls back to "Sigue la ruta".
                val stepIdx = (pasoActualIndex + 1).coerceAtMost(routeSteps.lastIndex)
                val currentStep = routeSteps.getOrNull(stepIdx)
                val instr = currentStep?.optString("html_instructions")
                    ?.replace(Regex("<.*?>"), "") ?: "Sigue la ruta"

                // 3) Distancia hasta el inicio del próximo paso
                val encoded = currentStep?.getJSONObject("polyline")?.getString("points")
                // The distance is measured to the first point of that step's polyline, which is
                // where the manoeuvre starts.
                val pts = encoded?.let { PolyUtil.decode(it) } ?: emptyList()
                if (pts.isNotEmpty()) {
                    val nextPt = pts.first()
                    val res = FloatArray(1)
                    Location.distanceBetween(now.latitude, now.longitude, nextPt.latitude, nextPt.longitude, res)
                    // Metres become kilometres with one decimal in the device locale. For example,
                    // 1234 m shows as "1.2 km", or "1,2 km" in a locale that uses a comma.
                    val distKm = res[0] / 1000f
                    val distTexto = String.format(Locale.getDefault(), "%.1f km", distKm)
                    indicacionView?.text = "En $distTexto, $instr"
                } else {
                    indicacionView?.text = instr
                }

                // 4) ETA restante (usando currentPath si lo tienes)
                if (currentPath.isNotEmpty()) {
                    // índice desde donde falta lo que queda de la ruta
                    val startIdx = currentPath.indexOfFirst {
                        val r = FloatArray(1)
                        Location.distanceBetween(
                            now.latitude, now.longitude,
                            it.latitude, it.longitude, r
                        )
                        r[0] < 5f
                    }.let { if (it < 0) 0 else it }

                    val restoPath = currentPath.subList(startIdx, currentPath.size)
                    val restoMetros = SphericalUtil.computeLength(restoPath).toFloat()
                    val restoKm = restoMetros / 1000f

                    // The current speed is floored at 1 m/s so a stopped vehicle does not divide
                    // by zero. For example, 3000 m left at 10 m/s gives 300 s, shown as "5m", with
                    // an ETA five minutes from now.
                    val segundos = (restoMetros / (if (loc.speed > 1f) loc.speed else 1f)).toInt()
                    val cal = Calendar.getInstance().apply { add(Calendar.SECOND, segundos) }
                    val eta = SimpleDateFormat("HH:mm", Locale.getDefault()).format(cal.time)
                    // Splits the seconds into hours and minutes and drops the remainder. For
                    // example, 3900 s gives 1 h and 300 s left over, which is 5 m, shown as "1h
                    // 5m". Under an hour only the minutes are shown.
                    val h = segundos / 3600
                    val m = (segundos % 3600) / 60
                    val durStr = buildString {
                        if (h > 0) append("${h}h ")
                        append("${m}m")
                    }

                    llegadaTexto.value = String.format(
                        Locale.getDefault(),
                        "%.1f km • %s • ETA %s",
                        restoKm, durStr, eta
                    )
                }

                // 5) Marcador de bus
                if (busMarker == null) {
                    // The first fix creates the marker at the raw position. Its anchor sits near
                    // the bottom centre, and flat makes it rotate with the map. The smoothing
                    // state is seeded with that position so the moving average starts at the bus
                    // and not at 0,0.
                    val bmp = ContextCompat.getDrawable(this@MapActivity, R.drawable.bus_marker)!!.toBitmap(72, 72)
                    busMarker = gMap?.addMarker(
                        MarkerOptions()
                            .position(now)
                            .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                            .anchor(0.5f, 0.9f)
                            .flat(true)
                    )
                    smoothLat = now.latitude; smoothLng = now.longitude // el suavizado parte del bus
                } else {
                    // Interpolación para mover el marcador suavemente
                    val smooth = suavizarPosicion(now)
                    lastKnownLatLng = busMarker?.position ?: smooth
                    targetLatLng = smooth
                    lastUpdateTime = System.currentTimeMillis()
                    markerHandler.post(markerRunnable)
                    busMarker?.rotation = loc.bearing
                }

                // 6) Cámara SUAVE con umbrales (evita “tirones”)
                val nowMs = System.currentTimeMillis()

                // 6.1 ¿se ha movido lo bastante la posición REAL del gps?
                val movedEnough = lastCamTarget?.let {
                    val d = FloatArray(1)
                    Location.distanceBetween(it.latitude, it.longitude, now.latitude, now.longitude, d)
                    d[0] > 8f // metros mínimos
                } ?: true

                // 6.2 ¿cambió el bearing lo suficiente?
                val rotatedEnough = abs(loc.bearing - lastCamBearing) > 8f // grados

                val timeOk = (nowMs - lastCamUpdateMs) > 700L // cada 700ms cuando hay cambios
                // The camera moves only when at least 700 ms have passed since its last move and
                // the bus has either moved or turned enough. This caps camera animations at fewer
                // than two per second.
                if (timeOk && (movedEnough || rotatedEnough)) {

                    // Punto un poco “adelantado” en la dirección del coche (look-ahead)
                    val aheadMeters = 100.0
                    // Aims the camera 100 m ahead along the current bearing, so the bus sits
                    // behind the centre of the view and more of the road ahead is visible.
                    val aheadLatLng = SphericalUtil.computeOffset(
                        now, aheadMeters, loc.bearing.toDouble()
                    )

                    val camPos = CameraPosition.Builder()
                        .target(aheadLatLng)                  // ✅ nunca usar busMarker?.position aquí
                        .zoom(16.0f)               // zoom estable
                        .bearing(loc.bearing)                 // seguir orientación
                        .tilt(0f)                             // sin tilt = menos vibración
                        .build()

                    gMap?.animateCamera(
                        CameraUpdateFactory.newCameraPosition(camPos),
                        500,   // ~la mitad del intervalo para que no se “atropelle”
                        null
                    )

                    lastCamUpdateMs = nowMs
                    lastCamTarget = now
                    lastCamBearing = loc.bearing
                }

            }
        }

        // Updates are delivered on the main looper, so the callback may change views, markers and
        // the camera directly.
        fused.requestLocationUpdates(req, locationCallback, Looper.getMainLooper())
    }

    // ====== DETENER SEGUIMIENTO ======
    private fun detenerSeguimiento() {
        // Uses the same callback instance that iniciarSeguimientoEnTiempoReal registered. The bus
        // marker is removed and nulled so the next session creates a new one.
        fused.removeLocationUpdates(locationCallback)
        busMarker?.remove(); busMarker = null
    }


    // ====== BOTÓN SALIR ======
    fun detenerNavegacion() {
        // 1) Stop GPS + limpiar polilínea + marcador del coche
        val center = busMarker?.position ?: gMap?.cameraPosition?.target
        // center was read above, before this call, because detenerSeguimiento removes and nulls
        // busMarker. Without a bus marker, the current camera target is used instead.
        detenerSeguimiento()
        // Stops the three-minute alert refresh started by iniciarSeguimientoEnTiempoReal.
        dgtHandler.removeCallbacks(dgtUpdater)
        currentPolyline?.remove(); currentPolyline = null

        // 2) Reactiva mapa (vuelve la vista de mapa idle)
        gMap?.isMyLocationEnabled = true
        // Moves the camera back over the last position, with no tilt and north up, at zoom 17.
        if (center != null) {
            val pos = CameraPosition.Builder()
                .target(center).zoom(17f).tilt(0f).bearing(0f).build()
            gMap?.animateCamera(CameraUpdateFactory.newCameraPosition(pos))
        }

        // 3) Oculta/destruye UI de navegación
        velocidadView?.also { (it.parent as? ViewGroup)?.removeView(it) }; velocidadView = null
        // Each follow-mode view is detached from its parent and its field nulled, so the show
        // methods build fresh views next time. llegadaTexto is Compose state, so nulling it also
        // hides the ETA text in the screen.
        llegadaView?.also   { (it.parent as? ViewGroup)?.removeView(it) }; llegadaView = null
        indicacionView?.also{ (it.parent as? ViewGroup)?.removeView(it) }; indicacionView = null
        llegadaTexto.value = null


        // 4) Reset de estado (para dejarlo “como al entrar”)
        enNavegacion.value = false

    }


    // === VENTANA DE INFORMACIÓN ===
    @SuppressLint("SetTextI18n", "InflateParams")
    private fun showInfoView(texto: String) {
        // Any earlier info view is detached first, so only one is on screen. Note that the close
        // button below also ends tracking and removes the route, not only this view.
        infoView?.also { (it.parent as? ViewGroup)?.removeView(it) }
        val inflater = layoutInflater
        val container = inflater.inflate(R.layout.info_view_layout, null)
        val txtInfo = container.findViewById<TextView>(R.id.txtInfo)
        val btnCerrar = container.findViewById<Button>(R.id.btnCerrar)
        txtInfo.text = texto
        btnCerrar.setOnClickListener {
            velocidadView?.also { (it.parent as? ViewGroup)?.removeView(it) }; velocidadView = null
            llegadaTexto.value = null
            (container.parent as? ViewGroup)?.removeView(container)
            currentPolyline?.remove()
            detenerSeguimiento()
        }
        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = 250; marginStart = 20 }
        // The margins here are raw pixels, 250 from the top and 20 from the start, not dp, so the
        // position varies with screen density.
        addContentView(container, lp)
        infoView = container
    }
    // ====== ALERTA CU12: mostrar marcador de cono en mapa ⚠️ ======
    private fun mostrarAlertaCono(message: String) {
        // The payload must be JSON with numeric lat and lng fields. The description is optional. A
        // missing coordinate or non-JSON text throws and is shown as a toast. The yellow marker is
        // kept in no list, so neither drawMarkers nor the alert reload removes it.
        try {
            val json = JSONObject(message)
            val lat = json.getDouble("lat")
            val lng = json.getDouble("lng")
            val info = json.optString("descripcion", "Cono conectado")

            gMap?.addMarker(
                MarkerOptions()
                    .position(LatLng(lat, lng))
                    .title("CU12: $info")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW))
            )
        } catch (e: Exception) {
            Toast.makeText(this, "Error en CU12: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // =========================================
    // ==== Lógica de negocio y red
    // =========================================
    private fun showReportReasonDialog(marker: Marker) {
        // Only markers tagged with MarkerData can be reported, which means those made by
        // drawMarkers. Alert, cone and locally registered markers return here without opening the
        // dialog.
        val md = marker.tag as? MarkerData ?: return
        val input = EditText(this).apply { hint = "Motivo del reporte" }
        AlertDialog.Builder(this)
            .setTitle("Reportar ubicacion")
            .setView(input)
            .setPositiveButton("Enviar") { _, _ ->
                val motivo = input.text.toString().ifBlank { "Sin especificar" }
                val call = ApiClient.apiService.reportarUbicacion(md.id, md.tipo, motivo)
                call.enqueue(object : Callback<RegisterResponse> {
                    override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                        // Only an HTTP success whose body also says success counts. The marker
                        // then leaves the map, and every list entry with the same id and tipo
                        // leaves the state list, so a later redraw does not bring it back.
                        if (response.isSuccessful && response.body()?.success == true) {
                            Toast.makeText(this@MapActivity, "Reporte enviado", Toast.LENGTH_SHORT).show()
                            marker.remove()
                            markers.removeIf { it.id == md.id && it.tipo == md.tipo }
                        } else {
                            Toast.makeText(this@MapActivity, "Error al enviar reporte", Toast.LENGTH_SHORT).show()
                        }
                    }
                    override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                        Toast.makeText(this@MapActivity, "Fallo: ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Clears any earlier error and sets the loading flag before the request, so a retry from the
     * error UI shows the loading state again.
     */
    internal fun loadMarkersFromApi() {
        isLoading.value = true; loadError.value = null
        ApiClient.apiService.getMarkers().enqueue(object : Callback<MarkersResponse> {
            override fun onResponse(call: Call<MarkersResponse>, response: Response<MarkersResponse>) {
                isLoading.value = false
                // A non-2xx response and a 2xx response with success not true both end here. A
                // server error 500 shows "Error del servidor: 500", and a refused request with
                // status 200 shows "Error del servidor: 200".
                if (!response.isSuccessful || response.body()?.success != true) {
                    loadError.value = "Error del servidor: ${response.code()}"
                    return
                }
                // The list is cleared before adding, so a reload or retry replaces the markers
                // instead of doubling them. The non-null assertion on the body holds because
                // success == true above already needed a body.
                markers.clear()
                val d = response.body()!!.data
                // The seven categories are joined in this order. drawMarkers later filters them by
                // each entry's own tipo, not by the list it came from.
                val combined = d.parking_zones + d.carga_descarga + d.empresas_mapa + d.pdi_zones + d.restricciones + d.avisos + d.aparcamientos_temporales
                markers.addAll(combined)
                drawMarkers()

                lifecycleScope.launch {
                    loadManualRoutesAfterDelay()
                }
            }
            override fun onFailure(call: Call<MarkersResponse>, t: Throwable) {
                isLoading.value = false
                loadError.value = "Fallo de red: ${t.localizedMessage}"
            }
        })
    }

    /**
     * Removes only the markers it drew itself, then redraws from the state list. If the map is not
     * ready, addMarker gives null and nothing is recorded, so a later call after onMapReady draws
     * them.
     */
    internal fun drawMarkers() {
        // borro SOLO los de base de datos
        marcadoresBaseDatos.forEach { it.remove() }
        marcadoresBaseDatos.clear()

        markers
            .filter { it.tipo in visibleTypes }
            .forEach { md ->
                val lat = md.lat.toDoubleOrNull() ?: return@forEach
                // Entries whose coordinates do not parse as numbers are skipped without any
                // message.
                val lon = md.lng.toDoubleOrNull() ?: return@forEach
                val tipoTxt = tipoLabels[md.tipo] ?: md.tipo

                // Companies show their phone number as the snippet and every other type shows its
                // description, each with its own fallback text. The zIndex order puts notices at
                // 20 above restrictions at 15, temporary parking at 10, parking at 5 and
                // everything else at 1.
                val marker = gMap?.addMarker(
                    MarkerOptions()
                        .position(LatLng(lat, lon))
                        .title("${md.nombre} (${tipoTxt})")
                        .snippet(
                            if (md.tipo == "empresas_mapa") md.telefono ?: "Sin teléfono"
                            else md.descripcion ?: "Sin descripción"
                        )
                        .icon(getIconCached(md.tipo))
                        .zIndex(
                            when (md.tipo) {
                                "restricciones" -> 15f // Muy alto
                                "aviso" -> 20f         // Máxima prioridad visual
                                "parking_zones" -> 5f
                                "aparcamientos_temporales" -> 10f
                                else -> 1f             // Base
                            }

                        )
                )

                // The MarkerData is stored as the tag so that showReportReasonDialog can find the
                // id and type of a tapped marker.
                marker?.apply {
                    tag = md
                    marcadoresBaseDatos.add(this)
                }

            }
    }
    // 1) Pedir al servidor el JSON de rutas_manual.php y dibujar en hilo principal
    internal fun cargarRutasManualDesdeServidor() {
        // readText blocks, so the whole fetch runs on IO. Each key of the top-level JSON object
        // becomes one polyline, in the object's key order, built from an array of objects with lat
        // and lng.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val rutas = mutableListOf<List<LatLng>>()

                val json = JSONObject(URL(ApiClient.baseUrl + "rutas_manual.php").readText())
                for (key in json.keys()) {
                    val arr = json.getJSONArray(key)
                    val puntos = mutableListOf<LatLng>()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        puntos.add(LatLng(o.getDouble("lat"), o.getDouble("lng")))
                    }
                    rutas.add(puntos)
                }

                // Drawing happens only after every route has parsed. A single bad point throws,
                // and then no route is drawn at all and the error runs instead.
                withContext(Dispatchers.Main) { mostrarRutasEnMapa(rutas) }

            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    showManualRoutesError()
                }
            }
        }
    }

    // ====== DGT ======
    internal fun cargarMarcadoresDgt() {
        // The old markers are removed first, on the main thread, before any network work. A failed
        // fetch therefore leaves the map with no alert markers until the next successful load.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // --- 1. Limpiar los marcadores DGT anteriores ---
                withContext(Dispatchers.Main) {
                    marcadoresDgt.forEach { it.remove() }
                    marcadoresDgt.clear()
                }

                // --- 2. Obtener la ubicación ---
                val radioMetros = 50_000.0f // 50 km

                val location = fused.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    CancellationTokenSource().token
                ).await()
                val miUbicacion = location?.let { LatLng(it.latitude, it.longitude) }

                // The location only chooses which notice is shown. The feed is fetched either way,
                // and a null location only turns off the radius filter further down.
                if (miUbicacion == null) {
                    withContext(Dispatchers.Main) {
                        showDgtLocationUnavailable()
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showDgtWithin50km()
                    }
                }

                // --- 3. Lectura del XML de la DGT ---
                val url = URL(ApiClient.baseUrl + "api/proxy_dgt.php")
                val inputStream = url.openStream()
                val parser = Xml.newPullParser()
                parser.setInput(InputStreamReader(inputStream, "UTF-8"))

                // Navega hasta <markers>
                parser.nextTag()
                // The document must start with a <markers> root element. Any other root throws,
                // and the error ends in the toast at the bottom.
                parser.require(XmlPullParser.START_TAG, null, "markers")

                // Bucle de lectura
                while (parser.next() != XmlPullParser.END_TAG) {

                    // Text and other events between elements are skipped. The loop ends at the
                    // first closing tag it meets at this level, which is </markers>.
                    if (parser.eventType != XmlPullParser.START_TAG) {
                        continue
                    }

                    if (parser.name == "marker") {
                        val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                        // A coordinate that is missing or not a number gives null. The marker's
                        // fields are still read, but no map marker is made for it.
                        val lon = parser.getAttributeValue(null, "lng")?.toDoubleOrNull()

                        // --- Atributos del marcador ---
                        val rawTipo = parser.getAttributeValue(null, "tipo") ?: "Incidencia"
                        val descripcion = parser.getAttributeValue(null, "descripcion") ?: "Sin detalles"
                        val rawGravedad = parser.getAttributeValue(null, "gravedad") ?: ""
                        val timestamp = parser.getAttributeValue(null, "inicio") ?: ""
                        val zona = parser.getAttributeValue(null, "zona") ?: ""
                        val carretera = parser.getAttributeValue(null, "carretera") ?: ""

                        // --- Texto legible de tipo y gravedad ---
                        val textoTipo = when (rawTipo) {
                            "sit:GeneralObstruction" -> "Obstrucción"
                            "sit:NetworkManagement" -> "Gestión de red"
                            "sit:ConstructionWorks" -> "Obras"
                            "sit:MaintenanceWorks" -> "Mantenimiento"
                            "sit:PublicEvent" -> "Evento público"
                            "sit:AnimalPresenceObstruction" -> "Animales en la vía"
                            "sit:VehicleObstruction" -> "Vehículo detenido"
                            "sit:AbnormalTraffic" -> "Tráfico anómalo"
                            "sit:Accident" -> "Accidente"
                            "sit:PoorEnvironmentConditions" -> "Malas condiciones"
                            "sit:RoadOrCarriagewayOrLaneManagement" -> "Gestión de vía"
                            else -> rawTipo.removePrefix("sit:")
                        }
                        // The severity is matched in any letter case. Unknown values are shown as
                        // they came, and a missing one as an empty string.
                        val textoGravedad = when (rawGravedad.lowercase()) {
                            "highest" -> "Muy alta"
                            "high" -> "Alta"
                            "medium" -> "Media"
                            "low" -> "Baja"
                            else -> rawGravedad
                        }

                        if (lat != null && lon != null) {

                            // --- Filtro por radio ---
                            val dentroDelRadio = if (miUbicacion != null) {
                                val results = FloatArray(1) // Array para guardar el resultado
                                Location.distanceBetween(
                                    miUbicacion.latitude, miUbicacion.longitude, // Mi ubicación
                                    lat, lon, // Posición del marcador
                                    results
                                )
                                results[0] <= radioMetros // results[0] es la distancia en metros
                            } else {
                                true // sin ubicación se muestran todas
                            }

                            if (dentroDelRadio) {
                                withContext(Dispatchers.Main) {
                                    val marker = gMap?.addMarker(
                                        MarkerOptions()
                                            .position(LatLng(lat, lon))
                                            .title(textoTipo)
                                            .snippet(
                                                "${descripcion}\n" + // 1. La descripción
                                                        "Carretera: $carretera\n" + // 2. Dato extra
                                                        "Zona: $zona\n" +           // 3. Dato extra
                                                        "Inicio: $timestamp\n" +   // 4. Dato extra
                                                        "Gravedad: $textoGravedad\n" + // 5. Gravedad
                                                        "Fuente: DGT"
                                            )
                                            .icon(obtenerIconoParaTipo(textoTipo))
                                    )
                                    // Each new marker starts hidden unless "dgt_alertas" is in the
                                    // current filter, so reloads made while the filter is off stay
                                    // invisible.
                                    marker?.let { it.isVisible = "dgt_alertas" in visibleTypes; marcadoresDgt.add(it) }
                                }
                            }
                        }
                        // Moves to the marker's closing tag, so each marker element may hold only
                        // whitespace between its tags. Any other content makes nextTag throw and
                        // ends the whole load.
                        parser.nextTag()
                    } else {
                        skipTag(parser)
                    }
                }

                inputStream.close()

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@MapActivity, "Error DGT: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // skipTag es una función de ayuda para ignorar etiquetas desconocidas
    private fun skipTag(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) {
            return
        }
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * Matches the translated type labels, not the raw feed codes. Types with no own icon here,
     * such as "Gestión de red" or "Animales en la vía", get the generic alert icon. Each call
     * builds a new 92 by 92 bitmap; nothing is cached.
     */
    internal fun obtenerIconoParaTipo(tipo: String): BitmapDescriptor {
        val iconoResourceId = when (tipo) {
            "Accidente" -> R.drawable.ic_accidente
            "Obras" -> R.drawable.ic_obras
            "Obstrucción" -> R.drawable.ic_obstruccion
            "Tráfico anómalo" -> R.drawable.ic_trafico
            "Malas condiciones" -> R.drawable.ic_meteorologia
            "Evento público" -> R.drawable.ic_evento
            "Mantenimiento" -> R.drawable.ic_mantenimiento
            "Vehículo detenido" -> R.drawable.ic_vehiculo
            "Gestión de vía" -> R.drawable.ic_gestion
            else -> R.drawable.ic_alerta // Dejamos una imagen por si acaso
        }

        // Cargamos y escalamos el icono
        val drawable = ContextCompat.getDrawable(this, iconoResourceId)!!
        return BitmapDescriptorFactory.fromBitmap(drawable.toBitmap(92, 92))
    }


    /**
     * These polylines are not stored anywhere, so nothing in the activity removes them later. They
     * stay on the map for the life of the map.
     */
    internal fun mostrarRutasEnMapa(rutas: List<List<LatLng>>) {
        rutas.forEach { puntos ->
            gMap?.addPolyline(
                PolylineOptions()
                    .addAll(puntos)
                    .color(ContextCompat.getColor(this, android.R.color.holo_green_dark))
                    .width(20f)
                    .zIndex(10f)
            )
        }
    }

    /**
     * Asks for a zone type, then a description. selectedIndex is captured by both dialogs, so the
     * second one sends whichever type was selected when "Siguiente" was pressed.
     */
    private fun showRegisterDialog(pos: LatLng) {
        val tipos = arrayOf("Carga/Descarga", "Parking", "Area de Servicio", "Restricciones")
        var selectedIndex = 0
        AlertDialog.Builder(this)
            .setTitle("Seleccione tipo de zona")
            .setSingleChoiceItems(tipos, selectedIndex) { _, which -> selectedIndex = which }
            .setPositiveButton("Siguiente") { _, _ ->
                val descInput = EditText(this).apply { hint = "Descripcion (opcional)" }
                AlertDialog.Builder(this)
                    .setTitle("Registrar zona")
                    .setView(descInput)
                    .setPositiveButton("Registrar") { _, _ ->
                        val desc = descInput.text.toString()
                        // The marker appears at once, before the server answers. The server
                        // receives the display label, such as "Carga/Descarga", not the raw key,
                        // and makeIcon accepts both forms.
                        val local = insertLocalMarker(pos, tipos[selectedIndex], desc)
                        ApiClient.apiService.registerMarker(pos.latitude.toString(), pos.longitude.toString(), "", tipos[selectedIndex], desc)
                            .enqueue(object : Callback<RegisterResponse> {
                                override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                                    // On success the local marker stays. On any other answer or a
                                    // network failure it is removed and the server message, or the
                                    // HTTP code, is shown.
                                    if (response.body()?.success == true) return
                                    local?.remove()
                                    Toast.makeText(this@MapActivity, response.body()?.message ?: "Error del servidor: ${response.code()}", Toast.LENGTH_SHORT).show()
                                }
                                override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                                    local?.remove()
                                    Toast.makeText(this@MapActivity, "Fallo: ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
                                }
                            })
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Only an exactly empty description is replaced with "Zona registrada". A description of
     * spaces is kept as typed. The marker is not added to marcadoresBaseDatos, so drawMarkers
     * never removes it.
     */
    private fun insertLocalMarker(pos: LatLng, tipo: String, desc: String) =
        gMap?.addMarker(
            MarkerOptions()
                .position(pos)
                .title(tipo)
                .snippet(if (desc.isEmpty()) "Zona registrada" else desc)
                .icon(makeIcon(this, tipo))
        )

    /**
     * Works like zone registration: an orange marker is placed at once and removed if the server
     * does not confirm success. A blank description is sent as "Aviso temporal".
     */
    fun showAvisoDialog(pos: LatLng) {
        val input = EditText(this).apply { hint = "Descripcion del aviso" }
        AlertDialog.Builder(this)
            .setTitle("Nuevo Aviso")
            .setView(input)
            .setPositiveButton("Enviar") { _, _ ->
                val desc = input.text.toString().ifBlank { "Aviso temporal" }
                val local = gMap?.addMarker(
                    MarkerOptions()
                        .position(pos)
                        .title("Aviso")
                        .snippet(desc)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                )
                ApiClient.apiService.registerAviso(pos.latitude.toString(), pos.longitude.toString(), desc, "3600")
                    .enqueue(object : Callback<AvisoResponse> {
                        override fun onResponse(call: Call<AvisoResponse>, response: Response<AvisoResponse>) {
                            if (response.body()?.success == true) return
                            local?.remove()
                            Toast.makeText(this@MapActivity, response.body()?.message ?: "Error del servidor: ${response.code()}", Toast.LENGTH_SHORT).show()
                        }
                        override fun onFailure(call: Call<AvisoResponse>, t: Throwable) {
                            local?.remove()
                            Toast.makeText(this@MapActivity, "Fallo: ${t.localizedMessage}", Toast.LENGTH_SHORT).show()
                        }
                    })
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Either fine or coarse location counts as permission.
     */
    private fun hasPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Asks for both permissions at once. The answer arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST.
     */
    private fun requestPerms() =
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            PERMISSION_REQUEST
        )

    /**
     * MapView needs each lifecycle event forwarded to it. Start and resume are forwarded after
     * super, and pause and stop before super.
     */
    override fun onStart() { super.onStart(); if (::mapView.isInitialized) mapView.onStart() }
    override fun onResume() { super.onResume(); if (::mapView.isInitialized) mapView.onResume() }
    override fun onPause() { if (::mapView.isInitialized) mapView.onPause(); super.onPause() }
    override fun onStop() { if (::mapView.isInitialized) mapView.onStop(); super.onStop() }
    /**
     * An active navigation is stopped first, so location updates, the alert timer and the
     * follow-mode views are released before the map view is destroyed.
     */
    override fun onDestroy() { if (enNavegacion.value) detenerNavegacion(); if (::mapView.isInitialized) mapView.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); if (::mapView.isInitialized) mapView.onLowMemory() }

    // === Helpers ===
    private fun navBarHeightPx(): Int {
        // Looks up the system's navigation bar height resource. An id of 0 means the resource does
        // not exist, and then no padding is applied.
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    // ================= CU12 =================
    class MqttService(
        internal val context: Context
    ) {
        /**
         * The broker URI can be replaced through the "mqtt.broker" system property. A fresh random
         * client id is made for each MqttService.
         */
        private val mqttAndroidClient: MqttAndroidClient =
            MqttAndroidClient(context, System.getProperty("mqtt.broker", "tcp://broker.dgt.es:1883"), MqttClient.generateClientId())

        /**
         * onConnected runs only after a successful connection. A failure shows a toast and does
         * not retry. A clean session means the broker keeps no subscriptions from earlier
         * connections.
         */
        fun connect(onConnected: () -> Unit) {
            val options = MqttConnectOptions().apply {
                isCleanSession = true
            }
            mqttAndroidClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    onConnected()
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Toast.makeText(context, "MQTT: error de conexión", Toast.LENGTH_SHORT).show()
                }
            })
        }

        /**
         * setCallback replaces any earlier callback, so only the last onMessage passed in receives
         * messages. The arriving topic is not checked, so every message on this client goes to it.
         * The callback is set before subscribing at quality of service 1.
         */
        fun subscribeToTopic(topic: String, onMessage: (String) -> Unit) {
            mqttAndroidClient.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {}
                override fun connectionLost(cause: Throwable?) {}
                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // A message without a payload is dropped. The bytes are decoded with Kotlin's
                    // default UTF-8 String constructor.
                    val payload = String(message?.payload ?: return)
                    onMessage(payload)
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            mqttAndroidClient.subscribe(topic, 1)
        }


    }
}

// ─── Bounds de Europa ─
private const val EUROPE_SOUTH_LAT = 34.0   // sur de Creta
private const val EUROPE_NORTH_LAT = 71.0   // norte de Noruega
private const val EUROPE_WEST_LNG  = -25.0  // Azores
private const val EUROPE_EAST_LNG  = 45.0   // este de Turquía / Chipre

/**
 * Key under which the map view's saved state is looked up in onCreate.
 */
private const val MAP_BUNDLE = "MapViewBundleKey"
/**
 * Request code that onRequestPermissionsResult matches to recognise its own permission answer.
 */
private const val PERMISSION_REQUEST = 1001

/**
 * These follow-mode fields are top-level, not members of the activity. One set of values is
 * therefore shared by every MapActivity instance, and the values outlive a recreate for as long as
 * the process runs.
 */
internal var busMarker: Marker? = null
internal var currentPolyline: Polyline? = null
private var distanciaRestanteKm = 0f
internal var indicacionView: TextView? = null
internal var infoView: View? = null
private var lastAnimator: ValueAnimator? = null
/**
 * Written only when the camera actually moves. Together with lastCamTarget and lastCamUpdateMs
 * they are the reference for the distance, bearing and 700 ms checks of the next fix.
 */
internal var lastCamBearing = 0f
internal var lastCamTarget: LatLng? = null
internal var lastCamUpdateMs = 0L
internal var lastKnownLatLng: LatLng? = null
internal var lastUpdateTime = 0L
internal var llegadaView: TextView? = null
/**
 * Kept so detenerSeguimiento and the next iniciarSeguimientoEnTiempoReal can unregister the exact
 * instance that was registered.
 */
internal var locationCallback: LocationCallback? = null
private var searchIndex = 0
internal var targetLatLng: LatLng? = null
internal var tiempoGoogleSegundos = 0
private var tiempoRestanteSeg = 0
internal var velocidadView: TextView? = null
/**
 * Read by the ETA code as the full route, one vertex per point. When it is empty, no arrival text
 * is computed.
 */
internal var currentPath: List<LatLng> = emptyList()
internal var textoDuracionGoogle = ""
/**
 * Each entry is one route step. The code reads its html_instructions text and its polyline.points
 * encoded line, and pasoActualIndex indexes into this list.
 */
internal var routeSteps: List<JSONObject> = emptyList()
/**
 * These two are Compose state, so a change to them recomposes any UI that reads them; the plain
 * variables around them do not.
 */
internal val llegadaTexto = mutableStateOf<String?>(null)
internal val enNavegacion = mutableStateOf(false)

/**
 * The keys are the raw zone types. displayType falls back to the key itself when a type has no
 * entry here.
 */
internal val tipoLabels = mapOf(
    "carga_descarga"           to "Carga/Descarga",
    "parking_zones"            to "Parking",
    "empresas_mapa"            to "Empresas",
    "pdi_zones"                to "Area de Servicio",
    "restricciones"            to "Restricciones",
    "aviso"                    to "Aviso",
    "aparcamientos_temporales" to "Autobus Aparcado",
    "dgt_alertas"              to "Alertas DGT"
)

/**
 * The handler is bound to the main looper because map markers may only be changed on the main
 * thread.
 */
internal val markerHandler = Handler(Looper.getMainLooper())

// Coloca el marcador del autobús en la posición objetivo
internal val markerRunnable = object : Runnable {
    // The target is read when the runnable runs, not when it is posted, so only the latest value
    // is applied. A null target leaves the marker where it is.
    override fun run() {
        val target = targetLatLng ?: return
        busMarker?.position = target
    }
}

/**
 * Both ranges are inclusive and form a plain latitude/longitude rectangle, so any point inside the
 * box counts, even over sea or outside Europe's borders.
 */
private fun isInEurope(lat: Double, lng: Double): Boolean =
    lat in EUROPE_SOUTH_LAT..EUROPE_NORTH_LAT && lng in EUROPE_WEST_LNG..EUROPE_EAST_LNG

/**
 * Geocoder work runs on the IO dispatcher. The box limits are passed as lower-left and upper-right
 * corners, and only the first match is kept.
 */
private suspend fun geocodeEurope(ctx: Context, query: String): Pair<LatLng, String>? =
    withContext(Dispatchers.IO) {
        // The Spanish locale sets the language of the returned place names.
        val geocoder = Geocoder(ctx, Locale("es", "ES"))
        try {
            // Only the first result is used. Its label falls back from featureName to locality to
            // the raw query, so the returned name is never null.
            @Suppress("DEPRECATION")
            geocoder.getFromLocationName(
                query, 1,
                EUROPE_SOUTH_LAT, EUROPE_WEST_LNG,
                EUROPE_NORTH_LAT, EUROPE_EAST_LNG
            )
        } catch (e: IOException) {
            // Servicio de geocodificación no disponible: se trata como "sin resultados"
            null
        }?.firstOrNull()?.let { place ->
            Pair(
                LatLng(place.latitude, place.longitude),
                place.featureName ?: place.locality ?: query
            )
        }
    }

/**
 * Unlike geocodeEurope, this lookup has no bounding box and no IOException handling, and its label
 * falls back only from featureName to the query.
 */
private suspend fun geocode(ctx: Context, query: String): Pair<LatLng, String>? =
    withContext(Dispatchers.IO) {
        val geocoder = Geocoder(ctx, Locale("es", "ES"))
        @Suppress("DEPRECATION")
        geocoder.getFromLocationName(query, 1)?.firstOrNull()?.let { place ->
            Pair(
                LatLng(place.latitude, place.longitude),
                place.featureName ?: query
            )
        }
    }

/**
 * Both the keyboard's search action and the round button call doSearch. The button's click is
 * disabled while isSearching is true, so a second lookup cannot start while one is running.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchBar(
    modifier: Modifier = Modifier,
    onPlaceFound: (LatLng, String) -> Unit
) {
    val context      = LocalContext.current
    val scope        = rememberCoroutineScope()
    var textState    by remember { mutableStateOf(TextFieldValue("")) }
    var isSearching  by remember { mutableStateOf(false) }

    // A blank or whitespace-only query returns before isSearching is set, so the button never
    // greys out for it.
    fun doSearch() {
        // Spaces at either end are trimmed before the lookup, so "  plaza  " is searched as
        // "plaza".
        val query = textState.text.trim()
        if (query.isBlank()) return
        isSearching = true
        scope.launch {
            val result = geocodeEurope(context, query)
            // The scope comes from rememberCoroutineScope, so this resumes on the main thread,
            // where the state write and the Toast are allowed.
            isSearching = false
            // The result is checked against the same Europe box a second time, so a match whose
            // coordinates fall outside it is reported as "not found".
            if (result != null && isInEurope(result.first.latitude, result.first.longitude)) {
                onPlaceFound(result.first, result.second)
            } else {
                Toast.makeText(context, "No se encontró nada válido para \"$query\"", Toast.LENGTH_SHORT).show()
            }
        }
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .height(56.dp),
        shape    = RoundedCornerShape(28.dp),
        color    = Color.White,
        tonalElevation = 8.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextField(
                value         = textState,
                onValueChange = { textState = it },
                modifier      = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                placeholder   = { Text("Buscar en el mapa") },
                singleLine    = true,
                keyboardOptions  = KeyboardOptions.Default.copy(imeAction = ImeAction.Search),
                keyboardActions  = KeyboardActions(onSearch = { doSearch() }),
                colors        = TextFieldDefaults.textFieldColors(
                    containerColor          = Color.Transparent,
                    focusedIndicatorColor   = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor             = Color.Black,
                    errorIndicatorColor     = MaterialTheme.colorScheme.error
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The button greys out while a lookup runs. Its colour is recomputed on every
            // recomposition triggered by isSearching.
            Surface(
                modifier = Modifier
                    .size(40.dp)
                    .clickable(enabled = !isSearching) { doSearch() },
                shape  = CircleShape,
                color  = if (isSearching) Color.LightGray else MaterialTheme.colorScheme.primary
            ) {
                Icon(
                    imageVector        = Icons.Default.Search,
                    contentDescription = "Buscar",
                    tint               = Color.Unspecified,
                    modifier           = Modifier.padding(8.dp)
                )
            }
        }
    }
}

/**
 * The lookup runs in a scope tied to this composable. If the button leaves the composition
 * mid-lookup, the coroutine is cancelled, and getPreciseLocation then stops its updates. A null
 * location calls nothing.
 */
@Composable
fun MyLocationFab(
    fused: FusedLocationProviderClient,
    onLocation: (LatLng) -> Unit
) {
    val scope = rememberCoroutineScope()
    FloatingActionButton(
        onClick = {
            scope.launch {
                fused.getPreciseLocation()?.let { loc ->
                    onLocation(LatLng(loc.latitude, loc.longitude))
                }
            }
        },
        containerColor = Color(0xFFFF5722)
    ) {
        Icon(Icons.Default.MyLocation, contentDescription = "Mi ubicación", tint = Color.White)
    }
}

/**
 * mapType is owned by the caller, so the selected radio button survives this dialog closing. The
 * dialog itself is local state.
 */
@Composable
fun MapTypeFab(mapType: MutableState<Int>) {
    val ctx = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    // The cast yields null when the context is not a MapActivity. The chosen type is then stored
    // in the state only and not applied to the map.
    val activity = ctx as? MapActivity
    val mapTypes = listOf(
        "Normal" to GoogleMap.MAP_TYPE_NORMAL,
        "Satélite" to GoogleMap.MAP_TYPE_SATELLITE,
        "Híbrido" to GoogleMap.MAP_TYPE_HYBRID,
        "Terreno" to GoogleMap.MAP_TYPE_TERRAIN,
        "Ninguno" to GoogleMap.MAP_TYPE_NONE
    )
    FloatingActionButton(
        onClick = { showDialog = true },
        containerColor = Color(0xFFFF5722)
    ) {
        Icon(Icons.Default.Layers, contentDescription = "Tipo de mapa", tint = Color.White)
    }
    if (showDialog) {
        // There is no confirm button. Picking a type closes the dialog, and "Cerrar" or a tap
        // outside closes it without a change.
        ComposeAlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("Cerrar")
                }
            },
            title = { Text("Tipo de mapa") },
            text = {
                Column {
                    mapTypes.forEach { (label, type) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The row click and the radio button run the same three steps,
                                    // so either one updates the state, sets the map type and
                                    // closes the dialog.
                                    mapType.value = type
                                    activity?.gMap?.mapType = type
                                    showDialog = false
                                }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = mapType.value == type,
                                onClick = {
                                    mapType.value = type
                                    activity?.gMap?.mapType = type
                                    showDialog = false
                                }
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(label)
                        }
                    }
                }
            }
        )
    }
}

/**
 * Works like MyLocationFab but passes the fresh position to onAviso instead of moving the camera.
 * No position means no notice is started.
 */
@Composable
fun AvisoFab(
    fused: FusedLocationProviderClient,
    onAviso: (LatLng) -> Unit
) {
    val scope = rememberCoroutineScope()
    FloatingActionButton(
        onClick = {
            scope.launch {
                fused.getPreciseLocation()?.let { loc ->
                    onAviso(LatLng(loc.latitude, loc.longitude))
                }
            }
        },
        containerColor = Color(0xFFFF5722)
    ) {
        Icon(Icons.Default.WarningAmber, contentDescription = "Aviso", tint = Color.White)
    }
}

/**
 * Keeps its own checkbox state, all unchecked at first and separate from the activity's
 * visibleTypes. The caller only learns the selection through onFilterChanged.
 */
@Composable
fun FilterBar(
    modifier: Modifier = Modifier,
    types: List<String>,
    onFilterChanged: (Set<String>) -> Unit
) {
    val labels = mapOf(
        "carga_descarga"           to "Carga/Descarga",
        "parking_zones"            to "Parking",
        "empresas_mapa"            to "Empresas",
        "pdi_zones"                to "Área de Servicio",
        "restricciones"            to "Restricciones",
        "aviso"                    to "Aviso",
        "aparcamientos_temporales" to "Autobús Aparcado",
        "dgt_alertas"              to "Alertas DGT"
    )
    // The map is filled once from the types seen on the first composition. A type added later has
    // no entry and reads as unchecked through the == true test.
    val checked = remember { mutableStateMapOf<String, Boolean>().apply { types.forEach { this[it] = false } } }
    Column(modifier = modifier) {
        Text("Filtrar tipos de zona:", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        types.forEach { type ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)
            ) {
                // Each change reports the full set of checked types, not just the one that
                // changed, so an empty set means nothing is selected.
                Checkbox(
                    checked = checked[type] == true,
                    onCheckedChange = { isChecked ->
                        checked[type] = isChecked
                        onFilterChanged(checked.filter { it.value }.keys.toSet())
                    }
                )
                Spacer(Modifier.width(8.dp))
                // These labels use accented spellings that differ from tipoLabels, and a type with
                // no label is shown by its raw key.
                Text(labels[type] ?: type, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}

/**
 * The caller must already hold location permission; the lint check is only suppressed here.
 * Updates are delivered on the main looper, so the continuation resumes from the main thread.
 */
@SuppressLint("MissingPermission")
internal suspend fun FusedLocationProviderClient.getPreciseLocation(): Location? =
    suspendCancellableCoroutine { cont ->
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            0 // Actualización inmediata
        )
            .setMinUpdateDistanceMeters(0f)
            .build()
        // The callback removes itself on its first result, so the suspension resumes exactly once.
        // If the fix has no lastLocation, the caller gets null.
        var callback: LocationCallback? = null
        callback = object : LocationCallback() {
            override fun onLocationResult(res: LocationResult) {
                this@getPreciseLocation.removeLocationUpdates(this)
                cont.resume(res.lastLocation)
            }
        }
        requestLocationUpdates(request, callback, Looper.getMainLooper())
        // callback is already assigned at this point, so the non-null assertion cannot fail.
        // Cancelling the caller also stops the location updates.
        cont.invokeOnCancellation { this@getPreciseLocation.removeLocationUpdates(callback!!) }
    }

private fun displayType(tipo: String): String = tipoLabels[tipo] ?: tipo

/**
 * Both the raw type keys and their display labels are accepted. "Area de Servicio" matches the
 * unaccented spelling in tipoLabels, and any unknown type gets the parking icon.
 */
fun makeIcon(ctx: Context, tipo: String): BitmapDescriptor {
    val iconRes = when (tipo) {
        "restricciones", "Restricciones" -> R.drawable.restriccion
        "pdi_zones", "Area de Servicio" -> R.drawable.pdi_icon
        "carga_descarga", "Carga/Descarga" -> R.drawable.arrow
        "aviso" -> R.drawable.aviso
        "parking_zones", "Parking" -> R.drawable.parking
        "aparcamientos_temporales" -> R.drawable.bus_icon
        "empresas_mapa", "Empresas" -> R.drawable.empresa_icon
        else -> R.drawable.parking
    }
    // The drawable is rasterised at 82 by 82 pixels whatever its own size, and a missing resource
    // throws here.
    val drawable = ContextCompat.getDrawable(ctx, iconRes)!!
    return BitmapDescriptorFactory.fromBitmap(drawable.toBitmap(82, 82))
}

/**
 * expanded is local to this panel, so the open or closed state resets if the panel leaves the
 * composition. The arrow stays visible and toggles the buttons beside it.
 */
@Composable
fun SlidingFabPanel(
    fused: FusedLocationProviderClient,
    mapType: MutableState<Int>,
    onFilterClick: () -> Unit,
    onOffersClick: () -> Unit,
    onAviso: (LatLng) -> Unit,
    onMyLocation: (LatLng) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // FAB alineados AL LADO de la flecha, centrados a la derecha
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 8.dp)
        ) {
            // Offsetting by the full width makes the buttons slide in from and out to the right
            // edge, beside the arrow.
            AnimatedVisibility(
                visible = expanded,
                enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
                exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The map-type, location and notice buttons handle their own clicks. Filter
                    // and offers only call back to the caller.
                    MapTypeFab(mapType = mapType)
                    MyLocationFab(
                        fused = fused,
                        onLocation = { onMyLocation(it) }
                    )
                    AvisoFab(
                        fused = fused,
                        onAviso = { onAviso(it) }
                    )
                    // FAB Filtrar
                    IconButton(
                        onClick = onFilterClick,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                    ) {
                        Icon(Icons.Filled.FilterList, contentDescription = "Filtrar zonas", tint = Color(0xFFFF5722))
                    }
                    // FAB Offers
                    IconButton(
                        onClick = onOffersClick,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                    ) {
                        Icon(Icons.Filled.LocalOffer, contentDescription = "Mostrar ofertas", tint = Color(0xFFFF5722))
                    }
                }
            }
            // Flecha centrada
            IconButton(
                onClick = { expanded = !expanded },
                modifier = Modifier
                    .size(40.dp)
                    .background(Color.White, CircleShape)
            ) {
                Icon(
                    imageVector = if (expanded) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowLeft,
                    contentDescription = if (expanded) "Cerrar panel" else "Abrir panel"
                )
            }
        }
    }
}

@Composable
fun MapWithSideDrawer(
    drawerOpen: Boolean,
    onToggle: (Boolean) -> Unit,
    drawerContent: @Composable ColumnScope.() -> Unit,
    mapContent: @Composable BoxScope.() -> Unit
) {
    // The drawer is 80dp wide. Closed, it is pushed right by 80 minus 2, or 78dp, so only a 2dp
    // strip stays on screen. Open, its offset is 0.
    val drawerWidth = 80.dp
    val handleWidth = 24.dp
    val handleOverlap = 2.dp
    val context = LocalContext.current

    // Animación del desplazamiento del panel y del asa
    val drawerOffset by animateDpAsState(
        targetValue = if (drawerOpen) 0.dp else drawerWidth - handleOverlap,
        animationSpec = tween(durationMillis = 300)
    )
    // Closed, the handle sits at 2 minus 24, or -22dp, resting on that strip. Open, it moves to
    // -80dp, so it sits just left of the fully shown drawer.
    val handleOffset by animateDpAsState(
        targetValue = if (drawerOpen) -drawerWidth else handleOverlap - handleWidth,
        animationSpec = tween(durationMillis = 300)
    )

    Box(modifier = Modifier.fillMaxSize()) {
        // Contenido principal (mapa, fondo, etc)
        mapContent()

        // Drawer (panel lateral derecho con fondo texturizado)
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(drawerWidth)
                .align(Alignment.CenterEnd)
                .offset(x = drawerOffset)
        ) {
            Image(
                painter = painterResource(id = R.drawable.texto),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Top),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                drawerContent()

                // Opens the calendar screen on top of the map. The map activity stays in the back
                // stack.
                IconButton(
                    onClick = {
                        context.startActivity(Intent(context, DriverCalendarActivity::class.java))
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF5722))
                ) {
                    Icon(Icons.Filled.LocalOffer, contentDescription = "Mostrar ofertas", tint = Color.White)
                }

                // Opens a fixed link with ACTION_VIEW in whatever app handles it.
                IconButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse("https://chat.whatsapp.com/ExampleGroupInvite")
                        }
                        context.startActivity(intent)
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF5722))
                ) {
                    Icon(Icons.Default.Star, contentDescription = "whastapp", tint = Color.White)
                }

                IconButton(
                    onClick = {
                        context.startActivity(Intent(context, PhotoFeedActivity::class.java))
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF5722))
                ) {
                    Icon(Icons.Default.Place, contentDescription = "venta publicidad", tint = Color.White)
                }

                // Logout
                IconButton(
                    onClick = {
                        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().clear().apply()
                        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(intent)
                        (context as? Activity)?.finish()
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF5722))
                ) {
                    // The click above clears every value in the "auth" preferences, including the
                    // "disable_ads" flag read in onCreate. It then starts MainActivity in a new,
                    // cleared task and finishes this activity, so Back cannot return to the map.
                    Icon(Icons.Filled.ExitToApp, contentDescription = "Logout", tint = Color.White)
                }
            }
        }

        // Asa con flecha para abrir/cerrar el panel
        IconButton(
            onClick = { onToggle(!drawerOpen) },
            modifier = Modifier
                .size(handleWidth)
                .align(Alignment.CenterEnd)
                .offset(x = handleOffset)
                .background(Color(0xFFFF5722), CircleShape)
        ) {
            // The arrow points right while the drawer is open and left while it is closed,
            // matching the direction the drawer will move.
            Icon(
                imageVector = if (drawerOpen) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowLeft,
                contentDescription = if (drawerOpen) "Cerrar menu" else "Abrir menu",
                tint = Color.White
            )
        }
    }
}

/**
 * Shared moving-average state. It is set to the bus position when the bus marker is first created,
 * then updated by every suavizarPosicion call.
 */
private var smoothLat = 0.0
private var smoothLng = 0.0
/**
 * This is the weight of the newest sample in the exponential moving average; a larger value
 * follows new positions faster.
 */
private val alpha = 0.2 // Ajusta entre 0.1 (muy suave) y 0.5 (más reactivo)

/**
 * The smoothing state is shared across all calls and starts where the bus marker was placed. With
 * alpha 0.2, from a latitude of 40.0 a new input of 40.5 gives 40.1, so the output approaches a
 * steady input over several calls.
 */
internal fun suavizarPosicion(nueva: LatLng): LatLng {
    // Each coordinate is averaged on its own, with no care for wrapping at ±180 degrees of
    // longitude.
    smoothLat = alpha * nueva.latitude + (1 - alpha) * smoothLat
    smoothLng = alpha * nueva.longitude + (1 - alpha) * smoothLng
    return LatLng(smoothLat, smoothLng)
}

/**
 * Only polyline vertices are compared, with no projection onto the segments between them, so the
 * result is always one of the path points. An empty path returns the input point itself.
 */
internal fun getClosestPointOnPolyline(point: LatLng, path: List<LatLng>): LatLng {
    var minDist = Float.MAX_VALUE
    var bestPoint = path.firstOrNull() ?: point
    path.forEach { pt ->
        val res = FloatArray(1)
        Location.distanceBetween(point.latitude, point.longitude, pt.latitude, pt.longitude, res)
        // The comparison is strict, so when two vertices are equally close the earlier one in the
        // path wins.
        if (res[0] < minDist) {
            minDist = res[0]
            bestPoint = pt
        }
    }
    return bestPoint
}

// Devuelve la instrucción del paso actual, avanzando de paso al acercarse al siguiente.
internal var pasoActualIndex = -1

/**
 * The step index is global and advances by at most one per call, so a jump past several steps is
 * only caught up over several calls.
 */
@Throws(JSONException::class)
private fun obtenerNuevaInstruccion(posicion: LatLng): String? {
    // With no steps, the caller shows its own fallback text.
    if (routeSteps.isEmpty()) return null

    // Si ya llegamos al final
    if (pasoActualIndex >= routeSteps.size - 1) {
        // For four steps this is reached at index 3. The index only advances while step index+1
        // exists, so it never goes past size-1.
        return "Has llegado a tu destino"
    }

    // Inicializar si es la primera vez
    if (pasoActualIndex < 0) {
        // The index starts at -1 outside this function, so the first call with steps begins at
        // step 0.
        pasoActualIndex = 0
    }

    // Siguiente paso a avisar
    val siguientePaso = routeSteps.getOrNull(pasoActualIndex + 1) ?: return null
    // A step without polyline.points throws JSONException, which the @Throws annotation declares
    // for Java callers.
    val points = PolyUtil.decode(siguientePaso.getJSONObject("polyline").getString("points"))

    // Comprobar si ya estamos cerca del paso siguiente
    for (pt in points) {
        val res = FloatArray(1)
        Location.distanceBetween(posicion.latitude, posicion.longitude, pt.latitude, pt.longitude, res)
        // The next step counts as entered when any vertex of its polyline is within 30 m of the
        // position. The first such vertex moves the index by one, and the loop stops.
        if (res[0] < 30f) { // 30 metros
            // Hemos entrado en este paso, avanzamos al siguiente índice
            pasoActualIndex++
            break
        }
    }

    // Devuelve la instrucción del paso actual (el que toca avisar)
    val pasoInstruccion = routeSteps.getOrNull(pasoActualIndex) ?: return null
    val instruccionHtml = pasoInstruccion.optString("html_instructions")
    // The lazy pattern removes each tag on its own, so text between tags is kept. A missing field
    // gives an empty string, not null.
    return instruccionHtml.replace(Regex("<.*?>"), "") // Quitar HTML
}
