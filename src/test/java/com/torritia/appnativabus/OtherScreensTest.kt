/*
 * Checks the two information screens and the push-message service. The screen tests launch each
 * activity, look for its texts through Compose, and confirm that the back control finishes it or
 * that the request button opens a browser intent. The push test calls
 * MyFirebaseService.onMessageReceived directly with RemoteMessage bundles and reads each posted
 * notification back from NotificationManager's shadow.
 */
package com.torritia.appnativabus

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The driving rules and tachograph renewal screens, and push notifications. */
@RunWith(AndroidJUnit4::class)
class OtherScreensTest : AppTest() {
    @Test
    fun driverRulesShowTheirSixSectionsAndBackCloses() {
        val activity = launch(DriverCalendarActivity::class.java)
        listOf(
            "1. Reglamento (UE) 165/2014 y actualización 2023", "2. Tiempos de Conducción", "3. Pausas de conducción",
            "4. Descansos", "5. Tarjeta de Conductor", "6. Sanciones (vigor 2025)"
        ).forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Volver").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun renewalFormOpensAndBackCloses() {
        val activity = launch(TacografoRenovacionActivity::class.java)
        compose.onNodeWithText("Solicitar Renovación").performClick()
        val intent = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW to "https://empresa.example/renovacion_tacografo.php", intent.action to intent.dataString)
        compose.onNodeWithText("Volver").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pushMessagesBecomeNotificationsOnTheirChannel() {
        val service = Robolectric.setupService(MyFirebaseService::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Clears earlier notifications first so that single() sees only the one this message
        // posted; it fails if none or several were posted.
        fun push(vararg pairs: Pair<String, String>): Notification {
            notifications.cancelAll()
            service.onMessageReceived(RemoteMessage(Bundle().apply { pairs.forEach { (k, v) -> putString(k, v) } }))
            return shadowOf(notifications).allNotifications.single()
        }
        fun Notification.texts() = extras.getString(Notification.EXTRA_TITLE) to extras.getString(Notification.EXTRA_TEXT)

        // When both kinds of key are present, the notification-payload title and body win over the
        // data key title; the link becomes the content intent's data, and the notification is
        // posted on the avisos_fcm channel.
        val fromNotification = push("gcm.n.e" to "1", "gcm.n.title" to "Corte en la M-30", "gcm.n.body" to "Use la M-40", "title" to "otro", "link" to "https://portal.example/avisos")
        assertEquals("Corte en la M-30" to "Use la M-40", fromNotification.texts())
        assertEquals("avisos_fcm", fromNotification.channelId)
        assertEquals("https://portal.example/avisos", shadowOf(fromNotification.contentIntent).savedIntent.dataString)

        // With data keys only, their title and body are used, and without a link no content intent
        // is set.
        val fromData = push("title" to "Huelga", "body" to "Servicios mínimos")
        assertEquals("Huelga" to "Servicios mínimos", fromData.texts())
        assertNull(fromData.contentIntent)

        // An empty message falls back to a fixed title and text.
        assertEquals("Aviso" to "Tienes una nueva notificación", push().texts())
    }
}
