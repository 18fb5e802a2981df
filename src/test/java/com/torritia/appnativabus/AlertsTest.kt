/*
 * Robolectric tests of the map's alert layers: DGT incidents filtered by distance, periodic DGT
 * reloads tied to navigation, manual routes drawn as polylines and CU12 cone alerts received over
 * MQTT. Each test starts the map through launchMap and then polls with waitUntil, because backend
 * answers and MQTT messages arrive on other threads. Loads are counted from the backend's request
 * log, which is reset before each test.
 */
package com.torritia.appnativabus

import androidx.core.content.ContextCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import com.google.android.gms.maps.model.LatLng
import com.torritia.appnativabus.network.ApiClient
import java.time.Duration
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmap
import org.robolectric.shadows.ShadowToast

/** DGT alerts, manual routes and CU12 cone alerts. */
@RunWith(AndroidJUnit4::class)
class AlertsTest : AppTest() {
    private fun MapActivity.titles() = gMap!!.markers.map { it.title }
    /**
     * first throws if no marker has this title, so call it only after a wait has seen the title.
     */
    private fun MapActivity.marker(title: String) = gMap!!.markers.first { it.title == title }
    /**
     * Counts every DGT request the backend has logged in this test, which is how the reload
     * schedule is measured.
     */
    private fun dgtLoads() = BackendServer.requests.count { it.path == "api/proxy_dgt.php" }

    @Test
    fun dgtIncidentsWithin50kmBecomeTranslatedMarkersWithTheirIcons() {
        // launchMap's default fix is central Madrid, so the 50 km filter keeps Madrid incidents
        // and drops the Barcelona one.
        val activity = launchMap()
        waitUntil { "Accidente" in activity.titles() && "Obras" in activity.titles() }
        waitForToast("Mostrando alertas DGT a menos de 50 km")
        val accidente = activity.marker("Accidente")
        assertEquals(LatLng(40.45, -3.69), accidente.position)
        assertTrue(accidente.snippet!!, accidente.snippet!!.startsWith("Colisión múltiple\nCarretera: M-30\nZona: Madrid\nInicio: 2026-12-16 07:40\nGravedad: Alta"))
        assertTrue(activity.marker("Obras").snippet!!.contains("Gravedad: Media"))
        // Robolectric bitmaps carry a description of how they were made, so the drawable name
        // shows which icon the marker got.
        assertTrue(ShadowBitmap.visualize(accidente.icon!!.bitmap!!).contains("ic_accidente"))
        assertTrue(ShadowBitmap.visualize(activity.marker("Obras").icon!!.bitmap!!).contains("ic_obras"))
        assertFalse("Malas condiciones" in activity.titles()) // Barcelona, 500 km away
    }

    @Test
    fun withoutALocationAllDgtIncidentsShow() {
        // With lat null no GPS fix is simulated, so the app has no location and skips the distance
        // filter.
        val activity = launchMap(lat = null)
        waitUntil { "Malas condiciones" in activity.titles() }
        assertTrue("Accidente" in activity.titles())
        assertTrue(ShadowToast.showedToast("Ubicación no disponible. Se mostrarán todas las alertas DGT."))
    }

    @Test
    fun dgtAlertsReloadEveryThreeMinutesWhileNavigatingAndTrackingEndsWithIt() {
        val activity = launchMap()
        activity.routeTo("Área La Jonquera (Area de Servicio)")
        waitUntil { dgtLoads() == 3 } // map ready, route drawn, navigation started
        activity.routeTo("Área La Jonquera (Area de Servicio)") // a second route while navigating
        // Two more loads come from the second route being drawn and navigation starting again.
        waitUntil { dgtLoads() == 5 }
        threeMinutesLater()
        // Three minutes on, exactly one reload happens, 5 to 6, so starting navigation twice
        // leaves a single periodic reload running.
        assertEquals(6, dgtLoads())
        activity.detenerNavegacion()
        threeMinutesLater()
        // After navigation stops, the count stays at 6 for another three minutes, so the reload
        // was cancelled.
        assertEquals(6, dgtLoads())
        moveTo(40.42, -3.70)
        waitUntil { true }
        assertNull(busMarker) // no GPS tracking is left behind

        activity.routeTo("Área La Jonquera (Area de Servicio)")
        // Going from 6 to 8 adds a route and a navigation start; no map-ready load is added, since
        // this is the same map.
        waitUntil { dgtLoads() == 8 && enNavegacion.value }
        closeActivity() // the map is closed while navigating
        threeMinutesLater()
        assertEquals(8, dgtLoads())
        moveTo(40.42, -3.70)
        waitUntil { true }
        assertNull(busMarker)
    }

    /** Runs the main thread three minutes on, and lets the loads it started reach the server. */
    private fun threeMinutesLater() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        // 15 rounds with a 20 ms sleep give the network threads at least 300 ms of real time to
        // deliver the loads that the jump in clock started.
        repeat(15) { waitUntil { true }; Thread.sleep(20) }
    }

    @Test
    fun manualRoutesAreDrawnInGreenWhenTheMapIsReadyAndAfterTheMarkers() {
        val activity = launchMap()
        val green = ContextCompat.getColor(activity, android.R.color.holo_green_dark)
        // Two green lines are awaited, one per load named in the test's title, and both must carry
        // the same three points.
        waitUntil { activity.gMap!!.polylines.count { it.color == green } == 2 }
        val points = listOf(LatLng(40.41, -3.72), LatLng(40.43, -3.71), LatLng(40.44, -3.69))
        assertTrue(activity.gMap!!.polylines.filter { it.color == green }.all { it.points == points })
    }

    @Test
    fun failedDgtAndManualRouteCallsSaySo() {
        // Every backend call now fails with HTTP 500, so both the manual route load and the DGT
        // load report an error.
        BackendServer.httpError = 500
        launchMap()
        waitForToast("Error cargando rutas manuales")
        // The expected text is built from ApiClient.baseUrl, so it holds whichever server api.base
        // selects.
        waitForToast("Error DGT: Server returned HTTP response code: 500 for URL: ${ApiClient.baseUrl}api/proxy_dgt.php")
    }

    @Test
    fun coneAlertsOfCu12BecomeYellowMarkers() {
        val activity = launchMap()
        val publisher = MqttClient("tcp://127.0.0.1:1883", "test-pub", MemoryPersistence())
        publisher.connect()
        // Publishing inside the wait repeats the message until the app's subscription is active,
        // as a message sent before that would be missed; the wait is raised to 15 seconds.
        waitUntil(15000) {
            publisher.publish("cu12/cono", """{"lat":40.41,"lng":-3.70,"descripcion":"Cono A-6"}""".toByteArray(), 1, false)
            Thread.sleep(200)
            activity.gMap!!.markers.any { it.title == "CU12: Cono A-6" }
        }
        // 60 is the yellow hue in the Maps marker palette.
        assertEquals(60f, activity.marker("CU12: Cono A-6").icon!!.hue)
        publisher.publish("cu12/cono", "cono sin datos".toByteArray(), 1, false)
        // A payload that is not JSON makes the app report the parse failure, whose detail after
        // the prefix is not fixed, hence the substring match.
        waitForToast("Error en CU12: ", substring = true)
        publisher.disconnect()
    }
}
