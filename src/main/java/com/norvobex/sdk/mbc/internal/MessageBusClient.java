/*
 * Implements the message bus service as a blocking MQTT client on top of Paho's MqttClient. The
 * constructor only prepares connect options and a checked URI, and no network activity happens
 * until connect() creates the MqttClient with in-memory persistence. Client id, username and
 * password must therefore be set before connect() to take effect. send, subscribe, unsubscribe and
 * isConnected all work through the client made by connect(). Overloads that take no level default
 * to AT_LEAST_ONCE, and the single-topic forms delegate to the array form.
 */
package com.norvobex.sdk.mbc.internal;

import com.norvobex.sdk.mbc.service.MessageArrivedListener;
import com.norvobex.sdk.mbc.service.MessageBusClientService;
import com.norvobex.sdk.mbc.util.CommonFunction;
import com.norvobex.sdk.mbc.util.DtoUtil;
import com.norvobex.sdk.mbc.util.JsonMessage;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Message bus client api
 */
public class MessageBusClient implements MessageBusClientService {

    /**
     * Five seconds, in milliseconds, applied through setTimeToWait as the wait limit for each
     * blocking operation on the client.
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

    /**
     * client id
     */
    private String clientID;

    private MessageArrived messageArrived;


    private MqttClient mqttClient;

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
    public MessageBusClient(String busUri, String clientID) throws URISyntaxException {
        conOpt = new MqttConnectOptions();
        // Automatic reconnect lets Paho restore a dropped link by itself. Clean session set to
        // false asks the broker to keep this client id's subscriptions and queued QoS 1/2 messages
        // across reconnects.
        conOpt.setAutomaticReconnect(true);
        conOpt.setCleanSession(false);
        conOpt.setKeepAliveInterval(60);
        if (!busUri.contains("://")) {
            busUri = "tcp://" + busUri;
        }
        // The URI is built only to check its syntax, so a malformed string makes the constructor
        // throw URISyntaxException before any field is assigned.
        new URI(busUri);
        this.busUri = busUri;
        this.clientID = clientID;
    }



    @Override
    public void setClientID(String clientID) {
        // Takes effect only at the next connect(), because the id is read when the MqttClient is
        // created.
        this.clientID = clientID;
    }



    @Override
    public void setUsername(String username) {
        // A null, empty or whitespace-only name is rejected with an unchecked RuntimeException and
        // never reaches the options.
        if (username == null || username.trim().length() <= 0) {
            throw new RuntimeException("无效的用户名");
        }
        conOpt.setUserName(username);
    }

    @Override
    public void setPassword(String password) {
        // Unlike setUsername, a null or blank password is silently ignored, so any password set
        // earlier stays in the options.
        if (password != null && password.trim().length() > 0) {
            conOpt.setPassword(password.toCharArray());
        }
    }

    @Override
    public String getBusUri() {
        return busUri;
    }


    @Override
    public void connect() throws MessageBusException {
        // Each call builds a new MqttClient with its own in-memory store and replaces the field,
        // and the previous client object is not disconnected or closed here.
        MemoryPersistence dataStore = new MemoryPersistence();
        try {
            mqttClient = new MqttClient(busUri, clientID, dataStore);

            // Limits every later blocking call on this client, including the connect below, to
            // five seconds.
            mqttClient.setTimeToWait(COMMAND_TIMEOUT);
            mqttClient.connect(conOpt);
        } catch (MqttException e) {
            throw new MessageBusException(e);
        }

    }

    @Override
    public void unsubscribe(String[] topicFilters) throws MessageBusException {
        try {
            // Requires connect() to have run first. A Paho failure is rewrapped as
            // MessageBusException and keeps its reason code.
            mqttClient.unsubscribe(topicFilters);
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
        // The payload is the JSON text encoded with the platform default charset, and unlike the
        // String overload the text is not validated.
        MqttMessage msg = new MqttMessage(message.getJsonStr().getBytes());
        msg.setQos(DtoUtil.level2int(level));
        msg.setRetained(false);
        // Publishing is attempted only while connected. Otherwise the call fails at once with the
        // client-not-connected reason code instead of queuing the message.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.publish(topic, msg);
            } catch (MqttException e) {
                throw new MessageBusException(e);
            }
        } else {
            throw new MessageBusException(new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
        }
    }


    @Override
    public void send(String topic, MessageLevel level, String jsonStr) throws MessageBusException {
        // The text is checked first, and rejected text throws an unchecked RuntimeException rather
        // than MessageBusException.
        if (!CommonFunction.validateJsonStr(jsonStr)) {
            throw new RuntimeException("不合法的 json 字符串！");
        }
        MqttMessage msg = new MqttMessage(jsonStr.getBytes());
        msg.setQos(DtoUtil.level2int(level));
        msg.setRetained(false);
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                mqttClient.publish(topic, msg);
            } catch (MqttException e) {
                throw new MessageBusException(e);
            }
        } else {
            throw new MessageBusException(new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED));
        }
    }


    @Override
    public void subscribe(String topic, MessageArrivedListener listener) throws MessageBusException {
        // Wraps the single topic and listener into one-element arrays so that all subscribe forms
        // share one implementation.
        subscribe(new String[]{topic}, new MessageLevel[]{MessageLevel.AT_LEAST_ONCE}, new MessageArrivedListener[]{listener});
    }

    @Override
    public void subscribe(String topic, MessageLevel level, MessageArrivedListener listener) throws MessageBusException {
        subscribe(new String[]{topic}, new MessageLevel[]{level}, new MessageArrivedListener[]{listener});
    }

    @Override
    public void subscribe(String[] topics,MessageArrivedListener[] listeners) throws MessageBusException {
        // Builds one default level per topic; for example, three topics give three AT_LEAST_ONCE
        // entries.
        MessageLevel[] levels = new MessageLevel[topics.length];
        for (int i = 0; i < topics.length; i++) {
            levels[i] = MessageLevel.AT_LEAST_ONCE;
        }
        subscribe(topics, levels, listeners);
    }

    @Override
    public void subscribe(String[] topics, MessageLevel[] levels, MessageArrivedListener[] listeners) throws MessageBusException {
        // Topics and listeners pair up by index, so a count mismatch throws RuntimeException
        // before anything is sent to the broker.
        if (topics.length != listeners.length) {
            throw new RuntimeException("订阅主题数与消息监听器数目不一致");
        }
        // Each listener gets its own adapter, so a delivery on topics[i] reaches listeners[i].
        MessageArrived[] messageArrivedListeners = new MessageArrived[listeners.length];
        for (int i = 0; i < listeners.length; i++) {
            messageArrivedListeners[i] = new MessageArrived(listeners[i]);
        }
        try {
            mqttClient.subscribe(topics, DtoUtil.level2Qos(levels), messageArrivedListeners);
        } catch (MqttException e) {
            throw new MessageBusException(e);
        }
    }

    @Override
    public synchronized void disconnect() throws MessageBusException {
        if (mqttClient != null && mqttClient.isConnected()){
            try {
                mqttClient.disconnect();
            } catch (MqttException e) {
                throw new MessageBusException(e);
            }
        }
    }



    @Override
    public boolean isConnected() {
        // Requires connect() to have created the client first.
        return mqttClient.isConnected();
    }


    @Override
    public void shutdown(){
        shutdown = true;
    }


    /**
     * Single connection attempt; failures are ignored and reported only through the return value.
     */
    private boolean doConnectToServer(int i) throws InterruptedException {

        try{

            mqttClient.connect(conOpt);

        }catch(MqttSecurityException e){
        }catch(MqttException e){
        }
        return mqttClient.isConnected();
    }
}
