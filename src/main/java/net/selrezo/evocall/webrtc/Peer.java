package net.selrezo.evocall.webrtc;

import android.util.Log;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * What ClientPeer (peer-to-peer) and ServerPeer (media server) share: the peer connection with the
 * local stream, the remote stream, and the ICE state handed to the call screen.
 *
 * Threading: the observer methods run on the WebRTC signaling thread; WebRTC.EventListener is
 * called there (as the library does).
 */
abstract class Peer implements SdpObserver, PeerConnection.Observer {

    private final String mTag = getClass().getSimpleName();

    protected final PeerConnection mPeerConnection;
    protected final WebRTC.EventListener mEventListener;
    private volatile MediaStream mRemoteStream;

    /**
     * @param localStream added to the connection if not null
     */
    Peer(PeerConnectionFactory factory, List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
         MediaStream localStream, WebRTC.EventListener eventListener) {
        mEventListener = eventListener;
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(
                new ArrayList<>(iceServers));
        mPeerConnection = factory.createPeerConnection(configuration, constraints, this);
        if (mPeerConnection == null) {
            throw new IllegalStateException("the PeerConnectionFactory made no PeerConnection");
        }
        if (localStream != null) {
            mPeerConnection.addStream(localStream);
        }
    }

    public PeerConnection getPeerConnection() {
        return mPeerConnection;
    }

    /**
     * @return the stream from the other side, or null until it arrived (or after it was removed)
     */
    public MediaStream getRemoteStream() {
        return mRemoteStream;
    }

    @Override
    public void onSetFailure(String error) {
        Log.e(mTag, "setting a session description failed: " + error);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
        Log.d(mTag, "signaling state " + newState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Log.d(mTag, "ICE connection state " + newState);
        mEventListener.onStatusChanged(newState.name());
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Log.d(mTag, "ICE gathering state " + newState);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
        mRemoteStream = stream;
        mEventListener.onRemoteStreamAdded(stream);
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        if (stream == mRemoteStream) {
            mRemoteStream = null;
        }
        mEventListener.onRemoteStreamRemoved();
    }

    /** Offers are started by the signalling, never by the connection itself. */
    @Override
    public void onRenegotiationNeeded() {
        Log.d(mTag, "renegotiation needed (ignored)");
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
    }
}
