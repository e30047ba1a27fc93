/*
 * Checks DataValidator against the in-process broker. In the first test a paho client answers on
 * the ack topic, and the validator is expected to return "OK". In the second test nobody answers,
 * so it is expected to return "Timeout...". In the third the broker refuses the subscription, so
 * construction is expected to fail. The last two tests also compare live threads before and after,
 * to show that the validator lets its threads end.
 */
package com.norvobex.sdk.mbc;

import com.norvobex.sdk.mbc.internal.MessageBusException;
import com.norvobex.sdk.mbc.util.DataValidator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DataValidatorTest {

    @Test
    public void answeredContentIsOk() throws Exception {
        MqttAsyncClient service = new MqttAsyncClient(TestBroker.uri(), "validation-service", new MemoryPersistence());
        service.connect().waitForCompletion();
        // The reply goes out on the same topic, so it comes back to this subscription. The check
        // for "OK" keeps the service from answering its own reply without end.
        service.subscribe("TEST/checked/ack", 0, (topic, message) -> {
            if (!"OK".equals(new String(message.getPayload()))) {
                service.publish(topic, "OK".getBytes(), 0, false);
            }
        }).waitForCompletion();
        // The test relies on the name "checked" leading the validator to TEST/checked/ack, where
        // the service answers.
        DataValidator validator = new DataValidator(TestBroker.uri(), "checked", 5);
        validator.validate("{\"event\":\"moved\"}");
        assertEquals("OK", validator.getResult());
        service.disconnect().waitForCompletion();
    }

    @Test
    public void unansweredContentTimesOut() throws Exception {
        String busUri = TestBroker.uri().replace("tcp://", "");
        // Takes a snapshot of the threads alive before the validator exists, so any thread left
        // over afterwards must be one it started.
        Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
        DataValidator validator = new DataValidator(busUri, "unchecked", 1);
        validator.validate("{\"event\":\"moved\"}");
        assertEquals("Timeout...", validator.getResult());
        assertThreadsEnd(running);
    }

    @Test
    public void refusedSubscriptionLetsGoOfTheConnection() throws Exception {
        String busUri = TestBroker.uri();
        Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
        try {
            // The broker refuses any subscription to TEST/denied/ack, so this constructor is
            // expected to throw MessageBusException rather than return.
            new DataValidator(busUri, "denied"); // TestBroker.DENIED_TOPIC is TEST/denied/ack
            fail("the broker's refusal was not reported");
        } catch (MessageBusException expected) {
        }
        assertThreadsEnd(running);
    }

    /** The validator lets go of its connection and its worker thread. */
    private static void assertThreadsEnd(Set<Thread> running) throws InterruptedException {
        Set<Thread> left = new HashSet<>();
        // Polls up to 50 times, 100 ms apart (about 5 seconds), giving closed connections time to
        // stop their threads.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            left = new HashSet<>(Thread.getAllStackTraces().keySet());
            left.removeAll(running);
            left.removeIf(thread -> thread.getName().startsWith("nioEventLoopGroup")); // the broker's
            if (left.isEmpty()) {
                break;
            }
        }
        // Comparing with an empty set makes a failure list the threads that were left behind.
        assertEquals(Collections.emptySet(), left);
    }
}
