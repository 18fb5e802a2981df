package com.torritia.appnativabus.network

// Response for user profile
data class UserProfileResponse(val success: Boolean, val phone: String?)
