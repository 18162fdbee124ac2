package net.selrezo.evocall.webrtc;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * The two contracts between the WebRTC peers and the rest of the app: what a call screen learns
 * from a peer connection ({@link EventListener}), and one handler per P2P signalling message type
 * ({@link SignallingCommand}, see WebRTCHandler).
 */
public final class WebRTC {

    private WebRTC() {
    }

    /**
     * Implemented by the call screens. ClientPeer and ServerPeer call it on the WebRTC signaling
     * thread (not the main thread); WebRTCHandler calls onLocalStream on the thread that built or
     * changed the local stream.
     */
    public interface EventListener {
        /**
         * @param newStatus the name of the new PeerConnection.IceConnectionState, e.g. "CONNECTED"
         */
        void onStatusChanged(String newStatus);

        void onLocalStream(MediaStream localStream);

        void onRemoteStreamAdded(MediaStream remoteStream);

        void onRemoteStreamRemoved();
    }

    /**
     * Handles one P2P signalling message (e.g. "webrtc.offer") from the peer with the given socket
     * id.
     */
    public interface SignallingCommand {
        void execute(String peerId, JSONObject payload) throws JSONException;
    }
}
