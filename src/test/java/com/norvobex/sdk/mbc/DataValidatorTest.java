package com.norvobex.sdk.mbc;

import com.norvobex.sdk.mbc.util.DataValidator;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DataValidatorTest {

    @Test
    public void answeredContentIsOk() throws Exception {
        MqttAsyncClient service = new MqttAsyncClient(TestBroker.uri(), "validation-service", new MemoryPersistence());
        service.connect().waitForCompletion();
        service.subscribe("TEST/checked/ack", 0, (topic, message) -> {
            if (!"OK".equals(new String(message.getPayload()))) {
                service.publish(topic, "OK".getBytes(), 0, false);
            }
        }).waitForCompletion();
        DataValidator validator = new DataValidator(TestBroker.uri(), "checked", 5);
        validator.validate("{\"event\":\"moved\"}");
        assertEquals("OK", validator.getResult());
        service.disconnect().waitForCompletion();
    }

    @Test
    public void unansweredContentTimesOut() throws Exception {
        DataValidator validator = new DataValidator(TestBroker.uri().replace("tcp://", ""), "unchecked", 1);
        validator.validate("{\"event\":\"moved\"}");
        assertEquals("Timeout...", validator.getResult());
    }
}
