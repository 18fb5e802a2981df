/*
 * Reply to registerAviso: a success flag plus a message declared non-null.
 */
package com.torritia.appnativabus.network

data class AvisoResponse(
    val success: Boolean,
    val message: String
)
