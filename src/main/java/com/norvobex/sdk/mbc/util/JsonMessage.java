/*
 * Holds one event record (project name, event name, timestamp and property map) and renders it as
 * a JSON string. getJsonStr builds a new map on each call, so setter calls made earlier change
 * what the next call produces.
 */
package com.norvobex.sdk.mbc.util;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

public class JsonMessage {
    private String projectName;
    private String event;
    private long timestamp;
    private Map properties;


    public JsonMessage(String projectName, String event, long timestamp, Map properties) {
        this.projectName = projectName;
        this.event = event;
        this.timestamp = timestamp;
        this.properties = properties;
    }

    /**
     * To json string.
     *
     * @return the json string
     */
    public String getJsonStr() {
        HashMap<String, Object> json = new HashMap<>();
        // The project name goes out under the key project_token, so a consumer reads that key
        // rather than projectName.
        json.put("project_token", projectName);
        json.put("event", event);
        json.put("timestamp", timestamp);
        // The caller's map is put in by reference, so changes to it before serialization appear in
        // the string.
        json.put("properties", properties);
        return JSON.toJSONString(json);
    }


    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the stored map typed as Object, so callers must cast it to use it as a Map.
     */
    public Object getProperties() {
        return properties;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public static void main(String[] args) {
        System.out.println(System.currentTimeMillis());
    }
}
