package com.torritia.appnativabus.network

// Model for user data
data class User(
    val id: Int,
    val email: String,
    val username: String,
    val role: String,
    val bloqueado: Int,
    val cuota_pagada: Int,
    val disable_ads: Int
)
