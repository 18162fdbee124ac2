package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * Part of the backend stand-in (see BackendServer): what each REST path of the app does.
 */
class Api {

    private final Store store;
    private final Realtime realtime;

    Api(Store store, Realtime realtime) {
        this.store = store;
        this.realtime = realtime;
    }

    void register(Rest rest) {
        rest.open("POST", "/api/auth/signin", this::signIn);
        rest.open("GET", "/api/connect/([^/]+)", this::connect);
        rest.open("GET", "/api/users/native/([^/]+)", this::userList);
        rest.on("PUT", "/api/native/users/", this::editProfile);
        rest.on("POST", "/api/native/users/password", this::changePassword);
        rest.on("GET", "/api/native/mandant", r -> Rest.Response.json(store.mandant));
        rest.on("GET", "/api/native/webrtc/ice", this::iceServers);

        rest.on("POST", "/api/native/files", this::upload);
        rest.on("GET", "/api/native/files/([^/]+)/info", this::fileInfo);
        rest.on("GET", "/api/native/files/([^/]+)/content", this::fileContent);

        rest.on("GET", "/api/native/plannedsessions", this::plannedSessions);
        rest.on("POST", "/api/native/plannedsessions", this::addPlannedSession);
        rest.on("DELETE", "/api/native/plannedsessions/([^/]+)", this::deletePlannedSession);
        rest.on("DELETE", "/api/native/invitations/([^/]+)", this::declineInvitation);

        rest.on("GET", "/api/native/notifications", this::notifications);
        rest.on("POST", "/api/native/(chats|recordings|plannedsessions)/read/([^/]+)", this::markRead);
        rest.on("DELETE", "/api/native/missed/([^/]+)", this::deleteMissedCall);

        rest.on("GET", "/api/native/chats", r -> Rest.Response.json(store.chatList(r.userId)));
        rest.on("POST", "/api/native/chats/message", this::sendMessage);
        rest.on("GET", "/api/native/chats/session/([^/]+)", this::sessionChat);
        rest.on("GET", "/api/native/chats/translate/([^/]+)/([^/]+)", this::translate);
        rest.on("DELETE", "/api/native/chats/delete/([^/]+)", this::deleteChat);
        rest.on("DELETE", "/api/native/chats/clear/([^/]+)", this::clearChat);
        rest.on("GET", "/api/native/chats/([^/]+)", this::chat);

        rest.on("POST", "/api/native/sessions", this::addSession);
        rest.on("PUT", "/api/native/sessions/([^/]+)", this::sessionProperty);
        rest.on("DELETE", "/api/native/sessions/([^/]+)", this::deleteSession);
        rest.on("GET", "/api/native/history", r -> Rest.Response.json(store.history(r.userId)));
    }

    private static Rest.Response ok() {
        return Rest.Response.json(new JsonObject());
    }

    // ---------------------------------------------------------------------------------------------
    // login and users

    private Rest.Response signIn(Rest.Request request) {
        JsonObject body = request.json();
        JsonObject user = store.userByName(body.get("username").getAsString());
        if (user == null || !user.get("password").getAsString().equals(body.get("password").getAsString())) {
            return Rest.Response.error(401, "wrong username or password");
        }
        String userId = user.get("_id").getAsString();
        return Rest.Response.json(store.loginResponse(userId, store.newToken(userId)));
    }

    /** login with a token (the QR code of a logged-in device); also lists the user's invitations */
    private Rest.Response connect(Rest.Request request) {
        String userId = store.userOfToken(request.param(0));
        if (userId == null) {
            return Rest.Response.error(401, "unknown token");
        }
        return Rest.Response.json(store.loginResponse(userId, request.param(0)));
    }

    private Rest.Response userList(Rest.Request request) throws Rest.NotFound {
        if (!store.users.containsKey(request.param(0))) {
            throw new Rest.NotFound("user");
        }
        return Rest.Response.json(store.userList(request.param(0), realtime.statuses()));
    }

    private Rest.Response editProfile(Rest.Request request) {
        JsonObject body = request.json();
        synchronized (store) {
            JsonObject user = store.users.get(request.userId);
            for (String key : Arrays.asList("firstName", "lastName", "email", "language")) {
                if (body.has(key)) {
                    user.addProperty(key, body.get(key).getAsString());
                }
            }
            user.addProperty("displayName", user.get("firstName").getAsString() + " " + user.get("lastName").getAsString());
            return Rest.Response.json(store.publicUser(request.userId));
        }
    }

    private Rest.Response changePassword(Rest.Request request) {
        JsonObject body = request.json();
        String password = body.get("newPassword").getAsString();
        synchronized (store) {
            JsonObject user = store.users.get(request.userId);
            if (!user.get("password").getAsString().equals(body.get("currentPassword").getAsString())) {
                return Rest.Response.error(400, "the current password is wrong");
            }
            if (password.isEmpty() || !password.equals(body.get("verifyPassword").getAsString())) {
                return Rest.Response.error(400, "the new passwords differ");
            }
            user.addProperty("password", password);
        }
        return ok();
    }

