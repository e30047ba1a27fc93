package com.norvobex.sdk.mbc.util;

import com.norvobex.sdk.mbc.internal.MessageBusException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Publishes content to TEST/<module>/ack and waits for an "OK" reply on that same topic, for up to
 * timeToWait seconds.
 */
public class DataValidator {

    private final String TEST_TOPIC_PREFIX = "TEST/";
    private final String TEST_TOPIC_SUFFIX = "/ack";
    private FutureTask<String> future;
    private boolean isFinished = false;
    private MqttClient client;
    private String module;
    private int timeToWait;
    private String result;

    /**
     * This constructor is Creates a DataValidator object that can use
     * to confirm that the content is correct.
     * The default timeout is 10 seconds
     * @param url the Uri of message-bus server
     * @param module the module name of project
     */
    public DataValidator(String url, String module) throws MessageBusException, URISyntaxException {
        this(url, module, 10);
    }

    /**
     * This constructor is Creates a DataValidator object that can use
     * to confirm that the content is correct.
     * @param url the Uri of message-bus server
     * @param module the module name of project
     * @param timeToWait int, The timeToWait in seconds to wait for a verification response.
     */
    public DataValidator(String url, String module, int timeToWait) throws MessageBusException, URISyntaxException {
        this.module = module;
        this.timeToWait = timeToWait;

        // init mqtt client to confirm that the content is correct.
        if (!url.contains("://")) {
            url = "tcp://"+ url;
        }
        // Built only to throw URISyntaxException on a malformed address before any connection is
        // tried.
        new URI(url);
        try {
            client = new MqttClient(url, "validator_" + UUID.randomUUID().toString());

            client.connect();
            // The client also receives its own published content here at QoS 2. Only a payload
            // equal to "OK", ignoring case, completes validation.
            client.subscribe(TEST_TOPIC_PREFIX + module + TEST_TOPIC_SUFFIX, 2, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                    String payload = new String(mqttMessage.getPayload());
                    if (payload.equalsIgnoreCase("OK")) {
                        isFinished = true;
                        result = payload;
                        client.disconnect();
                    }
                }
            });
        } catch (MqttException e) {
            // Release the connection before wrapping the cause.
            if (client != null && client.isConnected()) {
                try {
                    client.disconnect();
                } catch (MqttException e1) {
                }
            }
            throw new MessageBusException(e);
        }

    }

    /**
     * Returns at once; the publish and the wait run on a background thread. Call getResult
     * afterwards.
     */
    public void validate(String content) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        future = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws InterruptedException, MessageBusException {
                try {
                    client.publish(TEST_TOPIC_PREFIX + module + TEST_TOPIC_SUFFIX, content.getBytes(), 1, false);
                } catch (MqttException e) {
                    throw new MessageBusException(e);
                }
                while(!isFinished) Thread.sleep(1000);
                return result;
            }
        });
        executor.execute(future);
        // Lets the submitted task finish, then the executor's thread ends.
        executor.shutdown();
    }

    /**
     * Call after validate. Returns the "OK" payload, or "Timeout..." after timeToWait seconds. A
     * failed publish surfaces as ExecutionException.
     */
    public String getResult() throws InterruptedException, ExecutionException {
        if (isFinished) return result;
        try {
            return future.get(timeToWait, TimeUnit.SECONDS);
        } catch (TimeoutException e){
            // Setting the flag also stops the polling loop in the task.
            isFinished = true;
            try {
                client.disconnect();
            } catch (MqttException e1) {
            }
            return "Timeout...";
        }
    }
}
