/*
 * Tests behaviour only MessageBusAsyncClient has: bounded retries against a port with no listener,
 * an unbounded retry loop ended by shutdown, and a send after disconnect that reconnects. A
 * blocking MessageBusClient is the independent receiver, and it is also the contrast case that
 * does not reconnect.
 */
package com.norvobex.sdk.mbc;

import com.norvobex.sdk.mbc.internal.Message;
import com.norvobex.sdk.mbc.internal.MessageBusClient;
import com.norvobex.sdk.mbc.internal.MessageBusException;
import com.norvobex.sdk.mbc.internal.async.MessageBusAsyncClient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MessageBusAsyncClientTest {

    /**
     * The retry period. The elapsed-time check treats it as milliseconds.
     */
    private static final float PERIOD = 200f;

    @Test
    public void connectRetriesThenGivesUp() throws Exception {
        String busUri = TestBroker.closedUri();
        MessageBusAsyncClient client = new MessageBusAsyncClient(busUri, "retry");
        long start = System.currentTimeMillis();
        try {
            client.connect(3, PERIOD);
            fail("connected to a closed port");
        } catch (RuntimeException expected) {
            assertEquals("Unable to connect to server: " + busUri, expected.getMessage());
        }
        // Three attempts leave at least two waits of PERIOD between them, so at least 400 ms must
        // pass before the failure.
        assertTrue(System.currentTimeMillis() - start >= 2 * PERIOD);
    }

    @Test
    public void unboundedConnectEndsOnShutdown() throws Exception {
        MessageBusAsyncClient client = new MessageBusAsyncClient(TestBroker.closedUri(), "forever");
        FutureTask<Void> connecting = new FutureTask<>(() -> {
            // A count of -1 is expected to keep retrying without limit; after 600 ms the task must
            // still be running.
            client.connect(-1, PERIOD);
            return null;
        });
        new Thread(connecting).start();
        Thread.sleep(3 * (long) PERIOD);
        assertFalse(connecting.isDone());
        // Shutdown, called from this thread, is expected to end the loop with a RuntimeException,
        // which FutureTask wraps in an ExecutionException.
        client.shutdown();
        try {
            // The 5-second bound keeps a loop that never ends from hanging the test.
            connecting.get(5, TimeUnit.SECONDS);
            fail("connected to a closed port");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof RuntimeException);
        }
    }

    @Test
    public void connectsAndSendReconnects() throws Exception {
        MessageBusClient receiver = new MessageBusClient(TestBroker.uri(), "alarm-receiver");
        receiver.connect();
        BlockingQueue<Message> arrivals = new LinkedBlockingQueue<>();
        receiver.subscribe("arm/alarm", arrivals::add);

        MessageBusAsyncClient sender = new MessageBusAsyncClient(TestBroker.uri(), "alarm-sender");
        sender.connect(3, PERIOD);
        assertTrue(sender.isConnected());
        try {
            // "arm/#" is a wildcard filter, which MQTT does not accept as a publish topic. A
            // failure while connected must surface as MessageBusException instead of being taken
            // as sent.
            sender.send("arm/#", "{\"stop\":true}");
            fail("a publish that failed while connected was taken as sent");
        } catch (MessageBusException expected) {
        }
        BlockingQueue<Message> echoes = new LinkedBlockingQueue<>();
        sender.subscribe("arm/alarm", echoes::add);
        sender.disconnect();
        // After disconnect, send is expected to reconnect and then publish; the next line checks
        // the connection came back.
        sender.send("arm/alarm", "{\"stop\":true}");
        assertTrue(sender.isConnected());
        assertEquals("{\"stop\":true}", new String(arrivals.poll(5, TimeUnit.SECONDS).getPayload()));
        // The echo arrives on a subscription made before the disconnect, so the test expects the
        // reconnect to keep it.
        assertEquals("{\"stop\":true}", new String(echoes.poll(5, TimeUnit.SECONDS).getPayload()));
        sender.disconnect();
        receiver.disconnect();
        try {
            // Unlike the async client, the blocking client is expected to refuse a send after
            // disconnect instead of reconnecting.
            receiver.send("arm/alarm", "{\"stop\":true}");
            fail("the blocking client sent while disconnected");
        } catch (MessageBusException expected) {
        }
    }
}
