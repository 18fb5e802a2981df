package com.torritia.appnativabus.network

// Response for upload functionality
data class UploadResponse(val url: String?, val error: String?)
