package com.torritia.appnativabus

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.Toast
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
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.mutableStateOf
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
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.maps.android.PolyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import kotlin.coroutines.resume

// ─── Bounds de Europa ─
private const val EUROPE_SOUTH_LAT = 34.0   // sur de Creta
private const val EUROPE_NORTH_LAT = 71.0   // norte de Noruega
private const val EUROPE_WEST_LNG  = -25.0  // Azores
private const val EUROPE_EAST_LNG  = 45.0   // este de Turquía / Chipre

private const val MAP_BUNDLE = "MapViewBundleKey"
private const val PERMISSION_REQUEST = 1001

internal var busMarker: Marker? = null
internal var currentPolyline: Polyline? = null
private var distanciaRestanteKm = 0f
internal var indicacionView: TextView? = null
internal var infoView: View? = null
private var lastAnimator: ValueAnimator? = null
internal var lastCamBearing = 0f
internal var lastCamTarget: LatLng? = null
internal var lastCamUpdateMs = 0L
internal var lastKnownLatLng: LatLng? = null
internal var lastUpdateTime = 0L
internal var llegadaView: TextView? = null
internal var locationCallback: LocationCallback? = null
private var searchIndex = 0
internal var targetLatLng: LatLng? = null
internal var tiempoGoogleSegundos = 0
private var tiempoRestanteSeg = 0
internal var velocidadView: TextView? = null
internal var currentPath: List<LatLng> = emptyList()
internal var textoDuracionGoogle = ""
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
        AlertDialog(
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
            Icon(
                imageVector = if (drawerOpen) Icons.Default.KeyboardArrowRight else Icons.Default.KeyboardArrowLeft,
                contentDescription = if (drawerOpen) "Cerrar menu" else "Abrir menu",
                tint = Color.White
            )
        }
    }
}

private var smoothLat = 0.0
private var smoothLng = 0.0
/**
 * This is the weight of the newest sample in the exponential moving average; a larger value
 * follows new positions faster.
 */
private val alpha = 0.2 // Ajusta entre 0.1 (muy suave) y 0.5 (más reactivo)

/**
 * The smoothing state is shared across all calls and starts at 0.0. With alpha 0.2, a first input
 * latitude of 40.0 gives 8.0 and a second gives 14.4, so the output approaches a steady input only
 * over several calls.
 */
internal fun suavizarPosicion(nueva: LatLng): LatLng {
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
    if (routeSteps.isEmpty()) return null

    // Si ya llegamos al final
    if (pasoActualIndex >= routeSteps.size - 1) {
        return "Has llegado a tu destino"
    }

    // Inicializar si es la primera vez
    if (pasoActualIndex < 0) {
        pasoActualIndex = 0
    }

    // Siguiente paso a avisar
    val siguientePaso = routeSteps.getOrNull(pasoActualIndex + 1) ?: return null
    val points = PolyUtil.decode(siguientePaso.getJSONObject("polyline").getString("points"))

    // Comprobar si ya estamos cerca del paso siguiente
    for (pt in points) {
        val res = FloatArray(1)
        Location.distanceBetween(posicion.latitude, posicion.longitude, pt.latitude, pt.longitude, res)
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
