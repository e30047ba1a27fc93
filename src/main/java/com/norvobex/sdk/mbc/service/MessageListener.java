/*
 * Adds nothing to Paho's IMqttMessageListener, so implementers supply only its messageArrived
 * callback.
 */
package com.norvobex.sdk.mbc.service;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;

public interface MessageListener extends IMqttMessageListener {

}
