/*
 * Holds one profile with ids, contact, location, experience, license type and dates kept as plain
 * strings; only licenseType may be null.
 */
package com.torritia.appnativabus.network

data class PerfilConductor(
    val id: Int,
    val user_id: Int,
    val fullName: String,
    val phone: String,
    val localidad: String,
    val provincia: String,
    val experience: String,
    val licenseType: String?,
    val birthDate: String,
    val created_at: String
)
