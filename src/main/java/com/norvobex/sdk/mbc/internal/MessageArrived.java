/*
 * Wraps each MQTT delivery into a Message built from the topic and the raw MqttMessage, and passes
 * it to the MessageArrivedListener given at construction. Both bus clients create one of these
 * adapters per subscribed listener.
 */
package com.norvobex.sdk.mbc.internal;

import com.norvobex.sdk.mbc.service.MessageArrivedListener;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Adapts a MessageArrivedListener to the MQTT message listener interface.
 */
public class MessageArrived implements IMqttMessageListener {

    /**
     * Public and not final, so the listener that receives later deliveries can be swapped after
     * the adapter has been registered with the MQTT client.
     */
    public MessageArrivedListener listener;

    public MessageArrived(MessageArrivedListener listener) {
        this.listener = listener;
    }


    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        // An exception thrown by the listener is not caught here and passes back to the MQTT
        // client that invoked this method.
        Message message = new Message(topic,mqttMessage);
        listener.onMessageArrived(message);
    }
}