    private Rest.Response iceServers(Rest.Request request) {
        JsonObject response = new JsonObject();
        response.add("iceServers", store.iceServers);
        return Rest.Response.json(response);
    }

    // ---------------------------------------------------------------------------------------------
    // files

    private Rest.Response upload(Rest.Request request) {
        Multipart.Part part = Multipart.parse(request.headers.get("content-type"), request.body).get("file");
        if (part == null) {
            return Rest.Response.error(400, "no file part");
        }
        return Rest.Response.json(BackendServer.object("_id", store.addFile(request.userId, part.filename, part.content)));
    }

    private Store.StoredFile file(String id) throws Rest.NotFound {
        synchronized (store) {
            Store.StoredFile file = store.files.get(id);
            if (file == null) {
                throw new Rest.NotFound("file");
            }
            return file;
        }
    }

    private Rest.Response fileInfo(Rest.Request request) throws Rest.NotFound {
        JsonObject info = file(request.param(0)).info.deepCopy();
        info.remove("expiringNoticed");
        return Rest.Response.json(info);
    }

    private Rest.Response fileContent(Rest.Request request) throws Rest.NotFound {
        Store.StoredFile file = file(request.param(0));
        String name = file.info.get("filename").getAsString().toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new Rest.Response(200, type, file.content);
    }

    // ---------------------------------------------------------------------------------------------
    // planned sessions and notifications

    private Rest.Response plannedSessions(Rest.Request request) {
        JsonArray list = new JsonArray();
        for (JsonObject session : store.plannedSessionsOf(request.userId)) {
            list.add(session);
        }
        return Rest.Response.json(list);
    }

    /** a new planned session; its invitees get it live */
    private Rest.Response addPlannedSession(Rest.Request request) {
        JsonObject session = store.addPlannedSession(request.userId, request.json());
        for (String invitee : Store.inviteesOf(session)) {
            realtime.systemMessageToUser(invitee, "invitations.new", session);
        }
        return Rest.Response.json(session);
    }

    private Rest.Response deletePlannedSession(Rest.Request request) throws Rest.NotFound {
        List<String> invitees = store.deletePlannedSession(request.userId, request.param(0));
        if (invitees == null) {
            throw new Rest.NotFound("planned session");
        }
        for (String invitee : invitees) {
            realtime.systemMessageToUser(invitee, "invitations.dismiss", BackendServer.object("invitationId", request.param(0)));
        }
        return ok();
    }

    private Rest.Response declineInvitation(Rest.Request request) throws Rest.NotFound {
        if (!store.declineInvitation(request.userId, request.param(0))) {
            throw new Rest.NotFound("invitation");
        }
        return ok();
    }

    private Rest.Response notifications(Rest.Request request) {
        store.noticeExpiringFiles();
        JsonArray list = new JsonArray();
        for (JsonObject notification : store.notificationsOf(request.userId)) {
            list.add(notification);
        }
        return Rest.Response.json(list);
    }

    /** marks a chat, invitation or file notification read: it is gone */
    private Rest.Response markRead(Rest.Request request) throws Rest.NotFound {
        String[] types = "chats".equals(request.param(0)) ? new String[]{"chat"}
                : "plannedsessions".equals(request.param(0)) ? new String[]{"invite"} : new String[]{"expiringFile", "recording"};
        if (!store.removeNotification(request.userId, request.param(1), types)) {
            throw new Rest.NotFound("notification");
        }
        return ok();
    }

