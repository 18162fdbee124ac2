/*
 * Runs one server-routed video support call between the local user and one remote user. Signalling
 * goes through the shared SocketCommunication singleton, and media-server messages go through
 * WebSocketHandler. An outgoing call sends call.offer from onCreate; when call.accepted arrives,
 * initWebRTC, initFragments and initSession run in that order, and only after the backend
 * registers the session does initSDP create the ServerPeer and its offer. An incoming call builds
 * WebRTC and the fragments at once and replies with call.accepted, and its ServerPeer is created
 * later in handleIncomingCall. The flags mHasHangup, mStopSent and mSessionCreated keep teardown
 * to a single run, and every teardown path ends by finishing the activity, usually through
 * deleteSession.
 */
package net.selrezo.evocall;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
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

import androidx.annotation.RequiresApi;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.selrezo.evocall.dialog.FileChooserDialogFragment;
import net.selrezo.evocall.fragments.call.CallFragment;
import net.selrezo.evocall.fragments.call.FeedbackFragment;
import net.selrezo.evocall.fragments.call.InCallChatFragment;
import net.selrezo.evocall.model.Chat;
import net.selrezo.evocall.model.ChatSystemMessage;
import net.selrezo.evocall.model.IceServer;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.model.SpecialSystemMessage;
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
import net.selrezo.evocall.support.WebSocketHandler;
import net.selrezo.evocall.views.CustomViewPager;
import net.selrezo.evocall.webrtc.PeerConnectionParameters;
import net.selrezo.evocall.webrtc.ServerPeer;
import net.selrezo.evocall.webrtc.WebRTC;
import net.selrezo.evocall.webrtc.WebRTCHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Acts as the callback target for WebRTC peer events, the call fragment (handler access, mute
 * state, HD snapshot timeouts), the feedback and chat fragments and the file chooser, so all of
 * their state meets in the fields below.
 */
