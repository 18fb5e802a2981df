/*
 * Pairs a success flag with the MarkersData that holds all seven marker lists.
 */
package com.torritia.appnativabus.network

data class MarkersResponse(
    val success: Boolean,
    val data: MarkersData
)
