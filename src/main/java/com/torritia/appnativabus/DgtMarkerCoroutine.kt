/*
 * Puts one DGT warning marker on the map, with a snippet built only from the detail fields that
 * are present, and keeps the marker in marcadoresDgt.
 */
package com.torritia.appnativabus

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

internal suspend fun MapActivity.addDgtMarker(
    lat: Double,
    lng: Double,
    tipoTraducido: String,
    descripcion: String,
    carretera: String,
    zona: String,
    inicio: String,
    gravedadTraducida: String
): Boolean? {
    // Each non-empty field adds its own line ending in a newline, and empty fields are skipped;
    // with only descripcion, the snippet is that text plus one newline, which trim() then removes.
    val snippet = StringBuilder().apply {
        append(descripcion).append('\n')
        if (carretera.isNotEmpty()) append("Carretera: $carretera").append('\n')
        if (zona.isNotEmpty()) append("Zona: $zona").append('\n')
        if (inicio.isNotEmpty()) append("Inicio: $inicio").append('\n')
        if (gravedadTraducida.isNotEmpty()) append("Gravedad: $gravedadTraducida").append('\n')
    }.toString()

    val marker: Marker? = gMap?.addMarker(
        MarkerOptions()
            .position(LatLng(lat, lng))
            .title("Aviso DGT: $tipoTraducido")
            .snippet(snippet.trim())
            .icon(obtenerIconoParaTipo(tipoTraducido))
            .zIndex(25f)
    )
    marker?.tag = "dgt"
    // Null when gMap is null or no marker was created; otherwise the result of adding it to
    // marcadoresDgt.
    return marker?.let { marcadoresDgt.add(it) }
}
