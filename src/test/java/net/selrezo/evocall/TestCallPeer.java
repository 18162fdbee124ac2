/*
 * Plays the remote device in call tests by logging a second user in through TestPeer, answering or
 * sending call.offer and call.accepted system messages, and registering the call's session at the
 * backend. WebRTC offers, answers and ICE candidates then travel either as signalling.message
 * events on the socket or, for server calls, over a WebSocket to the media server. Both paths
 * build one PeerConnection lazily, and every signal is addressed to appSocket, which is learned
 * from the app's offer, acceptance or webrtc message. Data channel text uses transfer.start,
 * transfer.chunk and transfer.finished framing: received frames are reassembled into data for
 * awaitData, and sendData writes the same framing. Server calls need connectMedia before
 * startServerSession, because the offer goes through the media socket.
 */
package net.selrezo.evocall;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The other side of a peer-to-peer call, played by a test: Ben's device on the real-time socket
 * with a (stand-in) PeerConnection that takes part in the app's WebRTC signalling and data channel.
 */
final class TestCallPeer implements AutoCloseable {

    /**
     * Socket connection for this device; every system and signalling message is emitted through
     * it, and its onSignalling hook feeds onSignalling below.
     */
    final TestPeer peer;
    /**
     * This device's user id, sent as collocutorId and remoteId and registered as the expert
     * participant of each session.
     */
    final String userId;
    /** the app's socket id */
    volatile String appSocket;
    /**
     * Null until createConnection runs; after that the same connection serves the rest of the
     * call.
     */
    volatile PeerConnection connection;
    /**
     * Written by the observer's onIceConnectionChange on a WebRTC callback thread; volatile so a
     * test thread polling it sees the latest state.
     */
    volatile PeerConnection.IceConnectionState state = PeerConnection.IceConnectionState.NEW;
    /** the app's data channel messages (reassembled), in order */
    final List<JSONObject> data = new ArrayList<>();
    /**
     * Holds the channel created locally and any channel the app opens; send always uses the first,
     * so the local one must be added before any other.
     */
    private final List<DataChannel> channels = new ArrayList<>();
    /**
     * Collects chunk payloads between transfer.start and transfer.finished; it is shared by every
     * channel, so two interleaved transfers would mix.
     */
    private final StringBuilder transfer = new StringBuilder();

    /**
     * Waits inside TestPeer.connect until the socket is authenticated; signalling messages that
     * arrive before the hook is set reach only the peer's message list.
     */
    TestCallPeer(String username, String password, String userId) throws Exception {
        this.peer = TestPeer.connect(username, password);
        this.userId = userId;
        peer.onSignalling = this::onSignalling;
    }

    /** accepts the app's call.offer as the callee with the given role */
    void acceptOffer(String role) throws JSONException {
        // Defaults to a p2p session.
        acceptOffer(role, "p2p");
    }

    /** accepts the app's call.offer as the callee with the given role, for a p2p or server call */
    void acceptOffer(String role, String sessionType) throws JSONException {
        // Returns the first call.offer ever received, because messages are never removed; the
        // app's socket id in its payload becomes the address of later signals.
        JSONObject offer = peer.awaitSystemMessage("call.offer");
        appSocket = offer.getJSONObject("payload").getString("socketId");
        // Addressed to the app's socket, naming this user as collocutor, with the requested role
        // and session type.
        peer.emit("system.message", new JSONObject().put("topic", "call.accepted").put("to", appSocket)
                .put("requiresSocketId", true).put("collocutorId", userId).put("sessionType", sessionType)
                .put("payload", new JSONObject().put("sessionRole", role).put("deviceType", "mobile")
                        .put("displayName", "Ben Cole")).toString());
    }

    /** offers the app's user a call in which the app's user takes the given role */
    void offer(String appUserId, String appRole) throws JSONException {
        // Defaults to a p2p session.
        offer(appUserId, appRole, "p2p");
    }

