/*
 * Runs one peer-to-peer support call screen. It either answers an incoming call at once or sends a
 * call offer and waits for the other side to accept, then builds WebRTC, three pager tabs (live
 * stream, feedback, chat) and, on the calling side, a backend session. Control arrives three ways:
 * socket system and signalling messages through mSocketCommunicationListener, data-channel
 * messages through the listener set in initWebRTC, and callbacks from the fragment and WebRTC
 * interfaces this class implements. Flags such as mHasHangup, mSessionCreated, mAddedStream and
 * mSessionEstablishedSent stop hangup, session setup, renderer attachment and the established
 * report from running twice. Every outgoing data-channel payload goes through
 * sendDataChannelMessage, which frames it as transfer.start, one or more transfer.chunk messages,
 * and transfer.finished.
 */
package net.selrezo.evocall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.selrezo.evocall.dialog.FileChooserDialogFragment;
import net.selrezo.evocall.fragments.call.CallFragment;
import net.selrezo.evocall.fragments.call.FeedbackFragment;
import net.selrezo.evocall.fragments.call.InCallChatFragment;
import net.selrezo.evocall.model.Chat;
import net.selrezo.evocall.model.ChatSystemMessage;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.model.SystemMessage;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.DeletePlannedSessionService;
import net.selrezo.evocall.services.EvoRestClient;
import net.selrezo.evocall.services.SessionDeleteService;
import net.selrezo.evocall.services.SessionPropertyService;
import net.selrezo.evocall.services.SessionRegistrationService;
import net.selrezo.evocall.services.TranslateChatMessageService;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.support.SoundService;
import net.selrezo.evocall.views.CustomViewPager;
import net.selrezo.evocall.webrtc.PeerConnectionParameters;
import net.selrezo.evocall.webrtc.ServerPeer;
import net.selrezo.evocall.webrtc.WebRTC;
import net.selrezo.evocall.webrtc.WebRTCHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * The activity serves as the host for every callback interface its fragments and the WebRTC layer
 * expect, so those components reach the call state only through the methods below.
 */
