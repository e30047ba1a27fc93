package com.norvobex.sdk.mbc;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * The tests' MQTT broker: Moquette, started once in-process on a free loopback port.
 * Anonymous clients are let in; a client that gives a username must give USERNAME and PASSWORD.
 * No one may subscribe to DENIED_TOPIC.
 */
public final class TestBroker {

    public static final String USERNAME = "robot";
    public static final String PASSWORD = "secret";
    public static final String DENIED_TOPIC = "TEST/denied/ack";

    private static String uri;

    private TestBroker() {
    }

    /**
     * Synchronized and cached, so one broker serves every test class in the JVM.
     */
    public static synchronized String uri() throws IOException {
        if (uri == null) {
            int port = freePort();
            Properties properties = new Properties();
            properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
            properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
            // Clients without a username connect; the authenticator below decides only for those
            // that give one.
            properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
            // Keeps all broker state in memory.
            properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
            // Only USERNAME with exactly PASSWORD passes; a missing password is refused before the
            // bytes are compared.
            new Server().startServer(new MemoryConfig(properties), null, null,
                    (clientId, username, password) -> USERNAME.equals(username)
                            && password != null && PASSWORD.equals(new String(password)), new IAuthorizatorPolicy() {
                        @Override
                        public boolean canWrite(Topic topic, String user, String client) {
                            // Publishing is allowed on every topic.
                            return true;
                        }

                        @Override
                        public boolean canRead(Topic topic, String user, String client) {
                            // Compared as text, so only a subscription to exactly DENIED_TOPIC is
                            // refused.
                            return !topic.toString().equals(DENIED_TOPIC);
                        }
                    });
            uri = "tcp://127.0.0.1:" + port;
        }
        return uri;
    }

    /** A bus URI on a loopback port that nothing listens on. */
    public static String closedUri() throws IOException {
        // The port was free when probed and its socket is closed again, so connections there are
        // refused.
        return "tcp://127.0.0.1:" + freePort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
