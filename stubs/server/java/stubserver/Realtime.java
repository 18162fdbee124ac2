package stubserver;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the backend stand-in (see BackendServer): the app's real-time socket. A socket
 * authenticates with its login token; the server keeps each user's presence, routes system
 * messages to a user id or a socket id (with "from" = the sender's user id), signalling messages
 * to a socket id (with "from" = the sender's socket id), keeps sessions alive on "session.alive"
 * and ends those that are no longer kept alive.
 */
class Realtime {

    private static final long ALIVE_TIMEOUT = 30_000;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SocketIOServer io;
    private final Store store;
    /** socket id -> user id, for the authenticated sockets */
    private final Map<String, String> socketUser = new LinkedHashMap<>();
    /** user id -> "free" or "talking", for the users online */
    private final Map<String, String> presence = new HashMap<>();
    /** "caller>callee" -> offer payload, for the calls offered and not yet accepted */
    private final Map<String, Map<String, Object>> offers = new HashMap<>();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "session-watchdog");
        thread.setDaemon(true);
        return thread;
    });

    @SuppressWarnings("unchecked")
    Realtime(SocketIOServer io, Store store) {
        this.io = io;
        this.store = store;
        io.addEventListener("authentication", Map.class, (client, data, ack) -> authenticate(client, data));
        io.addDisconnectListener(this::disconnected);
        io.addEventListener("nativeUpdate", Map.class, (client, data, ack) -> availability(client, data));
        io.addEventListener("system.message", Map.class, (client, data, ack) -> systemMessage(client, data));
        io.addEventListener("signalling.message", Map.class, (client, data, ack) -> signallingMessage(client, data));
        io.addEventListener("backend.message", Map.class, (client, data, ack) -> backendMessage(client, data));
        watchdog.scheduleWithFixedDelay(this::endStaleSessions, 2, 2, TimeUnit.SECONDS);
    }

    void stop() {
        watchdog.shutdownNow();
    }

    /** a Gson value as plain maps and lists, for sending */
    static Object plain(JsonElement json) {
        try {
            return JSON.readValue(json.toString(), Object.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String id(SocketIOClient client) {
        return client.getSessionId().toString();
    }

    // ---------------------------------------------------------------------------------------------
    // presence

    /** user id -> status of the user list: 1 talking, 2 free (offline users are missing) */
    synchronized Map<String, Integer> statuses() {
        Map<String, Integer> statuses = new HashMap<>();
        for (Map.Entry<String, String> entry : presence.entrySet()) {
            statuses.put(entry.getKey(), "talking".equals(entry.getValue()) ? 1 : 2);
        }
        return statuses;
    }

    private synchronized void authenticate(SocketIOClient client, Map<String, Object> data) {
        String userId = store.userOfToken((String) data.get("token"));
        if (userId == null) {
            client.sendEvent("unauthorized");
            return;
        }
        List<SocketIOClient> others = socketsOf(userId);
        socketUser.put(id(client), userId);
        client.sendEvent("authenticated");
        List<Map<String, Object>> full = new ArrayList<>();
        for (Map.Entry<String, String> entry : presence.entrySet()) {
            full.add(update(entry.getKey(), null, entry.getValue()));
        }
        client.sendEvent("userUpdate.full", full);
        if (others.isEmpty()) {
            presence.put(userId, "free");
            toAllBut(client, "userUpdate.incremental", update(userId, "join", null));
        } else {
            for (SocketIOClient other : others) {
                other.sendEvent("userLoggedInMulti", update(userId, null, null));
            }
        }
    }

    private static Map<String, Object> update(String userId, String evt, String status) {
        Map<String, Object> update = new LinkedHashMap<>();
        update.put("userId", userId);
        if (evt != null) {
            update.put("evt", evt);
        }
        if (status != null) {
            update.put("status", status);
        }
        return update;
    }

    private synchronized void disconnected(SocketIOClient client) {
        String userId = socketUser.remove(id(client));
        if (userId != null && socketsOf(userId).isEmpty()) {
            presence.remove(userId);
            toAllBut(client, "userUpdate.incremental", update(userId, "leave", null));
        }
    }

    private synchronized void availability(SocketIOClient client, Map<String, Object> data) {
        String userId = socketUser.get(id(client));
        if (userId == null) {
            return;
        }
        presence.put(userId, (String) data.get("status"));
        toAllBut(client, "userUpdate.incremental", update(userId, "update", (String) data.get("status")));
    }

    // ---------------------------------------------------------------------------------------------
    // routing

    private List<SocketIOClient> socketsOf(String userId) {
        List<SocketIOClient> sockets = new ArrayList<>();
        for (Map.Entry<String, String> entry : socketUser.entrySet()) {
            if (entry.getValue().equals(userId)) {
                SocketIOClient client = io.getClient(UUID.fromString(entry.getKey()));
                if (client != null) {
                    sockets.add(client);
                }
            }
        }
        return sockets;
    }

    private void toAllBut(SocketIOClient sender, String event, Object data) {
        for (String socketId : socketUser.keySet()) {
            if (!socketId.equals(id(sender))) {
                SocketIOClient client = io.getClient(UUID.fromString(socketId));
                if (client != null) {
                    client.sendEvent(event, data);
                }
            }
        }
    }

    /** sends an event to every socket of the user */
    synchronized void toUser(String userId, String event, Object data) {
        for (SocketIOClient client : socketsOf(userId)) {
            client.sendEvent(event, data);
        }
    }

    /** a system message from the server to the user */
    void systemMessageToUser(String userId, String topic, JsonElement payload) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("topic", topic);
        message.put("to", userId);
        message.put("payload", plain(payload));
        toUser(userId, "system.message", message);
    }

    /** the receivers of a message to the given id: that socket, or every socket of that user */
    private List<SocketIOClient> receivers(String to) {
        if (to != null && socketUser.containsKey(to)) {
            SocketIOClient client = io.getClient(UUID.fromString(to));
            List<SocketIOClient> one = new ArrayList<>();
            if (client != null) {
                one.add(client);
            }
            return one;
        }
        return socketsOf(to);
    }

    @SuppressWarnings("unchecked")
    private static void putSenderSocket(Map<String, Object> message, SocketIOClient sender) {
        if (Boolean.TRUE.equals(message.get("requiresSocketId"))) {
            Object payload = message.get("payload");
            if (payload == null) {
                payload = new LinkedHashMap<String, Object>();
                message.put("payload", payload);
            }
            if (payload instanceof Map) {
                ((Map<String, Object>) payload).put("socketId", id(sender));
            }
        }
    }

    private synchronized void systemMessage(SocketIOClient client, Map<String, Object> message) {
        String userId = socketUser.get(id(client));
        if (userId == null) {
            return;
        }
        message.put("from", userId);
        putSenderSocket(message, client);
        String to = (String) message.get("to");
        trackCall(userId, to, (String) message.get("topic"), message);
        for (SocketIOClient receiver : receivers(to)) {
            // "call.notification.remove" is for the sender's other devices
            if (receiver != client) {
                receiver.sendEvent("system.message", message);
            }
        }
    }

    /**
     * An offered call that is withdrawn or rejected before it was accepted gives the callee a
     * missed call notification.
     */
    @SuppressWarnings("unchecked")
    private void trackCall(String userId, String to, String topic, Map<String, Object> message) {
        if ("call.offer".equals(topic)) {
            offers.put(userId + ">" + to, (Map<String, Object>) message.get("payload"));
        } else if ("call.accepted".equals(topic)) {
            offers.remove(socketUser.get(to) + ">" + userId);
        } else if ("call.withdrawn".equals(topic) || "call.rejected".equals(topic)) {
            String caller = "call.withdrawn".equals(topic) ? userId : to;
            String callee = "call.withdrawn".equals(topic) ? to : userId;
            Map<String, Object> offer = offers.remove(caller + ">" + callee);
            if (offer != null) {
                JsonObject notification = store.addNotification(null, callee, "call", Store.array(caller), "");
                notification.addProperty("deviceType", (String) offer.get("deviceType"));
                notification.addProperty("sessionRole", (String) offer.get("sessionRole"));
            }
        }
    }

    private synchronized void signallingMessage(SocketIOClient client, Map<String, Object> message) {
        if (!socketUser.containsKey(id(client))) {
            return;
        }
        message.put("from", id(client));
        putSenderSocket(message, client);
        SocketIOClient receiver = io.getClient(UUID.fromString((String) message.get("to")));
        if (receiver != null) {
            receiver.sendEvent("signalling.message", message);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // sessions

    @SuppressWarnings("unchecked")
    private void backendMessage(SocketIOClient client, Map<String, Object> message) {
        if ("session.alive".equals(message.get("topic"))) {
            Map<String, Object> payload = (Map<String, Object>) message.get("payload");
            synchronized (store) {
                JsonObject session = store.sessions.get((String) payload.get("sessionId"));
                if (session != null) {
                    session.addProperty("lastAlive", System.currentTimeMillis());
                }
            }
        }
    }

    /** tells the participants of an ended session */
    void sessionDestroyed(JsonObject session) {
        JsonObject payload = new JsonObject();
        payload.addProperty("sessionId", session.get("_id").getAsString());
        for (JsonElement participant : session.getAsJsonArray("participants")) {
            systemMessageToUser(participant.getAsJsonObject().get("user").getAsString(), "session.destroy", payload);
        }
    }

    private void endStaleSessions() {
        List<JsonObject> ended = new ArrayList<>();
        synchronized (store) {
            for (JsonObject session : store.sessions.values()) {
                if (session.get("active").getAsBoolean()
                        && session.get("lastAlive").getAsLong() + ALIVE_TIMEOUT < System.currentTimeMillis()
                        && store.finishSession(session)) {
                    ended.add(session);
                }
            }
        }
        for (JsonObject session : ended) {
            sessionDestroyed(session);
        }
    }
}
