/*
 * Reply from the announcements endpoint, where both the message and the announcement may be
 * absent.
 */
package com.torritia.appnativabus.network

data class AnnouncementResponse(
    val success: Boolean,
    val message: String? = null,
    val announcement: Announcement? = null
)
