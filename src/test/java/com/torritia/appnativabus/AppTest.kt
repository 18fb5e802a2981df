package com.torritia.appnativabus

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import backend.BackendServer
import java.time.Duration
import keystore.AndroidKeyStoreProvider
import org.eclipse.paho.android.service.MqttService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Runs the app against the backend replacement of stubs/backend, started once for all tests. */
abstract class AppTest : AppHost() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** The main looper and Compose's clock move on together. */
    override fun idle() {
        super.idle()
        compose.mainClock.advanceTimeBy(50)
        compose.waitForIdle()
    }

    fun waitForText(text: String, substring: Boolean = false) = waitUntil {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * The app without Compose's test rule, whose coroutines resume on whatever thread ends their work:
 * here they run on the main thread, as on a device.
 */
abstract class AppHost {
    val app: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        BackendServer.startForApp()
        BackendServer.reset()
        AndroidKeyStoreProvider.install()
    }

    /** Reads or changes the backend's store, which its threads change too. */
    fun <T> store(block: BackendServer.() -> T): T = synchronized(BackendServer) { BackendServer.block() }

    open fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    /** Runs the main thread until cond holds (network answers arrive on other threads). */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun waitForToast(text: String, substring: Boolean = false) = waitUntil {
        if (substring) ShadowToast.getTextOfLatestToast()?.contains(text) == true else ShadowToast.showedToast(text)
    }

    /** The "auth" preferences of a user who logged in. */
    fun loggedIn(userId: Int = 1, username: String = "conductor", disableAds: Boolean = true) {
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
            .putInt("user_id", userId).putString("username", username).putBoolean("disable_ads", disableAds).commit()
    }

    fun grantLocation() = shadowOf(app as Application)
        .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private var scenario: ActivityScenario<*>? = null

    @After
    fun closeActivity() {
        scenario?.close(); scenario = null
    }

    /** Starts the activity as the launcher would; the one started before is closed first. */
    fun <A : Activity> launch(cls: Class<A>): A {
        scenario?.close()
        var activity: A? = null
        scenario = ActivityScenario.launch(cls).onActivity { activity = it }
        return activity!!
    }

    /** As Android does for a bound service: paho's MqttService answers MqttAndroidClient's bindService. */
    fun bindMqttService() {
        val service = Robolectric.setupService(MqttService::class.java)
        val intent = Intent(app, MqttService::class.java)
        shadowOf(app as Application).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
    }

    /** The map as a user who logged in (location permission given) opens it, at a given place. */
    fun launchMap(lat: Double? = 40.4168, lng: Double = -3.7038, disableAds: Boolean = true): MapActivity {
        loggedIn(disableAds = disableAds); grantLocation(); bindMqttService(); lat?.let { moveTo(it, lng) }
        // the map's route state lives in top-level properties, which outlive an activity
        enNavegacion.value = false; llegadaTexto.value = null; routeSteps = emptyList(); currentPath = emptyList()
        busMarker = null; currentPolyline = null; velocidadView = null; indicacionView = null; pasoActualIndex = -1
        val activity = launch(MapActivity::class.java)
        waitUntil { activity.gMap != null && !activity.isLoading.value }
        return activity
    }

    /** Opens the marker's window and presses its route button. */
    fun MapActivity.routeTo(title: String) {
        waitUntil { gMap!!.markers.any { it.title == title } }
        gMap!!.onMarkerClickListener!!.onMarkerClick(gMap!!.markers.first { it.title == title })
        dialog().findViewById<Button>(R.id.btn_calcular_ruta).performClick()
    }

    /** A GPS fix, a second after the one before (the app asks for one a second). */
    fun moveTo(lat: Double, lng: Double, speed: Float = 0f) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.speed = speed
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    fun findViews(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findViews(g.getChildAt(it)) } } ?: emptyList())

    fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Picks item i of the latest dialog's list, then presses its button (positive by default). */
    fun answer(item: Int? = null, text: String? = null, button: Int = AlertDialog.BUTTON_POSITIVE) {
        val d = dialog()
        item?.let { pick(d, it) }
        text?.let { (shadowOf(d).view as EditText).setText(it) }
        d.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps item i of a dialog's list, laid out first as on a screen (the list checks its items as it draws them). */
    fun pick(d: AlertDialog, i: Int) {
        d.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        d.listView.layout(0, 0, 480, 2000)
        shadowOf(d.listView).performItemClick(i)
    }

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity
}
