/*
 * Keeps one shared socket.io connection and turns its server events into calls on a single static
 * listener. connect registers one handler per event before connecting. Each handler reads its
 * arguments on the socket's thread and posts an Event to the main looper, where it goes to
 * whichever listener is set at that moment, or is dropped if there is none. Outgoing messages pass
 * through emit, which sends nothing while no socket exists. connect, disconnect and emit are
 * synchronized on the instance, and connect tears down the previous socket before making a new
 * one.
 */
package net.selrezo.evocall.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import net.selrezo.evocall.model.SpecialSystemMessage;
import net.selrezo.evocall.model.SystemMessage;

/**
 * The app's real-time socket (socket.io, at the login host): presence, system messages between
 * users and signalling messages between sockets. Listener callbacks run on the main thread.
 *
 * Events: the client sends "authentication" {token} on every connect and gets "authenticated" or
 * "unauthorized"; system messages travel as "system.message", signalling messages as
 * "signalling.message", backend messages as "backend.message", the own availability as
 * "nativeUpdate" {status}. The server sends "userUpdate.full", "userUpdate.incremental",
 * "userUpdate.native", "invitations.new" and "userLoggedInMulti". A system message with the topic
 * "session.destroy" and a signalling message with the topic "feedback.receive" have their own
 * callbacks.
 */
public class SocketCommunication {

    private static final String TAG = SocketCommunication.class.getSimpleName();

    private static final String EVENT_AUTHENTICATION = "authentication";
    private static final String EVENT_SYSTEM_MESSAGE = "system.message";
    private static final String EVENT_SIGNALLING_MESSAGE = "signalling.message";
    private static final String EVENT_BACKEND_MESSAGE = "backend.message";
    private static final String EVENT_USER_LOGGED_IN_MULTI = "userLoggedInMulti";

    /**
     * A single instance is created eagerly; the private constructor means getInstance is the only
     * way to reach it.
     */
    private static final SocketCommunication INSTANCE = new SocketCommunication();
    /**
     * Static and held strongly: the screen set here stays referenced until another listener, or
     * null, replaces it. It is read only inside post, on the main thread.
     */
    private static SocketCommunicationListener sListener;

    /**
     * Turns the outgoing message models into JSON strings.
     */
    private final Gson mGson = new Gson();
    /**
     * Replaced by every connect and set to null by disconnect; all synchronized methods read it,
     * but isConnected does not take the lock.
     */
    private Socket mSocket;
    /** the socket id of the peer of the current call */
    private String mSocketId;

    /**
     * Every callback is called on the main thread, through post.
     */
    public interface SocketCommunicationListener {
        void onConnectCompleted();

        void onSocketIdReceived(String socketId);

        void onUserAuthorized();

        void onUserUnauthorized();

        void onUserUpdateReceived(JSONArray users);

        void onUserUpdateFullReceived(JSONArray users);

        void onUserUpdateIncrementalReceived(JSONObject update);

        void onUserLoggedInMultiReceived(JSONObject message);

        void onInvitationReceived(JSONObject invitation);

        void onSystemMessageReceived(JsonObject message);

        void onSignallingMessageReceived(String from, String type, JSONObject payload);

        void onFeedbackReceived(Bitmap bitmap);

        void onSessionDestroy(String sessionId);

        void onDisconnectEvent();
    }

    private SocketCommunication() {
    }

    public static SocketCommunication getInstance() {
        return INSTANCE;
    }

    /**
     * The screen in front gets the socket's events; the last one set wins.
     */
    public static void setSocketCommunicationListener(SocketCommunicationListener listener) {
        sListener = listener;
    }

