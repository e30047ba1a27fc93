/*
 * Runs every test once for MessageBusClient and once for MessageBusAsyncClient through JUnit's
 * Parameterized runner. The tests cover sending and receiving at both levels, unsubscribing,
 * logging in against the broker's single account, and rejecting bad input before any connection.
 * Each client is built by reflection from the class being run.
 */
package com.norvobex.sdk.mbc;

import com.alibaba.fastjson.JSONObject;
import com.norvobex.sdk.mbc.internal.Message;
import com.norvobex.sdk.mbc.internal.MessageBusClient;
import com.norvobex.sdk.mbc.internal.MessageBusException;
import com.norvobex.sdk.mbc.internal.MessageLevel;
import com.norvobex.sdk.mbc.internal.async.MessageBusAsyncClient;
import com.norvobex.sdk.mbc.service.MessageArrivedListener;
import com.norvobex.sdk.mbc.service.MessageBusClientService;
import com.norvobex.sdk.mbc.util.DtoUtil;
import com.norvobex.sdk.mbc.util.JsonMessage;
import com.norvobex.sdk.mbc.util.JsonMessageBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs each test once with each client.
 */
@RunWith(Parameterized.class)
public class MessageBusClientServiceTest {

    /**
     * "{0}" labels each run with its client class.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Object[] clientTypes() {
        return new Object[]{MessageBusClient.class, MessageBusAsyncClient.class};
    }

    /**
     * The runner puts the current element of clientTypes into this field before each test.
     */
    @Parameterized.Parameter
    public Class<? extends MessageBusClientService> clientType;

    /**
     * Every client class needs a public (String, String) constructor of bus URI and client ID;
     * otherwise reflection throws and the test fails.
     */
    private MessageBusClientService newClient(String busUri, String clientID) throws Exception {
        return clientType.getConstructor(String.class, String.class).newInstance(busUri, clientID);
    }

    @Test
    public void sendsAndReceivesAtEachLevel() throws Exception {
        // Adding the class name keeps the two runs from using the same client ID on the shared
        // broker.
        MessageBusClientService client = newClient(TestBroker.uri(), "send-" + clientType.getSimpleName());
        client.connect();
        BlockingQueue<Message> arrivals = new LinkedBlockingQueue<>();
        MessageArrivedListener listener = arrivals::add;
        client.subscribe(new String[]{"arm/state", "arm/command"},
                new MessageLevel[]{MessageLevel.AT_LEAST_ONCE, MessageLevel.EXACTLY_ONCE},
                new MessageArrivedListener[]{listener, listener});

        JsonMessage state = new JsonMessageBuilder().setProjectName("arm").setEvent("moved")
                .setTimestamp(42L).setProperties(Collections.singletonMap("x", 3)).createJsonMessage();
        client.send("arm/state", state);
        client.send("arm/command", MessageLevel.EXACTLY_ONCE, "{\"grip\":true}");
        Map<String, Message> byTopic = new HashMap<>();
        // Arrivals are keyed by topic because their order across topics is not fixed. A poll that
        // times out returns null, and getTopic then fails the test.
        for (int i = 0; i < 2; i++) {
            Message message = arrivals.poll(5, TimeUnit.SECONDS);
            byTopic.put(message.getTopic(), message);
        }

        Message stateArrival = byTopic.get("arm/state");
        assertEquals(MessageLevel.AT_LEAST_ONCE, stateArrival.getMessageLevel());
        JSONObject json = JSONObject.parseObject(new String(stateArrival.getPayload()));
        // The builder's project name is expected under the key "project_token", not "projectName".
        assertEquals("arm", json.getString("project_token"));
        assertEquals("moved", json.getString("event"));
        assertEquals(42L, json.getLongValue("timestamp"));
        assertEquals(3, json.getJSONObject("properties").getIntValue("x"));

        Message commandArrival = byTopic.get("arm/command");
        assertEquals(MessageLevel.EXACTLY_ONCE, commandArrival.getMessageLevel());
        // Converting back is expected to turn EXACTLY_ONCE into QoS 2, undoing the mapping in
        // Message.
        MqttMessage forwarded = DtoUtil.convert2Mqtt(commandArrival);
        assertArrayEquals("{\"grip\":true}".getBytes(), forwarded.getPayload());
        assertEquals(2, forwarded.getQos());

        client.unsubscribe(new String[]{"arm/state"});
        client.send("arm/state", state);
        client.send("arm/command", "{\"grip\":false}");
        assertEquals("arm/command", arrivals.poll(5, TimeUnit.SECONDS).getTopic());
        // Only arm/command may arrive. Waiting another 500 ms with nothing in the queue shows that
        // arm/state was no longer delivered.
        assertNull(arrivals.poll(500, TimeUnit.MILLISECONDS));

        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    public void logsInWithTheRightPasswordOnly() throws Exception {
        MessageBusClientService client = newClient(TestBroker.uri(), "login-" + clientType.getSimpleName());
        // The test broker lets a named user in only with exactly USERNAME and PASSWORD; the
        // intruder below gives "wrong".
        client.setUsername(TestBroker.USERNAME);
        client.setPassword(TestBroker.PASSWORD);
        client.connect();
        assertTrue(client.isConnected());
        client.disconnect();

        MessageBusClientService intruder = newClient(TestBroker.uri(), "intruder-" + clientType.getSimpleName());
        intruder.setUsername(TestBroker.USERNAME);
        intruder.setPassword("wrong");
        try {
            intruder.connect();
            fail("a wrong password connected");
        } catch (MessageBusException expected) {
            // A refused login must leave isConnected false.
            assertFalse(intruder.isConnected());
        }
    }

    @Test
    public void rejectsWhatItCannotUse() throws Exception {
        assertEquals("tcp://localhost", newClient("localhost", "scheme").getBusUri());
        assertEquals("tcp://localhost:1883", newClient("localhost:1883", "scheme").getBusUri());
        // Nothing listens on this port, so every check before connect must fail on its own input
        // without reaching a broker.
        MessageBusClientService client = newClient(TestBroker.closedUri(), "closed-" + clientType.getSimpleName());
        try {
            client.setUsername(" ");
            fail("a blank username was taken");
        } catch (RuntimeException expected) {
        }
        try {
            // The string send is expected to accept only JSON text.
            client.send("arm/command", MessageLevel.AT_LEAST_ONCE, "not json");
            fail("a string that is not JSON was sent");
        } catch (RuntimeException expected) {
        }
        try {
            // Topics and listeners must match in length; two topics with one listener must be
            // refused.
            client.subscribe(new String[]{"a", "b"}, new MessageArrivedListener[]{message -> { }});
            fail("two topics were subscribed with one listener");
        } catch (RuntimeException expected) {
        }
        try {
            // Unlike the async client's connect(count, period), plain connect is expected to
            // report a closed port as MessageBusException.
            client.connect();
            fail("connected to a closed port");
        } catch (MessageBusException expected) {
        }
    }
}
