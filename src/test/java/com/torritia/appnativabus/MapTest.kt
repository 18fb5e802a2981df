/*
 * Exercises the map screen end to end under Robolectric. Each test launches MapActivity, either
 * through launchMap or through launch after loggedIn, grantLocation, bindMqttService and moveTo.
 * It then acts through Compose nodes, the map's listeners or dialogs, and checks the GoogleMap's
 * markers, camera, traffic and map type, along with the intents started, the toasts, and what
 * BackendServer received or its store holds. Markers are looked up by title, so a test waits with
 * waitUntil until the server's markers are drawn before it filters, reports or navigates.
 * BackendServer.httpError is shared state: it is set before a launch and cleared before a retry.
 */
package com.torritia.appnativabus

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmap

@RunWith(AndroidJUnit4::class)
class MapTest : AppTest() {
    /** Taps the panel's arrow where the drawer's handle, drawn over its middle, leaves it free. */
    private fun openPanel() = compose.onNodeWithContentDescription("Abrir panel").performTouchInput { click(centerRight - Offset(3f, 0f)) }

    /**
     * Lists the title of every marker on the map; gMap must already be set, so it is only called
     * after a launch.
     */
    private fun MapActivity.titles() = gMap!!.markers.map { it.title }
    /**
     * Throws NoSuchElementException if no marker has this title yet, which is why tests first wait
     * for the title to appear in titles().
     */
    private fun MapActivity.marker(title: String) = gMap!!.markers.first { it.title == title }

    @Test
    fun locationPermissionIsAskedAndARefusalSaysSo() {
        loggedIn(); bindMqttService()
        val activity = launch(MapActivity::class.java)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // Delivers the refusal straight to the activity's callback with the same request code,
        // since no system permission dialog runs here.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        waitForToast("Sin permiso de ubicación: funcionamiento limitado")
        waitUntil { "Centro ZBE (Restricciones)" in activity.titles() } // the map still shows, on Madrid
        // With no location fix the camera keeps its default of Madrid's centre at zoom 12; the
        // pair checks target and zoom in one assertion.
        assertEquals(LatLng(40.4168, -3.7038) to 12f, activity.gMap!!.cameraPosition.let { it.target to it.zoom })
    }

    @Test
    fun markersOfTheServerAreDrawnWithTheirTypeAndAServerErrorOffersARetry() {
        // Set before launch so that the very first marker load fails with HTTP 500 and the error
        // text with its retry button shows.
        BackendServer.httpError = 500
        loggedIn(); grantLocation(); bindMqttService(); moveTo(40.4168, -3.7038)
        val activity = launch(MapActivity::class.java)
        waitForText("Error del servidor: 500")
        // Markers from the server carry a MarkerData tag, so finding none with that tag shows the
        // failed load drew nothing.
        assertTrue(activity.gMap!!.markers.none { it.tag is com.torritia.appnativabus.network.MarkerData })

        BackendServer.httpError = null
        // While the lock on BackendServer is held, the retry's response cannot land, so the
        // loading flag and the indeterminate progress bar can be checked before they clear.
        synchronized(BackendServer) { // holds the server's answer back
            compose.onNodeWithText("Reintentar").performClick()
            assertTrue(activity.isLoading.value)
            compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        }
        waitUntil { "Centro ZBE (Restricciones)" in activity.titles() }
        compose.onNodeWithText("Error del servidor: 500").assertDoesNotExist()
        // Titles join the place's name with its type in parentheses; the snippet carries a
        // company's phone number or a parking's description.
        val empresa = activity.marker("Autocares Centro (Empresas)")
        assertEquals("910000000", empresa.snippet)
        assertEquals("Plazas para autobuses", activity.marker("Parking Méndez Álvaro (Parking)").snippet)
        // ShadowBitmap.visualize describes how the bitmap was made, so the icon is checked to come
        // from the company drawable by its resource name.
        assertTrue(ShadowBitmap.visualize(empresa.icon!!.bitmap!!).contains("empresa_icon"))
        assertTrue(activity.gMap!!.isTrafficEnabled)
    }

