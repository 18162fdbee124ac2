package net.selrezo.evocall.model;

import java.util.HashMap;

/**
 * A message of the real-time socket: a topic, the receiver (a user id or a socket id) and a
 * payload of strings.
 */
public class SocketMessage {

    private String topic;

    private String to;

    private HashMap<String, String> payload = new HashMap<>();

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public HashMap<String, String> getPayload() {
        return payload;
    }
}
