package com.norvobex.sdk.mbc.service;

import com.norvobex.sdk.mbc.internal.Message;

/**
 * All subscribed send the message arrived listener
 */
public interface MessageArrivedListener {

    /**
     * Receives each message delivered for a topic subscribed with this listener.
     */
    void onMessageArrived(Message message);

}
