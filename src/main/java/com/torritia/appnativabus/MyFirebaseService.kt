/*
 * Turns each incoming push message into a system notification. The title and body come from the
 * notification payload, then fall back to data entries, and then to fixed texts. A non-empty
 * "link" entry in data makes a tap on the notification open that URL. On Android 8.0 and later the
 * channel is registered before posting, since notifications there are only shown through a
 * channel.
 */
package com.torritia.appnativabus

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Servicio que recibe los mensajes push de FCM y muestra una notificación.
 */
class MyFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Logs only that a token arrived; the token value itself is not written to the log.
        Log.i(TAG, "Nuevo token FCM recibido")
    }

    @SuppressLint("MissingPermission")
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val notif = message.notification
        val data = message.data

        Log.i(TAG, "onMessageReceived: notification=$notif, data=$data")

        // Prioridad: title/body del notification; si vienen en data, éstos sirven de fallback.
        val title = notif?.title ?: message.data["title"] ?: "Aviso"
        val body  = notif?.body  ?: message.data["body"]  ?: "Tienes una nueva notificación"

        // Si viene un link en data, lo abrimos al tocar la notificación
        val link = message.data["link"]

        // Creating a channel with an id that already exists does not add a second one, so
        // repeating this on every message still leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Canal para avisos push de Firebase"
            }
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
        }

        // With no link, or an empty one, no content intent is set; tapping then only dismisses the
        // notification, because of setAutoCancel.
        val pendingIntent = link?.takeIf { it.isNotEmpty() }?.let { url ->
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Android 12 and later require a mutability flag, here FLAG_IMMUTABLE. FLAG_ONE_SHOT
            // lets this intent be sent only once.
            PendingIntent.getActivity(
                this, 0, i,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.mipmap.ic_launcher)  // Ícono visible en la barra
            setContentTitle(title)
            setContentText(body)
            setAutoCancel(true)
            pendingIntent?.let { setContentIntent(it) }
        }

        // The id is the current time cut down to an Int, so messages that arrive in different
        // milliseconds get separate notifications instead of replacing one another.
        NotificationManagerCompat.from(this)
            .notify(System.currentTimeMillis().toInt(), builder.build())
    }

    companion object {
        private const val TAG = "MyFirebaseService"
        private const val CHANNEL_ID = "avisos_fcm"
        private const val CHANNEL_NAME = "Avisos desde FCM"
    }
}
