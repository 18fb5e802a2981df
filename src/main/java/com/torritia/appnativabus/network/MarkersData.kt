/*
 * Groups seven non-null lists of MarkerData, one per marker category, so that they travel together
 * as a single value.
 */
package com.torritia.appnativabus.network

data class MarkersData(
    val parking_zones: List<MarkerData>,
    val carga_descarga: List<MarkerData>,
    val empresas_mapa: List<MarkerData>,
    val pdi_zones: List<MarkerData>,
    val restricciones: List<MarkerData>,
    val avisos: List<MarkerData>,
    val aparcamientos_temporales: List<MarkerData>
)