    /**
     * Connects to the socket.io server at the host and authenticates with the token. Reconnects on
     * its own until disconnect is called.
     */
    public synchronized void connect(String host, final String token) {
        // Removing the old socket and its handlers first means that calling connect again, for
        // example with a new host or token, does not leave two sockets delivering the same events.
        disconnect();
        IO.Options options = new IO.Options();
        // forceNew makes socket.io create a new connection manager instead of reusing a cached one
        // for the same host.
        options.forceNew = true;
        try {
            mSocket = IO.socket(host, options);
        } catch (URISyntaxException e) {
            Log.e(TAG, "exception occurred", e);
            // For a malformed host the error is only logged, mSocket stays null from the
            // disconnect above, sends are dropped and isConnected returns false.
            return;
        }
        // The handlers use this captured socket rather than the field, which a later connect or
        // disconnect may replace or clear.
        final Socket socket = mSocket;
        // Authentication is sent on every connect event, so an automatic reconnect authenticates
        // again.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject auth = new JSONObject();
                try {
                    auth.put("token", token);
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
                socket.emit(EVENT_AUTHENTICATION, auth);
                // The socket id is read when the connect event fires; a reconnect gets a new id,
                // which is reported again through onSocketIdReceived.
                final String id = socket.id();
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onConnectCompleted();
                        listener.onSocketIdReceived(id);
                    }
                });
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onDisconnectEvent();
                    }
                });
            }
        });
        socket.on("authenticated", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onUserAuthorized();
                    }
                });
            }
        });
        socket.on("unauthorized", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onUserUnauthorized();
                    }
                });
            }
        });
        socket.on("userUpdate.native", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        // args is captured and cast only inside deliver, so the cast runs on the
                        // main thread when the event is handed over.
                        listener.onUserUpdateReceived((JSONArray) args[0]);
                    }
                });
            }
        });
        socket.on("userUpdate.full", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onUserUpdateFullReceived((JSONArray) args[0]);
                    }
                });
            }
        });
        socket.on("userUpdate.incremental", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onUserUpdateIncrementalReceived((JSONObject) args[0]);
                    }
                });
            }
        });
        socket.on(EVENT_USER_LOGGED_IN_MULTI, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onUserLoggedInMultiReceived((JSONObject) args[0]);
                    }
                });
            }
        });
        socket.on("invitations.new", new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onInvitationReceived((JSONObject) args[0]);
                    }
                });
            }
        });
        socket.on(EVENT_SYSTEM_MESSAGE, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // System messages are parsed into a Gson JsonObject on the socket thread, while
                // the other events pass the org.json value through as it came.
                final JsonObject message = JsonParser.parseString(args[0].toString()).getAsJsonObject();
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        // The message must have a "topic"; for session.destroy the payload must
                        // hold a "sessionId". For example,
                        // {"topic":"session.destroy","payload":{"sessionId":"s1"}} calls
                        // onSessionDestroy("s1") and not onSystemMessageReceived.
                        if ("session.destroy".equals(message.get("topic").getAsString())) {
                            listener.onSessionDestroy(message.getAsJsonObject("payload").get("sessionId").getAsString());
                        } else {
                            listener.onSystemMessageReceived(message);
                        }
                    }
                });
            }
        });
        socket.on(EVENT_SIGNALLING_MESSAGE, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // optString gives "" for a missing from or topic, so those reach the listener as
                // empty strings rather than null.
                final JSONObject message = (JSONObject) args[0];
                final String from = message.optString("from");
                final String topic = message.optString("topic");
                if ("feedback.receive".equals(topic)) {
                    // the payload is a data URL: "data:image/png;base64,..."
                    String dataUrl = message.optString("payload");
                    // Decodes the part after the first comma. Without a comma, indexOf gives -1,
                    // so the whole string is decoded. Decoding runs on the socket thread;
                    // BitmapFactory returns null for bytes that are not an image, and the listener
                    // then gets null.
                    byte[] image = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    post(new Event() {
                        @Override
                        public void deliver(SocketCommunicationListener listener) {
                            listener.onFeedbackReceived(bitmap);
                        }
                    });
                    // Feedback messages stop here and never reach onSignallingMessageReceived.
                    return;
                }
                // A missing or non-object payload becomes an empty JSONObject, so the listener
                // never gets a null payload.
                final JSONObject payload = message.optJSONObject("payload") != null ? message.optJSONObject("payload") : new JSONObject();
                post(new Event() {
                    @Override
                    public void deliver(SocketCommunicationListener listener) {
                        listener.onSignallingMessageReceived(from, topic, payload);
                    }
                });
            }
        });
        // Connects only after every handler is registered, so no early event arrives without a
        // handler.
        socket.connect();
    }

    /**
     * Closes the socket (at logout).
     */
    public synchronized void disconnect() {
        if (mSocket != null) {
            // off removes all handlers before disconnecting, so closing the socket on purpose does
            // not deliver onDisconnectEvent.
            mSocket.off();
            mSocket.disconnect();
            mSocket = null;
        }
    }

    public boolean isConnected() {
        // False before connect, after disconnect or after a bad host, and while socket.io is
        // between reconnects.
        return mSocket != null && mSocket.connected();
    }

    /**
     * Stores the socket id of the peer of the current call.
     */
    public void setSocketId(String socketId) {
        // Only stored here for other code to read; the socket itself never uses this value.
        mSocketId = socketId;
    }

    /**
     * @return the socket id of the peer of the current call
     */
    public String getSocketId() {
        return mSocketId;
    }

    public void sendSystemMessage(SystemMessage message) {
        // The Gson model becomes a JSON string and is parsed back into a JSONObject, the form emit
        // sends; Gson leaves out null fields by default.
        emitJson(EVENT_SYSTEM_MESSAGE, mGson.toJson(message));
    }

    public void sendSystemMessage(SpecialSystemMessage message) {
        emitJson(EVENT_SYSTEM_MESSAGE, mGson.toJson(message));
    }

    /**
     * Tells the user's other devices to drop the incoming call of the given offer.
     */
    public void sendRemoveNotificationMessage(String userId, String tempSessionId) {
        SystemMessage message = new SystemMessage();
        // The message carries the topic, the receiver's user id and the temporary session id.
        message.setTopic("call.notification.remove");
        message.setTo(userId);
        message.setTempSessionId(tempSessionId);
        sendSystemMessage(message);
    }

    /**
     * Builds {to, topic, payload}; org.json drops the key when the value put is null, so a null
     * payload is left out.
     */
    public void sendSignallingMessage(String to, String type, JSONObject payload) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("to", to);
        message.put("topic", type);
        message.put("payload", payload);
        sendSignallingMessage(message);
    }

    public void sendSignallingMessage(JSONObject message) {
        emit(EVENT_SIGNALLING_MESSAGE, message);
    }

    public void sendBackendMessage(JsonObject message) {
        // The Gson object is written out and parsed again as org.json, the same path the system
        // messages take.
        emitJson(EVENT_BACKEND_MESSAGE, message.toString());
    }

    /**
     * Sends the own availability: "free" or "talking".
     */
    public void sendAvailabilityUpdate(String status) throws JSONException {
        JSONObject update = new JSONObject();
        update.put("status", status);
        // Sent as given; the status string is not checked against the values the server expects.
        emit("nativeUpdate", update);
    }

    private void emitJson(String event, String json) {
        // Text that does not parse as JSON is logged, and nothing is sent.
        try {
            emit(event, new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    /**
     * While mSocket is null, that is before connect, after disconnect or after a bad host, the
     * message is dropped without notice.
     */
    private synchronized void emit(String event, JSONObject message) {
        if (mSocket != null) {
            mSocket.emit(event, message);
        }
    }

    /**
     * Choosing the receiver is put off until delivery, so an event goes to the listener set at
     * that time.
     */
    private interface Event {
        void deliver(SocketCommunicationListener listener);
    }

    private void post(final Event event) {
        // Every post goes to the main looper, so events reach the listener in the order they were
        // posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If no listener is set when the event runs, the event is lost; it is not kept for
                // a later listener.
                if (sListener != null) {
                    event.deliver(sListener);
                }
            }
        });
    }
}
