/*
 * Tests turn-by-turn routing on the map. routeTo asks for directions to a marker found by title,
 * and the test then watches shared navigation state (enNavegacion, llegadaTexto, pasoActualIndex,
 * busMarker, velocidadView, indicacionView) together with the polylines drawn in the route colour.
 * Location fixes sent through moveTo drive the speed label, the next-step banner, the remaining
 * distance and the bus marker. Stopping navigation or clearing the route resets that state, and a
 * refused directions request leaves it unset.
 */
package com.torritia.appnativabus

import android.graphics.Color
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import backend.BackendServer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.PolyUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RouteTest : AppTest() {
    /**
     * Route polylines are told apart from any other polyline on the map by this exact colour.
     */
    private val routeColor = Color.parseColor("#0D47A1")
    private fun MapActivity.routes() = gMap!!.polylines.filter { it.color == routeColor }

    /**
     * Decodes the encoded polyline of step i and returns its first point, where that step begins.
     */
    private fun stepStart(i: Int) = PolyUtil.decode(routeSteps[i].getJSONObject("polyline").getString("points")).first()

    @Test
    fun routeButtonDrawsOneRouteFitsItAndStartsNavigation() {
        val activity = launchMap()
        activity.routeTo("Área La Jonquera (Area de Servicio)")
        waitUntil { enNavegacion.value && activity.routes().isNotEmpty() }
        val route = activity.routes().single()
        // The route runs from Madrid's centre to about 40.5, -3.65; a camera centred at the
        // midpoint (40.4168 + 40.5) / 2 = 40.4584 shows the map was fitted to both ends.
        assertEquals(LatLng(40.4168, -3.7038), route.points.first())
        assertEquals(40.5, route.points.last().latitude, 1e-5); assertEquals(-3.65, route.points.last().longitude, 1e-5)
        assertEquals((40.4168 + 40.5) / 2, activity.gMap!!.cameraPosition.target.latitude, 1e-5)
        assertEquals((-3.7038 - 3.65) / 2, activity.gMap!!.cameraPosition.target.longitude, 1e-5)
        // Before any moving fix, the arrival text has two parts joined by a bullet: a distance
        // with one decimal and a time. The speed label reads 0 km/h.
        val (distance, time) = llegadaTexto.value!!.split(" • ")
        assertTrue(distance, Regex("""\d+\.\d km""").matches(distance))
        compose.onNodeWithText(distance).assertExists()
        compose.onNodeWithText(time).assertExists()
        compose.onNodeWithContentDescription("Detener navegación").assertExists()
        assertEquals("0 km/h", velocidadView!!.text.toString())
        assertTrue(velocidadView!!.isAttachedToWindow)

        moveTo(40.4168, -3.7038)
        waitUntil { indicacionView?.text?.isNotEmpty() == true }
        // At the route's start, the banner names the following step, with the distance to it given
        // to one decimal.
        assertTrue(indicacionView!!.text.toString(), Regex("""En \d+\.\d km, Sigue recto tramo 2""").matches(indicacionView!!.text))

        // Routing again replaces the earlier polyline instead of adding a second one.
        activity.routeTo("Área La Jonquera (Area de Servicio)")
        waitUntil { activity.routes().isNotEmpty() && route !in activity.routes() }
        assertEquals(1, activity.routes().size)
    }

    @Test
    fun locationsUpdateSpeedBannerEtaAndTheBus() {
        val activity = launchMap()
        activity.routeTo("Área La Jonquera (Area de Servicio)")
        waitUntil { enNavegacion.value }
        // Speed comes in metres per second and is shown in km/h: 30 × 3.6 = 108 is shown in red,
        // while 20 × 3.6 = 72 below is shown in white.
        moveTo(40.4168, -3.7038, speed = 30f)
        waitUntil { busMarker != null }
        assertEquals("108 km/h", velocidadView!!.text.toString())
        assertEquals(Color.RED, velocidadView!!.currentTextColor)
        // Once a fix carries a speed, the arrival text gains a third part: the ETA as a clock
        // time.
        val (left, time, eta) = llegadaTexto.value!!.split(" • ")
        assertTrue(Regex("""\d+\.\d km""").matches(left) && Regex("""(\d+h )?\d+m""").matches(time) && Regex("""ETA \d\d:\d\d""").matches(eta))
        compose.onNodeWithText("ETA " + eta.removePrefix("ETA ")).assertExists()

        val next = stepStart(1)
        // A fix at the start of step 1 moves pasoActualIndex to 1 and the banner on to tramo 3.
        // The bus marker is then found between the start latitude and that step's latitude, and
        // the remaining distance has dropped.
        moveTo(next.latitude, next.longitude, speed = 20f)
        waitUntil { indicacionView!!.text.contains("tramo 3") }
        assertEquals(1, pasoActualIndex)
        assertEquals("72 km/h", velocidadView!!.text.toString())
        assertEquals(Color.WHITE, velocidadView!!.currentTextColor)
        waitUntil { busMarker!!.position.latitude > 40.4168 }
        assertTrue(busMarker!!.position.latitude < next.latitude)
        assertTrue(llegadaTexto.value!!.split(" • ")[0].removeSuffix(" km").toDouble() < left.removeSuffix(" km").toDouble())
    }

    @Test
    fun gestureRecentreStopAndClearRoute() {
        val activity = launchMap()
        activity.routeTo("Área La Jonquera (Area de Servicio)")
        waitUntil { enNavegacion.value }
        moveTo(40.42, -3.70)
        waitUntil { busMarker != null }
        // Reporting a user gesture brings up the Centrar en bus button; tapping it puts the camera
        // on the bus at zoom 18 and hides the button again.
        activity.gMap!!.onCameraMoveStartedListener!!.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        compose.onNodeWithContentDescription("Centrar en bus").performClick()
        assertEquals(busMarker!!.position to 18f, activity.gMap!!.cameraPosition.let { it.target to it.zoom })
        compose.onNodeWithContentDescription("Centrar en bus").assertDoesNotExist()

        // Kept in a local so the view can still be checked as detached after velocidadView becomes
        // null.
        val speed = velocidadView!!
        compose.onNodeWithContentDescription("Detener navegación").performClick()
        assertFalse(enNavegacion.value)
        assertTrue(activity.routes().isEmpty())
        // Stopping removes the route lines and the bus marker, which is the only marker with a
        // bitmap icon and no title.
        assertTrue(activity.gMap!!.markers.none { it.icon?.bitmap != null && it.title == null })
        assertFalse(speed.isAttachedToWindow)
        assertNull(velocidadView); assertNull(indicacionView); assertNull(llegadaTexto.value)
        moveTo(40.43, -3.69)
        // A condition of true is used only to let pending work run before busMarker is checked,
        // showing that later fixes no longer bring the marker back.
        waitUntil { true }
        assertNull(busMarker)

        activity.routeTo("Área La Jonquera (Area de Servicio)")
        waitUntil { activity.routes().isNotEmpty() }
        val loads = BackendServer.requests.count { it.path == "get_markers.php" }
        compose.onNodeWithContentDescription("Borrar ruta").performClick()
        assertTrue(activity.routes().isEmpty())
        assertNull(llegadaTexto.value)
        // Clearing the route also reloads the server markers, so one more get_markers.php request
        // than before is awaited.
        waitUntil { BackendServer.requests.count { it.path == "get_markers.php" } == loads + 1 }
    }

    @Test
    fun directionsRefusalSaysSoAndDrawsNoRoute() {
        val activity = launchMap()
        // The directions service answers this destination with INVALID_REQUEST, so a toast reports
        // the error, no route is drawn and navigation stays off.
        activity.gMap!!.addMarker(MarkerOptions().position(LatLng(95.0, 0.0)).title("Fuera del mapa"))
        activity.routeTo("Fuera del mapa")
        waitForToast("Error de API: INVALID_REQUEST")
        assertTrue(activity.routes().isEmpty())
        assertFalse(enNavegacion.value)
    }
}
