/*
 * One map marker, with string coordinates and a mutable reportCount that starts at zero.
 */
package com.torritia.appnativabus.network

data class MarkerData(
    val id: Int,
    val nombre: String,
    val descripcion: String?,
    val telefono: String?,
    val lat: String,
    val lng: String,
    val tipo: String,
    var reportCount: Int = 0
)
