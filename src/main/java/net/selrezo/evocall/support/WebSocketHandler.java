/*
 * Keeps the app's one WebSocket to the media server and turns its JSON messages into listener
 * calls. connect closes any old socket, opens a new one and sends a register message once it
 * opens; isConnected turns true only when a registerResponse says accepted. OkHttp delivers
 * messages, closes and failures on its own threads, so each is posted to the main thread before
 * any state changes or the listener runs. A close or failure of the current socket clears the
 * state and reports handleDisconnect.
 */
package net.selrezo.evocall.support;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The WebSocket to the media server of server-routed calls (at the login host, path /media). The
 * app registers under its own socket id; the messages follow the media server's one-to-one call
 * protocol: register / registerResponse, call / incomingCall / incomingCallResponse,
 * callResponse / startCommunication, onIceCandidate / iceCandidate, stop / stopCommunication,
 * record / stopRecording / recordingUrl. Listener callbacks run on the main thread.
 */
public class WebSocketHandler {

    private static final String TAG = WebSocketHandler.class.getSimpleName();

    /**
     * One instance for the app; all callers share its socket and registration state.
     */
    private static final WebSocketHandler INSTANCE = new WebSocketHandler();

    private final OkHttpClient mClient = new OkHttpClient();
    private WebSocket mWebSocket;
    /**
     * True only between an accepted registerResponse and the next disconnect or loss of the
     * socket.
     */
    private boolean mRegistered;
    /**
     * A single listener: setting a new one replaces the old, and with null, messages only update
     * the registration state.
     */
    private WebSocketHandlerListener mListener;

    public interface WebSocketHandlerListener {
        void handleRecordingUrl(String recordingUrl, long duration);

        void handleIncomingCall(String from);

        void handleStartCommunication(SessionDescription sdp);

        void handleCallResponse(SessionDescription sdp);

        void handleIceCandidate(String candidateJson);

        void handleStopCommunication();

        void handleDisconnect();

        void handleResgisterResponse(JSONObject response);
    }

    private WebSocketHandler() {
    }

    public static WebSocketHandler getInstance() {
        return INSTANCE;
    }

    public void setWebSocketListener(WebSocketHandlerListener listener) {
        mListener = listener;
    }

    /**
     * @return whether the app is registered at the media server
     */
    public boolean isConnected() {
        return mRegistered;
    }

    /**
     * Connects to the media server of the host and registers under the given name.
     */
    public synchronized void connect(String host, final String name) {
        // Closes any earlier socket first, so at most one is open and onGone ignores the late
        // callbacks of the old one.
        disconnect();
        Request request = new Request.Builder().url(host.replaceFirst("^http", "ws") + "/media").build();
        mWebSocket = mClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                JSONObject register = new JSONObject();
                try {
                    register.put("id", "register");
                    register.put("name", name);
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
                // Sending does not register the device; only a registerResponse confirms
                // registration.
                webSocket.send(register.toString());
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                // OkHttp calls this on its own thread; parsing and the listener run on the main
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(text);
                    }
                });
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                onGone(webSocket);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "media server connection failed", t);
                onGone(webSocket);
            }
        });
    }

    private void onGone(final WebSocket webSocket) {
        post(new Runnable() {
            @Override
            public void run() {
                // Ignores a socket that was replaced or closed by disconnect, which sets
                // mWebSocket to null first, so a logout or reconnect does not report
                // handleDisconnect.
                if (webSocket != mWebSocket) {
                    return;
                }
                mRegistered = false;
                mWebSocket = null;
                if (mListener != null) {
                    mListener.handleDisconnect();
                }
            }
        });
    }

    /**
     * Closes the connection (at logout).
     */
    public synchronized void disconnect() {
        if (mWebSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            mWebSocket.close(1000, null);
            mWebSocket = null;
        }
        mRegistered = false;
    }

    public synchronized void sendMessage(String json) {
        // Messages sent while no socket is open are dropped without notice.
        if (mWebSocket != null) {
            mWebSocket.send(json);
        }
    }

    private void handleMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
            return;
        }
        // optString gives "" for a missing id, which falls to the default case.
        String id = message.optString("id");
        if ("registerResponse".equals(id)) {
            // Updated before the listener check, so isConnected is right even when no listener is
            // set.
            mRegistered = "accepted".equals(message.optString("response"));
        }
        if (mListener == null) {
            return;
        }
        switch (id) {
            case "registerResponse":
                mListener.handleResgisterResponse(message);
                break;
            case "incomingCall":
                mListener.handleIncomingCall(message.optString("from"));
                break;
            case "startCommunication":
                // The media server's SDP answer is handed on as a description of type ANSWER.
                mListener.handleStartCommunication(new SessionDescription(SessionDescription.Type.ANSWER, message.optString("sdpAnswer")));
                break;
            case "callResponse":
                // A call that was not accepted ends the communication the same way
                // stopCommunication does.
                if ("accepted".equals(message.optString("response"))) {
                    mListener.handleCallResponse(new SessionDescription(SessionDescription.Type.ANSWER, message.optString("sdpAnswer")));
                } else {
                    mListener.handleStopCommunication();
                }
                break;
            case "iceCandidate":
                mListener.handleIceCandidate(message.optJSONObject("candidate").toString());
                break;
            case "stopCommunication":
                mListener.handleStopCommunication();
                break;
            case "recordingUrl":
                mListener.handleRecordingUrl(message.optString("url"), message.optLong("duration"));
                break;
            default:
                Log.w(TAG, "unknown media server message " + id);
                break;
        }
    }

    private void post(Runnable runnable) {
        // Every callback goes through the main looper, so handleMessage and onGone run one after
        // another, in the order they were posted, on one thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
