package net.selrezo.evocall;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/** Another user's device on the real-time socket, driven by a test. */
final class TestPeer implements AutoCloseable {

    final String token;
    final Socket socket;
    /** the system messages received, in order */
    final List<JSONObject> systemMessages = new ArrayList<>();
    /** the signalling messages received, in order */
    final List<JSONObject> signallingMessages = new ArrayList<>();
    /** the presence updates received, in order */
    final List<JSONObject> presence = new ArrayList<>();
    /** acts on each signalling message as it arrives (on the socket's thread) */
    volatile java.util.function.Consumer<JSONObject> onSignalling = message -> { };
    private volatile boolean authenticated;

    private TestPeer(String token) throws Exception {
        this.token = token;
        IO.Options options = new IO.Options();
        options.forceNew = true;
        // by WebSocket at once, without the long-polling start and its upgrade
        options.transports = new String[] {io.socket.engineio.client.transports.WebSocket.NAME};
        socket = IO.socket(TestBackend.url(), options);
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("authentication", json("{\"token\":\"" + token + "\"}")));
        socket.on("authenticated", args -> authenticated = true);
        socket.on("system.message", args -> {
            synchronized (systemMessages) {
                systemMessages.add((JSONObject) args[0]);
            }
        });
        socket.on("userUpdate.incremental", args -> {
            synchronized (presence) {
                presence.add((JSONObject) args[0]);
            }
        });
        socket.on("signalling.message", args -> {
            synchronized (signallingMessages) {
                signallingMessages.add((JSONObject) args[0]);
            }
            onSignalling.accept((JSONObject) args[0]);
        });
        socket.connect();
        TestBackend.waitFor("peer authenticated", () -> authenticated);
    }

    /** logs the user in on another device and connects its socket */
    static TestPeer connect(String username, String password) throws Exception {
        return new TestPeer(TestBackend.token(username, password));
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void emit(String event, String json) {
        socket.emit(event, json(json));
    }

    /** waits for a system message with the topic */
    JSONObject awaitSystemMessage(String topic) {
        return await(systemMessages, topic);
    }

    /** waits for a signalling message with the topic */
    JSONObject awaitSignalling(String topic) {
        return await(signallingMessages, topic);
    }

    private static JSONObject await(List<JSONObject> messages, String topic) {
        JSONObject[] found = new JSONObject[1];
        TestBackend.waitFor("message " + topic, () -> {
            synchronized (messages) {
                for (JSONObject message : messages) {
                    if (topic.equals(message.optString("topic"))) {
                        found[0] = message;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Override
    public void close() {
        socket.disconnect();
    }
}
