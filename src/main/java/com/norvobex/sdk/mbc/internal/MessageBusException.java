/*
 * Checked exception that wraps a Paho MqttException and keeps its reason code for toString.
 * getMessage returns the MQTT message when there is an MQTT cause, otherwise a fixed "Internal
 * Error." text. It replaces a bare "MqttException" message with a localized configuration-error
 * text.
 */
package com.norvobex.sdk.mbc.internal;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Message Bus Exception
 */
public class MessageBusException extends Exception {

    private int reasonCode;
    private Throwable cause;

    public MessageBusException() {
    }

    public MessageBusException(MqttException ex){
        this.reasonCode = ex.getReasonCode();
        this.cause = ex;
    }

    @Override
    public String getMessage() {
        String reason;
        if (cause instanceof MqttException ){
            reason = cause.getMessage();
        }else {
            reason = "Internal Error.";
        }
        if (reason.equalsIgnoreCase("MqttException")){
            reason = "客户端参数配置错误.";
        }
        return reason;
    }

    @Override
    public String toString() {
        return getMessage() + " (" + reasonCode + ")";
    }

}
