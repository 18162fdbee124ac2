/*
 * Starts an offer on the remote peer's connection using the constraints given at construction. The
 * peer is the observer that receives the created description, and peerId and payload are not read.
 */
package net.selrezo.evocall.webrtc.p2pcommand;

import net.selrezo.evocall.webrtc.ClientPeer;
import net.selrezo.evocall.webrtc.WebRTC;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;

public class CreateOfferCommand implements WebRTC.SignallingCommand {

    private static final String TAG = "CreateOfferCommand";
    private ClientPeer mRemotePeer;
    private MediaConstraints mConstraints;

    public CreateOfferCommand(ClientPeer remotePeer, MediaConstraints constraints) {
        mRemotePeer = remotePeer;
        mConstraints = constraints;
    }

    @Override
    public void execute(String peerId, JSONObject payload) throws JSONException {
        // A null peer makes this command do nothing.
        if(mRemotePeer != null) {
            mRemotePeer.getPeerConnection().createOffer(mRemotePeer, mConstraints);
        }
    }

}