    private Rest.Response deleteMissedCall(Rest.Request request) throws Rest.NotFound {
        if (!store.removeNotification(request.userId, request.param(0), "call")) {
            throw new Rest.NotFound("missed call");
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // chats

    private Rest.Response chat(Rest.Request request) {
        JsonObject chat = store.chatOf(request.param(0), request.userId);
        if (chat == null) {
            // a chat the app made up and nothing was sent in yet
            JsonObject empty = new JsonObject();
            empty.addProperty("_id", request.param(0));
            empty.add("participants", new JsonArray());
            empty.addProperty("messageCount", 0);
            empty.add("messages", new JsonArray());
            return Rest.Response.json(empty);
        }
        store.markChatRead(request.param(0), request.userId);
        return Rest.Response.json(store.chatFor(chat, request.userId));
    }

    /** a text or file message to a user; the chat of the two (or of the call) is made if needed */
    private Rest.Response sendMessage(Rest.Request request) throws Rest.NotFound {
        JsonObject body = request.json();
        String to = body.get("to").getAsString();
        if (!store.users.containsKey(to)) {
            throw new Rest.NotFound("user");
        }
        String supportSession = body.has("supportSession") && !body.get("supportSession").isJsonNull()
                ? body.get("supportSession").getAsString() : null;
        JsonObject chat;
        JsonObject message;
        synchronized (store) {
            chat = store.chatBetween(request.userId, to, supportSession);
            message = store.addMessage(chat, request.userId, to,
                    body.has("text") ? body.get("text").getAsString() : null,
                    body.has("file") ? body.getAsJsonObject("file") : null);
        }
        JsonObject payload = new JsonObject();
        payload.add("chat", store.chatFor(chat, to));
        payload.getAsJsonObject("chat").remove("messages");
        payload.add("message", message);
        realtime.systemMessageToUser(to, "chat.message.new", payload);
        JsonObject response = new JsonObject();
        response.add("chat", BackendServer.object("_id", chat.get("_id").getAsString()));
        response.add("message", message);
        return Rest.Response.json(response);
    }

    private Rest.Response sessionChat(Rest.Request request) {
        synchronized (store) {
            for (JsonObject chat : store.chats.values()) {
                if (chat.has("supportSession") && chat.get("supportSession").getAsString().equals(request.param(0))
                        && Store.contains(chat.getAsJsonArray("members"), request.userId)) {
                    return Rest.Response.json(store.chatFor(chat, request.userId));
                }
            }
        }
        JsonObject empty = new JsonObject();
        empty.addProperty("supportSession", request.param(0));
        empty.add("participants", new JsonArray());
        empty.addProperty("messageCount", 0);
        empty.add("messages", new JsonArray());
        return Rest.Response.json(empty);
    }

    /**
     * There is no translation service here: the message comes back marked with the asking user's
     * language.
     */
    private Rest.Response translate(Rest.Request request) throws Rest.NotFound {
        synchronized (store) {
            JsonObject chat = store.chatOf(request.param(0), request.userId);
            if (chat != null) {
                for (JsonElement element : chat.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    if (message.get("_id").getAsString().equals(request.param(1)) && message.has("text")) {
                        JsonObject translated = message.deepCopy();
                        JsonElement language = store.users.get(request.userId).get("language");
                        translated.addProperty("text", "[" + (language == null ? "en" : language.getAsString()) + "] " + message.get("text").getAsString());
                        return Rest.Response.json(translated);
                    }
                }
            }
        }
        throw new Rest.NotFound("message");
    }

    private Rest.Response deleteChat(Rest.Request request) throws Rest.NotFound {
        synchronized (store) {
            if (store.chatOf(request.param(0), request.userId) == null) {
                throw new Rest.NotFound("chat");
            }
            store.chats.remove(request.param(0));
            store.notifications.keySet().removeIf(id -> id.startsWith(request.param(0) + "-"));
        }
        return ok();
    }

    private Rest.Response clearChat(Rest.Request request) throws Rest.NotFound {
        synchronized (store) {
            JsonObject chat = store.chatOf(request.param(0), request.userId);
            if (chat == null) {
                throw new Rest.NotFound("chat");
            }
            chat.add("messages", new JsonArray());
            store.notifications.keySet().removeIf(id -> id.startsWith(request.param(0) + "-"));
        }
        return ok();
    }

    // ---------------------------------------------------------------------------------------------
    // sessions (calls)

    private Rest.Response addSession(Rest.Request request) {
        synchronized (store) {
            if (store.activeSessions() >= store.sessionLicenses) {
                return Rest.Response.error(402, "no licence left");
            }
            return Rest.Response.json(store.addSession(request.json()));
        }
    }

    private JsonObject session(Rest.Request request) throws Rest.NotFound {
        JsonObject session = store.sessions.get(request.param(0));
        if (session == null || !store.isParticipant(session, request.userId)) {
            throw new Rest.NotFound("session");
        }
        return session;
    }

    /** status.established, recording.add {filename, duration} and file.add (a file id) */
    private Rest.Response sessionProperty(Rest.Request request) throws Rest.NotFound {
        JsonObject body = request.json();
        String action = body.get("action").getAsString();
        synchronized (store) {
            JsonObject session = session(request);
            if ("status.established".equals(action)) {
                session.addProperty("established", Boolean.parseBoolean(body.get("value").getAsString()));
            } else if ("recording.add".equals(action)) {
                JsonObject value = body.get("value").isJsonObject() ? body.getAsJsonObject("value")
                        : com.google.gson.JsonParser.parseString(body.get("value").getAsString()).getAsJsonObject();
                JsonObject recording = new JsonObject();
                recording.addProperty("_id", Store.newId());
                recording.addProperty("filename", value.get("filename").getAsString());
                recording.addProperty("duration", value.get("duration").getAsLong());
                recording.addProperty("persistent", false);
                recording.addProperty("created", Store.now());
                session.getAsJsonArray("recordings").add(recording);
            } else if ("file.add".equals(action)) {
                JsonObject file = new JsonObject();
                file.addProperty("_id", body.get("value").getAsString());
                file.addProperty("type", "image");
                session.getAsJsonArray("files").add(file);
            } else {
                return Rest.Response.error(400, "unknown action " + action);
            }
        }
        return ok();
    }

    /** the call ended: the session stays in the history, its participants are told */
    private Rest.Response deleteSession(Rest.Request request) throws Rest.NotFound {
        JsonObject session;
        boolean ended;
        synchronized (store) {
            session = session(request);
            ended = store.finishSession(session);
        }
        if (ended) {
            realtime.sessionDestroyed(session);
        }
        return ok();
    }
}
