package net.selrezo.evocall.model;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * The system message chat.message.new: its payload holds the "chat" and the new "message".
 */
public class ChatSystemMessage {

    private HashMap<String, JsonObject> payload;

    public HashMap<String, JsonObject> getPayloadChat() {
        return payload;
    }
}
