/*
 * Shows one video surface during a call, with the action buttons that act on it, and sends control
 * messages to the other party over a signalling socket or a peer data channel, picked by the
 * server-connection argument. onAttach casts the host activity to each nested callback interface,
 * and the WebRTC handler, recording, timeouts and snapshot delivery all go through those. Video
 * tracks are attached through addRenderer or addLocalStream, and whichever runs first sets up the
 * renderer with its side's EGL context. The first frame sizes the surface, and that size and
 * offset later place the remote pointer icon. Snapshots use one-shot frame listeners that grab the
 * next rendered bitmap and then remove themselves.
 */
package net.selrezo.evocall.fragments.call;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.ByteArrayOutputStream;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.model.SpecialSystemMessage;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.webrtc.ServerPeer;
import net.selrezo.evocall.webrtc.WebRTCHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglRenderer;
import org.webrtc.FlashlightCamera2Capturer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Must be created through newInstance, because onAttach, initActionButtons and every message
 * sender read the argument Bundle it sets.
 */
public class CallFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back on attach, on resume and on each send.
     */
    private static final String INCOMING_CALL_PARAM = "incoming_call_param";
    private static final String ROLE_EXPERT_PARAM = "role_expert_param";
    private static final String SERVER_CONNECTION_PARAM = "server_connection_param";
    private static final String COLLOCUTOR_DEVICE_TYPE_PARAM = "collocutor_device_type_param";
    /**
     * Milliseconds (20 000), used as the delay for the HD snapshot timeout runnable that
     * snapshotHD queues.
     */
    private static final long SNAPSHOT_HD_TIMEOUT = 20 * 1000;

    private static final String TAG = CallFragment.class.getSimpleName();

    /**
     * Views injected by ButterKnife.bind in onCreateView; they are null before that call.
     */
    @BindView(R.id.tv_status)
    TextView tvStatus;
    @BindView(R.id.glview)
    SurfaceViewRenderer surfaceRenderer;
    @BindView(R.id.iv_snapshot)
    AppCompatImageView ivSnapshot;
    @BindView(R.id.iv_snapshot_hd)
    AppCompatImageView ivSnapshotHD;
    @BindView(R.id.iv_camera_switch)
    AppCompatImageView ivCameraSwitch;
    @BindView(R.id.iv_flash)
    AppCompatImageView ivFlash;
    @BindView(R.id.iv_flash_peer)
    AppCompatImageView ivFlashPeer;
    @BindView(R.id.iv_record)
    AppCompatImageView ivRecord;
    @BindView(R.id.iv_record_status)
    AppCompatImageView ivRecordStatus;
    @BindView(R.id.iv_streaming)
    AppCompatImageView ivStreaming;
    @BindView(R.id.iv_mice)
    AppCompatImageView ivMice;
    @BindView(R.id.rl_container_action)
    RelativeLayout rlContainerAction;
    @BindView(R.id.rl_glview)
    RelativeLayout rlGlview;
    @BindView(R.id.pb_snapshot_hd)
    ProgressBar pbSnapshotHD;

    /**
     * Cast from the host activity in onAttach; gives the WebRTC handler and server peer, and
     * receives recording toggles and remote snapshots.
     */
    private WebRTCHandlerCallInterface webRTCCallInterface;
    private MicAndSpeakerInterface micAndSpeakerInterface;
    /**
     * Assigned only when the call is not connected through the server, so only the peer-to-peer
     * branches use it.
     */
    private DataChannelInterface dataChannelInterface;
    private SnapshotHDInterface snapshotHDInterface;
    /**
     * Filled in initActionButtons on every resume; setImageColor and setVideoStreamingOn loop over
     * all nine buttons in it.
     */
    private AppCompatImageView[] mImages;

    /**
     * Set by mFrameListener just before sendHDSnapshot posts its encoding work to the UI thread.
     */
    private Bitmap mSnapshotBitmap;
    private String mFrom;
    /**
     * Queued by snapshotHD. If it runs before hideHDSnapshotProgressBar cancels it, it shows a
     * warning dialog, hides the spinner and re-enables the HD snapshot button so a new request can
     * be made.
     */
    Runnable mSnapshotHDTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
            dlgAlert.setTitle(R.string.title_warning);
            dlgAlert.setMessage(R.string.title_snapshot_request_failed);
            dlgAlert.setPositiveButton(android.R.string.ok, null);
            dlgAlert.show();

            pbSnapshotHD.setVisibility(View.GONE);
            ivSnapshotHD.setEnabled(true);
        }
    };

    /**
     * Sink added to every video track, local or remote. It forwards each frame to surfaceRenderer
     * and, on the first frame only, posts a resize to the view's thread.
     */
    VideoSink mLocalRenderer = new VideoSink() {
        @Override
        public void onFrame(VideoFrame videoFrame) {
            // The flag is set on the frame thread before posting, so only one resize is posted
            // even if more frames arrive before it runs.
            if(!mVideoSizeAdjusted) {
                mVideoSizeAdjusted = true;
                surfaceRenderer.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rotated sizes are passed, so a 640x480 frame with a 90-degree rotation
                        // is laid out as 480 wide by 640 high; height goes first to match
                        // adjustVideoSize.
                        adjustVideoSize(videoFrame.getRotatedHeight(), videoFrame.getRotatedWidth());
                    }
                });
            }
            surfaceRenderer.onFrame(videoFrame);
        }
    };
    /**
     * One-shot listener for HD snapshots. Only the first callback after captureBitmapPhoto sets
     * mTakeHDSnapshot stores the bitmap and sends it to the peer.
     */
    EglRenderer.FrameListener mFrameListener = new EglRenderer.FrameListener() {
        @Override
        public void onFrame(Bitmap bitmap) {
            if(mTakeHDSnapshot) {
                // Cleared before any other work, so frames that arrive before the listener is
                // detached are ignored.
                mTakeHDSnapshot = false;
                mSnapshotBitmap = bitmap;
                sendHDSnapshot();
                // Removal is posted to the view's thread, so the listener is detached outside this
                // frame callback.
                surfaceRenderer.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceRenderer.removeFrameListener(mFrameListener);
                    }
                });
            }
        }
    };

    /**
     * Same one-shot pattern as mFrameListener, but the bitmap goes to the host activity through
     * onRemoteSnapshotTaken instead of to the peer.
     */
    EglRenderer.FrameListener mSnaphotListener = new EglRenderer.FrameListener() {
        @Override
        public void onFrame(Bitmap bitmap) {
            if(mTakeSnapshot) {
                mTakeSnapshot = false;
                webRTCCallInterface.onRemoteSnapshotTaken(bitmap);
                surfaceRenderer.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceRenderer.removeFrameListener(mSnaphotListener);
                    }
                });
            }
        }
    };

    /**
     * Each is set to true on the view's thread just before the matching listener is added, and
     * cleared by that listener on its first frame.
     */
    private boolean mTakeHDSnapshot = false;
    private boolean mTakeSnapshot = false;
    /**
     * mIsRecording is this side's record toggle; mIsRecorded keeps the last value given to
     * setRecordingStatus. Both are kept across a pause so initActionButtons can repaint the red
     * indicators.
     */
    private boolean mIsRecording = false;
    private boolean mIsRecorded = false;
    /**
     * Updated by the camera switch callback and used to pick the flash icon.
     */
    private boolean mFrontCamera = false;
    /**
     * Shared by flashPeer and changeFlashIcons, so a local tap and an outside update both change
     * the same state.
     */
    private boolean mTurnLightPeerOn = false;
    /**
     * Starts true. startStopStreaming flips it, setVideoStreamingOn overwrites it, and
     * sendStreamStatusMessage reports it.
     */
    private boolean isStreaming = true;
    /**
     * While true, both camera switching and the local flashlight toggle are ignored; the switch
     * callback clears it on success or error.
     */
    private boolean mCameraSwitchInProgress = false;
    /**
     * Set on the first frame, so adjustVideoSize runs at most once per fragment instance.
     */
    private boolean mVideoSizeAdjusted = false;

    /**
     * Lets the host activity schedule and cancel the HD snapshot timeout runnable.
     */
    public interface SnapshotHDInterface {
        void queueTimeout(long time, Runnable runnable);
        void cancelTimeout(Runnable runnable);
    }

    /**
     * Sends a JSON string over the peer data channel; the host must provide it only when not
     * connected through the server.
     */
    public interface DataChannelInterface {
        void sendDataChannelMessage(String message);
    }

    /**
     * Queried each time status is sent; the answers are inverted into micOn and speakersOn.
     */
    public interface MicAndSpeakerInterface {
        boolean isMicrophoneMuted();
        boolean isSpeakerMuted();
    }

    public interface WebRTCHandlerCallInterface {
        WebRTCHandler getWebRTCHandler();
        void onRecordClicked(boolean isRecording);
        ServerPeer getServerPeer();
        void onRemoteSnapshotTaken(Bitmap bitmap);
    }

    /**
     * Set by adjustVideoSize from the first frame; setPointerPosition uses them to map pointer
     * fractions onto the video area. Until then all are zero.
     */
    private int mOffsetSurfaceRendererX = 0;
    private int mOffsetSurfaceRendererY = 0;
    private int mSurfaceRendererHeight = 0;
    private int mSurfaceRendererWidth = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; ButterKnife then fills the @BindView fields
        // from this view.
        View view = getLayoutInflater().inflate(R.layout.fragment_call, container, false);
        ButterKnife.bind(this, view);

        // Inherited field, which initActionButtons reads for colors on resume, so it must be set
        // here first.
        mCustomisationManager = CustomisationManager.getInstance(getContext());

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Each failed cast is thrown again with a message naming the missing interface, so a
            // host that lacks one fails at attach time.
            webRTCCallInterface = (WebRTCHandlerCallInterface) activity;
        } catch (ClassCastException e) {
            //The interface didn't get implemented in parent's activity
            throw new ClassCastException(activity.toString() + " must implement WebRTCHandlerCallInterface");
        }

        try {
            micAndSpeakerInterface = (MicAndSpeakerInterface) getActivity();
        } catch (ClassCastException e) {
            //The interface didn't get implemented in parent's activity
            throw new ClassCastException(activity.toString() + " must implement MicAndSpeakerInterface");
        }

        try {
            snapshotHDInterface = (SnapshotHDInterface) getActivity();
        } catch (ClassCastException e) {
            //The interface didn't get implemented in parent's activity
            throw new ClassCastException(activity.toString() + " must implement SnapshotHDInterface");
        }

        // Reads arguments that newInstance must already have set. With a server connection every
        // message goes through SocketCommunication, so the data-channel interface is required only
        // otherwise.
        boolean connectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
        if(!connectedThroughServer) {
            try {
                dataChannelInterface = (DataChannelInterface) getActivity();
            } catch (ClassCastException e) {
                //The interface didn't get implemented in parent's activity
                throw new ClassCastException(activity.toString() + " must implement DataChannelInterface");
            }
        }

    }

    /**
     * Stores the call setup in the arguments Bundle, which the fragment keeps when the system
     * recreates it.
     */
    public static CallFragment newInstance(boolean incomingCall,
                                           boolean roleExpert,
                                           boolean connectedThroughServer,
                                           String collocutorDeviceType) {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putBoolean(INCOMING_CALL_PARAM, incomingCall);
        args.putBoolean(ROLE_EXPERT_PARAM, roleExpert);
        args.putBoolean(SERVER_CONNECTION_PARAM, connectedThroughServer);
        args.putString(COLLOCUTOR_DEVICE_TYPE_PARAM, collocutorDeviceType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the flag and adds the listener on the view's thread at full scale (1.0f); the next
     * rendered frame becomes mSnapshotBitmap and is sent by sendHDSnapshot.
     */
    public void captureBitmapPhoto(String from) {
        mFrom = from;
        surfaceRenderer.post(new Runnable() {
            @Override
            public void run() {
                mTakeHDSnapshot = true;
                surfaceRenderer.addFrameListener(mFrameListener, 1.0f);
            }
        });
    }

    /**
     * Captures the next rendered frame at full scale and hands it to the host activity; the
     * snapshot button calls this.
     */
    public void captureBitmapPhotoRemote() {
        surfaceRenderer.post(new Runnable() {
            @Override
            public void run() {
                mTakeSnapshot = true;
                surfaceRenderer.addFrameListener(mSnaphotListener, 1.0f);
            }
        });
    }

    /**
     * Frees the renderer's EGL resources when the call ends.
     */
    public void onCallHangup(){
        surfaceRenderer.release();
    }

    public void setStatusText(String text){
        tvStatus.setText(text);
    }

    public void showStatusView(boolean show){
        tvStatus.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void showVideoView(boolean show){
        surfaceRenderer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Red while recording, gray otherwise. The value is stored so initActionButtons can repaint it
     * after a resume.
     */
    public void setRecordingStatus(boolean isRecording){
        mIsRecorded = isRecording;
        if (isRecording){
            ivRecordStatus.setColorFilter(ContextCompat.getColor(getContext(),android.R.color.holo_red_dark),
                    PorterDuff.Mode.SRC_IN);
        } else{
            ivRecordStatus.setColorFilter(ContextCompat.getColor(getContext(),
                    android.R.color.darker_gray),PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void setColors() {
    }

    /**
     * Runs on every resume. It repaints all buttons in the main color, restores the red recording
     * indicators, then shows or hides each button by connection mode and role.
     */
    private void initActionButtons(){
        mImages = new AppCompatImageView[] {ivSnapshot, ivSnapshotHD, ivRecord, ivFlashPeer,
                ivRecordStatus, ivCameraSwitch, ivFlash, ivStreaming, ivMice};
        setImageColor();
        // setImageColor repaints the record button and status too; while recording they stay red.
        if(mIsRecording) {
            ivRecord.setColorFilter(ContextCompat.getColor(getContext(),android.R.color.holo_red_dark),
                    PorterDuff.Mode.SRC_IN);
        }
        if(mIsRecorded) {
            setRecordingStatus(true);
        }
        // Color.parseColor throws IllegalArgumentException if the stored background color is not a
        // valid color string.
        rlContainerAction.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));

        boolean isConnectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
        boolean isRoleExpert = getArguments().getBoolean(ROLE_EXPERT_PARAM);
        String collocutorDeviceType = getArguments().getString(COLLOCUTOR_DEVICE_TYPE_PARAM);
        // Starts false, so a null device type leaves the peer flashlight button as the role
        // decided.
        boolean isCollocutorDesktop = false;

        if(collocutorDeviceType != null) {
            isCollocutorDesktop = collocutorDeviceType.equals("desktop");
        }

        // The expert side gets snapshot, HD snapshot and remote-light buttons; the other side gets
        // its own flash, camera switch and streaming controls. For example, a non-expert on a
        // server connection sees flash, camera switch, record status and streaming.
        if(isConnectedThroughServer) {
            if(isRoleExpert) {
                ivSnapshot.setVisibility(View.VISIBLE);
                ivSnapshotHD.setVisibility(View.VISIBLE);
                ivRecord.setVisibility(View.VISIBLE);
                ivFlashPeer.setVisibility(View.VISIBLE);
                ivFlash.setVisibility(View.GONE);
                ivCameraSwitch.setVisibility(View.GONE);
                ivRecordStatus.setVisibility(View.GONE);
                ivStreaming.setVisibility(View.GONE);
            } else {
                ivSnapshot.setVisibility(View.GONE);
                ivSnapshotHD.setVisibility(View.GONE);
                ivRecord.setVisibility(View.GONE);
                ivFlashPeer.setVisibility(View.GONE);
                ivFlash.setVisibility(View.VISIBLE);
                ivCameraSwitch.setVisibility(View.VISIBLE);
                ivRecordStatus.setVisibility(View.VISIBLE);
                ivStreaming.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a server connection, recording and its status are hidden for both roles.
            ivRecord.setVisibility(View.GONE);
            ivRecordStatus.setVisibility(View.GONE);

            if(isRoleExpert) {
                ivSnapshot.setVisibility(View.VISIBLE);
                ivSnapshotHD.setVisibility(View.VISIBLE);
                ivFlashPeer.setVisibility(View.VISIBLE);
                ivFlash.setVisibility(View.GONE);
                ivCameraSwitch.setVisibility(View.GONE);
                ivStreaming.setVisibility(View.GONE);
            } else {
                ivSnapshot.setVisibility(View.GONE);
                ivSnapshotHD.setVisibility(View.GONE);
                ivFlashPeer.setVisibility(View.GONE);
                ivFlash.setVisibility(View.VISIBLE);
                ivCameraSwitch.setVisibility(View.VISIBLE);
                ivStreaming.setVisibility(View.VISIBLE);
            }
        }

        // Checked last, so it overrides the VISIBLE set above for the expert role.
        if(isCollocutorDesktop) {
            ivFlashPeer.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the main color once per button; mImages must be filled first, which initActionButtons
     * does.
     */
    private void setImageColor() {
        for (AppCompatImageView imageView: mImages){
            imageView.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume re-reads the colors and the visibility rules from current
        // settings.
        initActionButtons();
    }

    @OnClick(R.id.iv_record)
    public void record(){
        boolean isRoleExpert = getArguments().getBoolean(ROLE_EXPERT_PARAM);
        if(isRoleExpert) {
            mIsRecording = !mIsRecording;
            if(mIsRecording) {
                ivRecord.setColorFilter(
                        ContextCompat.getColor(getContext(),android.R.color.holo_red_dark),
                        PorterDuff.Mode.SRC_IN);
                webRTCCallInterface.onRecordClicked(true);
            } else {
                ivRecord.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()),
                        PorterDuff.Mode.SRC_IN);
                webRTCCallInterface.onRecordClicked(false);
            }
        }
    }

    @OnClick(R.id.iv_flash)
    public void flash() {
        // Taps are ignored while a camera switch is pending; the switch callback clears the flag.
        if(mCameraSwitchInProgress) {
            return;
        }
        toggleFlashlight();
    }

    @OnClick(R.id.iv_flash_peer)
    public void flashPeer() {
        // Flipped first, so the sent message and the icon both carry the new state.
        mTurnLightPeerOn = !mTurnLightPeerOn;
        toggleFlashlightPeer();
        changeFlashIcons(mTurnLightPeerOn);
    }

    @OnClick(R.id.iv_snapshot)
    public void snapshot(){
        captureBitmapPhotoRemote();
    }

    @OnClick(R.id.iv_snapshot_hd)
    public void snapshotHD(){
        CustomisationManager customisationManager = CustomisationManager.getInstance(getActivity());
        pbSnapshotHD.setVisibility(View.VISIBLE);
        pbSnapshotHD.getIndeterminateDrawable().setColorFilter(Color.parseColor(customisationManager.getMainColor()),
                android.graphics.PorterDuff.Mode.SRC_IN);
        ivSnapshotHD.setEnabled(false);
        snapshotHDInterface.queueTimeout(SNAPSHOT_HD_TIMEOUT, mSnapshotHDTimeoutRunnable);
        boolean isConnectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
        if(isConnectedThroughServer) {
            JSONObject payload = new JSONObject();
            try {
                // Server mode sends an empty payload, addressed to this client's own socket id,
                // under the server topic.
                SocketCommunication.getInstance().sendSignallingMessage(
                        SocketCommunication.getInstance().getSocketId(),
                        "snapshot.request.server", payload);
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        } else {
            try {
                // Peer mode wraps the topic and an empty payload in one JSON envelope for the data
                // channel.
                JSONObject message = new JSONObject();
                JSONObject payload = new JSONObject();
                message.put("topic", "snapshot.request.peer");
                message.put("payload", payload);
                dataChannelInterface.sendDataChannelMessage(message.toString());
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }
    }

    @OnClick(R.id.iv_camera_switch)
    public void cameraSwitch() {
        if(mCameraSwitchInProgress) {
            return;
        }
        mCameraSwitchInProgress = true;
        // Assumes the handler's capturer is a CameraVideoCapturer. The switch runs asynchronously,
        // and its callback moves view updates to the UI thread with runOnUiThread.
        CameraVideoCapturer cameraVideoCapturer =
                (CameraVideoCapturer) webRTCCallInterface.getWebRTCHandler().getVideoCap();

        cameraVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                mFrontCamera = isFrontCamera;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The front camera gets the off bulb icon; the back camera gets the normal
                        // bulb tinted in the main color.
                        if(mFrontCamera) {
                            ivFlash.setImageResource(R.drawable.ic_lightbulb_off);
                        } else {
                            ivFlash.setImageResource(R.drawable.ic_lightbulb);
                            ivFlash.getDrawable().setTint(Color.parseColor(mCustomisationManager.getMainColor()));
                        }
                        // Cleared only after the icon is updated, so flash taps stay blocked until
                        // the new camera's icon shows.
                        mCameraSwitchInProgress = false;
                    }
                });
            }

            @Override
            public void onCameraSwitchError(String s) {
                // On error the flag is still cleared so the buttons work again, and mFrontCamera
                // and the icon keep their old values.
                mCameraSwitchInProgress = false;
            }
        });
    }

    @OnClick(R.id.iv_streaming)
    public void startStopStreaming() {
        WebRTCHandler webRTCHandler = webRTCCallInterface.getWebRTCHandler();
        if(isStreaming) {
            webRTCHandler.removeLocalVideoStream();
            isStreaming = false;
            ivStreaming.setImageResource(R.drawable.ic_camcorder_off);
            ivStreaming.getDrawable().setTint(Color.parseColor(mCustomisationManager.getMainColor()));
        } else {
            webRTCHandler.addLocalVideoStream();
            isStreaming = true;
            ivStreaming.setImageResource(R.drawable.ic_camcorder);
            ivStreaming.getDrawable().setTint(Color.parseColor(mCustomisationManager.getMainColor()));
        }
        sendStreamStatusMessage();
    }

    /**
     * Lets the renderer be set up once, by whichever of addRenderer or addLocalStream runs first,
     * with that side's EGL context.
     */
    private boolean videoRendererInitialized = false;

    private void initVideoRenderer(boolean local) {
        WebRTCHandler webRTCHandler = webRTCCallInterface.getWebRTCHandler();
        if(local) {
            // The second argument is the renderer events listener; none is registered here.
            surfaceRenderer.init(webRTCHandler.getLocalEglBase().getEglBaseContext(), null);
        } else {
            surfaceRenderer.init(webRTCHandler.getRemoteEglBase().getEglBaseContext(), null);
        }
        videoRendererInitialized = true;
        // Aspect-fill scaling inside the view; adjustVideoSize then resizes the view itself to the
        // video's aspect ratio.
        surfaceRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }

    /**
     * Fits the video inside the current view at its aspect ratio. For example, a 1080x1920 view
     * and a video 480 wide by 640 high give ratios 2.25 and 3.0. The smaller ratio, 2.25, gives a
     * 1080x1440 surface with offsets 0 and 240.
     */
    public void adjustVideoSize(float videoHeight, float videoWidth) {
        RelativeLayout.LayoutParams surfaceRendererParams = (RelativeLayout.LayoutParams) surfaceRenderer.getLayoutParams();

        // Uses the view's current measured size, so it must run after layout; a view of size zero
        // gives a surface of size zero.
        float viewHeight = surfaceRenderer.getHeight();
        float viewWidth = surfaceRenderer.getWidth();

        float ratioWidth = (viewWidth / videoWidth);
        float ratioHeight = (viewHeight / videoHeight);

        float ratio = Math.min(ratioWidth, ratioHeight);

        surfaceRendererParams.width = (int) (videoWidth*ratio);
        surfaceRendererParams.height = (int) (videoHeight*ratio);

        // Half the leftover space on each axis, measured against the view size read before the new
        // params are applied.
        mOffsetSurfaceRendererX = ((int)viewWidth - surfaceRendererParams.width) / 2;
        mOffsetSurfaceRendererY = ((int)viewHeight - surfaceRendererParams.height) / 2;
        mSurfaceRendererHeight = surfaceRendererParams.height;
        mSurfaceRendererWidth = surfaceRendererParams.width;

        surfaceRenderer.setLayoutParams(surfaceRendererParams);
    }

    /**
     * Attaches a remote track. If nothing has set up the renderer yet, this uses the remote EGL
     * context. An exception from addSink is logged, and the video view is still shown.
     */
    public void addRenderer(VideoTrack videoTrack) {
        if(!videoRendererInitialized) {
            initVideoRenderer(false);
        }
        try {
            videoTrack.addSink(mLocalRenderer);
            rlContainerAction.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "exception occurred", e);
        }
        showStatusView(false);
        showVideoView(true);
    }

    /**
     * Same steps as addRenderer, but a first call sets up the renderer with the local EGL context.
     */
    public void addLocalStream(VideoTrack videoTrack) {
        if(!videoRendererInitialized) {
            initVideoRenderer(true);
        }
        Log.e(TAG, "addRenderer");
        try {
            videoTrack.addSink(mLocalRenderer);
            rlContainerAction.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "exception occurred", e);
        }

        showStatusView(false);
        showVideoView(true);
    }

    private void toggleFlashlight() {
        // Assumes the handler's capturer is a FlashlightCamera2Capturer; the on/off state it
        // returns is reported to the peer.
        FlashlightCamera2Capturer flashlightCamera2Capturer =
                (FlashlightCamera2Capturer) webRTCCallInterface.getWebRTCHandler().getVideoCap();

        boolean flashLightOn = flashlightCamera2Capturer.toggleFlashlight();
        sendLightOnOffMessage(flashLightOn);
    }

    private void toggleFlashlightPeer() {
        boolean isConnectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
        // Server mode addresses a SpecialSystemMessage to the remoteUserId extra of the host's
        // intent. Peer mode sends the same topic and payload as a JSON envelope on the data
        // channel.
        if(isConnectedThroughServer) {
            String remoteUserId = getActivity().getIntent().getStringExtra("remoteUserId");
            SpecialSystemMessage message = new SpecialSystemMessage();
            message.setTopic("light.peer.set");
            message.setTo(remoteUserId);
            message.getPayload().put("on", mTurnLightPeerOn);
            SocketCommunication.getInstance().sendSystemMessage(message);
        } else {
            try {
                JSONObject message = new JSONObject();
                JSONObject payload = new JSONObject();
                payload.put("on", mTurnLightPeerOn);
                message.put("topic", "light.peer.set");
                message.put("payload", payload);
                dataChannelInterface.sendDataChannelMessage(message.toString());
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }
    }

    /**
     * It overwrites mTurnLightPeerOn, so the next flashPeer tap toggles from the state given here.
     * When the light is on, the icon shows the off image.
     */
    public void changeFlashIcons(boolean turnLightPeerOn) {
        this.mTurnLightPeerOn = turnLightPeerOn;
        if(mTurnLightPeerOn) {
            ivFlashPeer.setImageResource(R.drawable.ic_flashlight_off);
        } else {
            ivFlashPeer.setImageResource(R.drawable.ic_flashlight);
        }
    }

    /**
     * Reports this side's flashlight state under light.peer.status, over the same two transports
     * as toggleFlashlightPeer.
     */
    public void sendLightOnOffMessage(boolean lightOn) {
        boolean isConnectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
        if(isConnectedThroughServer) {
            String remoteUserId = getActivity().getIntent().getStringExtra("remoteUserId");
            SpecialSystemMessage message = new SpecialSystemMessage();
            message.setTopic("light.peer.status");
            message.setTo(remoteUserId);
            message.getPayload().put("on", lightOn);
            SocketCommunication.getInstance().sendSystemMessage(message);
        } else {
            try {
                JSONObject message = new JSONObject();
                JSONObject payload = new JSONObject();
                payload.put("on", lightOn);
                message.put("topic", "light.peer.status");
                message.put("payload", payload);
                dataChannelInterface.sendDataChannelMessage(message.toString());
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }
    }

    /**
     * Sends the full participant status: mic and speaker flags inverted from the muted queries,
     * the current isStreaming, chatWindowOpen fixed to false, and this user's id from
     * LoginManager.
     */
    public void sendStreamStatusMessage() {
        String userID = LoginManager.getInstance(getContext()).getUserID();
        boolean isConnectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
        if(isConnectedThroughServer) {
            String remoteUserId = getActivity().getIntent().getStringExtra("remoteUserId");
            SpecialSystemMessage message = new SpecialSystemMessage();
            message.setTopic("participant.status");
            message.setTo(remoteUserId);
            message.getPayload().put("micOn", !micAndSpeakerInterface.isMicrophoneMuted());
            message.getPayload().put("speakersOn", !micAndSpeakerInterface.isSpeakerMuted());
            message.getPayload().put("videoStreamingOn", isStreaming);
            message.getPayload().put("chatWindowOpen", false);
            message.getPayload().put("userId", userID);
            SocketCommunication.getInstance().sendSystemMessage(message);
        } else {
            try {
                JSONObject message = new JSONObject();
                JSONObject payload = new JSONObject();
                payload.put("micOn", !micAndSpeakerInterface.isMicrophoneMuted());
                payload.put("speakersOn", !micAndSpeakerInterface.isSpeakerMuted());
                payload.put("videoStreamingOn", isStreaming);
                payload.put("chatWindowOpen", false);
                payload.put("userId", userID);
                message.put("topic", "participant.status");
                message.put("payload", payload);
                dataChannelInterface.sendDataChannelMessage(message.toString());
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }
    }

    /**
     * The positions are fractions of the video area. For example, 0.5 and 0.5 on a 1080x1440
     * surface with offsets 0 and 240 put the icon's top-left margins at 540 and 960.
     */
    public void setPointerPosition(double positionX, double positionY, String interactionMode) {
        double moveX = positionX*mSurfaceRendererWidth;
        double moveY = positionY*mSurfaceRendererHeight;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivMice.getLayoutParams();
        params.topMargin = (int)moveY + mOffsetSurfaceRendererY;
        params.leftMargin = (int)moveX + mOffsetSurfaceRendererX;
        ivMice.setLayoutParams(params);
        ivMice.setVisibility(View.VISIBLE);
        ivMice.setImageResource(R.drawable.ic_mouse);
    }

    /**
     * Only turning the pointer off does anything here: it clears the icon's image, and
     * setPointerPosition sets it again on the next move.
     */
    public void setPointerStatus(boolean on, String brandColor, String mainColor) {
        if (!on){
            ivMice.setImageResource(0);
        }
    }

    /**
     * Hides the pointer without clearing its image.
     */
    public void pointerLeft(){
        ivMice.setVisibility(View.INVISIBLE);
    }

    /**
     * Encodes the captured frame as PNG at quality 100, Base64 without line breaks, inside a data
     * URL; the width and height sent are the renderer view's current size.
     */
    private void sendHDSnapshot() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    mSnapshotBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    String imageString = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    JSONObject message = new JSONObject();
                    JSONObject payload = new JSONObject();
                    JSONObject image = new JSONObject();
                    image.put("data", "data:image/png;base64," + imageString);
                    payload.put("width", surfaceRenderer.getWidth());
                    payload.put("height", surfaceRenderer.getHeight());
                    payload.put("image", image);
                    message.put("topic", "snapshot.response.peer");
                    message.put("payload", payload);
                    // Server mode sends only the payload, under snapshot.response.server, to the
                    // server peer's collocutor id, and sends nothing if there is no server peer.
                    // Peer mode sends the whole envelope.
                    boolean isConnectedThroughServer = getArguments().getBoolean(SERVER_CONNECTION_PARAM);
                    if(isConnectedThroughServer) {
                        ServerPeer serverPeer = webRTCCallInterface.getServerPeer();
                        if(serverPeer != null) {
                            SocketCommunication.getInstance().sendSignallingMessage(serverPeer.getCollocutorId(),
                                    "snapshot.response.server", payload);
                        }
                    } else {
                        dataChannelInterface.sendDataChannelMessage(message.toString());
                    }
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "exception occurred", e);
                    Toast.makeText(getContext(), R.string.msg_error_HD_snapshot, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            }
        });
    }

    public boolean isStreaming() {
        return isStreaming;
    }

    /**
     * All action buttons are enabled and recolored when streaming is on, and disabled and grayed
     * when it is off. mImages must already be filled by a resume.
     */
    public void setVideoStreamingOn(boolean streaming) {
        if(streaming) {
            for (AppCompatImageView imageView: mImages){
                imageView.setEnabled(true);
                imageView.setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_IN);
            }
        }
        else {
            for (AppCompatImageView imageView: mImages){
                imageView.setEnabled(false);
                imageView.setColorFilter(getResources().getColor(R.color.black60), PorterDuff.Mode.SRC_IN);
            }
        }
        isStreaming = streaming;
    }

    /**
     * Ends an HD snapshot request: hides the spinner, cancels the pending timeout so its warning
     * never shows, and re-enables the button.
     */
    public void hideHDSnapshotProgressBar() {
        pbSnapshotHD.setVisibility(View.GONE);
        snapshotHDInterface.cancelTimeout(mSnapshotHDTimeoutRunnable);
        ivSnapshotHD.setEnabled(true);
    }
}