    /** offers a p2p or server call */
    void offer(String appUserId, String appRole, String sessionType) throws JSONException {
        // Addressed by the app's user id, because appSocket is only known once the app replies
        // with call.accepted; type and role appear both at top level and in the payload.
        peer.emit("system.message", new JSONObject().put("topic", "call.offer").put("to", appUserId)
                .put("requiresSocketId", true).put("sessionType", sessionType).put("supportRole", appRole)
                .put("payload", new JSONObject().put("deviceType", "mobile").put("displayName", "Ben Cole")
                        .put("sessionType", sessionType).put("sessionId", "temp-1").put("supportRole", appRole)
                        .put("sessionRole", appRole)).toString());
    }

    /** after the app accepted the offer: registers the session and announces it to the app */
    String startSession(String appUserId) throws Exception {
        // registerSession sets appSocket from call.accepted first, so the webrtc.init signal below
        // reaches the app.
        String session = registerSession(appUserId, "p2p");
        // This device acts as caller here, so no connection is made yet; the app's reply is
        // handled by the webrtc.offer case of onSignalling.
        signal("webrtc.init", obj("sessionInfo", obj("_id", session), "remoteId", userId));
        return session;
    }

    /** after the app accepted a server call: the session, then the call through the media server */
    String startServerSession(String appUserId) throws Exception {
        String session = registerSession(appUserId, "server");
        signal("server.sessionInfo", obj("sessionInfo", obj("_id", session)));
        // Creates the connection and its data channel before the offer, so the offer describes the
        // data channel.
        createConnection();
        // The offer goes to the media server as a call from this socket to the app's socket; the
        // answer returns as callResponse in onMedia.
        connection.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                // Setting the local description starts ICE gathering; because media is set,
                // onIceCandidate sends each candidate to the media server.
                connection.setLocalDescription(new Sdp(), description);
                sendMedia(obj("id", "call", "from", peer.socket.id(), "to", appSocket, "sdpOffer", description.description));
            }
        }, new MediaConstraints());
        return session;
    }

    /**
     * POSTs a session with two participants, this user as expert and the app user as fieldclient,
     * and returns its _id; the body is built by concatenation, so the ids must not contain quotes.
     */
    private String registerSession(String appUserId, String type) throws Exception {
        JSONObject accepted = peer.awaitSystemMessage("call.accepted");
        appSocket = accepted.getJSONObject("payload").getString("socketId");
        return new JSONObject(TestBackend.request("POST", "/api/native/sessions", peer.token,
                "{\"name\":\"Session\",\"type\":\"" + type + "\",\"participants\":[{\"user\":\"" + userId
                        + "\",\"deviceType\":\"mobile\",\"sessionRole\":\"expert\",\"allowedToStream\":false},{\"user\":\""
                        + appUserId + "\",\"deviceType\":\"mobile\",\"sessionRole\":\"fieldclient\",\"allowedToStream\":false}]}"))
                .getString("_id");
    }

    // ---------------------------------------------------------------------------------------------
    // the media server of server-routed calls

    private volatile okhttp3.WebSocket media;
    /**
     * Set when registerResponse arrives; connectMedia blocks until it is true.
     */
    volatile boolean mediaRegistered;
    /**
     * Set when the media server sends stopCommunication.
     */
    volatile boolean mediaStopped;

    /** registers this device at the media server under its socket id */
    void connectMedia() {
        okhttp3.Request request = new okhttp3.Request.Builder().url(TestBackend.url().replace("http", "ws") + "/media").build();
        media = new okhttp3.OkHttpClient().newWebSocket(request, new okhttp3.WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
                // Registers under the socket's id, the same id later sent as from in the call
                // message.
                webSocket.send(obj("id", "register", "name", peer.socket.id()).toString());
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                onMedia(json(text));
            }
        });
        // Blocks the test until registerResponse sets mediaRegistered.
        TestBackend.waitFor("registered at the media server", () -> mediaRegistered);
    }

    /**
     * Requires connectMedia to have run first, since media is null before then.
     */
    void sendMedia(JSONObject message) {
        media.send(message.toString());
    }

    private void onMedia(JSONObject message) {
        // A message without an id gives the empty string and falls to the default case.
        switch (message.optString("id")) {
            case "registerResponse":
                mediaRegistered = true;
                break;
            case "incomingCall":
                // Captured as final so the offer callback below can name the caller in its accept
                // response.
                final String caller = message.optString("from");
                // Here the app called through the media server; this device accepts and sends its
                // own offer together with the acceptance.
                createConnection();
                connection.createOffer(new Sdp() {
                    @Override
                    public void onCreateSuccess(SessionDescription description) {
                        connection.setLocalDescription(new Sdp(), description);
                        sendMedia(obj("id", "incomingCallResponse", "from", caller, "callResponse", "accept",
                                "sdpOffer", description.description));
                    }
                }, new MediaConstraints());
                break;
            case "callResponse":
            case "startCommunication":
                // Both messages carry the server's sdpAnswer for this device's offer, so the
                // connection must already exist from startServerSession or incomingCall.
                connection.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, message.optString("sdpAnswer")));
                break;
            case "iceCandidate":
                JSONObject candidate = message.optJSONObject("candidate");
                // Reads the nested candidate object; a missing sdpMLineIndex becomes 0.
                connection.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"),
                        candidate.optString("candidate")));
                break;
            case "stopCommunication":
                mediaStopped = true;
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the socket's thread; checked JSON errors are rethrown unchecked because the Consumer
     * hook cannot throw them.
     */
    private void onSignalling(JSONObject message) {
        try {
            // Null for messages without a payload; only the cases that use it read it.
            JSONObject payload = message.optJSONObject("payload");
            switch (message.getString("topic")) {
                case "webrtc.init":
                    // the caller announced the session: the callee makes the offer
                    appSocket = message.getString("from");
                    createConnection();
                    connection.createOffer(new Sdp() {
                        @Override
                        public void onCreateSuccess(SessionDescription description) {
                            connection.setLocalDescription(new Sdp(), description);
                            signal("webrtc.offer", obj("type", "offer", "sdp", description.description));
                        }
                    }, new MediaConstraints());
                    break;
                case "webrtc.offer":
                    appSocket = message.getString("from");
                    createConnection();
                    // The answer is created only in onSetSuccess, because an answer needs the
                    // remote offer set first.
                    connection.setRemoteDescription(new Sdp() {
                        @Override
                        public void onSetSuccess() {
                            connection.createAnswer(new Sdp() {
                                @Override
                                public void onCreateSuccess(SessionDescription description) {
                                    connection.setLocalDescription(new Sdp(), description);
                                    signal("webrtc.answer", obj("type", "answer", "sdp", description.description));
                                }
                            }, new MediaConstraints());
                        }
                    }, new SessionDescription(SessionDescription.Type.OFFER, payload.getString("sdp")));
                    break;
                case "webrtc.answer":
                    // Completes the offer made in the webrtc.init case, which created the
                    // connection.
                    connection.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, payload.getString("sdp")));
                    break;
                case "webrtc.candidate":
                    // Accepts both field naming schemes, e.g. a payload
                    // {"id":"0","label":0,"candidate":"..."} yields mid "0" and line index 0 when
                    // sdpMid and sdpMLineIndex are absent.
                    connection.addIceCandidate(new IceCandidate(payload.optString("sdpMid", payload.optString("id")),
                            payload.optInt("sdpMLineIndex", payload.optInt("label")), payload.getString("candidate")));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String text) {
        return TestPeer.json(text);
    }

    /** a JSON object of the given keys and values */
    static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return object;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sends one signalling message to the app's socket, so appSocket must be set before the call.
     */
    void signal(String topic, JSONObject payload) {
        try {
            peer.emit("signalling.message", new JSONObject().put("to", appSocket).put("topic", topic).put("payload", payload).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized because socket and media callbacks can both reach it; the null check makes
     * every later call return the existing connection.
     */
    private synchronized void createConnection() {
        if (connection != null) {
            return;
        }
        // The factory is initialised with the Robolectric application as its context.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication())
                .createInitializationOptions());
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        // With no ICE servers configured, only local host candidates are gathered.
        connection = factory.createPeerConnection(new ArrayList<PeerConnection.IceServer>(), new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState newState) {
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                state = newState;
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // When a media socket exists, candidates go to the media server in its
                // onIceCandidate format; otherwise they go to the app as webrtc.candidate signals.
                if (media != null) {
                    sendMedia(obj("id", "onIceCandidate", "candidate", obj("candidate", candidate.sdp,
                            "sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex)));
                    return;
                }
                signal("webrtc.candidate", obj("sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex,
                        "candidate", candidate.sdp));
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            @Override
            public void onAddStream(MediaStream stream) {
            }

            @Override
            public void onRemoveStream(MediaStream stream) {
            }

            @Override
            public void onDataChannel(DataChannel channel) {
                // Channels opened by the app are observed too, so their messages also reach
                // received.
                observe(channel);
            }

            @Override
            public void onRenegotiationNeeded() {
            }

            @Override
            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            }
        });
        // Created right after the connection and before any offer, so it appears in the SDP and is
        // always the first entry of channels.
        observe(connection.createDataChannel("data", new DataChannel.Init()));
    }

    private void observe(DataChannel channel) {
        synchronized (channels) {
            channels.add(channel);
        }
        channel.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Copies the remaining bytes and decodes them as UTF-8; the buffer's binary flag
                // is not checked.
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                received(new String(bytes, StandardCharsets.UTF_8));
            }
        });
    }

    /** reassembles the app's transfer.start / transfer.chunk / transfer.finished framing */
    private void received(String text) {
        // Every frame must be a JSON object; otherwise json throws IllegalArgumentException on the
        // channel's thread.
        JSONObject frame = json(text);
        switch (frame.optString("topic")) {
            case "transfer.start":
                // Starts a new message; the announced messageSize and chunkSize are not checked.
                transfer.setLength(0);
                break;
            case "transfer.chunk":
                // Chunks are appended in arrival order.
                transfer.append(frame.optString("payload"));
                break;
            case "transfer.finished":
                synchronized (data) {
                    // Parses the joined chunks, e.g. the chunks {"topic":"a", and "payload":1}
                    // join into {"topic":"a","payload":1}; the buffer is cleared only by the next
                    // transfer.start.
                    data.add(json(transfer.toString()));
                }
                break;
            default:
                synchronized (data) {
                    // Unframed messages are stored as they arrive.
                    data.add(frame);
                }
                break;
        }
    }

    /** waits for a data channel message of the app with the topic */
    JSONObject awaitData(String topic) {
        // A one-element array carries the match out of the lambda.
        JSONObject[] found = new JSONObject[1];
        TestBackend.waitFor("data " + topic, () -> {
            synchronized (data) {
                for (JSONObject message : data) {
                    // Returns the first match in arrival order; data is never cleared, so awaiting
                    // the same topic twice returns the same message.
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

    /** waits for a data channel message of the app with the topic whose payload has the value */
    JSONObject awaitData(String topic, String key, Object value) {
        JSONObject[] found = new JSONObject[1];
        TestBackend.waitFor("data " + topic + " " + key + "=" + value, () -> {
            synchronized (data) {
                for (JSONObject message : data) {
                    JSONObject payload = message.optJSONObject("payload");
                    // The value is compared with equals, so its type must match the parsed one:
                    // the String "1" does not match a payload number 1, and a null value throws.
                    if (topic.equals(message.optString("topic")) && payload != null && value.equals(payload.opt(key))) {
                        found[0] = message;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** sends a message to the app over the data channel, in the app's framing */
    void sendData(JSONObject message) throws JSONException {
        String text = message.toString();
        // messageSize counts UTF-16 chars, not bytes, and the whole text goes out as one chunk
        // whatever chunkSize announces.
        send(new JSONObject().put("topic", "transfer.start").put("payload",
                new JSONObject().put("messageSize", text.length()).put("chunkSize", 16300)).toString());
        send(new JSONObject().put("topic", "transfer.chunk").put("payload", text).toString());
        send(new JSONObject().put("topic", "transfer.finished").toString());
    }

    private void send(String text) {
        DataChannel channel;
        synchronized (channels) {
            // Always the locally created channel; this throws if createConnection has not run.
            channel = channels.get(0);
        }
        // The false flag sends the bytes as a text message.
        channel.send(new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), false));
    }

    @Override
    public void close() {
        // Closes with the normal closure code 1000 when a media socket was opened.
        if (media != null) {
            media.close(1000, null);
        }
        if (connection != null) {
            connection.close();
        }
        peer.close();
    }

    /** an SdpObserver that only logs failures */
    private static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Failures are only printed, so a failed SDP step appears as a wait that times out.
            System.err.println("sdp create failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            System.err.println("sdp set failed: " + error);
        }
    }
}
