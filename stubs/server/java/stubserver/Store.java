package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the backend stand-in (see BackendServer): the data it keeps in memory. Users, their
 * mandant and pictures are seeded from the data file and the pictures folder beside it;
 * everything else is what the clients send.
 */
class Store {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** a stored file: its info (JSON) and bytes */
    static class StoredFile {
        final JsonObject info;
        final byte[] content;
        final String owner;
        final long uploaded;

        StoredFile(JsonObject info, byte[] content, String owner, long uploaded) {
            this.info = info;
            this.content = content;
            this.owner = owner;
            this.uploaded = uploaded;
        }
    }

    final JsonObject mandant;
    final JsonArray iceServers;
    final int sessionLicenses;
    final long fileRetention;
    /** user id -> user, with password */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    /** token id -> user id */
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    /** planned session id -> session; "hiddenFor" lists the invitees who declined */
    final Map<String, JsonObject> plannedSessions = new LinkedHashMap<>();
    /** notification id -> notification, with "owner" (the user it is for) */
    final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    /** chat id -> chat, with all "members" and its "messages" */
    final Map<String, JsonObject> chats = new LinkedHashMap<>();
    /** session id -> session (call), with "lastAlive" */
    final Map<String, JsonObject> sessions = new LinkedHashMap<>();

