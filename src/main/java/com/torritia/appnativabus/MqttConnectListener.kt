/*
 * A Paho connect listener. On success it runs onConnected; on failure it shows a short toast using
 * the service's context and ignores the exception.
 */
package com.torritia.appnativabus

import android.widget.Toast
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

class MqttConnectListener(private val onConnected: () -> Unit, private val service: MapActivity.MqttService) : IMqttActionListener {
    override fun onSuccess(asyncActionToken: IMqttToken?) { onConnected() }
    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) { Toast.makeText(service.context, "Error de conexión MQTT", Toast.LENGTH_SHORT).show() }
}
