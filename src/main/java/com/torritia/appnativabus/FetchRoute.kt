/*
 * Downloads a directions JSON response and, on status OK, takes the first leg of the first route,
 * stores its steps and joins their decoded polylines into one path. It formats the distance and a
 * padded duration. On the main thread it then updates the arrival text, reloads markers and server
 * data, redraws the route line, fits the camera and starts live tracking. A non-OK status, an
 * empty route list or any exception shows a short toast instead.
 */
package com.torritia.appnativabus

import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MapActivity.fetchRoute(requestUrl: String) {
            try {
                // Reads the whole response in one blocking call, so any network or parse failure
                // goes to the catch below.
                val json = JSONObject(URL(requestUrl).readText())
                if (json.getString("status") == "OK") {
                    val routes = json.getJSONArray("routes"); if (routes.length() > 0) {
                        // Only the first route's first leg is used; if the legs array is missing
                        // or empty, this throws and the generic error toast appears.
                        val leg = routes.getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                        val steps = leg.getJSONArray("steps")
                        routeSteps = (0 until steps.length()).map { steps.getJSONObject(it) }
                        val points = ArrayList<LatLng>()
                        // Appends each step's points in step order, giving one continuous path for
                        // the leg.
                        for (i in 0 until steps.length()) points.addAll(
                            PolyUtil.decode(steps.getJSONObject(i).getJSONObject("polyline").getString("points")))
                        val distance = leg.getJSONObject("distance").getString("text")
                        textoDuracionGoogle = leg.getJSONObject("duration").getString("text")
                        tiempoGoogleSegundos = leg.getJSONObject("duration").getInt("value")
                        // Google's estimate plus a 10% margin
                        val segundos = (tiempoGoogleSegundos*1.1).toInt()
                        // Example: 3600 s becomes 3960 s, so h = 1 and m = 6, giving "1 h 6 min";
                        // under an hour, only minutes are shown.
                        val h = segundos/3600; val m = (segundos%3600)/60
                        val duracion = if (h > 0) "$h h $m min" else "$m min"
                        withContext(Dispatchers.Main) {
                            llegadaTexto.value = "$distance • $duracion"
                            drawMarkers()
                            cargarRutasManualDesdeServidor()
                            cargarMarcadoresDgt()
                            // Removes the old line before currentPath is replaced, so only one
                            // route line stays on the map.
                            currentPolyline?.remove()
                            currentPath = points
                            currentPolyline = gMap?.addPolyline(PolylineOptions().addAll(currentPath).color(android.graphics.Color.parseColor("#0D47A1")).width(30f))
                            // build() throws on an empty path; withContext rethrows that into the
                            // outer catch.
                            gMap?.let { map -> val b = LatLngBounds.Builder(); for(pt in currentPath) b.include(pt); map.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 100)) }
                            // Resets the step index before tracking starts on the new route.
                            pasoActualIndex = -1
                            iniciarSeguimientoEnTiempoReal()
                            enNavegacion.value = true
                        }
                    } else { withContext(Dispatchers.Main) { Toast.makeText(this@fetchRoute, "No se encontró ruta.", Toast.LENGTH_SHORT).show() } }
                } else { withContext(Dispatchers.Main) { Toast.makeText(this@fetchRoute, "Error de API: ${json.getString("status")}", Toast.LENGTH_SHORT).show() } }
            } catch (e: Exception) { withContext(Dispatchers.Main) { Toast.makeText(this@fetchRoute, "Error al calcular ruta.", Toast.LENGTH_SHORT).show() } }
        }
