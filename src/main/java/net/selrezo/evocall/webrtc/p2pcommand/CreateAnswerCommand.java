/*
 * Takes the payload's sdp string as a remote offer and sets it on the remote peer's connection.
 * The peer itself is passed as the observer, so the outcome of setRemoteDescription is reported to
 * it.
 */
package net.selrezo.evocall.webrtc.p2pcommand;

import net.selrezo.evocall.webrtc.ClientPeer;
import net.selrezo.evocall.webrtc.WebRTC;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SessionDescription;

public class CreateAnswerCommand implements WebRTC.SignallingCommand {

    private static final String TAG = CreateAnswerCommand.class.getSimpleName();

    private ClientPeer mRemotePeer;

    private final MediaConstraints mConstraints;

    public CreateAnswerCommand(ClientPeer remotePeer, MediaConstraints constraints) {
        mRemotePeer = remotePeer;
        mConstraints = constraints;
    }

    @Override
    public void execute(String peerId, JSONObject payload) throws JSONException {
        // With no peer, the message is ignored without error.
        if (mRemotePeer != null) {
            // The type is always OFFER, whatever the payload says. A missing sdp key throws
            // JSONException.
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, payload.getString("sdp"));
            mRemotePeer.getPeerConnection().setRemoteDescription(mRemotePeer, sdp);
        }
    }
}
