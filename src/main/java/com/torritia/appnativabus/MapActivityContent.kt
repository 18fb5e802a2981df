/*
 * Draws the bus map screen in Compose: a Google MapView embedded through AndroidView, with a
 * search bar, a trip card, and buttons for clearing the route, parking, stopping and recentring,
 * plus a loading spinner and an error snackbar on top. The MapView is created once per context,
 * driven through onCreate and onResume by hand, stored on the activity and passed to it for the
 * map callback. Every map call here goes through activity.gMap and does nothing while that is
 * null. Shared state drives what is shown: enNavegacion switches between search and navigation
 * controls, llegadaTexto feeds the trip card, and the activity's isLoading and loadError show the
 * spinner and snackbar. Parking registration runs as a coroutine on the activity's lifecycleScope;
 * it takes one location fix and sends it with the chosen duration through ApiClient.
 */
package com.torritia.appnativabus

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocalParking
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.zIndex
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.CancellationTokenSource
import com.torritia.appnativabus.network.ApiClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import retrofit2.awaitResponse

/**
 * Holds the map activity twice: activity for map, marker and loading state, and ctx for dialogs,
 * inflation, coroutines and stopping navigation. mapType and trafficEnabled are observable states
 * that the map view's update block copies onto the map.
 */
class MapActivityContent(
    private val activity: MapActivity,
    private val ctx: MapActivity,
    private val mapBundle: Bundle?,
    private val mapType: MutableState<Int>,
    private val trafficEnabled: MutableState<Boolean>
) {
    /**
     * Stacks every control in one full-size Box, so later children draw above the map; the Stop
     * button uses zIndex to cover the parking button that shares its corner.
     */
    @Composable
    fun Content() {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            val localCtx = LocalContext.current
            // Keyed on the context, so recomposition reuses one MapView. onCreate with the saved
            // bundle and onResume run at once so the view can render, and getMapAsync hands the
            // map to activity.
            val mapView = remember(localCtx) {
                MapView(localCtx).apply {
                    activity.mapView = this
                    onCreate(mapBundle)
                    onResume()
                    getMapAsync(activity)
                }
            }
            // update runs after creation and on each recomposition that reads a changed mapType or
            // trafficEnabled, copying both onto the map; before the map is ready, the safe calls
            // skip them.
            AndroidView(
                factory = { mapView },
                modifier = Modifier.fillMaxSize(),
                update = {
                    activity.gMap?.mapType = mapType.value
                    activity.gMap?.isTrafficEnabled = trafficEnabled.value
                }
            )

            // Barra de búsqueda
            if (!enNavegacion.value) {
                // Shown only outside navigation. Each found place zooms the camera to 16 and adds
                // a new titled marker, so earlier search markers stay on the map.
                SearchBar(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(16.dp),
                    onPlaceFound = { latLng, name ->
                        activity.gMap?.apply {
                            animateCamera(
                                CameraUpdateFactory.newLatLngZoom(latLng, 16f)
                            )
                            addMarker(
                                MarkerOptions()
                                    .position(latLng)
                                    .title(name)
                            )
                        }
                    }
                )
            }

            // Botón para borrar ruta en la esquina inferior izquierda
            val clearRoute = {
                currentPolyline?.remove()
                currentPolyline = null
                llegadaTexto.value = null
                activity.loadMarkersFromApi()
            }
            // clearRoute removes the drawn route line and nulls llegadaTexto so the trip card
            // below disappears, then reloads the markers from the API.
            FloatingActionButton(
                onClick = clearRoute,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 16.dp, bottom = 80.dp),
                containerColor = Color(0xFFFF5722) // Naranja suave
            ) {
                Icon(
                    Icons.Default.Clear,
                    contentDescription = "Borrar ruta",
                    tint = Color.White
                )
            }

            // Card de información de viaje - parte inferior
            llegadaTexto.value?.let { txt ->
                val parts = txt.split(" • ")
                // llegadaTexto is split on " • ": "2.3 km • 12 min • ETA 14:05" gives dest "2.3
                // km", time "12 min" and eta "14:05". A missing part becomes an empty string, and
                // an empty eta hides the ETA line.
                val dest = parts.getOrNull(0) ?: ""
                val time = parts.getOrNull(1) ?: ""
                val eta = parts.getOrNull(2)?.removePrefix("ETA ") ?: ""

                // Sits between the corner buttons at their 80 dp height, taking 60% of the width.
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.6f) // 60% del ancho
                        .align(Alignment.BottomCenter) // Alineado al centro inferior
                        .padding(bottom = 80.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xDD212121)),
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    tripCardContent(dest, time, eta)
                }
            }

            // Botón para marcar aparcamiento
            val marcarAparcamiento = remember(ctx, activity) {
                {
                    // The lambda is remembered per ctx and activity, so the button keeps the same
                    // onClick across recompositions. This first dialog only confirms; its accept
                    // button closes it and opens the duration choice.
                    val dv = ctx.layoutInflater.inflate(R.layout.dialog_aparcamiento, null)
                    val dialog = AlertDialog.Builder(ctx)
                        .setView(dv)
                        .setCancelable(true)
                        .create()
                    val btnCancelar = dv.findViewById<Button>(R.id.dialog_cancel)
                    val btnAceptar = dv.findViewById<Button>(R.id.dialog_accept)
                    btnCancelar.setOnClickListener { dialog.dismiss() }
                    btnAceptar.setOnClickListener {
                        dialog.dismiss()
                        // tiempos and duracionSegundos are parallel arrays: the chosen index picks
                        // both the label and the seconds string sent to the server, so "1 hora" at
                        // index 2 sends "3600".
                        val tiempos = arrayOf("15 min", "30 min", "1 hora", "2 horas")
                        val duracionSegundos = arrayOf("900", "1800", "3600", "7200")
                        // Starts at 0, so confirming without tapping the list sends "900"; both
                        // listeners capture this variable, so the positive button reads the last
                        // radio tapped.
                        var seleccionTiempo = 0
                        AlertDialog.Builder(ctx)
                            .setTitle("¿Cuánto tiempo quieres que dure?")
                            .setSingleChoiceItems(tiempos, seleccionTiempo) { _, which ->
                                seleccionTiempo = which
                            }
                            .setPositiveButton("Registrar") { _, _ ->
                                ctx.lifecycleScope.launch {
                                    // Launched on the activity's lifecycleScope because
                                    // registration suspends on the location fix and the network
                                    // call; the coroutine is cancelled if the activity is
                                    // destroyed.
                                    registrarAparcamiento(activity, ctx, duracionSegundos, seleccionTiempo)
                                }
                            }
                            .setNegativeButton("Cancelar", null)
                            .show()
                    }
                    // Only the confirmation dialog is shown here; the duration dialog appears
                    // after accepting.
                    dialog.show()
                }
            }
            FloatingActionButton(
                onClick = marcarAparcamiento,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 80.dp),
                containerColor = Color(0xFF0A2C53) // Azul oscuro
            ) {
                Icon(
                    Icons.Default.LocalParking,
                    contentDescription = "Marcar aparcamiento",
                    tint = Color.White
                )
            }

            // Botón de Stop mientras se navega
            if (enNavegacion.value) {
                // Same corner and padding as the parking button; zIndex 1 draws it on top while
                // navigating, and the click leaves stopping to ctx's detenerNavegacion.
                val onStopNav = { ctx.detenerNavegacion() }
                FloatingActionButton(
                    onClick = onStopNav,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 16.dp, bottom = 80.dp)
                        .zIndex(1f),
                    containerColor = Color.Red
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Detener navegación")
                }
            }

            // Botón de recentrado durante navegación
            val navegacionSeguimiento = remember { mutableStateOf(true) }
            // navegacionSeguimiento starts true and turns false only when a user gesture moves the
            // camera during navigation; camera moves from code report other reasons and leave it
            // unchanged. Keying on gMap attaches the listener again once a different map object is
            // seen, and onDispose detaches it.
            DisposableEffect(activity.gMap) {
                // Un gesto del usuario durante la navegación deja de seguir al bus
                val listener = GoogleMap.OnCameraMoveStartedListener { reason ->
                    if (enNavegacion.value && reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        navegacionSeguimiento.value = false
                    }
                }
                activity.gMap?.setOnCameraMoveStartedListener(listener)
                onDispose { activity.gMap?.setOnCameraMoveStartedListener(null) }
            }
            // The recentre button appears only while navigating after a user gesture; with no
            // busMarker, a click does nothing and the button stays.
            if (enNavegacion.value && !navegacionSeguimiento.value) {
                val onRecentre = {
                    val pos = busMarker?.position
                    if (pos != null) {
                        // Recentres on the bus at zoom 18 with no tilt, keeping the current
                        // bearing (0 if none), then resumes following so this button hides.
                        activity.gMap?.animateCamera(
                            CameraUpdateFactory.newCameraPosition(
                                CameraPosition.Builder()
                                    .target(pos)
                                    .zoom(18f)
                                    .bearing(activity.gMap?.cameraPosition?.bearing ?: 0f)
                                    .tilt(0f)
                                    .build()
                            )
                        )
                        navegacionSeguimiento.value = true
                    }
                }
                FloatingActionButton(
                    onClick = onRecentre,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 16.dp),
                    containerColor = Color(0xFFFF5722) // Naranja suave
                ) {
                    Icon(
                        Icons.Default.MyLocation,
                        contentDescription = "Centrar en bus",
                        tint = Color.White
                    )
                }
            }

            // Loading indicator
            if (activity.isLoading.value) {
                // Drawn over the map while activity.isLoading is true.
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(48.dp)
                )
            }

            // Error message
            activity.loadError.value?.let { error ->
                Snackbar(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                    action = { activity.snackbarAction() }
                ) {
                    // The snackbar stays while loadError holds a message; its action is the retry
                    // button from snackbarAction.
                    Text(error)
                }
            }
        }
    }
}

