package com.torritia.appnativabus.network

// Response from user registration endpoint
data class RegisterResponse(val success: Boolean, val message: String, val reportCount: Int? = null)
