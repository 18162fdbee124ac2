/*
 * Applies an ICE candidate received through signalling to the remote peer's connection. It does so
 * only once that connection already has a remote description; candidates that arrive earlier are
 * dropped, not queued.
 */
package net.selrezo.evocall.webrtc.p2pcommand;

import net.selrezo.evocall.webrtc.ClientPeer;
import net.selrezo.evocall.webrtc.WebRTC;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class AddIceCandidateCommand implements WebRTC.SignallingCommand {

    private static final String TAG = AddIceCandidateCommand.class.getSimpleName();

    private ClientPeer mRemotePeer;

    public AddIceCandidateCommand(ClientPeer remotePeer) {
        mRemotePeer = remotePeer;
    }

    @Override
    public void execute(String peerId, JSONObject payload) throws JSONException {
        if(mRemotePeer == null || mRemotePeer.getPeerConnection().getRemoteDescription() == null){
            return;
        }
        // The short keys id and label are preferred. If they are absent, sdpMid and sdpMLineIndex
        // must be present, or the getters throw JSONException, which execute passes on to its
        // caller.
        String sdpMid = payload.has("id")?   payload.getString("id") : payload.getString("sdpMid");
        int sdpMLineIndex = payload.has("label")?   payload.getInt("label") : payload.getInt("sdpMLineIndex");
        IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, payload.getString("candidate"));
        mRemotePeer.getPeerConnection().addIceCandidate(candidate);
    }
}
