/*
 * Holds one offer with ids, company contact fields, location, job text and a created_at string;
 * only requirements may be null.
 */
package com.torritia.appnativabus.network

data class Oferta(
    val id: Int,
    val user_id: Int,
    val companyName: String,
    val contactPerson: String,
    val phone: String,
    val email: String,
    val localidad: String,
    val provincia: String,
    val jobDetails: String,
    val requirements: String?,
    val created_at: String
)
