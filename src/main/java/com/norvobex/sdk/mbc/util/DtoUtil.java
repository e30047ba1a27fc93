/*
 * Maps the SDK's Message and MessageLevel types onto Paho MQTT messages and QoS numbers; every
 * level maps to QoS 1 or 2, never 0.
 */
package com.norvobex.sdk.mbc.util;

import com.norvobex.sdk.mbc.internal.Message;
import com.norvobex.sdk.mbc.internal.MessageLevel;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DtoUtil {

    public static MqttMessage convert2Mqtt(Message message) {
        MqttMessage mqttMessage = new MqttMessage(message.getPayload());
        mqttMessage.setQos(level2int(message.getMessageLevel()));
        // Outgoing messages are never retained, so the broker keeps no copy for subscribers that
        // join later.
        mqttMessage.setRetained(false);
        return mqttMessage;
    }

    public static int level2int(MessageLevel level) {
        switch (level) {
            case AT_LEAST_ONCE:
                return 1;
            case EXACTLY_ONCE:
                return 2;
            // Any level other than EXACTLY_ONCE maps to QoS 1.
            default:
                return 1;
        }
    }

    public static int[] level2Qos(MessageLevel[] levels) {
        // The output keeps the input's length and order, so qos[i] belongs to levels[i]; an empty
        // array gives an empty result.
        int[] qos = new int[levels.length];
        for (int i = 0; i < levels.length; i++) {
            qos[i] = level2int(levels[i]);
        }
        return qos;
    }

}
