package com.norvobex.sdk.mbc.service;

import com.norvobex.sdk.mbc.internal.MessageBusException;
import com.norvobex.sdk.mbc.internal.MessageLevel;
import com.norvobex.sdk.mbc.util.JsonMessage;

/**
 * SDK interface of the MessageBus
 */
public interface MessageBusClientService {

    /**
     * Set ClientID
     * @param clientID service ClientID
     **/
    void setClientID(String clientID);

    /**
     * Set username.
     *
     * @param username username
     */
    void setUsername(String username);

    /**
     * Set Password.
     *
     * @param password password
     */
    void setPassword(String password);

    /**
     * Return bus server address
     *
     * @return bus server address
     */
    String getBusUri();

    /**
     * connect message bus service, use like mqtt api.
     */
    void connect() throws MessageBusException;

    /**
     * send message to bus server
     *
     * @param topic the topic want to send message
     * @param message the message will send
     */
    void send(String topic, JsonMessage message) throws MessageBusException;

    /**
     * send message to bus server with String type
     *
     * @param topic the topic want to send message
     * @param message message content
     */
    void send(String topic, String message) throws MessageBusException;

    /**
     * send message to bus server
     *
     * @param topic the topic want to send message
     * @param level the level of the message
     * @param message the message will send
     */
    void send(String topic, MessageLevel level, JsonMessage message) throws MessageBusException;

    /**
     * send message to bus server with String type
     *
     * @param topic the topic want to send message
     * @param level the level of the message
     * @param message message content
     */
    void send(String topic, MessageLevel level, String message) throws MessageBusException;

    /**
     * subscribe the topic from bus server
     *
     * @param topic the topic want to subscribe
     * @param listener the topic callback interface
     */
    void subscribe(String topic, MessageArrivedListener listener) throws MessageBusException;

    /**
     * subscribe the topic from bus server
     *
     * @param topic the topic want to subscribe
     * @param level the level of the message
     * @param listener the topic callback interface
     */
    void subscribe(String topic, MessageLevel level, MessageArrivedListener listener) throws MessageBusException;

    /**
     * subscribe the group of topic from bus server
     *
     * @param topics the group of topic want to subscribe
     * @param listeners the group of topic callback interface
     */
    void subscribe(String[] topics, MessageArrivedListener[] listeners) throws MessageBusException;

    /**
     * subscribe the group of topic from bus server
     *
     * @param topics the group of topic want to subscribe
     * @param levels the group of level of the message
     * @param listeners the group of topic callback interface
     */
    void subscribe(String[] topics, MessageLevel[] levels, MessageArrivedListener[] listeners) throws MessageBusException;

    /**
     * unsubscribe the group of topic from bus server
     *
     * @param topics the group of topic want to unsubscribe
     */
    void unsubscribe(String[] topics) throws MessageBusException;

    /**
     * disconnect the bus server
     *
     */
    void disconnect() throws MessageBusException;

    /**
     * return the connected status
     *
     */
    boolean isConnected();

    /**
     * Shutdown the client.
     *
     */
    void shutdown();

}
