/*
 * Implements the message bus service on Paho's non-blocking MqttAsyncClient, waiting on tokens to
 * give callers blocking results and adding connection retries. connect() builds a new client and
 * waits up to 100 seconds for the connect token. connect(bound, period) reuses the existing client
 * and retries single attempts, each of which sleeps period milliseconds when it fails. The send
 * methods publish without waiting for delivery. If publishing fails while the link is down, or the
 * client is found disconnected, they disconnect, reconnect through connect(reconnectionBound,
 * period) and publish once more, and the shutdown flag stops the retry loops between attempts.
 */
package com.norvobex.sdk.mbc.internal.async;

import com.norvobex.sdk.mbc.internal.MessageArrived;
import com.norvobex.sdk.mbc.internal.MessageBusException;
import com.norvobex.sdk.mbc.internal.MessageLevel;
import com.norvobex.sdk.mbc.service.MessageArrivedListener;
import com.norvobex.sdk.mbc.service.MessageBusClientService;
import com.norvobex.sdk.mbc.util.CommonFunction;
import com.norvobex.sdk.mbc.util.DtoUtil;
import com.norvobex.sdk.mbc.util.JsonMessage;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Message bus client api
 */
public class MessageBusAsyncClient implements MessageBusClientService {

    /**
     * Five seconds, in milliseconds. It is the wait limit for subscribe tokens and single connect
     * attempts, and it is doubled for disconnect.
     */
    private static final int COMMAND_TIMEOUT = 5000;
    /**
     * Options to use when making the connection to the broker.
     */
    private MqttConnectOptions conOpt;
    /**
     * IoT message bus URI, in the form of "tcp://address:port"
     */
    private String busUri;

    private String clientID;

    /**
     * Milliseconds slept after each failed connect attempt. Each call to connect(bound, period)
     * replaces it, and the send retry paths reuse the latest value.
     */
    private float period = 5000;

    /**
     * Number of connect attempts per retry round, where a negative value means unlimited. The last
     * value passed to connect(bound, period) is kept for the send retries.
     */
    private int reconnectionBound = 5;

    private MqttAsyncClient mqttClient;

    /**
     * Set by shutdown() and checked before every retry attempt. Nothing clears it, so once it is
     * set, later retry rounds make no attempts and end in the not-connected exception.
     */
    private boolean shutdown;

    /**
     * Message Bus client constructor.
     * <p>
     * Creates a message bus client, identified on the message bus by its clientID.
     * Automatic reconnection is enabled. A URI without a scheme gets "tcp://" prepended.
     *
     * @param busUri   message bus uri
     * @param clientID client id
     */
    public MessageBusAsyncClient(String busUri, String clientID) throws URISyntaxException {
        conOpt = new MqttConnectOptions();
        conOpt.setAutomaticReconnect(true);
        conOpt.setCleanSession(false);
        conOpt.setKeepAliveInterval(60);
        if (!busUri.contains("://")) {
            busUri = "tcp://" + busUri;
        }
        // Built only for validation, so a malformed URI throws URISyntaxException from the
        // constructor.
        new URI(busUri);
        this.busUri = busUri;
        this.clientID = clientID;
    }



    @Override
    public void setClientID(String clientID) {
        // Read only when a new MqttAsyncClient is created, either in connect() or in
        // connect(bound, period) when no client exists yet.
        this.clientID = clientID;
    }


    @Override
    public void setUsername(String username) {
        // A blank or null username throws RuntimeException.
        if (username == null || username.trim().length() <= 0) {
            throw new RuntimeException("无效的用户名");
        }
        conOpt.setUserName(username);
    }

    @Override
    public void setPassword(String password) {
        // A blank or null password is ignored, and any earlier password stays set.
        if (password != null && password.trim().length() > 0) {
            conOpt.setPassword(password.toCharArray());
        }
    }

    @Override
    public String getBusUri() {
        return this.busUri;
    }


