/*
 * Wraps an MQTT message together with the topic it arrived on, keeping its payload bytes and
 * turning its QoS into a MessageLevel.
 */
package com.norvobex.sdk.mbc.internal;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A message arrived from the message bus.
 */
public class Message {

    private String topic;

    private byte[] payload;

    private MessageLevel messageLevel;

    public Message(String topic, MqttMessage mqttMessage) {
        this.topic = topic;
        this.payload = mqttMessage.getPayload();
        // QoS 2 gives EXACTLY_ONCE, and any other QoS, 0 included, gives AT_LEAST_ONCE.
        this.messageLevel = mqttMessage.getQos() == 2 ? MessageLevel.EXACTLY_ONCE : MessageLevel.AT_LEAST_ONCE;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        // Returns the stored array itself, so a caller that changes it changes this message.
        return payload;
    }

    public MessageLevel getMessageLevel() {
        return messageLevel;
    }
}