    @Test
    fun filterHidesUntickedTypesAndDgtAlerts() {
        val activity = launchMap()
        waitUntil { "Accidente" in activity.titles() && "Centro ZBE (Restricciones)" in activity.titles() }
        openPanel()
        compose.onNodeWithContentDescription("Filtrar zonas").performClick()
        val d = dialog()
        // Unticks two entries of the multi-choice filter dialog by index before answer() confirms
        // it; restriction markers are removed from the map outright, while DGT alerts stay on it
        // and are only made invisible, as the assertions below show.
        pick(d, 4) // Restricciones
        pick(d, 7) // Alertas DGT
        answer()
        assertFalse("Centro ZBE (Restricciones)" in activity.titles())
        assertTrue("Muelle Atocha (Carga/Descarga)" in activity.titles())
        assertFalse(activity.marker("Accidente").isVisible)

        compose.onNodeWithContentDescription("Filtrar zonas").performClick()
        // Picking the same two indices again ticks them back, and both kinds of marker return.
        pick(dialog(), 4)
        pick(dialog(), 7)
        answer()
        assertTrue(activity.marker("Accidente").isVisible)
        assertTrue("Centro ZBE (Restricciones)" in activity.titles())
    }

    @Test
    fun tapOnTheMapRegistersAZone() {
        val activity = launchMap()
        // Calls the map's click listener directly instead of simulating a touch; the latitude of
        // this point reappears as text in the stored row.
        activity.gMap!!.onMapClickListener!!.onMapClick(LatLng(40.42, -3.71))
        // The first dialog picks the zone type by list index and the second takes its description;
        // the marker drawn locally is titled with the type alone.
        answer(item = 1) // Parking
        answer(text = "Frente a la estación")
        val local = activity.marker("Parking")
        assertEquals("Frente a la estación", local.snippet)
        // The local marker appears at once, but the server write is asynchronous, so the store is
        // polled before the row is read back.
        waitUntil { store { markers.any { it.descripcion == "Frente a la estación" } } }
        val stored = store { markers.first { it.descripcion == "Frente a la estación" } }
        assertEquals("parking_zones" to "40.42", stored.tipo to stored.lat)
    }

    @Test
    fun markerWindowNavigatesAndReportsAPlace() {
        val activity = launchMap()
        waitUntil { "Muelle Atocha (Carga/Descarga)" in activity.titles() }
        val muelle = activity.marker("Muelle Atocha (Carga/Descarga)")
        activity.gMap!!.onMarkerClickListener!!.onMarkerClick(muelle)
        // The info dialog's Ir button starts navigation in the Maps app, with the marker's
        // coordinates in a google.navigation URI.
        dialog().findViewById<Button>(R.id.btn_ir).performClick()
        val nav = nextStarted(activity)!!
        assertEquals("google.navigation:q=40.407,-3.69" to "com.google.android.apps.maps", nav.dataString to nav.`package`)

        // A second tap reopens the dialog; once the report toast appears, the reported marker has
        // been removed from the map and its reason is stored.
        activity.gMap!!.onMarkerClickListener!!.onMarkerClick(muelle)
        dialog().findViewById<Button>(R.id.btn_report).performClick()
        answer(text = "Ya no existe")
        waitForToast("Reporte enviado")
        assertFalse(muelle in activity.gMap!!.markers)
        assertEquals("Ya no existe", store { reports.single() }.motivo)
    }

    @Test
    fun avisoAtMyLocationIsRegistered() {
        val activity = launchMap()
        openPanel()
        compose.onNodeWithContentDescription("Aviso").performClick()
        // The location is moved only after Aviso was pressed, and the text dialog opens once that
        // fix arrives, so the test polls for the dialog.
        moveTo(40.43, -3.69)
        waitUntil { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null }
        answer(text = "Obras en el carril bus")
        assertEquals(LatLng(40.43, -3.69), activity.marker("Aviso").position)
        waitUntil { store { markers.any { it.tipo == "aviso" } } }
        assertEquals("Obras en el carril bus", store { markers.first { it.tipo == "aviso" } }.descripcion)
        // Reads the parameters BackendServer recorded for the aviso request: a duration of 3600,
        // twice the 1800 sent for a 30-minute parking below.
        assertEquals("3600", BackendServer.requests.last { it.path == "registerAviso.php" }.params["duration"])
    }

