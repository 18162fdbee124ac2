/*
 * Sets a remote session description on the peer's connection, taking its type from the payload.
 * CreateAnswerCommand, by contrast, always assumes an offer.
 */
package net.selrezo.evocall.webrtc.p2pcommand;

import net.selrezo.evocall.webrtc.ClientPeer;
import net.selrezo.evocall.webrtc.WebRTC;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class SetRemoteSDPCommand implements WebRTC.SignallingCommand {

    private static final String TAG = SetRemoteSDPCommand.class.getSimpleName();

    private ClientPeer mRemotePeer;

    public SetRemoteSDPCommand(ClientPeer remotePeer) {
        mRemotePeer = remotePeer;
    }

    @Override
    public void execute(String peerId, JSONObject payload) throws JSONException {
        if (mRemotePeer != null) {
            // The canonical type string, for example "answer", becomes Type.ANSWER. A missing type
            // or sdp key throws JSONException.
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(payload.getString("type")),payload.getString("sdp"));
            mRemotePeer.getPeerConnection().setRemoteDescription(mRemotePeer, sdp);
        }
    }
}