public class ServerCallActivity
        extends AppCompatActivity
        implements WebRTC.EventListener,
                   CallFragment.WebRTCHandlerCallInterface,
                   CallFragment.MicAndSpeakerInterface,
                   FeedbackFragment.FeedbackCallback,
                   FileChooserDialogFragment.FileChooserCallback,
                   InCallChatFragment.ChatCallback,
                   CallFragment.SnapshotHDInterface
{
    private static final String TAG = ServerCallActivity.class.getSimpleName();

    private static final String CHANNEL_NAME = "EVOCALL";

    private static final String CHANNEL_ID = "evocall_channel_id";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Must match the index of mChatFragment in mFragments and the third tab added in initTab,
     * because the pager and the tab layout are both addressed by position.
     */
    public static final int CHAT_TAB_POSITION = 2;

    private CustomisationManager mCustomisationManager;

    @BindView(R.id.viewpager)
    CustomViewPager          viewPager;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    private Toolbar mToolbar;

    /**
     * Holds exactly two entries, the local user first and then the remote user, built in
     * createUserList and handed to the chat fragment through getUserList.
     */
    private List<User> mUsers;

    private CallFragment     mCallFragment;
    private FeedbackFragment mFeedbackFragment;
    private InCallChatFragment mChatFragment;
    private List<Fragment>   mFragments;
    private PagerAdapter     mAdapter;
    private WebRTCHandler    webRTCHandler;

    /**
     * The singleton is shared with the rest of the app, so the socket id stored in it by
     * setSocketId is the target that later messages such as record.start, feedback.receive and
     * server.hangup read back.
     */
    private SocketCommunication socket = SocketCommunication.getInstance();

    private ServerPeer mServerPeer;

    /**
     * Starts as the local "socketId" intent extra and is replaced by the remote socket id from a
     * call.accepted payload; initSession and initSDP then use it as the remote target.
     */
    private String  socketId;
    private Gson    gson            = new Gson();
    /**
     * Set once the call has ended by any path; it stops performCleanup, handleStopCommunication
     * and handleDisconnect from repeating their work, and handleRecording reads it to decide
     * whether the deferred stop must be sent now.
     */
    private boolean mHasHangup      = false;
    /**
     * Tracks speakerphone routing; false means the earpiece, and the speaker menu icon is drawn
     * grey in that state.
     */
    private boolean mAudioDeviceSpeaker = false;
    /**
     * True disables playback of the remote audio track; it is also applied when the remote stream
     * arrives and is reported to the peer as speakersOn.
     */
    private boolean mLoudspeakerMuted        = false;
    /**
     * True mutes both the system microphone and the local audio track; it is reported to the peer
     * as micOn and is also overwritten by incoming audio.status messages.
     */
    private boolean mMicrophoneMuted         = false;

    private MediaStream mLocalStream;
    private MediaStream mRemoteStream;

    /**
     * Starts as the "supportRole" extra, but a glass collocutor can switch it from fieldclient to
     * expert before WebRTC and the fragments are built.
     */
    private String userRole;
    private String collocutorRole;
    private String collocutorDeviceType;

    private SessionParticipant userParticipant;
    private SessionParticipant collocutorParticipant;

    private String mSessionId;
    private JSONObject mSessionInfo;

    /**
     * Becomes true once a call is accepted in either direction; while it is false, leaving through
     * the dialog sends call.withdrawn.
     */
    private boolean mSessionCreated                 = false;
    /**
     * Ensures that status.established is written and the keep-alive loop is started only on the
     * first CONNECTED ICE state.
     */
    private boolean mSessionEstablishedSent         = false;
    private boolean mRecordingActive                = false;
    /**
     * Guards sendStopCommunication so that server.hangup and the media-server "stop" go out at
     * most once, even when both performCleanup and handleRecording reach it.
     */
    private boolean mStopSent                       = false;
    /**
     * Stays true while the chat preview activity is opening, so that onPause does not tear the
     * call down in that window.
     */
    private boolean mPreviewActivityToBeOpened      = false;

    /**
     * Full user list parsed from the "userList" extra; it is used only to resolve the sender of a
     * call.offer that arrives during this call.
     */
    private List<User> mAllUsers = new ArrayList<>();

    /**
     * Receives socket events; every view or fragment change is posted through runOnUiThread rather
     * than made directly in these callbacks.
     */
    private SocketCommunication.SocketCommunicationListener mSocketCommunicationListener = new SocketCommunication.SocketCommunicationListener() {
        @Override
        public void onUserUpdateFullReceived(JSONArray users) {

        }

        @Override
        public void onUserUpdateIncrementalReceived(JSONObject status) {

        }

        @Override
        public void onUserAuthorized() {

        }

        @Override
        public void onUserUnauthorized() {

        }

        @Override
        public void onInvitationReceived(JSONObject client) {

        }

        @Override
        public void onUserUpdateReceived(JSONArray status) {

        }

        @Override
        public void onSocketIdReceived(String socketId) {

        }

        @Override
        public void onDisconnectEvent() {
            // The socket connection is gone, so any open preview is closed, performCleanup sends
            // the stop and "free" status, and deleteSession removes the backend session and
            // finishes the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mPreviewActivity != null) {
                        mPreviewActivity.finish();
                    }
                    performCleanup();
                    deleteSession();
                }
            });
        }

        @Override
        public void onSystemMessageReceived(final JsonObject systemMessage) {
            // Chat and invitation topics are read as raw JSON here; any other topic is parsed into
            // a SystemMessage and dispatched by the switch below.
            JsonElement topic = systemMessage.get("topic");

            if(topic.getAsString().equals("chat.message.new")) {
                ChatSystemMessage chatSystemMessage = gson.fromJson(systemMessage, ChatSystemMessage.class);

                HashMap<String, JsonObject> payload = chatSystemMessage.getPayloadChat();
                final Chat chat = gson.fromJson(payload.get("chat"), Chat.class);
                String supportSessionId = chat.getSupportSession();
                final Chat.ChatMessage chatMessage = gson.fromJson(payload.get("message"), Chat.ChatMessage.class);

                // Only chat messages whose support session equals mSessionId are shown, so none
                // match before the session id is known.
                if(supportSessionId != null && supportSessionId.equals(mSessionId)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When translation is on, the message is shown translated on success
                            // and in its original form on error; every path switches to the chat
                            // page first.
                            if(DataManager.getInstance(ServerCallActivity.this).isTranslateActive()) {
                                new TranslateChatMessageService(ServerCallActivity.this).translateMessage(chat.getId(), chatMessage.getId(), new TranslateChatMessageService.TranslateChatMessageCallback() {
                                    @Override
                                    public void onChatMessageTranslated(Chat.ChatMessage translatedChatMessage) {
                                        viewPager.setCurrentItem(CHAT_TAB_POSITION);
                                        if(mChatFragment != null) {
                                            mChatFragment.showChatMessage(translatedChatMessage);
                                        }
                                    }

                                    @Override
                                    public void onChatMessageTranslateError() {
                                        viewPager.setCurrentItem(CHAT_TAB_POSITION);
                                        if(mChatFragment != null) {
                                            mChatFragment.showChatMessage(chatMessage);
                                        }
                                    }
                                });
                            } else {
                                viewPager.setCurrentItem(CHAT_TAB_POSITION);
                                if(mChatFragment != null) {
                                    mChatFragment.showChatMessage(chatMessage);
                                }
                            }
                        }
                    });
                }
            } else if(topic.getAsString().equals("invitations.new") || topic.getAsString().equals("plannedSession.invitation.new")) {
                JsonObject payload = systemMessage.getAsJsonObject("payload");
                PlannedSession newSession = new Gson().fromJson(payload, PlannedSession.class);

                // Prevents duplicates: if the same invitation is delivered twice, the list grows
                // once and each badge count rises by 1 only once.
                boolean exists = mApp.containsPlannedSession(newSession);

                if(!exists) {
                    // add new plannedSession to list
                    mApp.addPlannedSession(newSession);

                    // update counter for notification
                    mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount() + 1);

                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                }
            } else if(topic.getAsString().equals("invitations.dismiss") || topic.getAsString().equals("plannedSession.invitation.dismissed")) {
                JsonObject payload = systemMessage.getAsJsonObject("payload");
                String invitationId;

                // Dismissals carry either "invitationId" or "id"; "invitationId" wins when both
                // are present.
                if(payload.has("invitationId")) {
                    invitationId = payload.getAsJsonPrimitive("invitationId").getAsString();
                } else {
                    invitationId = payload.getAsJsonPrimitive("id").getAsString();
                }

                PlannedSession plannedSessionToDelete = null;

                // Only the first planned session with a matching id is removed, and only the
                // planned-session badge drops by 1; the notification badge is left unchanged.
                for(PlannedSession plannedSession : mApp.getPlannedSessions()) {
                    if(plannedSession.getId().equals(invitationId)) {
                        plannedSessionToDelete = plannedSession;
                        break;
                    }
                }

                if(plannedSessionToDelete != null) {
                    mApp.removePlannedSession(plannedSessionToDelete);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() - 1);
                }
            } else {
                Gson gson = new Gson();
                SystemMessage sysMessage;
                // A payload that does not fit SystemMessage is logged and the whole message is
                // dropped.
                try {
                    sysMessage = gson.fromJson(systemMessage, SystemMessage.class);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "exception occurred", e);
                    return;
                }

                switch (sysMessage.getTopic()) {
                    case "call.accepted":
                        HashMap<String, String> payload = sysMessage.getPayload();

                        // Storing the remote socket id both here and in the singleton makes it the
                        // target of server.sessionInfo, the ServerPeer and later signalling; the
                        // payload deviceType falls back to the message-level device type.
                        socketId = payload.get("socketId");
                        collocutorDeviceType = payload.get("deviceType");
                        if(collocutorDeviceType == null) {
                            collocutorDeviceType = sysMessage.getDeviceType();
                        }
                        socket.setSocketId(socketId);

                        sendAvailabilityUpdate("talking");

                        // Only the first call.accepted builds the participants and starts WebRTC;
                        // a repeated accept just sends "talking" again.
                        if(!mSessionCreated) {
                            mSessionCreated = true;

                            userParticipant = new SessionParticipant();
                            userParticipant.setDeviceType("mobile");
                            userParticipant.setSessionRole(getIntent().getStringExtra("supportRole"));
                            userParticipant.setUser(LoginManager.getInstance(ServerCallActivity.this).getUserID());

                            collocutorParticipant = new SessionParticipant();
                            collocutorParticipant.setDeviceType(collocutorDeviceType);
                            collocutorParticipant.setUser(getIntent().getStringExtra("remoteUserId"));

                            // The collocutor takes the opposite of the local supportRole, e.g.
                            // fieldclient gives expert and any other value gives fieldclient.
                            if(getIntent().getStringExtra("supportRole").equals("fieldclient")) {
                                collocutorParticipant.setSessionRole("expert");
                            } else {
                                collocutorParticipant.setSessionRole("fieldclient");
                            }

                            // A glass collocutor is always made the fieldclient: a local
                            // fieldclient becomes expert, so initWebRTC later sees isPublisher
                            // false and the fragments are built in expert mode.
                            if(collocutorDeviceType != null && collocutorDeviceType.equals("glass")) {
                                if(userRole.equals("fieldclient")) {
                                    collocutorParticipant.setSessionRole("fieldclient");
                                    userParticipant.setSessionRole("expert");
                                    userRole = "expert";
                                    collocutorRole = "fieldclient";
                                }
                            }

                            // The order matters: initFragments and initSession both rely on
                            // webRTCHandler, and initSession's success callback calls initSDP,
                            // which needs the handler's factory and local stream.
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
                    // The offer was refused; OK simply finishes, since no session or peer exists
                    // to clean up.
                    case "call.rejected":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ServerCallActivity.this, R.style.AlertDialogCustom);
                                builder.setTitle(R.string.title_attention);
                                builder.setMessage(R.string.lbl_call_offer_rejected);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                                builder.show();
                            }
                        });
                        break;
                    case "record.start":
                        Log.d(TAG, "recordedEndpoint: " + sysMessage.getPayload().get("recordedEndpoint") + " socketId: " + getIntent().getStringExtra("socketId"));

                        // Recording is shown only when the recorded endpoint equals this device's
                        // own "socketId" extra, which is the value a recording peer puts in
                        // recordedEndpoint.
                        if (sysMessage.getPayload().containsKey("recordedEndpoint")) {
                            String recordedEndpoint = sysMessage.getPayload().get("recordedEndpoint");
                            if (recordedEndpoint.equals(getIntent().getStringExtra("socketId"))) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCallFragment.setRecordingStatus(true);
                                    }
                                });
                            }
                        }
                        break;
                    case "record.stop":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRecordingActive = false;
                                mCallFragment.setRecordingStatus(false);
                            }
                        });

                        break;
                    // Only "active" is required; "type" and "color" default to empty strings when
                    // absent.
                    case "pointer.status":
                        JsonObject statusPayload = systemMessage.getAsJsonObject("payload");

                        final boolean active = statusPayload.getAsJsonPrimitive("active").getAsBoolean();

                        final String statusType = statusPayload.has("type") ? statusPayload.getAsJsonPrimitive("type").getAsString() : "";
                        final String color = statusPayload.has("color") ? statusPayload.getAsJsonPrimitive("color").getAsString() : "";

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCallFragment.setPointerStatus(active, color, statusType);
                            }
                        });
                        break;
                    case "pointer.position":
                        JsonObject positionPayload = systemMessage.getAsJsonObject("payload");

                        final double x = positionPayload.getAsJsonPrimitive("x").getAsDouble();
                        final double y = positionPayload.getAsJsonPrimitive("y").getAsDouble();
                        final String displayName = positionPayload.getAsJsonPrimitive("displayName").getAsString();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCallFragment.setPointerPosition(x, y, displayName);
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
                    // If the reported video state differs from what the call fragment shows, the
                    // remote video track and view are toggled; otherwise the message is treated as
                    // audio status and only the remote audio track and menu are updated.
                    case "participant.status":
                        JsonObject participantPayload = systemMessage.getAsJsonObject("payload");

                        final boolean streamingOn = participantPayload.getAsJsonPrimitive("videoStreamingOn").getAsBoolean();
                        if(mRemoteStream != null && mCallFragment.isStreaming() != streamingOn) {
                            if(mRemoteStream.videoTracks.size() > 0) {
                                mRemoteStream.videoTracks.get(0).setEnabled(streamingOn);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCallFragment.setVideoStreamingOn(streamingOn);
                                }
                            });
                        }else {
                            final boolean audioOn = participantPayload.getAsJsonPrimitive("micOn").getAsBoolean();
                            if(mRemoteStream != null) {
                                if(mRemoteStream.audioTracks.size() > 0) {
                                    mRemoteStream.audioTracks.get(0).setEnabled(audioOn);
                                }
                            }
                            invalidateOptionsMenu();
                        }
                        break;
                    case "light.peer.set":
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mCallFragment != null) {
                                    mCallFragment.flash();
                                }
                            }
                        });
                        break;
                    // Boolean.parseBoolean turns a missing or non-"true" value into false, e.g.
                    // "on":"yes" switches the flash icons off.
                    case "light.peer.status":
                        String status = sysMessage.getPayload().get("on");
                        final boolean on = Boolean.parseBoolean(status);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mCallFragment != null) {
                                    mCallFragment.changeFlashIcons(on);
                                }
                            }
                        });
                        break;
                    // Another user is calling during this call; missing fields default to
                    // sessionType "p2p", supportRole "expert" and an empty session id, and the
                    // call is handed to SoundService only when the sender is found in mAllUsers.
                    case "call.offer":
                        String from = systemMessage.getAsJsonPrimitive("from").getAsString();
                        JsonObject callPayload = systemMessage.getAsJsonObject("payload");
                        final String remoteSocketId = callPayload.getAsJsonPrimitive("socketId").getAsString();

                        JsonPrimitive sessionTypeAsJsonPrimitive = callPayload.getAsJsonPrimitive("sessionType");
                        final String sessionType = sessionTypeAsJsonPrimitive != null ? sessionTypeAsJsonPrimitive.getAsString() : "p2p";
                        String supportRole = "expert";

                        if(callPayload.has("supportRole")) {
                            supportRole = callPayload.getAsJsonPrimitive("supportRole").getAsString();
                        }

                        final String deviceType = callPayload.getAsJsonPrimitive("deviceType").getAsString();

                        String tempSupportSessionId = "";
                        if(callPayload.has("sessionId")) {
                            JsonElement sessionIdAsJsonElement = callPayload.get("sessionId");
                            if(sessionIdAsJsonElement != null && !sessionIdAsJsonElement.isJsonNull()) {
                                tempSupportSessionId = sessionIdAsJsonElement.getAsString();
                            }
                        }

                        final User remoteUser = findUserWithId(mAllUsers, from);
                        final String callSupportRole = supportRole;
                        final String tempSessionId = tempSupportSessionId;

                        if(remoteUser != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startSoundServiceWithParams(remoteUser, deviceType, callSupportRole, remoteSocketId, sessionType, tempSessionId);
                                }
                            });
                        }

                        break;
                }
            }
        }

        @Override
        public void onConnectCompleted() {

        }

        @Override
        public void onSignallingMessageReceived(final String from, String messageType, final JSONObject payload) {
            // An HD snapshot is captured for the requesting peer only while the call fragment is
            // streaming; otherwise the request is ignored.
            if(messageType.equals("snapshot.request.server")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mCallFragment.isStreaming()) {
                            Toast.makeText(ServerCallActivity.this, R.string.lbl_hd_snapshot_requested, Toast.LENGTH_SHORT).show();
                            mCallFragment.captureBitmapPhoto(from);
                        }
                    }
                });
            } else
            if(messageType.equals("snapshot.response.server")) {
                // The image is a data URL, so only the text after the first comma is decoded; with
                // no comma, indexOf gives -1 and the whole string is decoded, and a bitmap that
                // fails to decode is dropped.
                String image = payload.optString("image");
                byte[] decodedString = Base64.decode(image.substring(image.indexOf(",") + 1).getBytes(), Base64.DEFAULT);

                final Bitmap snapshot = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                if(snapshot != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallFragment.hideHDSnapshotProgressBar();
                            mFeedbackFragment.setFeedbackReceived(snapshot);
                            viewPager.setCurrentItem(1);
                        }
                    });
                }
            } else
            if(messageType.equals("audio.status")) {
                // A missing "on" reads as false; the local microphone-muted flag is set to its
                // inverse, the menu is rebuilt, and the remote audio track is enabled to match.
                boolean micOn = payload.optBoolean("on");

                if(mServerPeer != null && mServerPeer.getRemoteStream() != null) {
                    mMicrophoneMuted = !micOn;
                    invalidateOptionsMenu();

                    mServerPeer.getRemoteStream().audioTracks.get(0).setEnabled(micOn);
                }
            } else if(messageType.equals("remote.audio.status")) {

                // Only the presence of the "mute" key counts, whatever its value, so
                // {"mute":false} still disables the remote audio track.
                boolean micOn = !payload.has("mute");

                if(mServerPeer != null && mServerPeer.getRemoteStream() != null) {
                    mServerPeer.getRemoteStream().audioTracks.get(0).setEnabled(micOn);
                }
            } else if(messageType.equals("pointer.status")) {

                try {
                    final boolean active = payload.getBoolean("active");

                    final String statusType = payload.has("type") ? payload.getString("type") : "";
                    final String color = payload.has("color") ? payload.getString("color") : "";

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallFragment.setPointerStatus(active, color, statusType);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            } else if(messageType.equals("pointer.position")) {
                try {
                    final double x = payload.getDouble("x");
                    final double y = payload.getDouble("y");
                    final String displayName = payload.has("displayName") ? payload.getString("displayName") : "";

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCallFragment.setPointerPosition(x, y, displayName);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            } else if(messageType.equals("pointer.left")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCallFragment.pointerLeft();
                    }
                });
            } else if(messageType.equals("server.sessionInfo")) {
                // The peer that registered the session sends its id here, which is how the
                // accepting side learns mSessionId for chat, its ServerPeer and hangup matching.
                try {
                    JSONObject sessionInfo = payload.getJSONObject("sessionInfo");
                    mSessionId = sessionInfo.getString("_id");
                    if(mChatFragment != null) {
                        mChatFragment.setSessionId(mSessionId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            } else if(messageType.equals("server.hangup")) {
                try {
                    final String sessionId = payload.getString("sessionId");
                    // Acts only on a hangup for this session; it closes the preview and leave
                    // dialog, then cleans up and deletes the session, which finishes the activity.
                    if(mSessionId.equals(sessionId)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mPreviewActivity != null) {
                                    mPreviewActivity.finish();
                                }
                                if(mLeaveSessionDialog != null) {
                                    mLeaveSessionDialog.dismiss();
                                    mLeaveSessionDialog = null;
                                }
                                performCleanup();
                                deleteSession();
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }
            }
        }

        @Override
        public void onFeedbackReceived(final Bitmap snapshot) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFeedbackFragment.setFeedbackReceived(snapshot);
                    viewPager.setCurrentItem(1);
                }
            });
        }

        @Override
        public void onSessionDestroy(String sessionId) {
            // Accepted when the local session id is still unknown or matches; the call is marked
            // hung up and the activity finishes after sending "free", without deleting the
            // session.
            if(TextUtils.isEmpty(mSessionId) || TextUtils.equals(mSessionId, sessionId)) {
                if(mPreviewActivity != null) {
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

        @Override
        public void onUserLoggedInMultiReceived(JSONObject data) {

        }
    };

    private Activity mPreviewActivity;

    /**
     * Handles media-server events: recording results, SDP offers and answers, ICE candidates and
     * the end of the media connection.
     */
    private WebSocketHandler.WebSocketHandlerListener mWebSocketHandlerListener = new WebSocketHandler.WebSocketHandlerListener() {
        @Override
        public void handleRecordingUrl(final String recordingUrl, final long duration) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleRecording(recordingUrl, duration);
                }
            });
        }

        @Override
        public void handleIncomingCall(final String from) {
            // Each configured ICE server becomes a PeerConnection.IceServer, with credentials only
            // when both username and credential are non-empty; e.g. a TURN entry missing its
            // credential is added as a plain URL.
            PeerConnectionFactory peerConnectionFactory = webRTCHandler.getPeerConnectionFactory();

            LinkedList<PeerConnection.IceServer> peerIceServers = new LinkedList<>();
            List<IceServer> iceServerList = DataManager.getInstance(ServerCallActivity.this).getIceServers();
            for(IceServer iceServer : iceServerList) {
                if((!TextUtils.isEmpty(iceServer.getCredential()) && !TextUtils.isEmpty(iceServer.getUsername()))) {
                    peerIceServers.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getCredential()));
                } else {
                    peerIceServers.add(new PeerConnection.IceServer(iceServer.getUrl()));
                }
            }

            String mediaServerSocketId = ServerCallActivity.this.getIntent().getStringExtra("mediaServerSocketId");

            // The sender of this request becomes the peer target and mSessionId must already be
            // known; unlike initSDP, the last argument is false, and the new peer creates an offer
            // right away.
            mServerPeer = new ServerPeer(from, mSessionId, mediaServerSocketId, peerConnectionFactory, peerIceServers, webRTCHandler.getMediaConstraints(), webRTCHandler.getLocalStream(), ServerCallActivity.this, ServerCallActivity.this, false);
            mServerPeer.getPeerConnection().createOffer(mServerPeer, webRTCHandler.getMediaConstraints());

         }

        @Override
        public void handleStartCommunication(SessionDescription sdp) {
            // The remote offer must be set before the answer is created; the ServerPeer acts as
            // the SDP observer for both steps.
            mServerPeer.getPeerConnection().setRemoteDescription(mServerPeer, sdp);
            mServerPeer.getPeerConnection().createAnswer(mServerPeer, webRTCHandler.getMediaConstraints());
        }

        @Override
        public void handleCallResponse(SessionDescription sdp) {
            // Completes the exchange begun by createOffer, so mServerPeer must already exist.
            mServerPeer.getPeerConnection().setRemoteDescription(mServerPeer, sdp);
        }

        @Override
        public void handleIceCandidate(String iceCandidateStr) {
            try {
                JSONObject iceCandidateObj = new JSONObject(iceCandidateStr);
                // Missing fields fall back to "" for strings and 0 for the line index, so a
                // candidate with no sdpMLineIndex is added for the first media line.
                IceCandidate iceCandidate = new IceCandidate(iceCandidateObj.optString("sdpMid"), iceCandidateObj.optInt("sdpMLineIndex"), iceCandidateObj.optString("candidate"));
                mServerPeer.getPeerConnection().addIceCandidate(iceCandidate);
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }

        // The media server ended communication; this runs once, sends "free", closes the preview
        // and the leave dialog, and ends the call in the fragment before deleteSession finishes
        // the activity.
        @Override
        public void handleStopCommunication() {
            Log.e(TAG,"handleStopCommunication: ");
            if(!mHasHangup) {
                mHasHangup = true;
                if (socket != null) {
                    sendAvailabilityUpdate("free");
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mPreviewActivity != null) {
                            mPreviewActivity.finish();
                        }
                        if(mLeaveSessionDialog != null) {
                            mLeaveSessionDialog.dismiss();
                            mLeaveSessionDialog = null;
                        }
                        if(mCallFragment != null) {
                            mCallFragment.onCallHangup();
                        }
                        deleteSession();
                    }
                });
            }
        }

        @Override
        public void handleDisconnect() {
            // Same once-only teardown as handleStopCommunication, except that the leave dialog is
            // not dismissed; performCleanup is not called, so no stop is sent back.
            if(!mHasHangup) {
                mHasHangup = true;
                if(socket != null) {
                    sendAvailabilityUpdate("free");
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mPreviewActivity != null) {
                            mPreviewActivity.finish();
                        }
                        if(mCallFragment != null) {
                            mCallFragment.onCallHangup();
                        }
                        deleteSession();
                    }
                });
            }

        }

        @Override
        public void handleResgisterResponse(JSONObject response) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The call-active flag is set again in onStart and cleared in onStop and onDestroy.
        DataManager.getInstance(this).setCallActive(true);

        mCustomisationManager = CustomisationManager.getInstance(this);

        mApp = (App) getApplication();

        // Hardware volume keys then adjust the voice-call stream rather than media volume.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        setContentView(R.layout.activity_call);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);

        SocketCommunication.setSocketCommunicationListener(mSocketCommunicationListener);

        setToolbar();

        createUserList();

        // The "supportRole" extra must be present; its opposite becomes the collocutor role, e.g.
        // expert gives fieldclient.
        userRole = getIntent().getStringExtra("supportRole");
        collocutorRole = userRole.equals("expert") ? "fieldclient" : "expert";
        socketId = getIntent().getStringExtra("socketId");

        final String actionType = getIntent().getStringExtra("actionType");
        // Only "incomingCall" and "startCall" set up anything here; an outgoing call waits for
        // call.accepted before building WebRTC and the fragments.
        if (actionType.equals("incomingCall")) {
            collocutorDeviceType = getIntent().getStringExtra("deviceType_param");

            initWebRTC();
            initFragments();

            final String remoteSocketId = getIntent().getStringExtra("remoteSocketId");
            // The caller's socket id becomes the signalling target; marking the session created
            // means leaving later never sends call.withdrawn.
            SocketCommunication.getInstance().setSocketId(remoteSocketId);
            sendCallAcceptedMessage(remoteSocketId);
            sendAvailabilityUpdate("talking");
            mSessionCreated = true;
        } else if (actionType.equals("startCall")) {
            final String remoteUserId = getIntent().getStringExtra("remoteUserId");

            SystemMessage systemMessage = new SystemMessage();
            systemMessage.setTo(remoteUserId);
            systemMessage.setTopic("call.offer");
            systemMessage.setRequiresSocketId(true);
            systemMessage.setSessionType("server");

            // This random id travels in the offer and is reused by withdrawCall, so both messages
            // identify the same pending call.
            tempSupportSessionID = App.createRandomHexString();

            systemMessage.getPayload().put("deviceType", "mobile");
            systemMessage.getPayload().put("deviceBrand", Build.MANUFACTURER + " " + Build.MODEL);
            systemMessage.getPayload().put("displayName", LoginManager.getInstance(this).getDisplayName());
            systemMessage.getPayload().put("sessionType", "server");
            // Both role fields carry the role the remote user is asked to take, not the local one.
            systemMessage.getPayload().put("sessionRole", collocutorRole);
            systemMessage.getPayload().put("sessionId", tempSupportSessionID);
            systemMessage.getPayload().put("supportRole", collocutorRole);

            socket.sendSystemMessage(systemMessage);
        }

        // The media-server listener is registered on both paths, before any WebRTC signalling can
        // arrive.
        mWebSocket = WebSocketHandler.getInstance();
        mWebSocket.setWebSocketListener(mWebSocketHandlerListener);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Phone call state is watched so that answering a regular phone call ends this video call.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void createUserList() {
        // The remote user entry has only a display name and an id, taken from intent extras.
        mUsers = new ArrayList<>();

        User ownUser = new User();
        ownUser.setDisplayName(LoginManager.getInstance(this).getDisplayName());
        ownUser.setId(LoginManager.getInstance(this).getUserID());
        ownUser.setFirstName(LoginManager.getInstance(this).getFirstName());
        ownUser.setLastName(LoginManager.getInstance(this).getLastName());
        ownUser.setMandant(LoginManager.getInstance(this).getMandantID());
        ownUser.setProfileImageURL(LoginManager.getInstance(this).getProfileImageUrl());
        ownUser.setUsername(LoginManager.getInstance(this).getUsername());
        mUsers.add(ownUser);

        User remoteUser = new User();
        remoteUser.setDisplayName(getIntent().getStringExtra("remoteDisplayName"));
        remoteUser.setId(getIntent().getStringExtra("remoteUserId"));
        mUsers.add(remoteUser);

        String listJson = getIntent().getStringExtra("userList");
        Gson gson = new Gson();
        // Gson returns null for a null string, so a missing "userList" leaves mAllUsers null,
        // which findUserWithId handles.
        mAllUsers = gson.fromJson(listJson, new TypeToken<List<User>>(){}.getType());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only while the phone is off-hook, meaning a phone call is active, does pausing stop
        // WebRTC and clean up, unless the call already ended or the chat preview is opening.
        if(mTelephonState == TelephonyManager.CALL_STATE_OFFHOOK) {
            if (webRTCHandler != null) {
                webRTCHandler.onPause();
            }
            if (!mHasHangup && !mPreviewActivityToBeOpened) {
                performCleanup();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.getInstance(this).setCallActive(true);
        if (webRTCHandler != null) {
            webRTCHandler.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webRTCHandler != null) {
            webRTCHandler.onResume();
        }

        // Attaches video that arrived while the window was hidden; mAddedStream makes this and
        // onRemoteStreamAdded attach it only once.
        if (mRemoteStream != null) {
            if (!mAddedStream) {
                mAddedStream = true;
                // Experts render the remote video; any other role shows its own camera preview and
                // switches from the status view to the video view.
                if("expert".equals(userRole)) {
                    VideoTrack videoTrack = mRemoteStream.videoTracks.get(0);
                    mCallFragment.addRenderer(videoTrack);
                } else {
                    mCallFragment.addLocalStream(mLocalStream.videoTracks.get(0));
                    mCallFragment.showStatusView(false);
                    mCallFragment.showVideoView(true);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        DataManager.getInstance(this).setCallActive(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DataManager.getInstance(this).setCallActive(false);
        // The peer connection is disposed before the handler is destroyed, then the keep-alive
        // loop, any pending snapshot timeout, REST requests and the phone listener are all
        // stopped.
        if (mServerPeer != null) {
            mServerPeer.getPeerConnection().dispose();
            mServerPeer = null;
        }

        if (webRTCHandler != null) {
            webRTCHandler.onDestroy();
        }
        mHandler.removeCallbacks(mSessionAliveRunnable);

        if(mHDSnapshotRunnable != null) {
            mHandler.removeCallbacks(mHDSnapshotRunnable);
        }

        EvoRestClient.cancelAllRequests();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call, menu);

        // Each icon is tinted grey when its feature is off and in the customised main colour
        // otherwise; invalidateOptionsMenu reruns this to redraw the state.
        Drawable icon = menu.findItem(R.id.menu_item_microphone).getIcon();

        icon = DrawableCompat.wrap(icon);
        if (mMicrophoneMuted) {
            DrawableCompat.setTint(icon, ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            DrawableCompat.setTint(icon, Color.parseColor(mCustomisationManager.getMainColor()));
        }
        menu.findItem(R.id.menu_item_microphone).setIcon(icon);

        icon = menu.findItem(R.id.menu_item_loudspeaker).getIcon();
        if (mLoudspeakerMuted) {
            DrawableCompat.setTint(icon, ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            DrawableCompat.setTint(icon, Color.parseColor(mCustomisationManager.getMainColor()));
        }
        menu.findItem(R.id.menu_item_loudspeaker).setIcon(icon);

        icon = menu.findItem(R.id.menu_item_speaker).getIcon();

        // The test is inverted compared with the two above because this flag means speakerphone
        // on, not muted.
        if (!mAudioDeviceSpeaker) {
            DrawableCompat.setTint(icon, ContextCompat.getColor(this, android.R.color.darker_gray));
        } else {
            DrawableCompat.setTint(icon, Color.parseColor(mCustomisationManager.getMainColor()));
        }
        menu.findItem(R.id.menu_item_speaker).setIcon(icon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_hangup) {
            showLeaveSessionCallDialog();
            return true;
        }
        else if (item.getItemId() == R.id.menu_item_microphone) {
            // Muting changes both the system microphone and the local audio track, then reports
            // the new state to the peer and redraws the icons.
            mMicrophoneMuted = !mMicrophoneMuted;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mMicrophoneMuted);

            if(mLocalStream != null) {
                mLocalStream.audioTracks.get(0).setEnabled(!mMicrophoneMuted);
            }

            sendStreamStatusMessage();
            invalidateOptionsMenu();

        } else if (item.getItemId() == R.id.menu_item_loudspeaker) {
            // Muting the loudspeaker disables playback of the remote audio track and is reported
            // to the peer.
            mLoudspeakerMuted = !mLoudspeakerMuted;

            if (mRemoteStream != null && mRemoteStream.audioTracks.size() > 0) {
                mRemoteStream.audioTracks.get(0).setEnabled(!mLoudspeakerMuted);
            }
            invalidateOptionsMenu();
            sendStreamStatusMessage();

        } else if (item.getItemId() == R.id.menu_item_speaker) {
            // Only the audio route changes here; no message is sent to the peer.
            mAudioDeviceSpeaker = !mAudioDeviceSpeaker;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(mAudioDeviceSpeaker);

             invalidateOptionsMenu();
        }

        // Every item except hangup also falls through to the superclass after being handled.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends this device's mic and speaker state to the remote user; videoStreamingOn is always
     * true and chatWindowOpen always false in these messages.
     */
    private void sendStreamStatusMessage() {
        final String remoteUserId = getIntent().getStringExtra("remoteUserId");
        SpecialSystemMessage systemMessage = new SpecialSystemMessage();
        systemMessage.setTopic("participant.status");
        systemMessage.setTo(remoteUserId);
        systemMessage.getPayload().put("micOn", !mMicrophoneMuted);
        systemMessage.getPayload().put("speakersOn", !mLoudspeakerMuted);
        systemMessage.getPayload().put("videoStreamingOn", true);
        systemMessage.getPayload().put("chatWindowOpen", false);
        systemMessage.getPayload().put("userId", LoginManager.getInstance(this).getUserID());

        if(socket != null) {
            socket.sendSystemMessage(systemMessage);
        }
    }

    /**
     * Cancels an outgoing call that was not yet accepted, using the temporary session id that was
     * sent with call.offer.
     */
    public void withdrawCall() {
        final String remoteUserId = getIntent().getStringExtra("remoteUserId");
        SystemMessage systemMessage = new SystemMessage();
        systemMessage.setTo(remoteUserId);
        systemMessage.setTopic("call.withdrawn");
        systemMessage.setTempSessionId(tempSupportSessionID);

        socket.sendSystemMessage(systemMessage);
    }

    @Override
    public void onBackPressed() {
        showLeaveSessionCallDialog();
    }

    @Override
    public void onStatusChanged(String newStatus) {
        // Only the first CONNECTED ICE state marks the session established; on success the planned
        // session is deleted and the 10-second keep-alive starts, while on error only the planned
        // session is deleted.
        if (PeerConnection.IceConnectionState.CONNECTED.name().equals(newStatus) && !mSessionEstablishedSent) {
            mSessionEstablishedSent = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SessionPropertyService sessionPropertyService = new SessionPropertyService(ServerCallActivity.this);
                    sessionPropertyService.setProperty(mSessionId, "status.established", "true", false, new SessionPropertyService.SessionPropertyCallback() {
                        @Override
                        public void onPropertySet() {
                            if(getIntent().hasExtra("plannedSessionId")) {
                                String plannedSessionId = getIntent().getStringExtra("plannedSessionId");

                                deletePlannedSession(plannedSessionId);
                            }

                            mHandler.post(mSessionAliveRunnable);
                        }

                        @Override
                        public void onPropertyError() {
                            if(getIntent().hasExtra("plannedSessionId")) {
                                String plannedSessionId = getIntent().getStringExtra("plannedSessionId");

                                deletePlannedSession(plannedSessionId);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onRemoteStreamAdded(MediaStream stream) {
        // With exactly one audio track, the loudspeaker mute state is applied and voice-call
        // volume is set to its maximum.
        if (stream.audioTracks.size() == 1) {
            stream.audioTracks.get(0).setEnabled(!mLoudspeakerMuted);
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVol, 0);
        }
        mRemoteStream = stream;

        if ("expert".equals(userRole)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the window is not shown, attaching the renderer is left for onResume,
                    // which checks mRemoteStream and mAddedStream.
                    if (getWindow().getDecorView().isShown() && !mAddedStream) {
                        mAddedStream = true;
                        VideoTrack videoTrack = mRemoteStream.videoTracks.get(0);
                        mCallFragment.addRenderer(videoTrack);
                    }
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getWindow().getDecorView()  .isShown() && !mAddedStream) {
                        mAddedStream = true;
                        mCallFragment.addLocalStream(mLocalStream.videoTracks.get(0));
                        // The field client shows its own camera rather than the remote video, and
                        // the handler is started again after the preview is attached.
                        webRTCHandler.onStart();
                    }
                }
            });
        }
    }

    @Override
    public void onRemoteStreamRemoved() {

    }

    @Override
    public void onLocalStream(MediaStream stream) {
        // The current mute state is applied to a newly created local stream, so a mute chosen
        // before the stream existed still holds.
        mLocalStream = stream;

        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mMicrophoneMuted);

        if(mLocalStream.audioTracks.size() > 0) {
            mLocalStream.audioTracks.get(0).setEnabled(!mMicrophoneMuted);
        }
    }

    @Override
    public void onStartSendBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        // NO_WRAP keeps the Base64 text on one line, giving a data URL of the same shape that the
        // snapshot.response.server handler strips at the first comma.
        String base64DataUrl = "data:image/png;base64," + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);


        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("payload", base64DataUrl);
            jsonObject.put("topic", "feedback.receive");
            // The message goes to the remote socket id stored in the singleton, the same id used
            // by the other signalling messages.
            jsonObject.put("to", SocketCommunication.getInstance().getSocketId());

            socket.sendSignallingMessage(jsonObject);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    @Override
    public void onChooseFile() {
        FileChooserDialogFragment.newInstance().show(getSupportFragmentManager(), "show");
    }

    @Override
    public void onChooseFile(InCallChatFragment.FileChooserCallback callback) {
        FileChooserDialogFragment.newInstance(callback).show(getSupportFragmentManager(), "show");
    }

    /**
     * True while the chat preview opens, so that onPause skips cleanup; false also drops the
     * stored preview activity.
     */
    @Override
    public void setChatMessagePreviewCall(boolean value) {
        mPreviewActivityToBeOpened = value;

        if(!value) {
            mPreviewActivity = null;
        }
    }

    @Override
    public void sendActivityInstance(Activity activity) {
        mPreviewActivity = activity;
    }

    @Override
    public List<User> getUserList() {
        return mUsers;
    }

    @Override
    public String getSupportSessionID() {
        return mSessionId;
    }

    /**
     * A file that does not decode as an image is ignored.
     */
    @Override
    public void onFileSelected(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if(bitmap != null) {
            mFeedbackFragment.setFeedbackReceived(bitmap);
        }
    }

    private void setToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        setSupportActionBar(mToolbar);
        // The title is hidden and the logo view is set to GONE, so the toolbar shows only the
        // themed background and menu items.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageView logo = mToolbar.findViewById(R.id.icon_evocall);
        logo.setVisibility(View.GONE);
    }

    private void initFragments() {

        final String actionType = getIntent().getStringExtra("actionType");
        // The call fragment shows a countdown only on the accepting side.
        final boolean showCountdown = actionType.equals("incomingCall");

        final boolean isExpert = "expert".equals(userRole);
        mCallFragment = CallFragment.newInstance(showCountdown, isExpert, true, collocutorDeviceType);
        mFeedbackFragment = FeedbackFragment.newInstance(isExpert);

        List<String> userIds = new ArrayList<>();

        final String remoteUserId = getIntent().getStringExtra("remoteUserId");
        userIds.add(remoteUserId);

        // The chat is limited to the one remote user.
        mChatFragment = (InCallChatFragment)InCallChatFragment.newInstance(userIds);

        // The order fixes page positions: 0 is the call, 1 the feedback page (used by
        // setCurrentItem(1)), and 2 the chat, matching CHAT_TAB_POSITION and the order of the
        // tabs.
        mFragments = new ArrayList<>();
        mFragments.add(mCallFragment);
        mFragments.add(mFeedbackFragment);
        mFragments.add(mChatFragment);

        initPager();
        initTab();
    }

    private void initPager() {
        // With a limit of 3 all pages stay alive, so the fragment references held in fields keep
        // valid views while other pages are shown.
        viewPager.setOffscreenPageLimit(3);
        mAdapter = new PagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Leaving the chat page hides the keyboard opened from its input field.
                if(position != CHAT_TAB_POSITION) {
                    InputMethodManager imm = (InputMethodManager) ServerCallActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mChatFragment.getEditText().getWindowToken(), 0);
                }

                // Keeps the tab strip in step with swipes; tab taps set the pager in the other
                // direction.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void initTab() {
        tabLayout.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        tabLayout.setTabTextColors(Color.parseColor(mCustomisationManager.getMainColor()),
                Color.parseColor(mCustomisationManager.getMainColor()));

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
     * Serves pages straight from mFragments, so it must be created only after initFragments has
     * filled the list.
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

    private void initWebRTC() {

        // Only the field client publishes its camera; an expert receives video.
        boolean isPublisher = userRole.equals("fieldclient");

        PeerConnectionParameters peerConnectionParameters = new PeerConnectionParameters(isPublisher, false, App.VIDEO_RESOLUTION_WIDTH, App.VIDEO_RESOLUTION_HEIGHT, 15, 1,
                "VP9", true, 1, "opus", true);

        // Hardware video codec acceleration is turned off for this one device model and brand.
        if (Build.MODEL.equals("SM-A310F") && Build.BRAND.toLowerCase().equals("samsung")) {
            peerConnectionParameters.setVideoCodecHwAcceleration(false);
        }
        webRTCHandler = new WebRTCHandler(this, peerConnectionParameters, DataManager.getInstance(this).getIceServers(), this);
    }

    /**
     * JSON errors from the availability update are logged and otherwise ignored.
     */
    private void sendAvailabilityUpdate(String status) {
        try {
            socket.sendAvailabilityUpdate(status);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }
    }

    /**
     * Replies to an incoming offer; the payload's "socketId" is this device's own id, which the
     * caller reads as the peer to target in its call.accepted case.
     */
    private void sendCallAcceptedMessage(String socketIdToSend) {
        SystemMessage systemMessage = new SystemMessage();
        systemMessage.setTopic("call.accepted");
        systemMessage.setTo(socketIdToSend);
        systemMessage.getPayload().put("sessionRole", getIntent().getStringExtra("supportRole"));
        systemMessage.getPayload().put("deviceType", "mobile");
        systemMessage.getPayload().put("deviceBrand", Build.MANUFACTURER + " " + Build.MODEL);
        systemMessage.getPayload().put("displayName", LoginManager.getInstance(this).getDisplayName());
        systemMessage.setRequiresSocketId(true);
        systemMessage.getPayload().put("socketId", getIntent().getStringExtra("socketId"));
        systemMessage.setCollocutorId(LoginManager.getInstance(this).getUserID());
        systemMessage.setSessionType("server");

        if(socket != null) {
            socket.sendSystemMessage(systemMessage);
        }
    }

    private Point enumerateBestCameraFormat() {
        final Point bestFormat = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(bestFormat);
        return bestFormat;
    }

    /**
     * Builds the ICE list the same way as handleIncomingCall and creates the outgoing peer toward
     * the remote socket id; it needs mSessionId, which is why only initSession's success callback
     * calls it.
     */
    private void initSDP() {
        PeerConnectionFactory peerConnectionFactory = webRTCHandler.getPeerConnectionFactory();

        LinkedList<PeerConnection.IceServer> peerIceServers = new LinkedList<>();
        List<IceServer> iceServerList = DataManager.getInstance(this).getIceServers();
        for (IceServer iceServer : iceServerList) {
            if ((!TextUtils.isEmpty(iceServer.getCredential()) && !TextUtils.isEmpty(iceServer.getUsername()))) {
                peerIceServers.add(new PeerConnection.IceServer(iceServer.getUrl(), iceServer.getUsername(), iceServer.getCredential()));
            } else {
                peerIceServers.add(new PeerConnection.IceServer(iceServer.getUrl()));
            }
        }

        String mediaServerSocketId = getIntent().getStringExtra("mediaServerSocketId");
        mServerPeer = new ServerPeer(socketId, mSessionId, mediaServerSocketId, peerConnectionFactory, peerIceServers, webRTCHandler.getMediaConstraints(), webRTCHandler.getLocalStream(), ServerCallActivity.this, ServerCallActivity.this, true);
        mServerPeer.getPeerConnection().createOffer(mServerPeer, webRTCHandler.getMediaConstraints());
    }

    private void initSession() {
        SessionRegistrationService sessionRegService = new SessionRegistrationService(this);
        // On success the session object is sent to the remote peer as server.sessionInfo, both at
        // top level and inside the payload, then the SDP offer starts; the remote reads
        // payload.sessionInfo._id.
        sessionRegService.register(userParticipant, collocutorParticipant, "server", new SessionRegistrationService.SessionRegistrationCallback() {
            @Override
            public void onSessionRegistered(String sessionId, JSONObject session) {
                mSessionId = sessionId;
                mSessionInfo = session;

                if (mChatFragment != null) {
                    mChatFragment.setSessionId(mSessionId);
                }

                JSONObject jsonObject = new JSONObject();
                JSONObject sessionJSON = new JSONObject();
                try {
                    sessionJSON.put("sessionInfo", mSessionInfo);
                    jsonObject.put("topic", "server.sessionInfo");
                    jsonObject.put("sessionInfo", mSessionInfo);
                    jsonObject.put("payload", sessionJSON);
                    jsonObject.put("to", socketId);
                } catch (JSONException e) {
                    Log.e(TAG, "exception occurred", e);
                }

                SocketCommunication.getInstance().sendSignallingMessage(jsonObject);

                initSDP();
            }

            @Override
            public void onSessionError(int errorCode) {
                // Only error code 402 is handled: a no-licences toast is shown, then cleanup and
                // finish follow 3500 ms later; other codes leave the call screen open.
                if(errorCode == 402) {
                    Toast.makeText(ServerCallActivity.this, getString(R.string.no_licences_available), Toast.LENGTH_LONG).show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            performCleanup();
                            finish();
                        }
                    }, 3500);
                }
            }
        });
    }

    private void performCleanup() {
        // While recording, stopRecording goes to the media server and record.stop to the peer, but
        // the hangup is deferred: handleRecording sends it once the recording URL arrives and
        // mHasHangup is true.
        if (mRecordingActive) {
            mRecordingActive = false;

            JSONObject json = new JSONObject();
            try {
                json.put("id", "stopRecording");
                json.put("from", getIntent().getStringExtra("socketId"));
                mWebSocket.sendMessage(json.toString());

                SystemMessage systemMessage = new SystemMessage();
                systemMessage.setTo(SocketCommunication.getInstance().getSocketId());
                systemMessage.setTopic("record.stop");
                SocketCommunication.getInstance().sendSystemMessage(systemMessage);
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }

            mHasHangup = true;
            mCallFragment.showVideoView(false);
            mCallFragment.onCallHangup();
        } else if (!mHasHangup) {
            mHasHangup = true;
            sendStopCommunication();

            if(mCallFragment != null) {
                mCallFragment.showVideoView(false);
                mCallFragment.onCallHangup();
            }
        }

        sendAvailabilityUpdate("free");
    }

    /**
     * Finishes the activity whether deletion succeeds or fails, or at once when no session id was
     * ever received.
     */
    private void deleteSession() {
        if(!TextUtils.isEmpty(mSessionId)) {
            SessionDeleteService sessionDeleteService = new SessionDeleteService(this);
            sessionDeleteService.deleteSession(mSessionId, new SessionDeleteService.SessionDeleteCallback() {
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
     * Deletes both the planned session and its invitation; either success removes the local copy,
     * and the second success then finds nothing left to remove.
     */
    private void deletePlannedSession(final String plannedSessionId) {
        DeletePlannedSessionService deletePlannedSessionService = new DeletePlannedSessionService(this);
        deletePlannedSessionService.deletePlannedSession(plannedSessionId, new DeletePlannedSessionService.DeletePlannedSessionCallback() {
            @Override
            public void onPlannedSessionDeleted() {
                for(int i = 0; i < mApp.getPlannedSessions().size(); i++) {
                    if(mApp.getPlannedSessions().get(i).getId().equals(plannedSessionId)) {
                        mApp.removePlannedSession(mApp.getPlannedSessions().get(i));
                        break;
                    }
                }
            }

            @Override
            public void onPlannedSessionError(String message) {
                Log.e(TAG, "onPlannedSessionError");
            }
        });

        deletePlannedSessionService.deleteInvitation(plannedSessionId, new DeletePlannedSessionService.DeletePlannedSessionCallback() {
            @Override
            public void onPlannedSessionDeleted() {
                for(int i = 0; i < mApp.getPlannedSessions().size(); i++) {
                    if(mApp.getPlannedSessions().get(i).getId().equals(plannedSessionId)) {
                        mApp.removePlannedSession(mApp.getPlannedSessions().get(i));
                        break;
                    }
                }
            }

            @Override
            public void onPlannedSessionError(String message) {
                Log.e(TAG, "onPlannedSessionError");
            }
        });
    }

    /**
     * Runs once: sends "free", sends server.hangup with the session id to the remote socket, and
     * sends "stop" to the media server.
     */
    private void sendStopCommunication() {
        if(!mStopSent) {
            mStopSent = true;
            sendAvailabilityUpdate("free");
            try {
                JSONObject messageToSend = new JSONObject();
                messageToSend.put("sessionId", mSessionId);

                socket.sendSignallingMessage(socket.getSocketId(), "server.hangup", messageToSend);

            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
            JSONObject json = new JSONObject();
            try {
                json.put("id", "stop");
                WebSocketHandler.getInstance().sendMessage(json.toString());
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }
    }

    /**
     * Stores the recording file name and duration as a recording.add property of the session; if
     * the call has already ended, the deferred stop from performCleanup is sent whether the
     * property call succeeds or fails.
     */
    private void handleRecording(String recordedFile, long duration) {
        JSONObject value = new JSONObject();
        try {
            value.put("filename", recordedFile);
            value.put("duration", duration);
        } catch (JSONException e) {
            Log.e(TAG, "exception occurred", e);
        }

        SessionPropertyService sessionPropertyService = new SessionPropertyService(this);
        sessionPropertyService.setProperty(mSessionId, "recording.add", value.toString(), true, new SessionPropertyService.SessionPropertyCallback() {
            @Override
            public void onPropertySet() {
                if (mHasHangup) {
                    sendStopCommunication();
                }
            }

            @Override
            public void onPropertyError() {
                if (mHasHangup) {
                    sendStopCommunication();
                }
            }
        });
    }

    @Override
    public WebRTCHandler getWebRTCHandler() {
        return webRTCHandler;
    }

    @Override
    public ServerPeer getServerPeer() {
        return mServerPeer;
    }

    @Override
    public void onRemoteSnapshotTaken(final Bitmap feedback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFeedbackFragment.setFeedbackReceived(feedback);
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public boolean isMicrophoneMuted() {
        return mMicrophoneMuted;
    }

    @Override
    public boolean isSpeakerMuted() {
        return mLoudspeakerMuted;
    }

    @Override
    public void onRecordClicked(boolean isCurrentlyRecording) {
        mRecordingActive = isCurrentlyRecording;

        // Starting asks the media server to record the remote endpoint and tells the peer through
        // record.start, with recordedEndpoint set to the peer's own socket id, so the peer's id
        // check passes.
        if(isCurrentlyRecording) {
            JSONObject json = new JSONObject();
            try {
                json.put("id", "record");
                json.put("from", getIntent().getStringExtra("socketId"));
                json.put("endpointToRecord", SocketCommunication.getInstance().getSocketId());
                mWebSocket.sendMessage(json.toString());

                SystemMessage systemMessage = new SystemMessage();
                systemMessage.setTo(SocketCommunication.getInstance().getSocketId());
                systemMessage.setTopic("record.start");
                systemMessage.getPayload().put("recordedEndpoint", SocketCommunication.getInstance().getSocketId());
                SocketCommunication.getInstance().sendSystemMessage(systemMessage);
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        } else {
            // Stopping sends stopRecording to the media server and record.stop to the peer, which
            // clears its recording indicator without any id check.
            JSONObject json = new JSONObject();
            try {
                json.put("id", "stopRecording");
                json.put("from", getIntent().getStringExtra("socketId"));
                mWebSocket.sendMessage(json.toString());

                SystemMessage systemMessage = new SystemMessage();
                systemMessage.setTo(SocketCommunication.getInstance().getSocketId());
                systemMessage.setTopic("record.stop");
                SocketCommunication.getInstance().sendSystemMessage(systemMessage);
            } catch (JSONException e) {
                Log.e(TAG, "exception occurred", e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(final NotificationManager notificationManager) {

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(channel);
    }

    public User findUserWithId(final List<User> users, final String userId) {
        // Returns null for a null list or when no id matches; otherwise the first user whose id
        // equals userId.
        if(users == null) {
            return null;
        }

        for(final User user : users) {
            if(user.getId().equals(userId)) {
                return user;
            }
        }

        return null;
    }

    private void startSoundServiceWithParams(final User remoteUser, final String deviceType, final String supportRole, final String remoteSocketId, final String sessionType, final String tempSessionId) {
            Intent soundService = new Intent(ServerCallActivity.this, SoundService.class);
            soundService.putExtra("remoteUser", new Gson().toJson(remoteUser));
            soundService.putExtra("deviceType_param", deviceType);
            soundService.putExtra("supportRole", supportRole);
            soundService.putExtra("remoteSocketId", remoteSocketId);
            soundService.putExtra("sessionType", sessionType);
            soundService.putExtra("tempSessionId", tempSessionId);

            // From Android O on, a service started in the background must be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(soundService);
            } else {
                startService(soundService);
            }
    }

    private void showLeaveSessionCallDialog() {
        // Only one leave dialog is shown at a time; it is kept in a field so that server.hangup
        // and handleStopCommunication can dismiss it.
        if(mLeaveSessionDialog != null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        builder.setTitle(R.string.msg_title_leave);
        builder.setMessage(R.string.msg_leave_session);
        builder.setCancelable(false);
        // The negative button carries the "yes" label and leaves the call: an unanswered outgoing
        // call is withdrawn, cleanup runs if the call has not already ended, and the activity
        // finishes without deleting the session.
        builder.setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(!mSessionCreated) {
                    withdrawCall();
                }
                if (!mHasHangup) {
                    performCleanup();
                    finish();
                } else {
                    finish();
                }
            }
        });

        // The "no" button clears the field so that the dialog can be shown again.
        builder.setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                mLeaveSessionDialog = null;
            }
        });

        mLeaveSessionDialog = builder.show();
        mLeaveSessionDialog.setCanceledOnTouchOutside(false);
    }

    private WebSocketHandler mWebSocket;
    /**
     * Holds the most recent HD snapshot timeout, so that onDestroy can remove it if it is still
     * pending.
     */
    private Runnable mHDSnapshotRunnable = null;

    /**
     * Ensures the video renderer or local preview is attached exactly once, whether it happens in
     * onRemoteStreamAdded or in onResume.
     */
    private boolean mAddedStream = false;
    private App mApp;
    /**
     * Created when the activity is constructed on the main thread, so both the keep-alive and the
     * snapshot timeouts run there.
     */
    private Handler mHandler = new Handler();
    private AlertDialog mLeaveSessionDialog = null;

    private String tempSupportSessionID;

    /**
     * Records every phone state for onPause; going off-hook, as when a phone call is answered,
     * cleans up and finishes this call at once.
     */
    PhoneStateListener callStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            mTelephonState = state;
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                performCleanup();
                finish();
            }
        }
    };

    private int mTelephonState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Sends session.alive with the session and user ids and reposts itself every 10000 ms until
     * onDestroy removes it; it is started only after the session is marked established.
     */
    Runnable mSessionAliveRunnable = new Runnable() {
        @Override
        public void run() {
            JsonObject jsonMessage = new JsonObject();
            JsonObject payload = new JsonObject();

            payload.addProperty("sessionId", mSessionId);
            payload.addProperty("userId", LoginManager.getInstance(ServerCallActivity.this).getUserID());

            jsonMessage.add("payload", payload);
            jsonMessage.addProperty("topic", "session.alive");

            SocketCommunication.getInstance().sendBackendMessage(jsonMessage);

            mHandler.postDelayed(mSessionAliveRunnable,10000);
        }
    };

    /**
     * Only the latest runnable is remembered, so a second queued timeout replaces the reference
     * that onDestroy will cancel.
     */
    @Override
    public void queueTimeout(long snapshotDelay, Runnable r) {
        mHDSnapshotRunnable = r;
        mHandler.postDelayed(mHDSnapshotRunnable, snapshotDelay);
    }

    @Override
    public void cancelTimeout(Runnable r) {
        mHDSnapshotRunnable = null;
        mHandler.removeCallbacks(r);
    }
}
