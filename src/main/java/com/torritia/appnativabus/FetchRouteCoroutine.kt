/*
 * Downloads a directions JSON response and reads the first leg of the first route. It turns that
 * into distance text, duration text and a decoded path, then passes them to drawSimpleRoute on the
 * main thread. Any failure goes to showSimpleRouteError instead.
 */
package com.torritia.appnativabus

import com.google.maps.android.PolyUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL
import org.json.JSONObject

internal suspend fun MapActivity.fetchSimpleRoute(url: String) {
    try {
        // readText blocks the calling thread; only the UI calls below switch to Dispatchers.Main.
        val result = URL(url).readText()
        val json = JSONObject(result)
        if (json.getString("status") == "OK") {
            val route = json.getJSONArray("routes").getJSONObject(0)
            val leg = route.getJSONArray("legs").getJSONObject(0)
            val distanciaTexto = leg.getJSONObject("distance").getString("text")
            val tiempoSegundos = leg.getJSONObject("duration").getInt("value")
            // For example, 3725 s gives 1 h and 2 min, shown as "1h 2m"; under an hour, only
            // minutes appear, such as "45m".
            val horas = tiempoSegundos / 3600
            val minutos = (tiempoSegundos % 3600) / 60

            val duracionTexto = buildString {
                if (horas > 0) {
                    append("${horas}h ")
                }
                append("${minutos}m")
            }

            val puntos = route.getJSONObject("overview_polyline").getString("points")
            val path = PolyUtil.decode(puntos)
            withContext(Dispatchers.Main) {
                drawSimpleRoute(path, distanciaTexto, duracionTexto)
            }
        } else {
            // A non-OK status becomes the exception message, so the catch below shows it in the
            // toast.
            throw Exception(json.getString("status"))
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showSimpleRouteError(e)
        }
    }
}
