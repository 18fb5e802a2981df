/*
 * Login reply, where user is nullable, so code reading it has to handle null.
 */
package com.torritia.appnativabus.network

data class LoginResponse(
    val success: Boolean,
    val message: String,
    val user: User?
)
