/*
 * Builds the WebRTC factory, ICE server list, shared media constraints and local audio/video
 * stream for one remote peer, then routes signalling events to command objects bound to that peer.
 * The constructor does all setup: it initializes the factory, converts the ICE servers, fills the
 * constraints and calls setCamera, which builds the local stream and hands it to the event
 * listener. The first signalling message creates the ClientPeer lazily, then the MessageHandler
 * whose commands capture it; later messages reuse both. onStart begins camera capture and
 * onDestroy releases the peer connection, sources, capture helper and factory.
 */
package net.selrezo.evocall.webrtc;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.selrezo.evocall.App;
import net.selrezo.evocall.model.IceServer;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.webrtc.p2pcommand.AddIceCandidateCommand;
import net.selrezo.evocall.webrtc.p2pcommand.CreateAnswerCommand;
import net.selrezo.evocall.webrtc.p2pcommand.CreateOfferCommand;
import net.selrezo.evocall.webrtc.p2pcommand.HangupCommand;
import net.selrezo.evocall.webrtc.p2pcommand.SetRemoteSDPCommand;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.FlashlightCamera2Capturer;
import org.webrtc.FlashlightCamera2Enumerator;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebRTCHandler {

    private static final String TAG = WebRTCHandler.class.getName();

    private Context mContext;
    private WebRTC.EventListener mEventListener;
    private ClientPeer mRemotePeer;
    private EglBase mLocalEglBase;
    private MessageHandler mMessageHandler;
    private PeerConnectionParameters mPeerConnectionParameters;
    private MediaStream mLocalStream;
    private PeerConnectionFactory mPeerConnectionFactory;
    /**
     * Filled once in the constructor and passed by reference to the ClientPeer created on the
     * first signalling message.
     */
    private LinkedList<PeerConnection.IceServer> mIceServers = new LinkedList<>();
    /**
     * Shared with the ClientPeer and with the offer and answer commands. setCamera appends video
     * entries during construction, so every later user sees the complete set.
     */
    private MediaConstraints mConstraints = new MediaConstraints();
    private SocketCommunication mSocket = SocketCommunication.getInstance();
    private DataChannelMessageListener mDataChannelMessageListener;
    private VideoTrack mVideoTrack;
    private AudioSource mAudioSource;
    private VideoSource mVideoSource;
    /**
     * Stays null when video calls are disabled, which is why onStart and onDestroy check it before
     * use.
     */
    private FlashlightCamera2Capturer mVideoCapturer;
    private SurfaceTextureHelper mSurfaceTextureHelper;



    public WebRTCHandler(WebRTC.EventListener eventListener, PeerConnectionParameters peerConnectionParameters
    , List<IceServer> iceServerList,Context context) {

        mEventListener = eventListener;
        mPeerConnectionParameters = peerConnectionParameters;
        mContext = context;

        // The WebRTC echo canceller is switched on only when both the platform and
        // WebRtcAudioUtils report support; otherwise the default audio path is left unchanged.
        if (AcousticEchoCanceler.isAvailable()
                && WebRtcAudioUtils.isAcousticEchoCancelerSupported()) {
                    WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
                    WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler();
        }

        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(mContext)
                        .setFieldTrials("WebRTC-IntelVP8/Enabled")
                        .createInitializationOptions();

        // Global initialization has to run before the factory builders below can be used.
        PeerConnectionFactory.initialize(initializationOptions);

        // This single EGL context backs the hardware codec factories and the capture texture
        // helper, and both getLocalEglBase and getRemoteEglBase return it.
        this.mLocalEglBase = EglBase.create();
        if (peerConnectionParameters.isVideoCodecHwAcceleration()) {
            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(this.mLocalEglBase.getEglBaseContext());
            // The two flags enable the Intel VP8 encoder and H.264 High profile, which goes with
            // the Intel VP8 field trial set above.
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(this.mLocalEglBase.getEglBaseContext(),true,true);
            this.mPeerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(decoderFactory)
                    .setVideoEncoderFactory(encoderFactory)
                    .createPeerConnectionFactory();
        } else {
            this.mPeerConnectionFactory =  PeerConnectionFactory.builder()
                    .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                    .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                    .createPeerConnectionFactory();
        }


        for (IceServer iceServer : iceServerList) {
            // TextUtils.isEmpty treats null as empty. A server with a username but a null
            // credential therefore gets the URL-only entry, and only servers with both values
            // carry credentials.
            if(!TextUtils.isEmpty(iceServer.getCredential()) && !TextUtils.isEmpty(iceServer.getUsername())) {
                this.mIceServers.add(new PeerConnection.IceServer(
                                    iceServer.getUrl(),
                                    iceServer.getUsername(),
                                    iceServer.getCredential()));
            }
            else
             { this.mIceServers.add(new PeerConnection.IceServer(iceServer.getUrl()));}
        }

        // Receiving audio and video is requested even when local video is disabled, so an
        // audio-only side can still accept the remote video.
        this.mConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

        this.mConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        this.mConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        this.mConstraints.optional.add(
                new MediaConstraints.KeyValuePair("internalSctpDataChannels", "true"));


        // Runs last because it appends video constraints to the mandatory list built above and
        // needs the factory.
        setCamera();

    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
       // Capture starts here, not in setCamera, using the configured width, height and fps. It
       // does nothing on audio-only calls.
       if (mVideoCapturer != null)
           mVideoCapturer.startCapture(this.mPeerConnectionParameters.getVideoWidth(),
            this.mPeerConnectionParameters.getVideoHeight(),
            this.mPeerConnectionParameters.getVideoFps());

    }

    public void onDestroy() {
       Log.d(TAG, "--- on destroy ---");
        // Both branches release the capturer and sources the same way. With a peer present, its
        // connection is disposed first and the peer reference is cleared.
        if (mRemotePeer != null) {
            mRemotePeer.getPeerConnection().dispose();

            if (mVideoCapturer != null) {
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            }
            if (mAudioSource != null) {
                mAudioSource.dispose();
                mAudioSource = null;
            }

            if (mVideoSource != null) {
                mVideoSource.dispose();
                mVideoSource = null;
            }

            mRemotePeer = null;
        }

        else
        {
            if (mVideoCapturer != null) {
                mVideoCapturer.dispose();
                mVideoCapturer = null;
            }
            if (mAudioSource != null) {
                mAudioSource.dispose();
                mAudioSource = null;
            }

            if (mVideoSource != null) {
                mVideoSource.dispose();
                mVideoSource = null;
            }
        }

        // The capture thread and the factory go last, after the capturer and the peer connection
        // that use them.
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
            mPeerConnectionFactory = null;
        }
    }


    public void onSignallingMessageReceived(String peerId, String eventName, JSONObject payload){
        // Only the first message creates a peer, whatever its peerId. Messages from other ids
        // reach the same peer, and the data channel listener it gets is whatever is set at this
        // moment.
        if (this.mRemotePeer == null) {
            this.mRemotePeer = new ClientPeer(peerId,
                    mPeerConnectionFactory,
                    mIceServers,
                    mConstraints,
                    mLocalStream,
                    mDataChannelMessageListener,
                    mContext,
                    mEventListener);
        }

        // Built after the peer exists because each command captures mRemotePeer when the handler
        // is constructed.
        if (this.mMessageHandler == null) {
            this.mMessageHandler = buildMessageHandler();
        }
        try {
            // Event names without a command look up null and are dropped. JSON errors from a
            // command are logged and not rethrown.
            WebRTC.SignallingCommand command = this.mMessageHandler.commandHashMap.get(eventName);
            if (command != null)
                command.execute(peerId, payload);
        }catch (JSONException e){
            Log.e(TAG, "exception occurred", e);
        }
    }


    /**
     * Affects only a ClientPeer created after this call, since the listener is handed over at
     * creation.
     */
    public void setDataChannelMessageListener(DataChannelMessageListener listener){
        this.mDataChannelMessageListener = listener;
    }


    public interface DataChannelMessageListener{
        void onMessageReceived(String message);
    }

    private void setCamera(){
        // The stream is always created and always gets an audio track. The video track is added
        // only for video calls.
        this.mLocalStream = mPeerConnectionFactory.createLocalMediaStream("elvis-media-stream");

        if (mPeerConnectionParameters.isVideoCallEnabled()){
            // The resolution limits come from App constants. Minimum and maximum frame rate both
            // use the configured fps, so a 30 fps setting pins the range to 30–30.
            this.mConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", Integer.toString(App.VIDEO_MIN_RESOLUTION_HEIGHT)));
            this.mConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", Integer.toString(App.VIDEO_MIN_RESOLUTION_WIDTH)));
            this.mConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(App.VIDEO_MAX_RESOLUTION_HEIGHT)));
            this.mConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(App.VIDEO_MAX_RESOLUTION_WIDTH)));
            this.mConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(mPeerConnectionParameters.getVideoFps())));
            this.mConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(mPeerConnectionParameters.getVideoFps())));

            // The cast relies on FlashlightCamera2Enumerator returning a
            // FlashlightCamera2Capturer.
            this.mVideoCapturer = (FlashlightCamera2Capturer) getVideoCapturer();
            // The false argument marks the source as a camera feed rather than a screencast.
            this.mVideoSource = mPeerConnectionFactory.createVideoSource(false);
            this.mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                    mLocalEglBase.getEglBaseContext());
            // Connects captured frames to the video source's observer. This must happen before
            // startCapture in onStart.
            mVideoCapturer.initialize(mSurfaceTextureHelper, mContext, mVideoSource.getCapturerObserver());

            this.mVideoTrack = mPeerConnectionFactory.createVideoTrack("elvis-video-track", mVideoSource);
            mLocalStream.addTrack(mVideoTrack);
        }

        this.mAudioSource = mPeerConnectionFactory.createAudioSource(new MediaConstraints());
        AudioTrack audioTrack = mPeerConnectionFactory.createAudioTrack("elvis-audio-track", mAudioSource);
        mLocalStream.addTrack(audioTrack);

        // The listener is called synchronously while the constructor is still running.
        mEventListener.onLocalStream(mLocalStream);
    }

    /**
     * Only removes the track from the stream; the capturer keeps running. The listener is still
     * notified when video is disabled or the track is missing.
     */
    public void removeLocalVideoStream() {
        if (mPeerConnectionParameters.isVideoCallEnabled()) {
            if (this.mVideoTrack != null)
                 mLocalStream.removeTrack(mVideoTrack);
        }
        mEventListener.onLocalStream(mLocalStream);

    }

    /**
     * Re-attaches the same track object that setCamera created, so removing and adding again
     * restores the original video.
     */
    public void addLocalVideoStream() {
        if (mPeerConnectionParameters.isVideoCallEnabled()) {
            if (this.mVideoTrack != null)
                mLocalStream.addTrack(mVideoTrack);
        }
        mEventListener.onLocalStream(mLocalStream);

    }

    private VideoCapturer getVideoCapturer(){
        FlashlightCamera2Enumerator enumerator = new FlashlightCamera2Enumerator(mContext);
        // Uses the first camera the enumerator lists. An empty device list would throw
        // ArrayIndexOutOfBoundsException here.
        String deviceName = enumerator.getDeviceNames()[0];
        return enumerator.createCapturer(deviceName,null);
    }

    private MessageHandler buildMessageHandler(){
        return new MessageHandler();
    }

    public MediaStream getLocalStream() {
        return mLocalStream;
    }
    public EglBase getLocalEglBase() {
        return mLocalEglBase;
    }
    /**
     * Returns the same EglBase as getLocalEglBase, so remote and local rendering share one
     * context.
     */
    public EglBase getRemoteEglBase() {
        return mLocalEglBase;
    }
    public MediaConstraints getMediaConstraints(){
        return mConstraints;
    }
    public PeerConnectionFactory getPeerConnectionFactory(){
        return mPeerConnectionFactory;
    }
    public ClientPeer getClientPeer(){ return mRemotePeer;}
    public VideoCapturer getVideoCap(){ return mVideoCapturer ;}




    private class MessageHandler {
        /**
         * Maps a signalling event name such as "webrtc.offer" to the command that handles it.
         */
        private HashMap<String, WebRTC.SignallingCommand> commandHashMap = new HashMap<>();

        private MessageHandler(){
            // Each command keeps the peer present when the handler was built, so replacing
            // mRemotePeer later does not update these commands.
            commandHashMap.put("webrtc.init", new CreateOfferCommand(mRemotePeer, mConstraints));
            commandHashMap.put("webrtc.offer", new CreateAnswerCommand(mRemotePeer, mConstraints));
            commandHashMap.put("webrtc.answer",new SetRemoteSDPCommand(mRemotePeer));
            commandHashMap.put("webrtc.candidate", new AddIceCandidateCommand(mRemotePeer));
            // The hangup command also gets this handler so it can reach its methods.
            commandHashMap.put("webrtc.hangup", new HangupCommand(mRemotePeer, WebRTCHandler.this));
        }

    }
}
