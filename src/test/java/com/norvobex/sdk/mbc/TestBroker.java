package com.norvobex.sdk.mbc;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The tests' MQTT broker: Moquette, started once in-process on a free loopback port.
 * Anonymous clients are let in; a client that gives a username must give USERNAME and PASSWORD.
 */
public final class TestBroker {

    public static final String USERNAME = "robot";
    public static final String PASSWORD = "secret";

    private static String uri;

    private TestBroker() {
    }

    public static synchronized String uri() throws IOException {
        if (uri == null) {
            int port = freePort();
            Properties properties = new Properties();
            properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
            properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
            properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
            properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
            new Server().startServer(new MemoryConfig(properties), null, null,
                    (clientId, username, password) -> USERNAME.equals(username)
                            && password != null && PASSWORD.equals(new String(password)), null);
            uri = "tcp://127.0.0.1:" + port;
        }
        return uri;
    }

    /** A bus URI on a loopback port that nothing listens on. */
    public static String closedUri() throws IOException {
        return "tcp://127.0.0.1:" + freePort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
