package com.norvobex.sdk.mbc.internal;

/**
 * Message send level
 *  AT_LEAST_ONCE: at least once. Guaranteed arrival, maybe the message will repeat.
 *  EXACTLY_ONCE: exactly once. Guaranteed arrival, not repeating message.
 */
public enum MessageLevel {
    /**
     * DtoUtil maps each level to an MQTT QoS value. There is no at-most-once level.
     */
    AT_LEAST_ONCE,
    EXACTLY_ONCE
}
