package net.selrezo.evocall.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A system message whose payload holds values of any JSON type (e.g. booleans), such as the
 * in-call status messages.
 */
public class SpecialSystemMessage {

    private String topic;

    private String to;

    private Map<String, Object> payload = new HashMap<>();

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