public class P2PCallActivity extends AppCompatActivity implements
        CallFragment.WebRTCHandlerCallInterface,
        CallFragment.MicAndSpeakerInterface,
        CallFragment.DataChannelInterface, WebRTC.EventListener,
        FeedbackFragment.FeedbackCallback,
        FileChooserDialogFragment.FileChooserCallback,
        InCallChatFragment.ChatCallback,
        InCallChatFragment.FileChooserCallback, CallFragment.SnapshotHDInterface {

    /**
     * Index of the chat page in mFragments and of the third tab in initTab; both lists must keep
     * this order. Incoming chat messages jump the pager here, and the page listener hides the
     * keyboard on any other page.
     */
    public static final int CHAT_TAB_POSITION = 2;

    private static final String TAG = "P2PCallActivity";
    /**
     * Day.month.year pattern with the default locale and time zone; it only builds the default
     * session name in initSession.
     */
    private final SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Pager holding the three fragments; it stays unset until initFragments runs, which on the
     * calling side happens only after call.accepted.
     */
    @BindView(R.id.viewpager)
    CustomViewPager viewPager;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    /**
     * Backend session id. The calling side learns it from the registration callback in
     * initSession, the answering side from the webrtc.init signal. It is null until then, which
     * deleteSession and onSessionDestroy both treat as a separate case.
     */
    private String mSessionId;
    /**
     * Stored from the registration callback; nothing else in this class reads it.
     */
    private JSONObject mSessionInfo;

    /**
     * Remote media stream, set in onRemoteStreamAdded; participant.status, audio.status and the
     * loudspeaker toggle change its first audio and video tracks.
     */
    private MediaStream mRemoteStream;
    /**
     * Local media stream, set in onLocalStream; onResume and onRemoteStreamAdded hand its first
     * video track to CallFragment on the fieldclient side.
     */
    private MediaStream mLocalStream;

    private PagerAdapter mAdapter;
    /**
     * Created in initWebRTC; it stays null on the calling side until call.accepted arrives, so
     * every use checks for null first.
     */
    private WebRTCHandler webRTCHandler;
    private Toolbar mToolbar;

    private CallFragment mCallFragment;
    private FeedbackFragment mFeedbackFragment;
    private InCallChatFragment mChatFragment;

    private List<Fragment> mFragments;
    private List<User> mUsers;
    /**
     * Shared socket singleton; onCreate installs this activity's listener on it, so messages reach
     * this screen for as long as that listener stays installed.
     */
    private SocketCommunication socket = SocketCommunication.getInstance();
    /**
     * Once true, signalling is no longer forwarded to webRTCHandler, and performHangup, onPause
     * and the leave dialog skip their cleanup steps.
     */
    private boolean mHasHangup = false;

    private String socketId;
    /**
     * Speakerphone routing, toggled from the menu; it only tints the speaker icon and drives
     * AudioManager.setSpeakerphoneOn.
     */
    private boolean mAudioDeviceSpeaker = false;
    /**
     * Local mute of the remote audio track; it is reported to the peer as speakersOn in
     * sendStreamStatusMessage.
     */
    private boolean mLoudspeakerMuted = false;
    /**
     * Local microphone mute; it is applied to AudioManager and to the local audio track, and the
     * audio.status data-channel topic also overwrites it.
     */
    private boolean mMicrophoneMuted = false;
    /**
     * Tracks whether the remote side's audio is on, as last reported by participant.status or
     * audio.status.
     */
    private boolean mRemoteStreamAudioEnabled = true;
    private CustomisationManager mCustomisationManager;
    /**
     * True on the answering side from onCreate and on the calling side after the first
     * call.accepted. It blocks re-initialisation on repeated call.accepted messages, and while
     * false the leave dialog withdraws the pending offer.
     */
    private boolean mSessionCreated = false;
    private String userRole;
    private String collocutorRole;
    private SessionParticipant userParticipant;
    private SessionParticipant collocutorParticipant;
    private String collocutorDeviceType;
    /**
     * Preview activity opened from the chat; hangup, disconnect and session-destroy paths finish
     * it so it does not outlive the call.
     */
    private Activity mPreviewActivity = null;
    /**
     * Set while the chat opens a preview, so onPause during a phone call does not treat leaving
     * for the preview as a hangup.
     */
    private boolean mPreviewActivityToBeOpened;
    /**
     * Ensures status.established is set on the backend only for the first CONNECTED ICE state.
     */
    private boolean mSessionEstablishedSent = false;
    private List<User> mAllUsers = new ArrayList<>();
    private AlertDialog mLeaveSessionDialog = null;
    /**
     * Last HD-snapshot timeout passed to queueTimeout; kept so onDestroy can remove it.
     */
    private Runnable mHDSnapshotRunnable = null;
    /**
     * Last phone call state from callStateListener; onPause only hangs up while it is
     * CALL_STATE_OFFHOOK.
     */
    private int mTelephonState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Random hex id sent as sessionId in the outgoing call.offer and again in call.withdrawn, so
     * the remote side can match the withdrawal to the offer.
     */
    private String tempSupportSessionID;
    private App mApp;
    private Handler mHandler = new Handler();
    /**
     * Guarantees that the video track is handed to CallFragment once, either in
     * onRemoteStreamAdded when the window is showing or later in onResume.
     */
    private boolean mAddedStream = false;
    /**
     * Keepalive for the backend session. Each run sends a session.alive message with the session
     * and user ids, then reposts itself, so it repeats every 10,000 ms until onDestroy removes it.
     * onStatusChanged starts it after status.established has been stored.
     */
    Runnable mSessionAliveRunnable = new Runnable() {
        @Override
        public void run() {
            JsonObject job = new JsonObject();

            JsonObject jobPayload = new JsonObject();
            jobPayload.addProperty("sessionId", mSessionId);
            jobPayload.addProperty("userId", LoginManager.getInstance(P2PCallActivity.this).getUserID());

            job.add("payload", jobPayload);
            job.addProperty("topic", "session.alive");
            SocketCommunication.getInstance().sendBackendMessage(job);
            // Reposting from inside run keeps the loop going; only mHandler.removeCallbacks stops
            // it.
            mHandler.postDelayed(mSessionAliveRunnable, 10000);
        }
    };

    /**
     * Sets up the screen and branches on the actionType extra. An incoming call is accepted and
     * wired up immediately. An outgoing call only sends the offer, and the rest waits for
     * call.accepted in the socket listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Marks a call as active for the rest of the app; onStart sets it again and onStop and
        // onDestroy clear it.
        DataManager.getInstance(this).setCallActive(true);

        mCustomisationManager = CustomisationManager.getInstance(this);

        mApp = (App) getApplication();
        // The hardware volume keys then adjust the voice-call stream instead of media volume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        setContentView(R.layout.activity_call);
        // Keeps the display on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ButterKnife.bind(this);

        // Installed before any message is sent so that replies such as call.accepted or
        // call.rejected reach this screen.
        socket.setSocketCommunicationListener(mSocketCommunicationListener);

        userRole = getIntent().getStringExtra("supportRole");
        // supportRole must be present in the intent. The remote role is always the opposite one:
        // expert gives fieldclient, and any other value gives expert.
        collocutorRole = userRole.equals("expert") ? "fieldclient" : "expert";
        socketId = getIntent().getStringExtra("socketId");

        setToolbar();

        // Builds the two-entry list for the chat and the full user list that a later call.offer is
        // checked against; it must run before initFragments.
        createUserList();
        String actionString = getIntent().getStringExtra("actionType");
        // actionType must be present. For incomingCall, WebRTC and the fragments are built at
        // once, the remote socket id is stored on the socket, call.accepted is sent back,
        // availability becomes talking, and the session counts as created, so leaving will not
        // withdraw anything.
        if (actionString.equals("incomingCall")) {
            collocutorDeviceType = getIntent().getStringExtra("deviceType_param");
            initWebRTC();
            initFragments();
            String remoteSocketId = getIntent().getStringExtra("remoteSocketId");
            socket.getInstance().setSocketId(remoteSocketId);
            sendCallAcceptedMessage(remoteSocketId);
            sendAvailabilityUpdate("talking");
            mSessionCreated = true;
        } else if (actionString.equals("startCall")) {
            String remoteUserId = getIntent().getStringExtra("remoteUserId");
            SystemMessage message = new SystemMessage();
            message.setTo(remoteUserId);
            message.setTopic("call.offer");
            message.setRequiresSocketId(true);
            message.setSessionType("p2p");
            message.setSupportRole(collocutorRole);

            // Generated before the payload is filled so the same id appears both in the offer and
            // in any later withdrawCall.
            tempSupportSessionID = App.createRandomHexString();

            message.getPayload().put("deviceType", "mobile");
            message.getPayload().put("deviceBrand", Build.MANUFACTURER + " " + Build.MODEL);
            message.getPayload().put("displayName", LoginManager.getInstance(this).getDisplayName());
            message.getPayload().put("sessionType", "p2p");
            message.getPayload().put("sessionId", tempSupportSessionID);
            message.getPayload().put("supportRole", collocutorRole);
            message.getPayload().put("sessionRole", collocutorRole);
            socket.sendSystemMessage(message);
        }

        // Watches the phone's own call state; onDestroy unregisters this listener with
        // LISTEN_NONE.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Listener for the device's telephone state during the call.
     */
    PhoneStateListener callStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // end the session as soon as a phone call goes off-hook
            mTelephonState = state;
            // mHasHangup is set before cleanup so that the onPause that follows, also seeing
            // OFFHOOK, does not send a second hangup.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                mHasHangup = true;
                performCleanup();
                finish();
            }
        }
    };

    /**
     * Handles socket events for this screen; only disconnect, system messages, signalling,
     * feedback and session destroy do anything here.
     */
    private SocketCommunication.SocketCommunicationListener mSocketCommunicationListener = new SocketCommunication.SocketCommunicationListener() {
        @Override
        public void onConnectCompleted() {
            // not needed here
        }

        @Override
        public void onUserAuthorized() {
            // not needed here
        }

        @Override
        public void onUserUnauthorized() {
            // not needed here
        }


        @Override
        public void onUserUpdateFullReceived(JSONArray users) {
            // not needed here
        }

        @Override
        public void onUserUpdateReceived(JSONArray users) {
            // not needed here
        }

        @Override
        public void onUserUpdateIncrementalReceived(JSONObject user) {
            // not needed here
        }

        @Override
        public void onUserLoggedInMultiReceived(JSONObject user) {
            // not needed here
        }

        @Override
        public void onInvitationReceived(JSONObject data) {
            // not needed here
        }

        // The socket connection dropped. On the UI thread it closes the preview and the leave
        // dialog, stops the call view, then deletes the backend session, which finishes the
        // activity whether or not the delete succeeds.
        @Override
        public void onDisconnectEvent() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // finish preview activity
                    if (mPreviewActivity != null) {
                        mPreviewActivity.finish();
                    }

                    if (mLeaveSessionDialog != null) {
                        mLeaveSessionDialog.dismiss();
                        mLeaveSessionDialog = null;
                    }

                    if (mCallFragment != null) {
                        mCallFragment.showVideoView(false);
                        mCallFragment.onCallHangup();
                    }

                    deleteSession();
                }
            });
        }

        // Dispatches on the topic field. Chat and invitation topics are handled from the raw JSON;
        // every other topic is parsed into a SystemMessage and switched on.
        @Override
        public void onSystemMessageReceived(JsonObject systemMessage) {

            Gson gson = new Gson();
            JsonElement element = systemMessage.get("topic");

            // Only chat messages whose chat belongs to the current session are shown; messages for
            // other chats are dropped. The pager jumps to the chat tab first.
            if (element.getAsString().equals("chat.message.new")) {
                ChatSystemMessage msg = gson.fromJson(systemMessage, ChatSystemMessage.class);

                HashMap hm = msg.getPayloadChat();
                Chat chat = gson.fromJson(((JsonElement) hm.get("chat")), Chat.class);
                String sessionId = chat.getSupportSession();

                final Chat.ChatMessage cm = gson.fromJson(((JsonElement) hm.get("message")), Chat.ChatMessage.class);
                if (sessionId != null && sessionId.equals(mSessionId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With translation switched on, the translated message is shown; on a
                            // translation error the original message is shown instead, so the
                            // message is never lost.
                            if (DataManager.getInstance(P2PCallActivity.this).isTranslateActive()) {
                                new TranslateChatMessageService(P2PCallActivity.this)
                                        .translateMessage(chat.getId(), cm.getId(), new TranslateChatMessageService.TranslateChatMessageCallback() {
                                            @Override
                                            public void onChatMessageTranslated(Chat.ChatMessage translatedChatMessage) {
                                                viewPager.setCurrentItem(CHAT_TAB_POSITION);

                                                if (mChatFragment != null) {
                                                    mChatFragment.showChatMessage(translatedChatMessage);
                                                }
                                            }

                                            @Override
                                            public void onChatMessageTranslateError() {
                                                viewPager.setCurrentItem(CHAT_TAB_POSITION);

                                                if (mChatFragment != null) {
                                                    mChatFragment.showChatMessage(cm);
                                                }
                                            }
                                        });
                            } else {
                                viewPager.setCurrentItem(CHAT_TAB_POSITION);

                                if (mChatFragment != null) {
                                    mChatFragment.showChatMessage(cm);
                                }
                            }
                        }
                    });
                }
            } else if (element.getAsString().equals("invitations.new") || element.getAsString().equals("plannedSession.invitation.new")) {
                // New invitation: it is added to the app-wide planned-session list only if not
                // already there, and only then are both the notification badge and the
                // planned-session badge raised by one.
                JsonObject poJson = systemMessage.getAsJsonObject("payload");
                PlannedSession ps = gson.fromJson(poJson, PlannedSession.class);

                if (!mApp.containsPlannedSession(ps)) {
                    mApp.addPlannedSession(ps);
                    // increment notification badge count
                    mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount() + 1);
                    // increment planned session tab badge count
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                }
            } else if (element.getAsString().equals("invitations.dismiss") || element.getAsString().equals("plannedSession.invitation.dismissed")) {
                PlannedSession plannedSessionToDelete = null;

                JsonObject poJson = systemMessage.getAsJsonObject("payload");
                // The id comes from invitationId when present, otherwise from id.
                String sessionId = poJson.has("invitationId") ? poJson.getAsJsonPrimitive("invitationId").getAsString() : poJson.getAsJsonPrimitive("id").getAsString();
                // The first planned session with that id is removed. Only the planned-session
                // badge is lowered, and nothing changes when no entry matches.
                for (PlannedSession ps : mApp.getPlannedSessions()) {
                    if (ps.getId().equals(sessionId)) {
                        plannedSessionToDelete = ps;
                        break;
                    }
                }

                if (plannedSessionToDelete != null) {
                    mApp.removePlannedSession(plannedSessionToDelete);
                    // decrement planned session tab badge count
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() - 1);
                }
            } else {
                // Parse failures are logged and the message is dropped.
                SystemMessage message = null;
                try {
                    message = gson.fromJson(systemMessage, SystemMessage.class);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "exception occurred", e);
                    return;
                }

                User collocutorUser = null;

                switch (message.getTopic()) {
                    // The remote side accepted. Its socket id becomes the target for signalling,
                    // and its device type comes from the payload, falling back to the
                    // message-level field.
                    case "call.accepted":

                        HashMap<String, String> payload = message.getPayload();
                        socketId = payload.get("socketId");
                        collocutorDeviceType = payload.get("deviceType");

                        if (collocutorDeviceType == null)
                            collocutorDeviceType = message.getDeviceType();

                        socket.getInstance().setSocketId(socketId);
                        sendAvailabilityUpdate("talking");

                        // Repeated call.accepted messages only refresh the socket id and
                        // availability; participants and WebRTC are built only on the first one.
                        if (!mSessionCreated) {
                            mSessionCreated = true;
                            userParticipant = new SessionParticipant();
                            userParticipant.setDeviceType("mobile");
                            userParticipant.setSessionRole(userRole);
                            userParticipant.setUser(LoginManager.getInstance(P2PCallActivity.this).getUserID());

                            collocutorParticipant = new SessionParticipant();
                            collocutorParticipant.setDeviceType(collocutorDeviceType);
                            collocutorParticipant.setUser(getIntent().getStringExtra("remoteUserId"));
                            collocutorParticipant.setSessionRole(collocutorRole);

                            // The role swap must happen before initWebRTC and initFragments run
                            // below. Both read userRole, and the fieldclient side becomes the
                            // one that publishes video.
                            if (collocutorDeviceType != null && collocutorDeviceType.equals("glass")) {
                                // Example: a fieldclient calling a glass device becomes expert,
                                // and the glass device becomes fieldclient. This makes isPublisher
                                // false in initWebRTC, and CallFragment is built for the expert.
                                if (userRole.equals("fieldclient")) {
                                    // inverse roles if going to call smartglasses
                                    collocutorParticipant.setSessionRole("fieldclient");
                                    userParticipant.setSessionRole("expert");
                                    userRole = "expert";
                                    collocutorRole = "fieldclient";
                                }
                            }

                            // Order matters: WebRTC first, then the fragments, then session
                            // registration, which needs the participants built above and sends
                            // webrtc.init to socketId once the backend answers.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initWebRTC();
                                    initFragments();
                                    initSession();
                                }
                            });
                        }

                        break;
                    // The offer was declined. Confirming the dialog runs deleteSession, which
                    // finishes the activity; with no session id yet it finishes straight away.
                    case "call.rejected":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(P2PCallActivity.this, R.style.AlertDialogCustom);
                                builder.setTitle(R.string.title_attention);
                                builder.setMessage(R.string.lbl_call_offer_rejected);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteSession();
                                    }
                                });
                                builder.show();
                            }
                        });

                        break;
                    // Boolean.parseBoolean yields false for a missing or non-"true" value, so a
                    // payload without micOn mutes the remote audio track and marks remote audio as
                    // off.
                    case "participant.status":
                        payload = message.getPayload();
                        boolean micOn = Boolean.parseBoolean(payload.get("micOn"));
                        if (mRemoteStream != null && mRemoteStream.audioTracks.size() > 0) {
                            mRemoteStream.audioTracks.get(0).setEnabled(micOn);
                        }

                        boolean videoOn = Boolean.parseBoolean(payload.get("videoStreamingOn"));
                        if (mRemoteStream != null && mRemoteStream.videoTracks.size() > 0) {
                            mRemoteStream.videoTracks.get(0).setEnabled(videoOn);
                        }

                        mRemoteStreamAudioEnabled = micOn;
                        invalidateOptionsMenu();
                        break;
                    case "light.peer.status":
                        // The peer's light state only updates the flash icons; the light itself is
                        // not changed here.
                        final boolean lightOn = Boolean.parseBoolean(message.getPayload().get("on"));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallFragment != null) {
                                    mCallFragment.changeFlashIcons(lightOn);
                                }
                            }
                        });
                        break;
                    // The peer asks this device to toggle its light; CallFragment.flash does the
                    // work.
                    case "light.peer.set":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallFragment != null) {
                                    mCallFragment.flash();
                                }
                            }
                        });
                        break;

                    case "call.offer":
                        // incoming call offer while this call is running

                        String from = systemMessage.getAsJsonPrimitive("from").getAsString();
                        // The from field and payload.socketId and payload.deviceType must be
                        // present. sessionType defaults to p2p, supportRole to expert, and
                        // sessionId to an empty string when it is absent or JSON null.
                        JsonObject callPayload = systemMessage.getAsJsonObject("payload");
                        final String remoteSocketId = callPayload.getAsJsonPrimitive("socketId").getAsString();

                        JsonPrimitive sessionTypePrimitive = callPayload.getAsJsonPrimitive("sessionType");
                        final String sessionType;
                        if (sessionTypePrimitive != null)
                            sessionType = sessionTypePrimitive.getAsString();
                        else
                            sessionType = "p2p";

                        final String remoteSupportRole = callPayload.has("supportRole") ? callPayload.getAsJsonPrimitive("supportRole").getAsString() : "expert";
                        // This local shadows the field, so the device type of the running call
                        // stays unchanged.
                        final String collocutorDeviceType = callPayload.getAsJsonPrimitive("deviceType").getAsString();
                        final String tempSessionId = callPayload.has("sessionId") ? (callPayload.get("sessionId") != null && !callPayload.get("sessionId").isJsonNull() ? callPayload.get("sessionId").getAsString() : "") : "";

                        // Offers from users missing from the intent's user list are ignored;
                        // otherwise the sound service is started with the offer's parameters to
                        // announce the incoming call.
                        collocutorUser = findUserWithId(mAllUsers, from);

                        if (collocutorUser != null) {
                            // start service if this device is currently in call
                            final User finalCollocutorUser = collocutorUser;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startSoundServiceWithParams(finalCollocutorUser, collocutorDeviceType, remoteSupportRole, remoteSocketId, sessionType, tempSessionId);
                                }
                            });
                        }

                        break;
                }
            }

        }

        @Override
        public void onSocketIdReceived(String socketId) {
            // not needed here
        }

        // Every signalling message first goes to webRTCHandler unless the call has already been
        // hung up; the types below are then handled here as well.
        @Override
        public void onSignallingMessageReceived(String from, String messageType, final JSONObject message) {

            if (webRTCHandler != null && !mHasHangup) {
                webRTCHandler.onSignallingMessageReceived(from, messageType, message);
            }

            if (messageType.equals("webrtc.hangup")) {
                try {
                    // finish preview activity
                    if (mPreviewActivity != null) {
                        mPreviewActivity.finish();
                    }

                    // A hangup naming another session is ignored; one with no session id always
                    // ends this call.
                    if (message.has("sessionId")) {
                        if (message.getString("sessionId").equals(mSessionId)) {
                            performHangup();
                        }
                    } else {
                        performHangup();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            } else if (messageType.equals("remote.audio.status")) {
                if (webRTCHandler != null && webRTCHandler.getClientPeer() != null && webRTCHandler.getClientPeer().getRemoteStream() != null) {
                    // Only the presence of a mute key matters, not its value; any message without
                    // it re-enables the first remote audio track.
                    boolean enabled = !message.has("mute");
                    webRTCHandler.getClientPeer().getRemoteStream().audioTracks.get(0).setEnabled(enabled);
                }
            } else if (messageType.equals("webrtc.init")) {
                // The answering side learns the backend session id here, from sessionInfo._id as
                // built by the caller in initSession.
                try {
                    JSONObject data = message.getJSONObject("sessionInfo");
                    mSessionId = data.getString("_id");

                    if (mChatFragment != null) {
                        mChatFragment.setSessionId(mSessionId);
                    }

                    Log.d(TAG, "currentSupportSessionID: " + mSessionId);
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            }

        }

        // Shows a received feedback image on the feedback tab (index 1) and clears the snapshot
        // progress indicator.
        @Override
        public void onFeedbackReceived(final Bitmap feedbackBitmap) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCallFragment.hideHDSnapshotProgressBar();
                    mFeedbackFragment.setFeedbackReceived(feedbackBitmap);
                    viewPager.setCurrentItem(1);
                }
            });
        }

        // Acts only when no session id is known yet or the destroyed id matches this session. It
        // then marks the call as hung up, sets availability to free and finishes.
        @Override
        public void onSessionDestroy(final String destroyedSessionId) {
            if (TextUtils.isEmpty(mSessionId) || TextUtils.equals(mSessionId, destroyedSessionId)) {
                // finish preview activity
                if (mPreviewActivity != null) {
                    mPreviewActivity.finish();
                }

            mHasHangup = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendAvailabilityUpdate("free");
                    finish();
                }
            });
            }
        }

    };

    /**
     * During a phone call that has gone off-hook, pausing ends the call unless it is already hung
     * up or a chat preview is being opened.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mTelephonState == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (webRTCHandler != null) {
                webRTCHandler.onPause();
            }

            if (!mHasHangup && !mPreviewActivityToBeOpened) {
                mHasHangup = true;

                try {
                    JSONObject mJSONData = new JSONObject();
                    mJSONData.put("sessionId", mSessionId);
                    // The hangup is addressed to the socket id stored on the socket singleton,
                    // which call.accepted or onCreate set to the remote side.
                    socket.sendSignallingMessage(SocketCommunication.getInstance().getSocketId(), "webrtc.hangup", mJSONData);
                } catch (JSONException e) {
                    // nothing to do
                }
                if (mCallFragment != null) {
                    mCallFragment.onCallHangup();
                }
                sendAvailabilityUpdate("free");
                finish();
            }
        }
    }

    /**
     * Sets the active-call flag again, since onStop clears it.
     */
    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance(this).setCallActive(true);

        if (webRTCHandler != null) {
            webRTCHandler.onStart();
        }
    }

    /**
     * Attaches the video here when onRemoteStreamAdded skipped it because the window was not
     * showing. The expert renders the remote video; the fieldclient shows its own camera track and
     * switches from the status view to the video view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (webRTCHandler != null) {
            webRTCHandler.onResume();
        }

        if (mRemoteStream != null && !mAddedStream) {
            mAddedStream = true;
            if ("expert".equals(userRole)) {
                VideoTrack videoTrack = mRemoteStream.videoTracks.get(0);
                mCallFragment.addRenderer(videoTrack);
            } else {
                mCallFragment.addLocalStream(mLocalStream.videoTracks.get(0));
                mCallFragment.showStatusView(false);
                mCallFragment.showVideoView(true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        DataManager.getInstance(this).setCallActive(false);
    }

    /**
     * Stops the keepalive loop and any pending snapshot timeout, cancels outstanding REST requests
     * and unregisters the phone-state listener.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        DataManager.getInstance(this).setCallActive(false);

        if (webRTCHandler != null) {
            webRTCHandler.onDestroy();
        }


        mHandler.removeCallbacks(mSessionAliveRunnable);
        if (mHDSnapshotRunnable != null) {
            mHandler.removeCallbacks(mHDSnapshotRunnable);
        }

        EvoRestClient.cancelAllRequests();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Rebuilt on every invalidateOptionsMenu. Each icon is tinted grey when its feature is off and
     * in the customised main colour when on; the main colour must be a string Color.parseColor
     * accepts.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call, menu);

        Drawable wrappedDrawable = DrawableCompat.wrap(menu.findItem(R.id.menu_item_microphone).getIcon());

        if (mMicrophoneMuted) {
            DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            DrawableCompat.setTint(wrappedDrawable, Color.parseColor(mCustomisationManager.getMainColor()));
        }

        menu.findItem(R.id.menu_item_microphone).setIcon(wrappedDrawable);


        Drawable loudSpeakerDrawable = menu.findItem(R.id.menu_item_loudspeaker).getIcon();
        if (mLoudspeakerMuted) {
            DrawableCompat.setTint(loudSpeakerDrawable, ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            DrawableCompat.setTint(loudSpeakerDrawable, Color.parseColor(mCustomisationManager.getMainColor()));
        }

        menu.findItem(R.id.menu_item_loudspeaker).setIcon(loudSpeakerDrawable);

        Drawable speakerDrawable = menu.findItem(R.id.menu_item_speaker).getIcon();
        // The speaker icon is grey while output is not routed to the speakerphone.
        if (mAudioDeviceSpeaker == false) {
            DrawableCompat.setTint(speakerDrawable, ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            DrawableCompat.setTint(speakerDrawable, Color.parseColor(mCustomisationManager.getMainColor()));
        }

        menu.findItem(R.id.menu_item_speaker).setIcon(speakerDrawable);
        return true;
    }

    /**
     * Hangup only opens the confirmation dialog. The three toggles update their state, redraw the
     * menu, and then fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_hangup) {
            showLeaveSessionCallDialog();
            return true;
        }

        if (item.getItemId() == R.id.menu_item_microphone) {
            // Muting is applied both system-wide through AudioManager and to the local track, then
            // reported to the peer over the data channel.
            mMicrophoneMuted = !mMicrophoneMuted;

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMicrophoneMute(mMicrophoneMuted);

            if (mLocalStream != null) {
                mLocalStream.audioTracks.get(0).setEnabled(!mMicrophoneMuted);
            }

            sendStreamStatusMessage();
            invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.menu_item_loudspeaker) {
            // Only silences the remote track on this device; the new speakersOn state is still
            // reported to the peer.
            mLoudspeakerMuted = !mLoudspeakerMuted;

            if (mRemoteStream != null && mRemoteStream.audioTracks.size() > 0) {
                mRemoteStream.audioTracks.get(0).setEnabled(!mLoudspeakerMuted);
            }

            invalidateOptionsMenu();
            sendStreamStatusMessage();
        } else if (item.getItemId() == R.id.menu_item_speaker) {
            // Switches audio output between earpiece and speakerphone; the peer is not informed.
            mAudioDeviceSpeaker = !mAudioDeviceSpeaker;

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(mAudioDeviceSpeaker);

            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports this side's mic and speaker state as participant.status. videoStreamingOn and
     * chatWindowOpen are always sent as true.
     */
    private void sendStreamStatusMessage() {
        try {
            JSONObject jsonOuter = new JSONObject();
            JSONObject jsonInner = new JSONObject();
            jsonInner.put("micOn", !mMicrophoneMuted);
            jsonInner.put("speakersOn", !mLoudspeakerMuted);
            jsonInner.put("videoStreamingOn", true);
            jsonInner.put("chatWindowOpen", true);
            jsonInner.put("userId", LoginManager.getInstance(P2PCallActivity.this).getUserID());
            jsonOuter.put("topic", "participant.status");
            jsonOuter.put("payload", jsonInner);

            sendDataChannelMessage(jsonOuter.toString());
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    /**
     * Tells the called user that the offer made with tempSupportSessionID no longer stands; used
     * when leaving before acceptance and after a licence error.
     */
    public void withdrawCall() {
        SystemMessage message = new SystemMessage();
        message.setTo(getIntent().getStringExtra("remoteUserId"));
        message.setTopic("call.withdrawn");
        message.setTempSessionId(tempSupportSessionID);
        socket.sendSystemMessage(message);
    }

    /**
     * Back never leaves directly; it goes through the same confirmation as the hangup menu item.
     */
    @Override
    public void onBackPressed() {
        showLeaveSessionCallDialog();
    }

    /**
     * Sends webrtc.hangup, sets availability to free and stops the call view. It neither deletes
     * the backend session nor finishes, so callers finish afterwards.
     */
    private void performCleanup() {
        try {
            JSONObject mJSONData = new JSONObject();
            mJSONData.put("sessionId", mSessionId);
            socket.sendSignallingMessage(SocketCommunication.getInstance().getSocketId(), "webrtc.hangup", mJSONData);
        } catch (JSONException e) {
            // nothing to do
        }
        sendAvailabilityUpdate("free");

        if (mCallFragment != null) {
            mCallFragment.onCallHangup();
        }
    }

    /**
     * Applies the customised background colour to the toolbar and hides its title and app icon.
     */
    private void setToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView icon = mToolbar.findViewById(R.id.icon_evocall);
        icon.setVisibility(View.GONE);
    }

    /**
     * Compares the status string with the enum name CONNECTED. On the first connection it stores
     * status.established on the session. Success or failure both delete the planned session the
     * call was started from, if any, but only success starts the keepalive loop.
     */
    @Override
    public void onStatusChanged(String newStatus) {
        if (PeerConnection.IceConnectionState.CONNECTED.name().equals(newStatus) && !mSessionEstablishedSent) {
            mSessionEstablishedSent = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    SessionPropertyService sessionPropertyService = new SessionPropertyService(P2PCallActivity.this);
                    sessionPropertyService.setProperty(mSessionId, "status.established", "true", false, new SessionPropertyService.SessionPropertyCallback() {
                        @Override
                        public void onPropertySet() {
                            String plannedSessionId;
                            if (getIntent().hasExtra("plannedSessionId")) {
                                plannedSessionId = getIntent().getStringExtra("plannedSessionId");
                                deletePlannedSession(plannedSessionId);
                            }
                            mHandler.post(mSessionAliveRunnable);
                        }

                        @Override
                        public void onPropertyError() {
                            String plannedSessionId;
                            if (getIntent().hasExtra("plannedSessionId")) {
                                plannedSessionId = getIntent().getStringExtra("plannedSessionId");
                                deletePlannedSession(plannedSessionId);
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Applies the current mute state to the new local stream, so a mute chosen before the stream
     * existed still takes effect.
     */
    @Override
    public void onLocalStream(MediaStream stream) {
        mLocalStream = stream;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setMicrophoneMute(mMicrophoneMuted);

        if (mLocalStream.audioTracks.size() > 0) {
            mLocalStream.audioTracks.get(0).setEnabled(!mMicrophoneMuted);
        }
    }

    /**
     * With exactly one remote audio track, the loudspeaker mute is applied and the voice-call
     * volume is set to its maximum. The video is attached to CallFragment only if the window is
     * showing; otherwise onResume does it.
     */
    @Override
    public void onRemoteStreamAdded(MediaStream stream) {
        if (stream.audioTracks.size() == 1) {
            stream.audioTracks.get(0).setEnabled(!mLoudspeakerMuted);
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
        }

        mRemoteStream = stream;
        if ("expert".equals(userRole)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getWindow().getDecorView();
                    if (view.isShown() && !mAddedStream) {
                        mAddedStream = true;
                        VideoTrack videoTrack = mRemoteStream.videoTracks.get(0);
                        mCallFragment.addRenderer(videoTrack);
                    }
                }
            });
        } else {
            // On the fieldclient side the remote stream triggers showing the local camera track,
            // and webRTCHandler.onStart is called again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View view = getWindow().getDecorView();
                    if (view.isShown() && !mAddedStream) {
                        mAddedStream = true;
                        mCallFragment.addLocalStream(mLocalStream.videoTracks.get(0));
                        webRTCHandler.onStart();
                    }
                }
            });
        }
    }

    @Override
    public void onRemoteStreamRemoved() {

    }

    private void initSDP() {

    }

    /**
     * The fieldclient side is the video publisher. Resolution comes from the App constants, and
     * VP9 and opus are named as codecs; the ICE servers come from DataManager.
     */
    private void initWebRTC() {
        boolean isPublisher = userRole.equals("fieldclient");
        PeerConnectionParameters peerConnectionParameters = new PeerConnectionParameters(isPublisher, false, App.VIDEO_RESOLUTION_WIDTH, App.VIDEO_RESOLUTION_HEIGHT, 15, 1, "VP9", true, 1, "opus", true);

        // disable hardware video codec acceleration on the Samsung SM-A310F
        if (Build.MODEL.equals("SM-A310F") && Build.BRAND.toLowerCase().equals("samsung")) {
            peerConnectionParameters.setVideoCodecHwAcceleration(false);
        }

        webRTCHandler = new WebRTCHandler(this, peerConnectionParameters, DataManager.getInstance(this).getIceServers(), this);
        // Each data-channel message must be a JSON object with a topic. Unknown topics and JSON
        // errors are logged and otherwise ignored, and UI work is posted with runOnUiThread.
        webRTCHandler.setDataChannelMessageListener(new WebRTCHandler.DataChannelMessageListener() {
            @Override
            public void onMessageReceived(String message) {
                try {
                    JSONObject jData = new JSONObject(message);
                    String topic = jData.getString("topic");
                    JSONObject payload;
                    switch (topic) {
                        case "feedback.receive":
                            String imageDataString = jData.getString("payload");
                            // Everything up to the first comma of the data URL is stripped before
                            // Base64 decoding; with no comma, indexOf returns -1, so the whole
                            // string is decoded.
                            byte[] imageAsBytes = Base64.decode(imageDataString.substring(imageDataString.indexOf(",") + 1).getBytes(), Base64.DEFAULT);
                            final Bitmap feedbackBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallFragment.hideHDSnapshotProgressBar();
                                    mFeedbackFragment.setFeedbackReceived(feedbackBitmap);
                                    viewPager.setCurrentItem(1);
                                }
                            });

                            break;
                        // Besides the remote track, this sets mMicrophoneMuted to the opposite of
                        // on, which only changes the microphone icon; AudioManager and the local
                        // track stay as they are.
                        case "audio.status":
                            payload = jData.getJSONObject("payload");
                            final boolean enabled = payload.getBoolean("on");
                            if (mRemoteStream != null && mRemoteStream.audioTracks.size() > 0) {
                                mRemoteStream.audioTracks.get(0).setEnabled(enabled);
                            }
                            mRemoteStreamAudioEnabled = enabled;
                            mMicrophoneMuted = !enabled;
                            invalidateOptionsMenu();
                            break;
                        // The request is honoured only while CallFragment is streaming; otherwise
                        // it is silently dropped.
                        case "snapshot.request.peer":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallFragment.isStreaming()) {
                                        Toast.makeText(P2PCallActivity.this, R.string.lbl_hd_snapshot_requested, Toast.LENGTH_SHORT).show();
                                        mCallFragment.captureBitmapPhoto(null);
                                    }
                                }
                            });
                            break;
                        case "pointer.position":
                            JSONObject jPosition = jData.getJSONObject("payload");
                            final double x = jPosition.getDouble("x");
                            final double y = jPosition.getDouble("y");
                            // optString returns an empty string when displayName is missing.
                            final String displayName = jPosition.optString("displayName");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallFragment.setPointerPosition(x, y, displayName);
                                }
                            });
                            break;

                        case "pointer.status":
                            JSONObject jStatus = jData.getJSONObject("payload");
                            final boolean active = jStatus.getBoolean("active");
                            final String color = jStatus.optString("color");
                            // color and type fall back to empty strings when absent; only active
                            // is required.
                            final String statusType = jStatus.optString("type");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallFragment.setPointerStatus(active, color, statusType);
                                }
                            });
                            break;

                        case "pointer.left":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallFragment.pointerLeft();
                                }
                            });
                            break;

                        // The image sits at payload.image.data as a data URL and is decoded the
                        // same way as feedback.receive.
                        case "snapshot.response.peer":
                            JSONObject jPayload = jData.getJSONObject("payload");
                            JSONObject jImage = jPayload.getJSONObject("image");
                            String imageString = jImage.getString("data");
                            byte[] imageArray = Base64.decode(imageString.substring(imageString.indexOf(",") + 1).getBytes(), Base64.DEFAULT);
                            final Bitmap mBitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallFragment.hideHDSnapshotProgressBar();
                                    mFeedbackFragment.setFeedbackReceived(mBitmap);
                                    viewPager.setCurrentItem(1);
                                }
                            });
                            break;

                        case "participant.status":
                            payload = jData.getJSONObject("payload");
                            final boolean videoStreamingStatus = payload.getBoolean("videoStreamingOn");

                            // When the reported video state differs from the fragment's, only the
                            // video is toggled and micOn is not read. Example: a message with
                            // video off and mic off while streaming changes only the video, and
                            // remote audio stays as it was.
                            if (mRemoteStream != null && mCallFragment.isStreaming() != videoStreamingStatus) {
                                if (mRemoteStream.videoTracks.size() > 0) {
                                    mRemoteStream.videoTracks.get(0).setEnabled(videoStreamingStatus);
                                }
                                // toggle video stream
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallFragment.setVideoStreamingOn(videoStreamingStatus);
                                    }
                                });
                            } else {
                                boolean audioOn = payload.getBoolean("micOn");
                                if (mRemoteStream != null && mRemoteStream.audioTracks.size() > 0) {
                                    mRemoteStream.audioTracks.get(0).setEnabled(audioOn);
                                }

                                mRemoteStreamAudioEnabled = audioOn;
                                invalidateOptionsMenu();
                            }

                            break;
                        case "light.peer.set":
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallFragment != null) {
                                        mCallFragment.flash();
                                    }
                                }
                            });
                            break;

                        case "light.peer.status":
                            jPayload = jData.getJSONObject("payload");
                            final boolean lightOn = jPayload.getBoolean("on");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCallFragment != null) {
                                        mCallFragment.changeFlashIcons(lightOn);
                                    }
                                }
                            });
                            break;

                        default:
                            Log.e(TAG, "unknown topic: " + jData.optString("topic"));

                    }

                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }

            }
        });
    }

    /**
     * Availability updates can fail only in JSON building; such failures are logged and the call
     * flow continues.
     */
    private void sendAvailabilityUpdate(String status) {
        try {
            socket.sendAvailabilityUpdate(status);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    /**
     * Answers an incoming offer. payload.socketId is this device's own socket id from the intent,
     * which the caller reads in its call.accepted handling to address webrtc.init back to this
     * device.
     */
    private void sendCallAcceptedMessage(String to) {
        SystemMessage msg = new SystemMessage();
        msg.setTopic("call.accepted");
        msg.setTo(to);
        msg.getPayload().put("sessionRole", userRole);
        msg.getPayload().put("deviceType", "mobile");
        msg.getPayload().put("deviceBrand", Build.MANUFACTURER + " " + Build.MODEL);
        msg.getPayload().put("displayName", LoginManager.getInstance(this).getDisplayName());
        msg.setRequiresSocketId(true);
        msg.getPayload().put("socketId", getIntent().getStringExtra("socketId"));
        msg.setCollocutorId(LoginManager.getInstance(this).getUserID());
        msg.setSessionType("p2p");
        msg.setSupportRole(userRole);
        if (socket != null) {
            socket.sendSystemMessage(msg);
        }
    }

    /**
     * Returns the default display size in pixels.
     */
    private Point enumerateBestCameraFormat() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    /**
     * Builds the three pages in the fixed order call, feedback, chat, matching CHAT_TAB_POSITION
     * and the tab order in initTab. CallFragment learns whether the call was incoming, whether
     * this side is expert, and the remote device type.
     */
    private void initFragments() {
        boolean incomingCall = getIntent().getStringExtra("actionType").equals("incomingCall");

        mCallFragment = CallFragment.newInstance(incomingCall, "expert".equals(userRole), false, collocutorDeviceType);
        mFeedbackFragment = FeedbackFragment.newInstance("expert".equals(userRole));

        List<String> idList = new ArrayList<>();
        idList.add(getIntent().getStringExtra("remoteUserId"));

        mChatFragment = (InCallChatFragment) InCallChatFragment.newInstance(idList);

        mFragments = new ArrayList<>();
        mFragments.add(mCallFragment);
        mFragments.add(mFeedbackFragment);
        mFragments.add(mChatFragment);

        initPager();
        initTab();
    }

    private void initPager() {
        // With three pages, a limit of 3 keeps every fragment alive, so chat and feedback content
        // survive swiping.
        viewPager.setOffscreenPageLimit(3);
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position != CHAT_TAB_POSITION) {
                    // hide the soft keyboard when a page other than the chat is shown
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Requires the chat fragment's view to exist, since its edit text provides the
                    // window token.
                    imm.hideSoftInputFromWindow(mChatFragment.getEditText().getWindowToken(), 0);
                }

                // Selecting an already selected tab fires onTabReselected, not onTabSelected, so
                // the tab and pager listeners do not call each other in a loop.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Colours the tab bar from the customisation settings and adds three tabs whose order must
     * match mFragments.
     */
    private void initTab() {
        tabLayout.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        tabLayout.setTabTextColors(Color.parseColor(mCustomisationManager.getMainColor()), Color.parseColor(mCustomisationManager.getMainColor()));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(mCustomisationManager.getMainColor()));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.lbl_live_stream));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.lbl_feedback_stream));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.menu_chat));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Required by the fragment interface; recording does nothing in this call screen.
     */
    @Override
    public void onRecordClicked(boolean isRecording) {

    }

    @Override
    public WebRTCHandler getWebRTCHandler() {
        return webRTCHandler;
    }

    /**
     * A peer-to-peer call has no server peer, so null is returned.
     */
    @Override
    public ServerPeer getServerPeer() {
        return null;
    }

    /**
     * Shows a snapshot taken of the remote video on the feedback tab.
     */
    @Override
    public void onRemoteSnapshotTaken(final Bitmap snapshot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFeedbackFragment.setFeedbackReceived(snapshot);
                viewPager.setCurrentItem(1);
            }
        });

    }

    /**
     * Sends an annotated image to the peer as a PNG data URL under the feedback.receive topic,
     * split into chunks by sendDataChannelMessage.
     */
    @Override
    public void onStartSendBitmap(Bitmap lastBitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        lastBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        // NO_WRAP inserts no line breaks. The data-URL prefix matches
        // what the receiving side strips off at the first comma.
        String base64String = "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        try {
            JSONObject jData = new JSONObject();
            jData.put("payload", base64String);
            jData.put("topic", "feedback.receive");
            // send over data channel
            sendDataChannelMessage(jData.toString());
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    /**
     * Opens the file chooser with no callback, so the result comes back to onFileSelected here.
     */
    @Override
    public void onChooseFile() {
        FileChooserDialogFragment
                .newInstance()
                .show(getSupportFragmentManager(), "show");
    }

    /**
     * Opens the file chooser on behalf of the chat, which receives the chosen file itself.
     */
    @Override
    public void onChooseFile(InCallChatFragment.FileChooserCallback callback) {
        FileChooserDialogFragment
                .newInstance(callback)
                .show(getSupportFragmentManager(), "show");
    }

    /**
     * The chat announces a preview before opening it; clearing the flag also drops the stored
     * preview activity.
     */
    @Override
    public void setChatMessagePreviewCall(boolean previewCall) {
        mPreviewActivityToBeOpened = previewCall;

        // reset preview activity reference
        if (!previewCall) {
            mPreviewActivity = null;
        }
    }

    /**
     * Stores the open preview activity so hangup paths can finish it.
     */
    @Override
    public void sendActivityInstance(Activity activity) {
        this.mPreviewActivity = activity;
    }

    /**
     * Serves pages straight from mFragments, so it must only be created after initFragments has
     * filled that list.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * mUsers always holds exactly two entries, the local user from LoginManager and the remote
     * user from the intent. mAllUsers is parsed from the userList extra and is null when that
     * extra is missing.
     */
    private void createUserList() {
        mUsers = new ArrayList<>();
        User localUser = new User();
        localUser.setDisplayName(LoginManager.getInstance(P2PCallActivity.this).getDisplayName());
        localUser.setId(LoginManager.getInstance(P2PCallActivity.this).getUserID());
        localUser.setFirstName(LoginManager.getInstance(P2PCallActivity.this).getFirstName());
        localUser.setLastName(LoginManager.getInstance(P2PCallActivity.this).getLastName());
        localUser.setMandant(LoginManager.getInstance(P2PCallActivity.this).getMandantID());
        localUser.setProfileImageURL(LoginManager.getInstance(P2PCallActivity.this).getProfileImageUrl());
        localUser.setUsername(LoginManager.getInstance(P2PCallActivity.this).getUsername());
        mUsers.add(localUser);
        User remoteUser = new User();
        remoteUser.setDisplayName(getIntent().getStringExtra("remoteDisplayName"));
        remoteUser.setId(getIntent().getStringExtra("remoteUserId"));
        mUsers.add(remoteUser);

        Gson gson = new Gson();
        mAllUsers = gson.fromJson(getIntent().getStringExtra("userList"), new TypeToken<List<User>>() {
        }.getType());
    }

    @Override
    public List<User> getUserList() {
        return mUsers;
    }

    @Override
    public String getSupportSessionID() {
        return mSessionId;
    }

    @Override
    public void onFileSelected(File file) {
        Bitmap feedbackBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (feedbackBitmap != null) {
            mFeedbackFragment.setFeedbackReceived(feedbackBitmap);
        }
    }

    @Override
    public boolean isMicrophoneMuted() {
        return mMicrophoneMuted;
    }

    @Override
    public boolean isSpeakerMuted() {
        return mLoudspeakerMuted;
    }

    /**
     * Registers the two participants as a p2p session. On success it stores the id, hands it to
     * the chat, and sends webrtc.init to the remote socket carrying a sessionInfo object; the
     * answering side reads its _id.
     */
    private void initSession() {

        SessionRegistrationService sessionRegistrationService = new SessionRegistrationService(this);
        sessionRegistrationService.register(userParticipant, collocutorParticipant, "p2p", new SessionRegistrationService.SessionRegistrationCallback() {
            @Override
            public void onSessionRegistered(String sessionId, JSONObject sessionInfo) {
                mSessionId = sessionId;
                mSessionInfo = sessionInfo;

                if (mChatFragment != null) {
                    mChatFragment.setSessionId(mSessionId);
                }

                JSONObject mJSONData = new JSONObject();
                JSONObject mJSONPayload = new JSONObject();

                try {
                    mJSONData.put("to", socketId);
                    mJSONData.put("topic", "webrtc.init");
                    mJSONData.put("requiresSocketId", true);

                    mJSONPayload.put("_id", mSessionId);
                    mJSONPayload.put("sessionType", "p2p");
                    mJSONPayload.put("recordings", new JSONArray());
                    mJSONPayload.put("active", true);

                    Date now = new Date();
                    now.setTime(System.currentTimeMillis());

                    // Creation time in ISO-8601 form with milliseconds, formatted in UTC so that
                    // the literal Z suffix is correct.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    mJSONPayload.put("created", sdf.format(now));

                    mJSONPayload.put("established", false);
                    mJSONPayload.put("files", new JSONArray());
                    mJSONPayload.put("isGuaranteedSession", false);
                    mJSONPayload.put("isGuaranteedSession", false);

                    mJSONPayload.put("name", "Session " + DATE_FORMAT_DAY.format(now));

                    JSONObject oJsonUser = new JSONObject();
                    oJsonUser.put("user", LoginManager.getInstance(P2PCallActivity.this).getUserID());
                    oJsonUser.put("sessionRole", userRole);
                    oJsonUser.put("deviceType", "mobile");

                    JSONObject oJsonCollocutor = new JSONObject();
                    oJsonCollocutor.put("user", collocutorParticipant.getUser());
                    oJsonCollocutor.put("sessionRole", collocutorRole);
                    oJsonCollocutor.put("deviceType", collocutorDeviceType);

                    JSONArray oJsonArray = new JSONArray();
                    oJsonArray.put(oJsonUser);
                    oJsonArray.put(oJsonCollocutor);

                    mJSONPayload.put("participants", oJsonArray);

                    JSONObject mJSONInit = new JSONObject();
                    mJSONInit.put("sessionInfo", mJSONPayload);
                    mJSONInit.put("remoteId", LoginManager.getInstance(P2PCallActivity.this).getUserID());
                    mJSONData.put("payload", mJSONInit);
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }

                // If building the JSON threw, the partly filled message is still sent.
                Log.e(TAG, "sending webrtc.init...");
                socket.sendSignallingMessage(mJSONData);

            }

            @Override
            public void onSessionError(int errorCode) {

                // Only error code 402 is handled: a no-licences toast, then after 3,500 ms the
                // offer is withdrawn, the call view stopped and the activity finished. Any other
                // code leaves the screen as it is.
                if (errorCode == 402) {
                    Toast.makeText(P2PCallActivity.this, getString(R.string.no_licences_available), Toast.LENGTH_LONG).show();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // hangup session
                            withdrawCall();
                            mCallFragment.onCallHangup();
                            finish();
                        }
                    }, 3500);
                }
            }
        });

    }

    /**
     * Finishes after the delete request returns, whether it succeeded or failed; with no session
     * id it finishes at once.
     */
    private void deleteSession() {
        if (!TextUtils.isEmpty(mSessionId)) {
            SessionDeleteService sdService = new SessionDeleteService(this);
            sdService.deleteSession(mSessionId, new SessionDeleteService.SessionDeleteCallback() {
                @Override
                public void onSessionDeleted() {
                    finish();
                }

                @Override
                public void onSessionError() {
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Removes both the planned session and the invitation with the same id on the backend. Each
     * success removes the first local entry with that id, so the second success usually finds
     * nothing left.
     */
    private void deletePlannedSession(final String sessionId) {
        DeletePlannedSessionService service = new DeletePlannedSessionService(this);

        service.deletePlannedSession(sessionId, new DeletePlannedSessionService.DeletePlannedSessionCallback() {
            @Override
            public void onPlannedSessionDeleted() {
                for (int i = 0; i < mApp.getPlannedSessions().size(); i++) {
                    if (mApp.getPlannedSessions().get(i).getId().equals(sessionId)) {
                        mApp.removePlannedSession(mApp.getPlannedSessions().get(i));
                        break;
                    }
                }
            }

            @Override
            public void onPlannedSessionError(String errorMessage) {
                Log.e(TAG, "onPlannedSessionError");
            }
        });

        service.deleteInvitation(sessionId, new DeletePlannedSessionService.DeletePlannedSessionCallback() {
            @Override
            public void onPlannedSessionDeleted() {
                for (int i = 0; i < mApp.getPlannedSessions().size(); i++) {
                    if (mApp.getPlannedSessions().get(i).getId().equals(sessionId)) {
                        mApp.removePlannedSession(mApp.getPlannedSessions().get(i));
                        break;
                    }
                }
            }

            @Override
            public void onPlannedSessionError(String errorMessage) {
                Log.e(TAG, "onPlannedSessionError");
            }

        });

    }

    /**
     * Linear search by id; a null list returns null. Every listed user must have a non-null id.
     */
    public User findUserWithId(List<User> users, String id) {
        if (users == null) {
            return null;
        }

        for (User user : users) {
            if (user.getId().equals(id)) {
                return user;
            }
        }

        return null;
    }

    /**
     * Hands an incoming offer to the sound service. On Android O and later it starts as a
     * foreground service, as the platform requires for this kind of start.
     */
    private void startSoundServiceWithParams(User collocutorUser, String collocutorDeviceType, String userRole, String socketId, String sessionType, String sessionId) {
        Intent startServiceIntent = new Intent(P2PCallActivity.this, SoundService.class);
        startServiceIntent.putExtra("remoteUser", (new Gson()).toJson(collocutorUser));

        startServiceIntent.putExtra("deviceType_param", collocutorDeviceType);
        startServiceIntent.putExtra("supportRole", userRole);
        startServiceIntent.putExtra("remoteSocketId", socketId);
        startServiceIntent.putExtra("sessionType", sessionType);
        startServiceIntent.putExtra("tempSessionId", sessionId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startServiceIntent);
        } else {
            startService(startServiceIntent);
        }
    }

    /**
     * Sends transfer.start with the total length and chunk size, then chunks, then
     * transfer.finished. Example: a 40,000-character message gives chunks at offsets 0, 16,300 and
     * 32,600 of 16,300, 16,300 and 7,400 characters. Lengths count UTF-16 chars, not bytes.
     */
    @Override
    public void sendDataChannelMessage(String message) {
        final int MAX_CHARGE_SIZE_DATACHANNEL = 16300;

        int total_message_length = message.length();

        int bytesSentCounter = 0;

        JSONObject startTransferJSON = new JSONObject();
        JSONObject transferStartPayload = new JSONObject();

        try {
            startTransferJSON.put("topic", "transfer.start");
            transferStartPayload.put("messageSize", total_message_length);
            transferStartPayload.put("chunkSize", MAX_CHARGE_SIZE_DATACHANNEL);
            startTransferJSON.put("payload", transferStartPayload);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        sendMessageOverDataChannel(startTransferJSON.toString());

        JSONObject topicObj = new JSONObject();

        // A do-while, so even an empty message sends one empty chunk.
        do {
            try {
                // topicObj is reused, and put overwrites the previous payload on each pass.
                topicObj.put("topic", "transfer.chunk");
                topicObj.put("payload", mySubString(message, bytesSentCounter, MAX_CHARGE_SIZE_DATACHANNEL));
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }


            bytesSentCounter += MAX_CHARGE_SIZE_DATACHANNEL;

            sendMessageOverDataChannel(topicObj.toString());

        } while (bytesSentCounter < total_message_length);

        JSONObject transferFinishedJSON = new JSONObject();

        try {
            transferFinishedJSON.put("topic", "transfer.finished");
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        sendMessageOverDataChannel(transferFinishedJSON.toString());
    }

    /**
     * Sends the text as a non-binary frame. Without a client peer or data channel the message is
     * logged and dropped, with no retry.
     */
    public void sendMessageOverDataChannel(String message) {
        ByteBuffer byteBuffer_message = ByteBuffer.wrap(message.getBytes());
        if (webRTCHandler != null && webRTCHandler.getClientPeer() != null && webRTCHandler.getClientPeer().getDataChannel() != null) {
            webRTCHandler.getClientPeer().getDataChannel().send(new DataChannel.Buffer(byteBuffer_message, false));
        } else {
            Log.e(TAG, "sendMessageOverDataChannel: data channel not yet ready");
        }
    }

    /**
     * Clamps the end index to the text length. Example: text length 40,000, start 32,600, offset
     * 16,300 gives substring(32600, 40000).
     */
    public String mySubString(String text, int start, int offset) {
        return text.substring(start, Math.min(offset + start, text.length()));
    }

    /**
     * Runs on the UI thread and only once per call: it closes the leave dialog, stops the call
     * view, deletes the backend session (which finishes) and sets availability to free.
     */
    private void performHangup() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mHasHangup) {
                    mHasHangup = true;
                    if (mLeaveSessionDialog != null) {
                        mLeaveSessionDialog.dismiss();
                        mLeaveSessionDialog = null;
                    }
                    if (mCallFragment != null) {
                        mCallFragment.showVideoView(false);
                        mCallFragment.onCallHangup();
                    }
                    deleteSession();
                    sendAvailabilityUpdate("free");
                }
            }
        });
    }

    /**
     * At most one dialog is shown at a time; it can't be dismissed by back or by touching outside.
     */
    private void showLeaveSessionCallDialog() {
        if (mLeaveSessionDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.msg_title_leave);
        builder.setMessage(R.string.msg_leave_session);
        builder.setCancelable(false);
        // The confirming yes answer sits on the negative button. Before acceptance it also
        // withdraws the offer, and cleanup runs only if no hangup has happened yet.
        builder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mSessionCreated == false) {
                    withdrawCall();
                }

                if (!mHasHangup) {
                    mHasHangup = true;
                    performCleanup();
                    finish();
                } else {
                    finish();
                }
            }
        });
        // No keeps the call running and clears the reference so the dialog can be shown again.
        builder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mLeaveSessionDialog = null;
            }
        });
        mLeaveSessionDialog = builder.show();
        mLeaveSessionDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Only the last runnable is remembered, so onDestroy removes only that one.
     */
    @Override
    public void queueTimeout(long milis, Runnable r) {
        mHDSnapshotRunnable = r;
        mHandler.postDelayed(mHDSnapshotRunnable, milis);
    }

    /**
     * Removes the given runnable and forgets the stored one, whichever it was.
     */
    @Override
    public void cancelTimeout(Runnable r) {
        mHDSnapshotRunnable = null;
        mHandler.removeCallbacks(r);
    }

}
