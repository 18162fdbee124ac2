package net.selrezo.evocall.webrtc;

import android.content.Context;
import android.util.Log;

import net.selrezo.evocall.support.WebSocketHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.util.List;

/**
 * The peer connection of a server-routed call: this device against the media server, signalled
 * over WebSocketHandler. Both sides make an offer (the call screen calls createOffer); when it is
 * created it is set as local description and sent:
 * <ul>
 * <li>caller: {"id":"call","from":own media-server name,"to":collocutor's socket id,"sdpOffer"}</li>
 * <li>callee: {"id":"incomingCallResponse","from":caller's name,"callResponse":"accept","sdpOffer"}</li>
 * </ul>
 * Each local ICE candidate goes as {"id":"onIceCandidate","candidate":{candidate,sdpMid,
 * sdpMLineIndex}}. The media server's SDP answer and candidates are applied by the call screen
 * (its WebSocketHandlerListener). A createAnswer the call screen asks for after an answer was set
 * fails through onCreateFailure, which is only logged.
 *
 * Threading: as for every Peer.
 */
public class ServerPeer extends Peer {

    private static final String TAG = ServerPeer.class.getSimpleName();

    private final String mCollocutorId;
    private final String mSessionId;
    private final String mMediaServerSocketId;
    private final boolean mCaller;

    /**
     * @param collocutorSocketId  socket id (= media-server name) of the other participant
     * @param sessionId           the call's session id (may still be null on the callee side)
     * @param mediaServerSocketId this device's media-server name (its socket id); used as "from"
     *                            of the caller's "call"
     * @param localStream         added to the connection if not null
     * @param caller              true on the side that starts the call, false on the side that
     *                            answers the media server's incomingCall
     */
    public ServerPeer(String collocutorSocketId, String sessionId, String mediaServerSocketId,
                      PeerConnectionFactory factory, List<PeerConnection.IceServer> iceServers,
                      MediaConstraints constraints, MediaStream localStream, Context context,
                      WebRTC.EventListener eventListener, boolean caller) {
        super(factory, iceServers, constraints, localStream, eventListener);
        mCollocutorId = collocutorSocketId;
        mSessionId = sessionId;
        mMediaServerSocketId = mediaServerSocketId;
        mCaller = caller;
    }

    /**
     * @return the other participant's socket id
     */
    public String getCollocutorId() {
        return mCollocutorId;
    }

    // ---------------------------------------------------------------------------------------------
    // SdpObserver

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        mPeerConnection.setLocalDescription(this, sdp);
        if (sdp.type != SessionDescription.Type.OFFER) {
            // the media server protocol has the device offer and the server answer
            Log.w(TAG, "local " + sdp.type.canonicalForm() + " not sent to the media server");
            return;
        }
        JSONObject message = new JSONObject();
        try {
            if (mCaller) {
                if (mMediaServerSocketId == null) {
                    Log.e(TAG, "no own media-server name for the call of session " + mSessionId);
                }
                message.put("id", "call");
                message.put("from", mMediaServerSocketId);
                message.put("to", mCollocutorId);
            } else {
                message.put("id", "incomingCallResponse");
                message.put("from", mCollocutorId);
                message.put("callResponse", "accept");
            }
            message.put("sdpOffer", sdp.description);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
            return;
        }
        WebSocketHandler.getInstance().sendMessage(message.toString());
    }

    @Override
    public void onSetSuccess() {
    }

    /** Expected after the call screen's createAnswer on an already answered offer. */
    @Override
    public void onCreateFailure(String error) {
        Log.w(TAG, "creating a session description failed: " + error);
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        JSONObject message = new JSONObject();
        JSONObject jsonCandidate = new JSONObject();
        try {
            jsonCandidate.put("candidate", candidate.sdp);
            jsonCandidate.put("sdpMid", candidate.sdpMid);
            jsonCandidate.put("sdpMLineIndex", candidate.sdpMLineIndex);
            message.put("id", "onIceCandidate");
            message.put("candidate", jsonCandidate);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
            return;
        }
        WebSocketHandler.getInstance().sendMessage(message.toString());
    }

    /** Server-routed calls carry no data channel; the in-call controls go over the socket. */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "data channel from the media server ignored: " + dataChannel.label());
    }
}
