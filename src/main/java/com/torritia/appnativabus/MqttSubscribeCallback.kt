/*
 * A Paho callback that passes each non-null message's text to onMessage and ignores the topic.
 * Lost connections and delivery events do nothing.
 */
package com.torritia.appnativabus

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttMessage

class MqttSubscribeCallback(private val onMessage: (String) -> Unit) : MqttCallback {
    override fun messageArrived(topic: String?, message: MqttMessage?) { message?.toString()?.let { onMessage(it) } }
    override fun connectionLost(cause: Throwable?) {}
    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
}
