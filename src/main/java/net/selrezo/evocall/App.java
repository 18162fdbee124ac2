/*
 * Holds, for the whole app process, the string keys and topic names used across the app, plus two
 * in-memory lists with badge counters. On startup it installs the global Picasso instance, backed
 * by an OkHttp client that adds the current login token as an X-Auth header to each image request.
 * The locale from LocaleManager is applied both when the base context is attached and again on
 * every configuration change. Planned sessions are kept sorted oldest planned date first, and
 * notifications newest creation date first. Both lists are re-sorted on each add, and both badge
 * counts are clamped so they never go below zero.
 */
package net.selrezo.evocall;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.selrezo.evocall.model.Notification;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.prefs.LocaleManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.support.ObjectId;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class App extends Application {

    public static final String USER_SAVE_LOGIN = "save_login";
    public static final String USER_TOKEN_PREF = "user_token_pref";
    public static final String USER_ID_PREF = "user_id_pref";
    public static final String MANDANT_ID_PREF = "mandant_id_pref";
    public static final String DISPLAY_NAME_PREF = "display_name_pref";
    public static final String BASE_HOST_URL_PREF = "base_host_url_pref";
    public static final String SERVER_SESSION_POSSIBLE_PREF = "server_session_possible_pref";
    public static final String SERVER_SESSION_TYPE = "server";
    public static final String PURPOSE = "purpose";

    public static final String SUPPORT_ROLE = "supportRole";
    public static final String ROLE_EXPERT = "expert";
    public static final String ROLE_FIELD_CLIENT = "fieldclient";

    public static final String MEDIA_SERVER_SOCKET_ID_PARAM = "mediaServerSocketId";
    public static final String PLANNED_SESSION_ID_PARAM = "plannedSessionId";
    public static final String LAUNCHED_FROM_NOTIFICATION_PARAM = "launchedFromNotification";
    public static final String REMOTE_USER_PARAM = "remoteUser";
    public static final String FRAGMENT_TO_SHOW = "fragmentToShow";
    public static final String USER_LIST_PARAM = "userList";
    public static final String ACTION_TYPE_KEY = "actionType";
    public static final String ACTION_TYPE_CALL_START = "startCall";
    public static final String ACTION_TYPE_CALL_INCOMING = "incomingCall";
    public static final String TEMP_SESSION_ID_PARAM = "tempSessionId";
    public static final String SOCKET_ID_PARAM = "socketId";
    
    public static final String DEVICE_TYPE_PARAM = "deviceType_param";

    public static final String DEFAULT_APP_LANGUAGE = "en-gb";

    public static final String ACTION_USER_LIST_CHANGE = "net.selrezo.evocall.USERLIST_CHANGE_EVENT";
    public static final String ACTION_PLANNED_SESSION_LIST_CHANGE = "net.selrezo.evocall.PLANNED_SESSION_CHANGE_EVENT";
    public static final String ACTION_NOTIFICATION_LIST_CHANGE = "net.selrezo.evocall.NOTIFICATION_CHANGE_EVENT";
    public static final String ACTION_LOCAL_USER_TALKING = "net.selrezo.evocall.USERLIST_LOCAL_USER_TALKING";
    public static final String PURPOSE_CALL = "purpose.call";
    public static final String PURPOSE_CHAT = "purpose.chat";
    public static final String PURPOSE_INVITE = "purpose.invite";

    public static final String SOCKET_EVENT_USER_UPDATE = "userUpdate.native";
    public static final String SOCKET_EVENT_USER_UPDATE_FULL = "userUpdate.full";
    public static final String SOCKET_EVENT_USER_UPDATE_INCREMENTAL = "userUpdate.incremental";
    public static final String SOCKET_EVENT_UNAUTHORIZED = "unauthorized";
    public static final String SOCKET_EVENT_AUTHENTICATED = "authenticated";
    public static final String SOCKET_ACTION_NATIVE_UPDATE = "nativeUpdate";
    public static final String SOCKET_EVENT_INVITATIONS_NEW = "invitations.new";
    public static final String TOPIC_FEEDBACK_RECEIVE = "feedback.receive";

    public static final String VIDEO_TRACK_ID = "elvis-video-track";
    public static final String AUDIO_TRACK_ID = "elvis-audio-track";
    public static final String MEDIA_STREAM_ID = "elvis-media-stream";

    public static final String SESSION_TYPE_PARAM = "sessionType";
    public static final String SESSION_TYPE_WEBRTC = "webrtc";  // used for sessionType param
    public static final String VIDEO_CODEC_VP9 = "VP9";
    public static final String AUDIO_CODEC_OPUS = "opus";
    public static final String DEVICE_TYPE_MOBILE = "mobile";
    public static final String DEVICE_TYPE_DESKTOP = "desktop";
    public static final String DEVICE_TYPE_GLASS = "glass";
    public static final String STATUS_FREE = "free";
    public static final String STATUS_TALKING = "talking";

    public static final String TOPIC_STATUS_LIGHT_ON_OFF = "light.peer.status";
    public static final String TOPIC_SET_LIGHT_ON_OFF = "light.peer.set";
    public static final String TOPIC_NEW_CHAT_MESSAGE = "chat.message.new";
    public static final String TOPIC_CALL_OFFER = "call.offer";
    public static final String TOPIC_CALL_REJECTED = "call.rejected";
    public static final String TOPIC_CALL_WITHDRAWN = "call.withdrawn";
    public static final String TOPIC_CALL_ACCEPTED = "call.accepted";
    public static final String TOPIC_CALL_NOTIFICATION_REMOVE = "call.notification.remove";
    public static final String TOPIC_SESSION_DESTROY = "session.destroy";
    public static final String TOPIC_SESSION_ALIVE = "session.alive";
    public static final String TOPIC_POINTER_STATUS = "pointer.status";
    public static final String TOPIC_POINTER_POSITION = "pointer.position";
    public static final String TOPIC_POINTER_LEFT = "pointer.left";
    public static final String TOPIC_AUDIO_STATUS = "audio.status";
    public static final String TOPIC_RECORD_START = "record.start";
    public static final String TOPIC_RECORD_STOP = "record.stop";
    public static final String TOPIC_PARTICIPANT_STATUS = "participant.status";
    public static final String TOPIC_SNAPSHOT_REQUEST_SERVER = "snapshot.request.server";
    public static final String TOPIC_SNAPSHOT_REQUEST_PEER = "snapshot.request.peer";
    public static final String TOPIC_SNAPSHOT_RESPONSE_SERVER = "snapshot.response.server";
    public static final String TOPIC_SNAPSHOT_RESPONSE_PEER = "snapshot.response.peer";
    public static final String TOPIC_REMOTE_AUDIO_STATUS = "remote.audio.status";
    public static final String TOPIC_INVITATIONS_DISMISS = "invitations.dismiss";
    public static final String TOPIC_INVITATIONS_NEW = "invitations.new";
    public static final String TOPIC_PLANNED_SESSION_INVITATIONS_DISMISS = "plannedSession.invitation.dismissed";
    public static final String TOPIC_PLANNED_SESSION_INVITATIONS_NEW = "plannedSession.invitation.new";

    public static final String REMOTE_DISPLAY_NAME_PARAM = "remoteDisplayName";
    public static final String REMOTE_USER_ID_PARAM = "remoteUserId";
    public static final String REMOTE_SOCKET_ID_PARAM = "remoteSocketId";

    /**
     * Three video size presets: the minimum 640x480 and the default 800x600 are both 4:3, while
     * the maximum 1280x720 is 16:9.
     */
    public static final int VIDEO_MIN_RESOLUTION_WIDTH = 640;
    public static final int VIDEO_MIN_RESOLUTION_HEIGHT = 480;
    public static final int VIDEO_RESOLUTION_WIDTH = 800;
    public static final int VIDEO_RESOLUTION_HEIGHT = 600;
    public static final int VIDEO_MAX_RESOLUTION_WIDTH = 1280;
    public static final int VIDEO_MAX_RESOLUTION_HEIGHT = 720;

    public static final String ICE_SERVERS_PARAM = "iceServers";
    public static final String ICE_SERVERS = "ice_servers";

    /**
     * Starts empty, and setPlannedSessions replaces it with the caller's list. Anyone still
     * holding a list from an earlier getPlannedSessions call keeps the old object and does not see
     * later changes.
     */
    private List<PlannedSession> mSessions = new ArrayList<>();
    /**
     * Never negative, because setPlannedSessionBadgeCount clamps at zero. It is independent of the
     * list size and is not changed when sessions are added or removed.
     */
    private int mPlannedSessionBadgeCount = 0;

    private List<Notification> mNotifications = new ArrayList<>();
    private int mNotificationBadgeCount = 0;

    /**
     * The result is whatever ObjectId.toHexString gives for a freshly constructed ObjectId, with a
     * new instance on each call.
     */
    public static String createRandomHexString() {
        ObjectId id = new ObjectId();
        return id.toHexString();
    }

    @Override
    public void onCreate() {
        // The framework requires super.onCreate to run before the app sets up its own state.
        super.onCreate();
        // inject auth token into picasso requests
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The interceptor runs for every request made through this client. It reads the token at
        // request time, so a token changed by a later login reaches subsequent image loads without
        // rebuilding Picasso.
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                String tokenID = LoginManager.getInstance(getApplicationContext()).getTokenID();
                // addHeader appends to any existing headers rather than replacing them; the
                // request is rebuilt because OkHttp requests are immutable.
                Request newRequest = chain.request().newBuilder().addHeader("X-Auth", tokenID).build();
                return chain.proceed(newRequest);
            }
        });
        OkHttpClient client = builder.build();
        // Picasso allows the singleton to be set only once, and only before the first call that
        // obtains the default instance. Application.onCreate runs before any activity, which
        // satisfies that order.
        Picasso.setSingletonInstance(new Picasso.Builder(this.getApplicationContext()).downloader(new OkHttp3Downloader(client)).build());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleManager.setLocale is the one passed up, so resources
        // looked up through this Application use the locale it sets.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applied because a system configuration change, such as a language switch, would
        // otherwise reset the app's resources to the system locale. The return value is not needed
        // here.
        LocaleManager.setLocale(this);
    }

    public void setPlannedSessionBadgeCount(int count) {
        // Clamps at zero: for example, -3 stores 0 and 5 stores 5.
        mPlannedSessionBadgeCount = Math.max(count, 0);
    }

    public int getPlannedSessionBadgeCount() {
        return mPlannedSessionBadgeCount;
    }

    public List<PlannedSession> getPlannedSessions() {
        // Returns the live list, not a copy. Callers that add to it directly bypass
        // sortPlannedSessions, so the ordering is no longer guaranteed.
        return mSessions;
    }

    public void setPlannedSessions(ArrayList<PlannedSession> sessions) {
        // Keeps the caller's list object itself and sorts it in place, so the caller's list is
        // reordered too.
        mSessions = sessions;
        sortPlannedSessions();
    }

    public void addPlannedSession(PlannedSession session) {
        // The insert position does not decide the final place; the sort does. Because
        // Collections.sort is stable, a new session whose date equals existing ones stays ahead of
        // them.
        mSessions.add(0, session);
        sortPlannedSessions();
    }

    public void removePlannedSession(PlannedSession session) {
        // Removal matches by PlannedSession.equals, whereas containsPlannedSession compares getId
        // values, so the two can disagree about the same object.
        mSessions.remove(session);
    }

    /**
     * Checks if session with equal id exists in the session list
     * @param session
     * @return true if session with equal id exists, false otherwise
     */
    public boolean containsPlannedSession(PlannedSession session) {
        // Linear scan over the current list; it returns on the first id match and returns false
        // for an empty list.
        for (PlannedSession currentSession : mSessions) {
            if (currentSession.getId().equals(session.getId())) {
                return true;
            }
        }
        return false;
    }

    // oldest planned date first
    private void sortPlannedSessions() {
        Collections.sort(mSessions, new Comparator<PlannedSession>() {
            @Override
            public int compare(PlannedSession t0, PlannedSession t1) {
                // Ascending by epoch milliseconds: with dates at 10 and 20 ms, compare(10, 20) is
                // negative, so the 10 ms session comes first. Each session needs a non-null
                // planned date.
                return Long.compare(t0.getPlannedDate().getTime(), t1.getPlannedDate().getTime());
            }
        });
    }

    public void addNotification(Notification notification) {
        // Like addPlannedSession: the stable sort keeps a new notification ahead of older ones
        // that share its creation time.
        mNotifications.add(0, notification);
        sortNotifications();
    }

    /**
     * Checks if notification with equal id exists in the notification list
     * @param notification
     * @return true if notification with equal id exists, false otherwise
     */
    public boolean containsNotification(Notification notification) {
        // Matches on getId, not object identity, so a separately built copy of a stored
        // notification counts as present.
        for (Notification currentNotification : mNotifications) {
            if (currentNotification.getId().equals(notification.getId())) {
                return true;
            }
        }
        return false;
    }

    public void setNotificationBadgeCount(int count) {
        // Same zero clamp as the planned-session badge; the notification list is not touched.
        mNotificationBadgeCount = Math.max(count, 0);
    }

    public int getNotificationBadgeCount() {
        return mNotificationBadgeCount;
    }

    public List<Notification> getNotifications() {
        // Returns the live list, so clearNotifications empties what earlier callers are still
        // holding.
        return mNotifications;
    }

    // newest notification first
    private void sortNotifications() {
        Collections.sort(mNotifications, new Comparator<Notification>() {
            @Override
            public int compare(Notification t0, Notification t1) {
                // The arguments are swapped to sort descending. With t0 at 10 ms and t1 at 20 ms,
                // compare(20, 10) is positive, so t1 (the newer one) sorts first.
                return Long.compare(t1.getCreatedDate().getTime(), t0.getCreatedDate().getTime());
            }
        });
    }

    public void clearNotifications() {
        // Clears in place instead of assigning a new list, so references returned by
        // getNotifications see the empty list. The badge is reset at the same time so the two stay
        // consistent.
        mNotifications.clear();
        mNotificationBadgeCount = 0;
    }
}
