package net.selrezo.evocall.webrtc;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import net.selrezo.evocall.support.SocketCommunication;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The peer connection of a peer-to-peer call, with its signalling over the app socket and its
 * data channel for the in-call controls.
 *
 * Signalling (to the peer's socket id, see the p2pcommand readers):
 * "webrtc.offer" / "webrtc.answer" {type, sdp} when a local description was created, and
 * "webrtc.candidate" {id, label, sdpMid, sdpMLineIndex, candidate} for each local ICE candidate.
 * Once a remote offer is set, the answer is created here (CreateAnswerCommand only sets it).
 * Local candidates are held back until both descriptions are set, so that the peer never gets a
 * candidate before it has a remote description (it drops those).
 *
 * Data channel: this side opens one channel (getDataChannel, used for sending); whatever arrives
 * on it or on the channels the peer opened (onDataChannel) goes through the framing
 * "transfer.start" {messageSize, chunkSize} / "transfer.chunk" {payload: slice} /
 * "transfer.finished", and each whole message is handed to the
 * WebRTCHandler.DataChannelMessageListener on the main thread. A text message outside that
 * framing (a JSON object with another topic) is handed over as it is.
 *
 * Threading: as for every Peer; DataChannel.Observer methods run on the signaling thread too, the
 * data-channel listener is called on the main thread.
 */
public class ClientPeer extends Peer {

    private static final String TAG = ClientPeer.class.getSimpleName();

    private static final String DATA_CHANNEL_LABEL = "evocall";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String TYPE_OFFER = "webrtc.offer";
    private static final String TYPE_ANSWER = "webrtc.answer";
    private static final String TYPE_CANDIDATE = "webrtc.candidate";

    private static final String TOPIC_TRANSFER_START = "transfer.start";
    private static final String TOPIC_TRANSFER_CHUNK = "transfer.chunk";
    private static final String TOPIC_TRANSFER_FINISHED = "transfer.finished";

    private final String mPeerId;
    private final MediaConstraints mConstraints;
    private final WebRTCHandler.DataChannelMessageListener mDataChannelMessageListener;
    private final Handler mMainHandler;
    private final DataChannel mDataChannel;

    /** An answer to the remote offer was asked for and is not created yet (signaling thread only). */
    private boolean mAnswerRequested;
    /** Local candidates not yet sent (signaling thread only). */
    private final List<IceCandidate> mPendingCandidates = new ArrayList<>();

    /**
     * @param peerId                     socket id of the peer: every signalling message goes there
     * @param localStream                added to the connection if not null
     * @param dataChannelMessageListener gets the reassembled data-channel messages (may be null)
     * @param eventListener              gets ICE state and remote stream changes
     */
    public ClientPeer(String peerId, PeerConnectionFactory factory,
                      List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                      MediaStream localStream,
                      WebRTCHandler.DataChannelMessageListener dataChannelMessageListener,
                      Context context, WebRTC.EventListener eventListener) {
        super(factory, iceServers, constraints, localStream, eventListener);
        mPeerId = peerId;
        mConstraints = constraints;
        mDataChannelMessageListener = dataChannelMessageListener;
        mMainHandler = new Handler(context.getMainLooper());

        DataChannel.Init init = new DataChannel.Init();
        init.ordered = true;
        mDataChannel = mPeerConnection.createDataChannel(DATA_CHANNEL_LABEL, init);
        if (mDataChannel != null) {
            mDataChannel.registerObserver(new ChannelObserver(mDataChannel));
        }
    }

    /**
     * @return the channel this side opened, for sending; send() returns false until it is OPEN
     */
    public DataChannel getDataChannel() {
        return mDataChannel;
    }

    // ---------------------------------------------------------------------------------------------
    // SdpObserver

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        if (sdp.type == SessionDescription.Type.ANSWER) {
            mAnswerRequested = false;
        }
        mPeerConnection.setLocalDescription(this, sdp);
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", sdp.type.canonicalForm());
            payload.put("sdp", sdp.description);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
            return;
        }
        sendSignalling(sdp.type == SessionDescription.Type.OFFER ? TYPE_OFFER : TYPE_ANSWER, payload);
    }

    @Override
    public void onSetSuccess() {
        SessionDescription remote = mPeerConnection.getRemoteDescription();
        if (remote != null && remote.type == SessionDescription.Type.OFFER && !mAnswerRequested
                && mPeerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
            // a remote offer was just set: answer it
            mAnswerRequested = true;
            mPeerConnection.createAnswer(this, mConstraints);
        }
        if (remote != null && mPeerConnection.getLocalDescription() != null) {
            for (IceCandidate candidate : mPendingCandidates) {
                sendCandidate(candidate);
            }
            mPendingCandidates.clear();
        }
    }

    @Override
    public void onCreateFailure(String error) {
        mAnswerRequested = false;
        Log.e(TAG, "creating a session description failed: " + error);
    }

    // ---------------------------------------------------------------------------------------------
    // PeerConnection.Observer

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        if (mPeerConnection.getRemoteDescription() == null
                || mPeerConnection.getLocalDescription() == null) {
            mPendingCandidates.add(candidate);
        } else {
            sendCandidate(candidate);
        }
    }

    /** A channel the peer opened: its messages arrive here, not on getDataChannel(). */
    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "data channel from the peer: " + dataChannel.label());
        dataChannel.registerObserver(new ChannelObserver(dataChannel));
    }

    // ---------------------------------------------------------------------------------------------

    private void sendCandidate(IceCandidate candidate) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "candidate");
            payload.put("id", candidate.sdpMid);
            payload.put("label", candidate.sdpMLineIndex);
            payload.put("sdpMid", candidate.sdpMid);
            payload.put("sdpMLineIndex", candidate.sdpMLineIndex);
            payload.put("candidate", candidate.sdp);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
            return;
        }
        sendSignalling(TYPE_CANDIDATE, payload);
    }

    private void sendSignalling(String type, JSONObject payload) {
        try {
            SocketCommunication.getInstance().sendSignallingMessage(mPeerId, type, payload);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    private void deliver(final String message) {
        final WebRTCHandler.DataChannelMessageListener listener = mDataChannelMessageListener;
        if (listener == null) {
            Log.w(TAG, "data-channel message without a listener dropped");
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMessageReceived(message);
            }
        });
    }

    /**
     * Reads one channel and puts the framed messages back together. Its methods run on the
     * signaling thread, one at a time and in the order sent.
     */
    private class ChannelObserver implements DataChannel.Observer {

        private final DataChannel mChannel;
        private StringBuilder mTransfer;
        private int mExpectedSize;

        ChannelObserver(DataChannel channel) {
            mChannel = channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            Log.d(TAG, "data channel " + mChannel.label() + " " + mChannel.state());
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            ByteBuffer data = buffer.data.duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            String text = new String(bytes, UTF_8);

            JSONObject frame;
            try {
                frame = new JSONObject(text);
            } catch (JSONException e) {
                Log.e(TAG, "data-channel message is no JSON object, dropped");
                return;
            }
            String topic = frame.optString("topic");
            if (TOPIC_TRANSFER_START.equals(topic)) {
                JSONObject payload = frame.optJSONObject("payload");
                mExpectedSize = payload != null ? payload.optInt("messageSize", -1) : -1;
                mTransfer = new StringBuilder(Math.max(mExpectedSize, 16));
            } else if (TOPIC_TRANSFER_CHUNK.equals(topic)) {
                if (mTransfer == null) {
                    Log.w(TAG, "transfer.chunk without transfer.start");
                    mTransfer = new StringBuilder();
                    mExpectedSize = -1;
                }
                mTransfer.append(frame.optString("payload"));
            } else if (TOPIC_TRANSFER_FINISHED.equals(topic)) {
                if (mTransfer == null) {
                    Log.w(TAG, "transfer.finished without transfer.start");
                    return;
                }
                String message = mTransfer.toString();
                mTransfer = null;
                if (mExpectedSize >= 0 && message.length() != mExpectedSize) {
                    Log.w(TAG, "data-channel message has " + message.length()
                            + " characters, announced " + mExpectedSize);
                }
                deliver(message);
            } else {
                // not framed: a whole message on its own
                deliver(text);
            }
        }
    }
}
