package com.torritia.appnativabus.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// In-memory cookie jar keeping cookies per host
class SessionCookieJar : CookieJar {
    private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()

    /**
     * Matches on exact host only; the stored cookies' path and expiry are not checked.
     */
    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookieStore[url.host]?.toList() ?: emptyList()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val cookiesForHost = cookieStore.getOrPut(host) { mutableListOf() }

        // Update or add cookies
        cookies.forEach { newCookie ->
            // Remove old cookie with the same name and path to handle updates
            cookiesForHost.removeAll { it.name == newCookie.name && it.path == newCookie.path }
            // The removal above keeps one cookie per name and path, so a resent cookie replaces
            // the old one.
            cookiesForHost.add(newCookie)
        }
        cookieStore[host] = cookiesForHost
    }

    @Synchronized
    fun clear() {
        cookieStore.clear()
    }
}
