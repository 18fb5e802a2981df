/*
 * Wraps a list of upload URL strings in one response object.
 */
package com.torritia.appnativabus.network

data class UploadsListResponse(val urls: List<String>)