    @Override
    public void connect() throws MessageBusException {
        MemoryPersistence dataStore = new MemoryPersistence();
        try {
            // Replaces any existing client with a new one and a fresh in-memory store, and the
            // previous instance is not disconnected here.
            mqttClient = new MqttAsyncClient(busUri, clientID, dataStore);
            IMqttToken mqttToken = mqttClient.connect(conOpt);
            // Blocks up to 100 seconds for the connect outcome, far longer than the five-second
            // COMMAND_TIMEOUT used elsewhere.
            mqttToken.waitForCompletion(100000);
            // A completed token that carries an exception is turned into MessageBusException, as
            // is any MqttException thrown while creating, connecting or waiting.
            if (mqttToken.isComplete() && mqttToken.getException() != null) {
                throw new MessageBusException(mqttToken.getException());
            }
        } catch (MqttException e) {
            throw new MessageBusException(e);
        }
    }

    @Override
    public void send(String topic, JsonMessage message) throws MessageBusException {
        send(topic, MessageLevel.AT_LEAST_ONCE, message);
    }

    @Override
    public void send(String topic, String jsonStr) throws MessageBusException {
        send(topic, MessageLevel.AT_LEAST_ONCE, jsonStr);
    }

    @Override
    public void send(String topic, MessageLevel level, JsonMessage message) throws MessageBusException {
        // The payload is the JSON text in the platform default charset.
        MqttMessage mqttMessage = new MqttMessage(message.getJsonStr().getBytes());
        mqttMessage.setQos(DtoUtil.level2int(level));
        mqttMessage.setRetained(false);
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                // Asynchronous publish with no user context and no callback, so it returns once
                // the message is handed to the client and later delivery failures are not reported
                // here.
                mqttClient.publish(topic, mqttMessage, null, null);
            } catch (Exception e) {
                // A failure with the link down leads to one reconnect round and a single
                // republish. A failure while still connected is rethrown, with a non-MQTT
                // exception wrapped in a new MqttException.
                if (!mqttClient.isConnected()){
                    this.disconnect();
                    try {
                        // Uses the stored bound and period, and throws RuntimeException if every
                        // attempt fails. If the wait is interrupted, the trace is printed and the
                        // republish below runs only when the client is connected after all.
                        connect(reconnectionBound,period);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (mqttClient.isConnected()){
                        try {
                            mqttClient.publish(topic, mqttMessage, null, null);
                        } catch (MqttException e1) {
                            throw new MessageBusException(e1);
                        }
                    }
                } else {
                    throw new MessageBusException(e instanceof MqttException ? (MqttException) e : new MqttException(e));
                }
            }
        } else if (mqttClient != null) {
            try {
                // disconnect only acts on a client that reports connected, so here it does nothing
                // unless the state changed after the check above.
                this.disconnect();
                connect(reconnectionBound,period);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.publish(topic, mqttMessage, null, null);
                } catch (MqttException e) {
                    throw new MessageBusException(e);
                }
            }
        }
    }

    @Override
    public void send(String topic, MessageLevel level, String jsonStr) throws MessageBusException {
        // After the JSON text is validated, the same publish, reconnect and republish flow as the
        // JsonMessage overload follows.
        if (!CommonFunction.validateJsonStr(jsonStr)) {
            throw new RuntimeException("不合法的 json 字符串！");
        }
        MqttMessage mqttMessage = new MqttMessage(jsonStr.getBytes());
        mqttMessage.setQos(DtoUtil.level2int(level));
        mqttMessage.setRetained(false);
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.publish(topic, mqttMessage, null, null);
            } catch (Exception e) {
                if (!mqttClient.isConnected()){
                    this.disconnect();
                    try {
                        connect(reconnectionBound,period);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (mqttClient.isConnected()){
                        try {
                            mqttClient.publish(topic, mqttMessage, null, null);
                        } catch (MqttException e1) {
                            throw new MessageBusException(e1);
                        }
                    }
                } else {
                    throw new MessageBusException(e instanceof MqttException ? (MqttException) e : new MqttException(e));
                }
            }
        } else if (mqttClient != null) {
            try {
                this.disconnect();
                connect(reconnectionBound,period);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.publish(topic, mqttMessage, null, null);
                } catch (MqttException e) {
                    throw new MessageBusException(e);
                }
            }
        }
    }


    @Override
    public void subscribe(String topic, MessageArrivedListener listener) throws MessageBusException {
        // Single-topic form: wraps its arguments into one-element arrays with the default level.
        subscribe(new String[]{topic}, new MessageLevel[]{MessageLevel.AT_LEAST_ONCE}, new MessageArrivedListener[]{listener});
    }

    @Override
    public void subscribe(String topic, MessageLevel level, MessageArrivedListener listener) throws MessageBusException {
        subscribe(new String[]{topic}, new MessageLevel[]{level}, new MessageArrivedListener[]{listener});
    }

    @Override
    public void subscribe(String[] topics,MessageArrivedListener[] listeners) throws MessageBusException {
        // One AT_LEAST_ONCE entry per topic, so the levels array always matches the topics array
        // in length.
        MessageLevel[] levels = new MessageLevel[topics.length];
        for (int i = 0; i < topics.length; i++) {
            levels[i] = MessageLevel.AT_LEAST_ONCE;
        }
        subscribe(topics, levels, listeners);
    }

    @Override
    public void subscribe(String[] topics, MessageLevel[] levels, MessageArrivedListener[] listeners) throws MessageBusException {
        // Topics and listeners must pair up one-to-one by index, and a mismatch throws
        // RuntimeException before the broker is contacted.
        if (topics.length != listeners.length) {
            throw new RuntimeException("订阅主题数与消息监听器数目不一致");
        }
        MessageArrived[] messageArrivedListeners = new MessageArrived[listeners.length];
        for (int i = 0; i < listeners.length; i++) {
            messageArrivedListeners[i] = new MessageArrived(listeners[i]);
        }
        IMqttToken mqttToken = null;
        try {
            // Registers one adapter per listener with the async client and blocks up to five
            // seconds for the broker's acknowledgement.
            mqttToken = mqttClient.subscribe(topics, DtoUtil.level2Qos(levels), messageArrivedListeners);
            mqttToken.waitForCompletion(COMMAND_TIMEOUT);
        } catch (MqttException e) {
            throw new MessageBusException(e);
        }
        // A subscribe that finished with a recorded failure is reported here. mqttToken is
        // non-null at this point because any exception from subscribe has already left the method.
        if (mqttToken.isComplete() && mqttToken.getException() != null) {
            throw new MessageBusException(mqttToken.getException());
        }
    }

    @Override
    public void unsubscribe(String[] topicFilters) throws MessageBusException {
        try {
            // Unlike subscribe, the unsubscribe token is not waited on, so this returns before the
            // broker confirms.
            mqttClient.unsubscribe(topicFilters);
        } catch (MqttException e) {
            throw new MessageBusException(e);
        }
    }


    /**
     * Connects with retries; a negative reconnectionBound retries until connected or shut down.
     * The client made by an earlier connect is reused, so its listeners stay subscribed.
     */
    public void connect(int reconnectionBound,float period) throws InterruptedException, MessageBusException {
        // Stores the arguments for the send retry paths. Example: connect(3, 2000) makes at most
        // three attempts, and each can take up to the 5 s wait plus the 2 s sleep, about 21 s
        // before giving up.
        this.reconnectionBound = reconnectionBound;
        this.period = period;
        try{
            // A client is created only when none exists. Otherwise the same MqttAsyncClient with
            // its original busUri and clientID is reused, so a later setClientID has no effect
            // here.
            if (mqttClient == null) {
                MemoryPersistence dataStore = new MemoryPersistence();
                mqttClient = new MqttAsyncClient(this.busUri,this.clientID,dataStore);
            }
        }catch(MqttException e){
            throw new MessageBusException(e);
        }

        // Bounded mode: a bound of 0 makes no attempt and goes straight to the connected check
        // below.
        if(reconnectionBound>=0){
            for(int i=0;i<reconnectionBound && !shutdown;i++){
                boolean success = doConnectToServer(period,i);
                if (success) {
                    break;
                }
            }
        }else{
            // Unbounded mode runs until one attempt succeeds or shutdown() sets the flag.
            int i=0;
            while(!shutdown){
                boolean success = doConnectToServer(period,i);
                if (success) {
                    break;
                }
                i++;
            }
        }

        // Failure after all attempts, or because shutdown was set, is raised as an unchecked
        // RuntimeException naming the URI, not as MessageBusException.
        if(!mqttClient.isConnected()){
            throw new RuntimeException("Unable to connect to server: " + this.busUri);
        }
    }

    /**
     * Follows the same publish, reconnect and republish flow as the send methods, but with a
     * caller-chosen QoS and retain flag, and it passes InterruptedException to the caller instead
     * of printing it.
     */
    private void publish(String topicName, int qos, byte[] payload, boolean retain) throws MessageBusException, InterruptedException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retain);
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.publish(topicName, message, null, null);
            } catch (Exception e) {
                if (!mqttClient.isConnected()){
                    this.disconnect();
                    connect(reconnectionBound,period);
                    if (mqttClient.isConnected()){
                        try {
                            mqttClient.publish(topicName, message, null, null);
                        } catch (MqttException e1) {
                            throw new MessageBusException(e1);
                        }
                    }
                } else {
                    throw new MessageBusException(e instanceof MqttException ? (MqttException) e : new MqttException(e));
                }
            }
        } else if (mqttClient != null) {
            this.disconnect();
            connect(reconnectionBound,period);
            if (mqttClient.isConnected()) {
                try {
                    mqttClient.publish(topicName, message, null, null);
                } catch (MqttException e) {
                    throw new MessageBusException(e);
                }
            }
        }
    }

    /**
     * Subscribes with raw QoS numbers and no per-topic listener. Filter and QoS counts must match,
     * and a failed token is rethrown as the MqttException itself rather than wrapped.
     */
    private void subscribe(String[] topicFilters, int[] qos) throws MqttException {
        if (topicFilters.length != qos.length) {
            throw new RuntimeException("订阅主题数与消息可靠性级别数目不一致");
        }

        IMqttToken mqttToken = mqttClient.subscribe(topicFilters, qos);
        mqttToken.waitForCompletion(COMMAND_TIMEOUT);
        if (mqttToken.isComplete() && mqttToken.getException() != null) {
            throw mqttToken.getException();
        }
    }

    @Override
    public void disconnect() throws MessageBusException {
        try {
            // Disconnect is requested only while connected, and the wait allows ten seconds, twice
            // COMMAND_TIMEOUT, for the exchange to finish. A client must already exist.
            if (mqttClient.isConnected()){
                IMqttToken mqttToken = mqttClient.disconnect();
                mqttToken.waitForCompletion(COMMAND_TIMEOUT*2);
            }
        } catch (MqttException e) {
            throw new MessageBusException(e);
        }

    }



    @Override
    public boolean isConnected() {
        // Requires a client to have been created by one of the connect methods.
        return mqttClient.isConnected();
    }


    @Override
    public void shutdown(){
        // Only sets the flag, so an attempt already in progress finishes and the retry loops stop
        // before the next one.
        this.shutdown = true;
    }


    /**
     * Single connection attempt; sleeps for the given period before returning false.
     */
    private boolean doConnectToServer(float period,int i) throws InterruptedException {

        IMqttToken mqttToken = null;
        try{
            // Reuses the same client and conOpt, and each attempt waits at most five seconds for
            // its token.
            mqttToken = mqttClient.connect(conOpt);
            mqttToken.waitForCompletion(COMMAND_TIMEOUT);

        }catch(MqttException e){
            // Any MqttException from connect or the wait counts as a failure after sleeping. The
            // float is truncated, so a period of 1500.7 sleeps 1500 ms.
            Thread.sleep((long)period);
            return false;
        }

        // Success needs a completed token with no exception and a client that reports connected.
        // Anything else also sleeps before returning false, so every failed attempt adds period
        // milliseconds of delay, including the last one.
        if(mqttToken.isComplete() && mqttToken.getException() == null && mqttClient.isConnected()){
            return true;
        }else{
            Thread.sleep((long)period);
            return false;
        }
    }

}
