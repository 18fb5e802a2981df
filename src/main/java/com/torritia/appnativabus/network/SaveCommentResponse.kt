package com.torritia.appnativabus.network

// Response from saving a comment
data class SaveCommentResponse(val success: Boolean, val message: String?)