/** The error snackbar's action: loads the markers again. */
@Composable
internal fun MapActivity.snackbarAction() {
    // The click only calls loadMarkersFromApi; this button clears no state itself.
    TextButton(onClick = { loadMarkersFromApi() }) {
        Text("Reintentar")
    }
}

/** The trip card's text: the distance (or destination), the time and, while navigating, the ETA. */
@Composable
internal fun tripCardContent(dest: String, time: String, eta: String) {
    // dest and time always get a line, even when empty; the ETA line puts back the "ETA " prefix
    // that the caller stripped.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(dest, color = Color.White, fontWeight = FontWeight.Bold)
        Text(time, color = Color.White)
        if (eta.isNotEmpty()) Text("ETA $eta", color = Color.White)
    }
}

/**
 * Registers the bus as parked at the current location for the chosen time, under the user id of
 * the "auth" preferences, then toasts the server's answer and reloads the markers.
 */
@SuppressLint("MissingPermission")
internal suspend fun registrarAparcamiento(
    activity: MapActivity,
    ctx: Context,
    duracionSegundos: Array<String>,
    seleccionTiempo: Int
) {
    // The token source is created inline and not kept, so this request cannot be cancelled from
    // here; await suspends until the task gives a Location or null.
    val loc = activity.fused.getCurrentLocation(
        Priority.PRIORITY_HIGH_ACCURACY,
        CancellationTokenSource().token
    ).await()
    // A null result ends here with a toast, and nothing is sent.
    if (loc == null) {
        Toast.makeText(ctx, "Ubicación no disponible", Toast.LENGTH_SHORT).show()
        return
    }
    // A missing user_id reads as 0 and is sent as is.
    val userId = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("user_id", 0)
    try {
        // Latitude and longitude go as strings, with the duration picked by index from
        // duracionSegundos.
        val response = ApiClient.apiService.registerAparcamiento(
            loc.latitude.toString(), loc.longitude.toString(), userId, duracionSegundos[seleccionTiempo]
        ).awaitResponse()
        // Any HTTP answer counts. The body's message is toasted, or "Error del servidor" with the
        // status code when there is no body, as with Retrofit's non-2xx responses. The markers
        // reload in both cases.
        Toast.makeText(ctx, response.body()?.message ?: "Error del servidor: ${response.code()}", Toast.LENGTH_SHORT).show()
        activity.loadMarkersFromApi()
    } catch (e: Exception) {
        // Any exception from the request or the toast and reload ends in a "Fallo" toast, and the
        // markers are not reloaded.
        Toast.makeText(ctx, "Fallo: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