    @Test
    fun parkingIsRegisteredWithLocationUserAndTime() {
        // launchMap takes the starting fix; in the sent parameters, -3.70 arrives as -3.7 because
        // the Double is turned into text.
        val activity = launchMap(40.41, -3.70)
        compose.onNodeWithContentDescription("Marcar aparcamiento").performClick()
        dialog().findViewById<Button>(R.id.dialog_accept).performClick()
        // Item 1 of the duration list is 30 minutes, sent as 30 × 60 = 1800 together with user_id
        // 1 of the logged-in user.
        answer(item = 1) // 30 min
        waitForToast("Aparcamiento registrado")
        val sent = BackendServer.requests.last { it.path == "registerAparcamiento.php" }.params
        assertEquals(mapOf("lat" to "40.41", "lng" to "-3.7", "user_id" to "1", "duration" to "1800"), sent)
        // The parked bus then appears as a marker titled with the username and its type.
        waitUntil { "conductor (Autobus Aparcado)" in activity.titles() }
    }

    @Test
    fun mapTypeTrafficAndMyLocation() {
        val activity = launchMap()
        openPanel()
        compose.onNodeWithContentDescription("Tipo de mapa").performClick()
        // The map type can be set from the panel's chooser and from the drawer's layer section,
        // and each choice changes gMap.mapType at once.
        compose.onNodeWithText("Satélite").performClick()
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.gMap!!.mapType)

        // My-location centres the camera on the next fix, so the fix is sent after the click and
        // the camera is polled.
        compose.onNodeWithContentDescription("Mi ubicación").performClick()
        moveTo(40.5, -3.6)
        waitUntil { activity.gMap!!.cameraPosition.target == LatLng(40.5, -3.6) }

        compose.onNodeWithContentDescription("Abrir menu").performClick()
        compose.onNodeWithContentDescription("Capas del mapa").performClick()
        // Traffic is on after launch, so this click turns it off; once Hybrid is chosen the
        // traffic switch is no longer shown.
        compose.onNodeWithText("Mostrar tráfico").performClick()
        assertFalse(activity.gMap!!.isTrafficEnabled)
        compose.onNodeWithText("Híbrido").performClick()
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, activity.gMap!!.mapType)
        compose.onNodeWithText("Mostrar tráfico").assertDoesNotExist()
    }

    @Test
    fun drawerAndOffersOpenTheirScreensAndLogoutClearsTheSession() {
        val activity = launchMap()
        openPanel()
        // Two nodes share this description: index 0 sits in the opened panel and index 1 in the
        // drawer, and each starts a different screen.
        compose.onAllNodesWithContentDescription("Mostrar ofertas")[0].performClick()
        assertEquals(TacografoRenovacionActivity::class.java.name, nextStarted(activity)!!.component!!.className)

        compose.onNodeWithContentDescription("Abrir menu").performClick()
        compose.onAllNodesWithContentDescription("Mostrar ofertas")[1].performClick()
        assertEquals(DriverCalendarActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        compose.onNodeWithContentDescription("whastapp").performClick()
        assertEquals(Intent.ACTION_VIEW to "https://chat.whatsapp.com/ExampleGroupInvite", nextStarted(activity)!!.let { it.action to it.dataString })
        compose.onNodeWithContentDescription("venta publicidad").performClick()
        assertEquals(PhotoFeedActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        // Logout starts MainActivity, finishes the map and removes the username from the auth
        // preferences.
        compose.onNodeWithContentDescription("Logout").performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)
        assertNull(app.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("username", null))
    }

    @Test
    fun withAdsOnTheMapStillWorks() {
        // Runs with ads allowed; after two seconds of main-looper time no interstitial has been
        // loaded, and the markers drawn earlier are still there.
        val activity = launchMap(disableAds = false)
        waitUntil { "Centro ZBE (Restricciones)" in activity.titles() }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertNull(activity.interstitialAd)
        assertTrue("Centro ZBE (Restricciones)" in activity.titles())
    }
}