    Store(File dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        mandant = data.getAsJsonObject("mandant");
        iceServers = data.getAsJsonArray("iceServers");
        sessionLicenses = data.get("sessionLicenses").getAsInt();
        fileRetention = (long) (data.get("fileRetentionHours").getAsDouble() * 60 * 60 * 1000);
        File pictures = new File(dataFile.getParentFile(), "pictures");
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            u.addProperty("mandant", mandant.get("_id").getAsString());
            users.put(u.get("_id").getAsString(), u);
            File picture = new File(pictures, u.get("username").getAsString() + ".png");
            if (picture.isFile()) {
                String id = "picture-" + u.get("username").getAsString();
                files.put(id, new StoredFile(fileInfo(id, picture.getName(), picture.length()),
                        Files.readAllBytes(picture.toPath()), u.get("_id").getAsString(), Long.MAX_VALUE / 2));
            }
        }
    }

    /** a new 24 hex digit id */
    static String newId() {
        byte[] bytes = new byte[12];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** the given time as the app's UTC date text, with three millisecond digits */
    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String now() {
        return date(System.currentTimeMillis());
    }

    static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // users and login

    synchronized JsonObject userByName(String username) {
        for (JsonObject user : users.values()) {
            if (user.get("username").getAsString().equals(username)) {
                return user;
            }
        }
        return null;
    }

    synchronized String newToken(String userId) {
        String token = newId();
        tokens.put(token, userId);
        return token;
    }

    synchronized String userOfToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** the user as other clients see it: no password */
    synchronized JsonObject publicUser(String userId) {
        JsonObject user = users.get(userId).deepCopy();
        user.remove("password");
        return user;
    }

    /** the body of a sign-in: the user's data, its auth token and its invitations */
    synchronized JsonObject loginResponse(String userId, String token) {
        JsonObject response = publicUser(userId);
        JsonObject authToken = new JsonObject();
        authToken.addProperty("_id", token);
        response.add("authToken", authToken);
        JsonArray invitations = new JsonArray();
        for (JsonObject session : plannedSessionsOf(userId)) {
            if (!session.get("from").getAsString().equals(userId)) {
                invitations.add(session);
            }
        }
        response.add("invitations", invitations);
        return response;
    }

    /** the users of the mandant but the given one, each with its status (0 offline, 1 talking, 2 free) */
    synchronized JsonArray userList(String userId, Map<String, Integer> statuses) {
        JsonArray list = new JsonArray();
        for (String id : users.keySet()) {
            if (!id.equals(userId)) {
                JsonObject user = publicUser(id);
                user.addProperty("status", statuses.containsKey(id) ? statuses.get(id) : 0);
                list.add(user);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // files

    private static JsonObject fileInfo(String id, String filename, long size) {
        JsonObject info = new JsonObject();
        info.addProperty("_id", id);
        info.addProperty("filename", filename);
        info.addProperty("size", size);
        return info;
    }

    synchronized String addFile(String owner, String filename, byte[] content) {
        String id = newId();
        files.put(id, new StoredFile(fileInfo(id, filename, content.length), content, owner, System.currentTimeMillis()));
        return id;
    }

    /**
     * Files are kept for the retention time of the data file; their owner gets an "expiringFile"
     * notification once less than a day is left.
     */
    synchronized void noticeExpiringFiles() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, StoredFile> entry : new ArrayList<>(files.entrySet())) {
            StoredFile file = entry.getValue();
            if (file.uploaded + fileRetention <= now) {
                files.remove(entry.getKey());
            } else if (file.uploaded + fileRetention - DAY <= now && !file.info.has("expiringNoticed")) {
                file.info.addProperty("expiringNoticed", true);
                addNotification(null, file.owner, "expiringFile", array(file.owner), file.info.get("filename").getAsString());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // notifications

    /** a notification for the owner, under the given id (null: a new one) */
    synchronized JsonObject addNotification(String id, String owner, String type, JsonArray participants, String text) {
        JsonObject notification = new JsonObject();
        notification.addProperty("_id", id != null ? id : newId());
        notification.addProperty("type", type);
        notification.add("participants", participants);
        notification.addProperty("text", text);
        notification.addProperty("created", now());
        notification.addProperty("owner", owner);
        notifications.put(notification.get("_id").getAsString(), notification);
        return notification;
    }

    synchronized List<JsonObject> notificationsOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject notification : notifications.values()) {
            if (notification.get("owner").getAsString().equals(userId)) {
                JsonObject copy = notification.deepCopy();
                copy.remove("owner");
                copy.remove("chat");
                list.add(copy);
            }
        }
        return list;
    }

    /** removes a notification of the user of the given type(s); false if there is none */
    synchronized boolean removeNotification(String userId, String id, String... types) {
        JsonObject notification = notifications.get(id);
        if (notification == null || !notification.get("owner").getAsString().equals(userId)) {
            return false;
        }
        for (String type : types) {
            if (notification.get("type").getAsString().equals(type)) {
                notifications.remove(id);
                if (notification.has("chat")) {
                    markChatRead(notification.get("chat").getAsString(), userId);
                }
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // planned sessions

    /** stores a planned session created by the user; its invitees get an "invite" notification */
    synchronized JsonObject addPlannedSession(String userId, JsonObject body) {
        JsonObject session = body.deepCopy();
        session.addProperty("_id", newId());
        session.addProperty("from", userId);
        session.addProperty("created", now());
        session.add("hiddenFor", new JsonArray());
        plannedSessions.put(session.get("_id").getAsString(), session);
        for (String invitee : inviteesOf(session)) {
            addNotification(session.get("_id").getAsString() + "-" + invitee, invitee, "invite",
                    session.getAsJsonArray("participants").deepCopy(), session.has("message") ? session.get("message").getAsString() : "");
        }
        return publicPlannedSession(session);
    }

    static JsonObject publicPlannedSession(JsonObject session) {
        JsonObject copy = session.deepCopy();
        copy.remove("hiddenFor");
        return copy;
    }

    /** the participants of a planned session but its creator */
    static List<String> inviteesOf(JsonObject session) {
        List<String> invitees = new ArrayList<>();
        for (JsonElement participant : session.getAsJsonArray("participants")) {
            String user = participant.getAsJsonObject().get("user").getAsString();
            if (!user.equals(session.get("from").getAsString())) {
                invitees.add(user);
            }
        }
        return invitees;
    }

    synchronized List<JsonObject> plannedSessionsOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject session : plannedSessions.values()) {
            boolean member = session.get("from").getAsString().equals(userId) || inviteesOf(session).contains(userId);
            if (member && !contains(session.getAsJsonArray("hiddenFor"), userId)) {
                list.add(publicPlannedSession(session));
            }
        }
        return list;
    }

    /** the creator deletes the session; returns its invitees, or null if the user may not */
    synchronized List<String> deletePlannedSession(String userId, String id) {
        JsonObject session = plannedSessions.get(id);
        if (session == null || !session.get("from").getAsString().equals(userId)) {
            return null;
        }
        plannedSessions.remove(id);
        List<String> invitees = inviteesOf(session);
        for (String invitee : invitees) {
            notifications.remove(id + "-" + invitee);
        }
        return invitees;
    }

    /** an invitee declines: the session is gone for that user only */
    synchronized boolean declineInvitation(String userId, String id) {
        JsonObject session = plannedSessions.get(id);
        if (session == null || !inviteesOf(session).contains(userId)) {
            return false;
        }
        session.getAsJsonArray("hiddenFor").add(userId);
        notifications.remove(id + "-" + userId);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // chats

    /** the chat as the user sees it: participants without the user */
    synchronized JsonObject chatFor(JsonObject chat, String userId) {
        JsonObject view = new JsonObject();
        view.addProperty("_id", chat.get("_id").getAsString());
        if (chat.has("supportSession")) {
            view.addProperty("supportSession", chat.get("supportSession").getAsString());
        }
        JsonArray participants = new JsonArray();
        for (JsonElement member : chat.getAsJsonArray("members")) {
            if (!member.getAsString().equals(userId)) {
                participants.add(member.getAsString());
            }
        }
        view.add("participants", participants);
        JsonArray messages = chat.getAsJsonArray("messages");
        view.addProperty("messageCount", messages.size());
        view.add("messages", messages.deepCopy());
        view.addProperty("startMessageIndex", 0);
        view.addProperty("messageLimit", messages.size());
        return view;
    }

    synchronized JsonObject chatOf(String chatId, String userId) {
        JsonObject chat = chats.get(chatId);
        return chat != null && contains(chat.getAsJsonArray("members"), userId) ? chat : null;
    }

    /** the 1:1 chat of two users (of a call's session, or the plain one), made if needed */
    synchronized JsonObject chatBetween(String userId, String otherId, String supportSession) {
        for (JsonObject chat : chats.values()) {
            JsonArray members = chat.getAsJsonArray("members");
            String session = chat.has("supportSession") ? chat.get("supportSession").getAsString() : null;
            if (contains(members, userId) && contains(members, otherId) && members.size() == 2
                    && (supportSession == null ? session == null : supportSession.equals(session))) {
                return chat;
            }
        }
        JsonObject chat = new JsonObject();
        chat.addProperty("_id", newId());
        if (supportSession != null) {
            chat.addProperty("supportSession", supportSession);
        }
        chat.add("members", array(userId, otherId));
        chat.add("messages", new JsonArray());
        chats.put(chat.get("_id").getAsString(), chat);
        return chat;
    }

    /** appends a message (text or file) from the user; the receiver gets a "chat" notification */
    synchronized JsonObject addMessage(JsonObject chat, String from, String to, String text, JsonObject file) {
        JsonObject message = new JsonObject();
        message.addProperty("_id", newId());
        message.addProperty("from", from);
        if (text != null) {
            message.addProperty("text", text);
        }
        if (file != null) {
            message.add("file", file);
        }
        message.addProperty("created", now());
        message.add("unread", array(to));
        chat.getAsJsonArray("messages").add(message);
        String chatId = chat.get("_id").getAsString();
        JsonObject notification = notifications.get(chatId + "-" + to);
        if (notification == null) {
            notification = addNotification(chatId + "-" + to, to, "chat", array(from), "");
            notification.addProperty("chat", chatId);
        }
        notification.addProperty("text", text != null ? text : file.get("type").getAsString());
        notification.addProperty("created", message.get("created").getAsString());
        return message;
    }

    synchronized void markChatRead(String chatId, String userId) {
        JsonObject chat = chats.get(chatId);
        if (chat == null) {
            return;
        }
        for (JsonElement message : chat.getAsJsonArray("messages")) {
            JsonArray unread = message.getAsJsonObject().getAsJsonArray("unread");
            for (int i = unread.size() - 1; i >= 0; i--) {
                if (unread.get(i).getAsString().equals(userId)) {
                    unread.remove(i);
                }
            }
        }
        notifications.remove(chatId + "-" + userId);
    }

    synchronized JsonArray chatList(String userId) {
        JsonArray list = new JsonArray();
        for (JsonObject chat : chats.values()) {
            if (!contains(chat.getAsJsonArray("members"), userId)) {
                continue;
            }
            JsonObject overview = new JsonObject();
            overview.addProperty("_id", chat.get("_id").getAsString());
            overview.add("participants", chatFor(chat, userId).get("participants"));
            int unreadCount = 0;
            JsonObject latest = null;
            for (JsonElement message : chat.getAsJsonArray("messages")) {
                latest = message.getAsJsonObject();
                if (contains(latest.getAsJsonArray("unread"), userId)) {
                    unreadCount++;
                }
            }
            overview.addProperty("unread_messages", unreadCount);
            if (latest != null) {
                overview.add("latest_message", latest.deepCopy());
            }
            list.add(overview);
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // sessions (calls)

    synchronized int activeSessions() {
        int active = 0;
        for (JsonObject session : sessions.values()) {
            if (session.get("active").getAsBoolean()) {
                active++;
            }
        }
        return active;
    }

    synchronized JsonObject addSession(JsonObject body) {
        JsonObject session = new JsonObject();
        session.addProperty("_id", newId());
        session.addProperty("name", body.has("name") ? body.get("name").getAsString() : "");
        session.addProperty("sessionType", body.has("type") ? body.get("type").getAsString() : "p2p");
        session.add("participants", body.getAsJsonArray("participants").deepCopy());
        session.add("recordings", new JsonArray());
        session.add("files", new JsonArray());
        session.addProperty("established", false);
        session.addProperty("active", true);
        session.addProperty("isGuaranteedSession", false);
        session.addProperty("created", now());
        session.addProperty("lastAlive", System.currentTimeMillis());
        sessions.put(session.get("_id").getAsString(), session);
        return publicSession(session);
    }

    static JsonObject publicSession(JsonObject session) {
        JsonObject copy = session.deepCopy();
        copy.remove("lastAlive");
        return copy;
    }

    synchronized boolean isParticipant(JsonObject session, String userId) {
        for (JsonElement participant : session.getAsJsonArray("participants")) {
            if (participant.getAsJsonObject().get("user").getAsString().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /** ends a session: it stays in the history; returns false if it had ended already */
    synchronized boolean finishSession(JsonObject session) {
        if (!session.get("active").getAsBoolean()) {
            return false;
        }
        session.addProperty("active", false);
        session.addProperty("finished", now());
        return true;
    }

    /** the user's ended sessions, newest first */
    synchronized JsonArray history(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject session : sessions.values()) {
            if (!session.get("active").getAsBoolean() && isParticipant(session, userId)) {
                list.add(0, publicSession(session));
            }
        }
        JsonArray array = new JsonArray();
        for (JsonObject session : list) {
            array.add(session);
        }
        return array;
    }
}
