package com.torritia.appnativabus

import android.location.Address
import android.location.Geocoder
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.view.inputmethod.EditorInfo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's geocoding service, as a few known places (Robolectric's Geocoder never answers a name search). */
@Implements(Geocoder::class)
class KnownPlacesGeocoder {
    @Implementation
    protected fun getFromLocationName(name: String, max: Int, south: Double, west: Double, north: Double, east: Double): List<Address> =
        listOf(place("Toledo", 39.8628, -4.0273), place("Nueva York", 40.7128, -74.006))
            .filter { it.featureName.equals(name, true) && it.latitude in south..north && it.longitude in west..east }.take(max)

    private fun place(name: String, lat: Double, lng: Double) =
        Address(Locale("es", "ES")).apply { featureName = name; latitude = lat; longitude = lng }
}

/**
 * Without Compose's test rule, so that the search's coroutine comes back to the main thread, as on
 * a device. In a sandbox of its own (native graphics): after the rule's tests, Compose outside the
 * rule no longer recomposes in their sandbox.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [KnownPlacesGeocoder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapSearchTest : AppHost() {
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    private fun MapActivity.node(match: (SemanticsNode) -> Boolean) =
        all(findViews(window.decorView).filterIsInstance<RootForTest>().first().semanticsOwner.rootSemanticsNode).first(match)

    /** Types the place as a keyboard does, through the focused field's input connection, then taps "Buscar". */
    private fun MapActivity.search(place: String) {
        val field = node { SemanticsActions.SetText in it.config }
        if (field.config.getOrNull(SemanticsProperties.Focused) != true) field.config[SemanticsActions.RequestFocus].action!!()
        idle()
        val input = (findViews(window.decorView).first { it is RootForTest }).onCreateInputConnection(EditorInfo())!!
        input.setSelection(0, 100)
        input.commitText(place, 1)
        idle()
        node { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Buscar") }.config[SemanticsActions.OnClick].action!!()
    }

    @Test
    fun aPlaceInEuropeMovesTheCameraAndAnythingElseSaysNothingWasFound() {
        val activity = launchMap()
        activity.search("Toledo")
        waitUntil { activity.gMap!!.cameraPosition.target == LatLng(39.8628, -4.0273) }
        assertTrue(activity.gMap!!.markers.any { it.title == "Toledo" && it.position == LatLng(39.8628, -4.0273) })
        assertEquals(16f, activity.gMap!!.cameraPosition.zoom)

        activity.search("Nueva York")
        waitForToast("No se encontró nada válido para \"Nueva York\"")
        assertEquals(LatLng(39.8628, -4.0273), activity.gMap!!.cameraPosition.target)
    }
}
