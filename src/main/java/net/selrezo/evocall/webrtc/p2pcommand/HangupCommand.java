/*
 * Ends the call by calling onDestroy on the shared WebRTCHandler, whatever the sender or payload.
 * The stored peer is never read.
 */
package net.selrezo.evocall.webrtc.p2pcommand;

import net.selrezo.evocall.webrtc.ClientPeer;
import net.selrezo.evocall.webrtc.WebRTC;
import net.selrezo.evocall.webrtc.WebRTCHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class HangupCommand implements WebRTC.SignallingCommand {

    private static final String TAG = HangupCommand.class.getSimpleName();

    private ClientPeer mRemotePeer;
    private final WebRTCHandler mWebRTCHandler;

    public HangupCommand(ClientPeer remotePeer, WebRTCHandler webRTCHandler) {
        mRemotePeer = remotePeer;
        mWebRTCHandler = webRTCHandler;
    }

    @Override
    public void execute(String peerId, JSONObject payload) throws JSONException {
        // mWebRTCHandler is dereferenced without a check, so it must be non-null at construction.
        mWebRTCHandler.onDestroy();
    }
}
