package com.torritia.appnativabus.network

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The backend's base URL comes from the JVM property api.base, so that a run can point the app at
 * another server; without it the production address is used.
 */
object ApiClient {
    val baseUrl: String = System.getProperty("api.base", "https://api.example/")

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().cookieJar(SessionCookieJar()).build())
            // Callbacks run on the main thread, as Retrofit does by default on a device.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
