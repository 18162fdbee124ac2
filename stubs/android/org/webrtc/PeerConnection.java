/*
 * Stand-in for the WebRTC library's PeerConnection, for running on a JVM without the native
 * engine. No media or packets move and the ICE servers are not contacted; what the library
 * reports is produced here:
 *
 * - createOffer / createAnswer deliver a small generated SDP that carries this connection's id
 *   ("a=x-standin-connection:<id>") and its local stream ids;
 * - setLocalDescription / setRemoteDescription follow the offer/answer states (a description in
 *   the wrong state fails through onSetFailure, createAnswer without a remote offer through
 *   onCreateFailure);
 * - after the first local description is set, one host ICE candidate is reported;
 * - setting a remote description the first time delivers a remote MediaStream with one audio and
 *   one video track (onAddStream, then onAddTrack for each track);
 * - once both descriptions are set the ICE connection state goes CHECKING, then CONNECTED; data
 *   channels open and the remote video track starts getting frames (640x480, 15 fps);
 * - two connections in this JVM that took each other's SDP as remote description are linked and
 *   carry each other's DataChannel messages (see DataChannel).
 *
 * All observer and SdpObserver callbacks run on the factory's signaling thread, in call order;
 * create/set calls return at once, as in the library.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the offer/answer flow in memory. Each public call posts its work to the factory's signaling
 * thread through post, which skips tasks once disposed, and the change helpers notify the observer
 * only when a state really changes. Connections pair up through the static LIVE map, keyed by the
 * id carried in their SDP, with all pairing kept under DataChannel.LOCK. Unlike the library, the
 * MediaConstraints passed to createOffer and createAnswer are ignored, so the generated SDP
 * depends only on the local streams and senders.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /** Called on the factory's signaling thread. */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.urls = Collections.singletonList(uri);
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final String ID_ATTRIBUTE = "a=x-standin-connection:";
    private static final int REMOTE_VIDEO_WIDTH = 640;
    private static final int REMOTE_VIDEO_HEIGHT = 480;
    private static final int REMOTE_VIDEO_FPS = 15;

    /** Connections not yet closed, by connection id: how two in this JVM find each other. */
    private static final Map<String, PeerConnection> LIVE = new ConcurrentHashMap<>();
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final Random RANDOM = new Random();

    private final String connectionId;
    private final int number;
    private final long sdpSessionId;
    private final Observer observer;
    private final StandInExecutor signalingThread;

    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final List<IceCandidate> remoteCandidates = new CopyOnWriteArrayList<>();

    // Written on the signaling thread (and by close); read anywhere.
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile boolean closed;
    private volatile boolean disposed;
    private int sdpVersion;
    private volatile MediaStream remoteStream;
    private volatile ScheduledFuture<?> remoteVideoFeed;

    // Guarded by DataChannel.LOCK.
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private int nextDataChannelId;
    private String remoteConnectionId;
    private PeerConnection peer;

    PeerConnection(List<IceServer> iceServers, Observer observer, StandInExecutor signalingThread) {
        this.number = COUNTER.incrementAndGet();
        this.connectionId = "pc" + number + "-" + Long.toHexString(RANDOM.nextLong() & 0xffffffffffffL);
        this.sdpSessionId = RANDOM.nextLong() & Long.MAX_VALUE;
        this.observer = observer;
        this.signalingThread = signalingThread;
        LIVE.put(connectionId, this);
    }

    // ---------------------------------------------------------------- offer / answer

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints argument is ignored in this stub, unlike the library, which applies
        // options such as OfferToReceiveAudio to the offer it creates; createAnswer ignores its
        // constraints in the same way.
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called on a closed PeerConnection.");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateAnswer called on a closed PeerConnection.");
            } else if (signalingState != SignalingState.HAVE_REMOTE_OFFER
                    && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                sdpObserver.onCreateFailure("CreateAnswer called in wrong state: " + signalingState
                        + " (no remote offer)");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            String error = check(sdp, true);
            if (error != null) {
                sdpObserver.onSetFailure("SetLocalDescription failed: " + error);
                return;
            }
            boolean firstLocal = localDescription == null;
            localDescription = sdp;
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER
                    : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (firstLocal) {
                gatherCandidates();
            }
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            String error = check(sdp, false);
            if (error != null) {
                sdpObserver.onSetFailure("SetRemoteDescription failed: " + error);
                return;
            }
            remoteDescription = sdp;
            String otherId = attribute(sdp.description, ID_ATTRIBUTE);
            synchronized (DataChannel.LOCK) {
                if (otherId != null) {
                    remoteConnectionId = otherId;
                }
            }
            changeSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                    : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER
                    : SignalingState.STABLE);
            if (remoteStream == null) {
                addRemoteStream(sdp.description, otherId);
            }
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** False (candidate dropped) while there is no remote description or once closed. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null || remoteDescription == null) {
            return false;
        }
        remoteCandidates.add(candidate);
        return true;
    }

    // ---------------------------------------------------------------- local media

    public boolean addStream(MediaStream stream) {
        if (closed || localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        renegotiationNeeded();
        return true;
    }

    public void removeStream(MediaStream stream) {
        if (localStreams.remove(stream)) {
            renegotiationNeeded();
        }
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.<String>emptyList());
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (closed) {
            throw new IllegalStateException("PeerConnection is closed.");
        }
        if (track == null || streamIds == null) {
            throw new NullPointerException("No MediaStreamTrack or streamIds specified.");
        }
        RtpSender sender = new RtpSender(connectionId + "-sender" + senders.size(), track, streamIds);
        senders.add(sender);
        renegotiationNeeded();
        return sender;
    }

    /** Null once closed. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (init == null) {
            init = new DataChannel.Init();
        }
        DataChannel channel;
        synchronized (DataChannel.LOCK) {
            if (closed) {
                return null;
            }
            int id;
            if (init.negotiated && init.id >= 0) {
                id = init.id;
            } else {
                id = nextDataChannelId++;
            }
            channel = new DataChannel(this, label, id, init.negotiated, true,
                    DataChannel.State.CONNECTING);
            dataChannels.add(channel);
            if (iceConnectionState == IceConnectionState.CONNECTED) {
                channel.open();
            }
            if (peer != null) {
                linkChannel(channel, peer);
            }
        }
        if (dataChannels.size() == 1) {
            renegotiationNeeded();
        }
        return channel;
    }

    // ---------------------------------------------------------------- state, close

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    /**
     * Closes data channels (and their twins), stops the remote video and, for a linked peer in
     * this JVM, moves that peer's ICE state to DISCONNECTED.
     */
    public void close() {
        final PeerConnection linkedPeer;
        synchronized (DataChannel.LOCK) {
            if (closed) {
                return;
            }
            closed = true;
            LIVE.remove(connectionId);
            for (DataChannel channel : dataChannels) {
                channel.close();
            }
            linkedPeer = peer;
            peer = null;
            if (linkedPeer != null) {
                linkedPeer.peer = null;
            }
        }
        stopRemoteVideo();
        if (remoteStream != null) {
            for (AudioTrack t : remoteStream.audioTracks) {
                t.end();
            }
            for (VideoTrack t : remoteStream.videoTracks) {
                t.end();
            }
        }
        post(() -> {
            changeSignalingState(SignalingState.CLOSED);
            changeIceConnectionState(IceConnectionState.CLOSED);
        });
        if (linkedPeer != null) {
            linkedPeer.post(() -> {
                if (!linkedPeer.closed) {
                    linkedPeer.changeIceConnectionState(IceConnectionState.DISCONNECTED);
                }
            });
        }
    }

    /** Closes and drops the observer: no callback runs after this. */
    public void dispose() {
        close();
        disposed = true;
        // Local streams and senders are only dropped from the lists here, not disposed, unlike the
        // library's dispose, which also disposes each local stream and each sender it holds.
        localStreams.clear();
        senders.clear();
    }

    @Override
    public String toString() {
        return "PeerConnection(" + connectionId + ")";
    }

    // ---------------------------------------------------------------- internals

    /** Runs task on the signaling thread unless disposed. */
    void post(final Runnable task) {
        signalingThread.execute(() -> {
            if (!disposed) {
                task.run();
            }
        });
    }

    private String check(SessionDescription sdp, boolean local) {
        if (closed) {
            return "PeerConnection is closed.";
        }
        if (sdp == null || sdp.type == null || sdp.description == null
                || !sdp.description.startsWith("v=0")) {
            return "not a session description: " + (sdp == null ? null : sdp.description);
        }
        SignalingState s = signalingState;
        boolean ok;
        if (sdp.type == SessionDescription.Type.OFFER) {
            ok = local ? (s == SignalingState.STABLE || s == SignalingState.HAVE_LOCAL_OFFER)
                    : (s == SignalingState.STABLE || s == SignalingState.HAVE_REMOTE_OFFER);
        } else {
            ok = local ? (s == SignalingState.HAVE_REMOTE_OFFER || s == SignalingState.HAVE_LOCAL_PRANSWER)
                    : (s == SignalingState.HAVE_LOCAL_OFFER || s == SignalingState.HAVE_REMOTE_PRANSWER);
        }
        return ok ? null : "Called in wrong state: " + s + " for a " + sdp.type.canonicalForm();
    }

    private String buildSdp() {
        sdpVersion++;
        boolean sendsAudio = false;
        boolean sendsVideo = false;
        StringBuilder streamIds = new StringBuilder();
        for (MediaStream stream : localStreams) {
            streamIds.append(' ').append(stream.getId());
            sendsAudio |= !stream.audioTracks.isEmpty();
            sendsVideo |= !stream.videoTracks.isEmpty();
        }
        for (RtpSender sender : senders) {
            for (String id : sender.getStreamIds()) {
                streamIds.append(' ').append(id);
            }
            sendsAudio |= MediaStreamTrack.AUDIO_TRACK_KIND.equals(sender.track().kind());
            sendsVideo |= MediaStreamTrack.VIDEO_TRACK_KIND.equals(sender.track().kind());
        }
        String nl = "\r\n";
        return "v=0" + nl
                + "o=- " + sdpSessionId + " " + sdpVersion + " IN IP4 127.0.0.1" + nl
                + "s=-" + nl
                + "t=0 0" + nl
                + "a=group:BUNDLE audio video data" + nl
                + ID_ATTRIBUTE + connectionId + nl
                + "a=msid-semantic: WMS" + streamIds + nl
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111" + nl
                + "c=IN IP4 0.0.0.0" + nl
                + "a=mid:audio" + nl
                + (sendsAudio ? "a=sendrecv" : "a=recvonly") + nl
                + "a=rtpmap:111 opus/48000/2" + nl
                + "m=video 9 UDP/TLS/RTP/SAVPF 96" + nl
                + "c=IN IP4 0.0.0.0" + nl
                + "a=mid:video" + nl
                + (sendsVideo ? "a=sendrecv" : "a=recvonly") + nl
                + "a=rtpmap:96 VP8/90000" + nl
                + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel" + nl
                + "c=IN IP4 0.0.0.0" + nl
                + "a=mid:data" + nl;
    }

    /** The rest of the first line starting with prefix, or null. */
    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                String value = line.substring(prefix.length()).trim();
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /** On the signaling thread. */
    private void gatherCandidates() {
        changeIceGatheringState(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:" + number
                + " 1 udp 2122260223 127.0.0.1 " + (50000 + number % 10000) + " typ host generation 0"));
        changeIceGatheringState(IceGatheringState.COMPLETE);
    }

    /** On the signaling thread: one audio and one video track, named after the remote stream. */
    private void addRemoteStream(String description, String otherId) {
        String wms = attribute(description, "a=msid-semantic: WMS");
        String streamId = wms == null ? "default" : wms.split(" ")[0];
        String prefix = otherId == null ? streamId : otherId;
        MediaStream stream = new MediaStream(streamId);
        AudioTrack audio = new AudioTrack(prefix + "-audio");
        VideoTrack video = new VideoTrack(prefix + "-video");
        stream.addTrack(audio);
        stream.addTrack(video);
        remoteStream = stream;
        observer.onAddStream(stream);
        MediaStream[] streams = {stream};
        observer.onAddTrack(new RtpReceiver(prefix + "-audio-receiver", audio), streams);
        observer.onAddTrack(new RtpReceiver(prefix + "-video-receiver", video), streams);
    }

    /** On the signaling thread, after each description is set. */
    private void connectIfReady() {
        if (closed || localDescription == null || remoteDescription == null
                || iceConnectionState != IceConnectionState.NEW) {
            return;
        }
        changeIceConnectionState(IceConnectionState.CHECKING);
        synchronized (DataChannel.LOCK) {
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        startRemoteVideo();
        synchronized (DataChannel.LOCK) {
            for (DataChannel channel : dataChannels) {
                channel.open();
            }
            linkWithPeer();
        }
    }

    /** With DataChannel.LOCK held: links this and the other connection if both are ready. */
    private void linkWithPeer() {
        if (peer != null || remoteConnectionId == null) {
            return;
        }
        PeerConnection other = LIVE.get(remoteConnectionId);
        if (other == null || other == this || other.closed || other.peer != null
                || other.iceConnectionState != IceConnectionState.CONNECTED
                || !connectionId.equals(other.remoteConnectionId)) {
            return;
        }
        peer = other;
        other.peer = this;
        for (DataChannel channel : new ArrayList<>(dataChannels)) {
            if (channel.local) {
                linkChannel(channel, other);
            }
        }
        for (DataChannel channel : new ArrayList<>(other.dataChannels)) {
            if (channel.local) {
                linkChannel(channel, this);
            }
        }
    }

    /** With DataChannel.LOCK held: gives a channel made on one side its twin on the other. */
    private static void linkChannel(DataChannel channel, PeerConnection other) {
        if (channel.isLinked()) {
            return;
        }
        if (channel.negotiated) {
            for (DataChannel candidate : other.dataChannels) {
                if (candidate.local && candidate.negotiated && !candidate.isLinked()
                        && candidate.id() == channel.id()) {
                    DataChannel.link(channel, candidate);
                    return;
                }
            }
            return;
        }
        final DataChannel twin = new DataChannel(other, channel.label(), channel.id(), false, false,
                DataChannel.State.OPEN);
        other.dataChannels.add(twin);
        final Observer otherObserver = other.observer;
        other.post(() -> otherObserver.onDataChannel(twin));
        DataChannel.link(channel, twin);
    }

    private void startRemoteVideo() {
        if (remoteStream == null || remoteStream.videoTracks.isEmpty()) {
            return;
        }
        final VideoTrack track = remoteStream.videoTracks.get(0);
        remoteVideoFeed = StandInExecutor.every(1000 / REMOTE_VIDEO_FPS, () -> track.deliverFrame(
                new VideoFrame(REMOTE_VIDEO_WIDTH, REMOTE_VIDEO_HEIGHT, 0, System.nanoTime())));
        if (closed) {
            stopRemoteVideo();
        }
    }

    private void stopRemoteVideo() {
        ScheduledFuture<?> feed = remoteVideoFeed;
        if (feed != null) {
            feed.cancel(false);
        }
    }

    private void renegotiationNeeded() {
        post(() -> {
            if (!closed && signalingState == SignalingState.STABLE) {
                observer.onRenegotiationNeeded();
            }
        });
    }

    private void changeSignalingState(SignalingState newState) {
        if (signalingState != newState) {
            signalingState = newState;
            observer.onSignalingChange(newState);
        }
    }

    private void changeIceConnectionState(IceConnectionState newState) {
        if (iceConnectionState != newState) {
            iceConnectionState = newState;
            observer.onIceConnectionChange(newState);
        }
    }

    private void changeIceGatheringState(IceGatheringState newState) {
        if (iceGatheringState != newState) {
            iceGatheringState = newState;
            observer.onIceGatheringChange(newState);
        }
    }
}
