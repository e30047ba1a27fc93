/*
 * Collects the four JsonMessage fields through chained setters and hands them to the JsonMessage
 * constructor in createJsonMessage.
 */
package com.norvobex.sdk.mbc.util;

import java.util.Map;

/**
 * The Builder of JsonMessage
 */
public class JsonMessageBuilder {
    private String projectName;
    private String event;
    /**
     * Stays 0 unless setTimestamp is called; the other fields stay null if never set.
     */
    private long timestamp;
    private Map properties;

    public JsonMessageBuilder setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public JsonMessageBuilder setEvent(String event) {
        this.event = event;
        return this;
    }

    public JsonMessageBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public JsonMessageBuilder setProperties(Map properties) {
        this.properties = properties;
        return this;
    }

    /**
     * Each call builds a new JsonMessage from the current fields, so one builder can make several
     * messages, all sharing the same property map.
     */
    public JsonMessage createJsonMessage() {
        return new JsonMessage(projectName, event, timestamp, properties);
    }
}
