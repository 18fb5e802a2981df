/*
 * Holds one announcement, with an optional level and optional call-to-action text and link.
 */
package com.torritia.appnativabus.network

data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val level: String? = null,
    val cta_text: String? = null,
    val cta_url: String? = null
)
