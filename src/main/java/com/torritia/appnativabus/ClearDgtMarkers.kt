/*
 * Calls remove on each entry in marcadoresDgt, then empties the collection.
 */
package com.torritia.appnativabus

suspend fun MapActivity.clearDgtMarkers() {
        marcadoresDgt.forEach { it.remove() }
        marcadoresDgt.clear()
    }
