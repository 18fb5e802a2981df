package com.torritia.appnativabus

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import org.junit.Before
import org.eclipse.paho.android.service.MqttService
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the app against the backend replacement of stubs/backend, started once for all tests. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        BackendServer.startForApp()
        BackendServer.reset()
    }

    /** Runs the main thread until cond holds (network answers arrive on other threads). */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.showedToast(text) }

    /** The "auth" preferences of a user who logged in. */
    fun loggedIn(userId: Int = 1, username: String = "conductor", disableAds: Boolean = true) {
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putInt("user_id", userId).putString("username", username).putBoolean("disable_ads", disableAds).commit()
    }

    fun grantLocation() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun <A : Activity> launch(cls: Class<A>): A {
        var activity: A? = null
        ActivityScenario.launch(cls).onActivity { activity = it }
        return activity!!
    }

    /** As Android does for a bound service: paho's MqttService answers MqttAndroidClient's bindService. */
    fun bindMqttService() {
        val service = Robolectric.setupService(MqttService::class.java)
        val intent = Intent(app, MqttService::class.java)
        shadowOf(app as Application).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    }

    /** The map as a user who logged in (location permission given) opens it, at a given place. */
    fun launchMap(lat: Double = 40.4168, lng: Double = -3.7038): MapActivity {
        loggedIn(); grantLocation(); bindMqttService(); moveTo(lat, lng)
        val activity = launch(MapActivity::class.java)
        waitUntil { activity.gMap != null && !activity.isLoading.value }
        return activity
    }

    fun moveTo(lat: Double, lng: Double, speed: Float = 0f, bearing: Float = 0f) {
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.speed = speed; this.bearing = bearing; time = System.currentTimeMillis()
        })
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
