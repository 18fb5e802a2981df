/*
 * Pairs a success flag with a list of PerfilConductor profiles, which may be empty.
 */
package com.torritia.appnativabus.network

data class PerfilesResponse(
    val success: Boolean,
    val data: List<PerfilConductor>
)
