package com.torritia.appnativabus

import android.location.Location
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MapTest : AppTest() {
    @Test
    fun markersOfTheServerAreDrawnWithTheirTypes() {
        val activity = launchMap()
        waitUntil { activity.gMap?.markers?.any { it.title == "Centro ZBE (Restricciones)" } == true }
        val titles = activity.gMap!!.markers.map { it.title }
        println(titles)
        assertTrue(titles.contains("Parking Méndez Álvaro (Parking)"))
    }

    @Test
    fun coneAlertOfCu12BecomesAYellowMarker() {
        val activity = launchMap()
        val publisher = org.eclipse.paho.client.mqttv3.MqttClient("tcp://127.0.0.1:1883", "test-pub", org.eclipse.paho.client.mqttv3.persist.MemoryPersistence())
        publisher.connect()
        waitUntil(15000) {
            publisher.publish("cu12/cono", """{"lat":40.41,"lng":-3.70,"descripcion":"Cono A-6"}""".toByteArray(), 1, false)
            Thread.sleep(200)
            activity.gMap!!.markers.any { it.title == "CU12: Cono A-6" }
        }
        publisher.disconnect()
    }
}
