/*
 * Pairs a success flag with a list of Oferta records, which may be empty.
 */
package com.torritia.appnativabus.network

data class OfertasResponse(
    val success: Boolean,
    val data: List<Oferta>
)
