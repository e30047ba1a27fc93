/*
 * Shows how the SDK is used. It builds the blocking or the async client, subscribes one printing
 * listener to two topics, and sends a built JSON message and a raw JSON string. It then
 * unsubscribes and disconnects. Last, it runs a DataValidator over the sent message on a separate
 * connection.
 */
package com.norvobex.sdk.mbc;

import com.norvobex.sdk.mbc.internal.MessageBusClient;
import com.norvobex.sdk.mbc.internal.MessageLevel;
import com.norvobex.sdk.mbc.internal.async.MessageBusAsyncClient;
import com.norvobex.sdk.mbc.service.MessageArrivedListener;
import com.norvobex.sdk.mbc.service.MessageBusClientService;
import com.norvobex.sdk.mbc.util.DataValidator;
import com.norvobex.sdk.mbc.util.JsonMessage;
import com.norvobex.sdk.mbc.util.JsonMessageBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's example: Example BUS_URI [async]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String busUri = args[0];
        // args[0] must be given. args[1] is read only when it exists, and any value other than
        // "async" picks the blocking client.
        MessageBusClientService client = args.length > 1 && args[1].equals("async")
                ? new MessageBusAsyncClient(busUri, "example")
                : new MessageBusClient(busUri, "example");
        client.connect();

        MessageArrivedListener listener = message -> System.out.println(message.getTopic() + " "
                + message.getMessageLevel() + " " + new String(message.getPayload()));
        // The three arrays pair up by index: arm/state at AT_LEAST_ONCE and arm/command at
        // EXACTLY_ONCE, both going to the same listener.
        client.subscribe(new String[]{"arm/state", "arm/command"},
                new MessageLevel[]{MessageLevel.AT_LEAST_ONCE, MessageLevel.EXACTLY_ONCE},
                new MessageArrivedListener[]{listener, listener});

        Map<String, Object> properties = new HashMap<>();
        properties.put("joint", 2);
        properties.put("angle", 90.5);
        JsonMessage state = new JsonMessageBuilder().setProjectName("arm").setEvent("moved")
                .setTimestamp(System.currentTimeMillis()).setProperties(properties).createJsonMessage();
        client.send("arm/state", state);
        client.send("arm/command", MessageLevel.EXACTLY_ONCE, "{\"grip\":true}");
        // Gives the listener a second to print both arrivals before the subscriptions are dropped.
        Thread.sleep(1000);
        client.unsubscribe(new String[]{"arm/state", "arm/command"});
        client.disconnect();

        // The validator opens a connection of its own with the name "arm" and 5 as its last
        // argument.
        DataValidator validator = new DataValidator(busUri, "arm", 5);
        validator.validate(state.getJsonStr());
        System.out.println("validation: " + validator.getResult());
    }
}
