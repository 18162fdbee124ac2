/*
 * Hosts the whole app outside the call screens: a splash, login or QR scan, intro, then the four
 * tabs, each swapped into one frame, with extra screens pushed on a back stack. After a login,
 * onLoginReady opens the real-time socket and starts three independent loads. Their callbacks fill
 * mUsers, the planned sessions kept in App, and the mandant colours. Socket callbacks keep a
 * presence map that broadcastUserListChange merges into mUsers before telling the screens.
 * Invitations, chat messages and call offers arrive as system messages. A call goes through
 * callIntent and then BaseActivity.fetchIceServers, so the call screen starts only after the ICE
 * servers are stored.
 */
package net.selrezo.evocall;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selrezo.evocall.dialog.FileChooserDialogFragment;
import net.selrezo.evocall.dialog.NewPlannedSessionDialogFragment;
import net.selrezo.evocall.fragments.chat.ChatFragment;
import net.selrezo.evocall.fragments.chat.ChatListFragment;
import net.selrezo.evocall.fragments.history.HistoryDetailFragment;
import net.selrezo.evocall.fragments.history.HistoryFragment;
import net.selrezo.evocall.fragments.login.IntroFragment;
import net.selrezo.evocall.fragments.login.LoginFragment;
import net.selrezo.evocall.fragments.login.ScanFragment;
import net.selrezo.evocall.fragments.login.SplashFragment;
import net.selrezo.evocall.fragments.start.ContactFragment;
import net.selrezo.evocall.fragments.start.NotificationFragment;
import net.selrezo.evocall.fragments.start.PlannedSessionFragment;
import net.selrezo.evocall.fragments.start.StartFragment;
import net.selrezo.evocall.fragments.user.EditProfileFragment;
import net.selrezo.evocall.fragments.user.UserFragment;
import net.selrezo.evocall.model.LoginResponse;
import net.selrezo.evocall.model.Notification;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SessionHistory;
import net.selrezo.evocall.model.SessionParticipant;
import net.selrezo.evocall.model.SystemMessage;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.GetMandantService;
import net.selrezo.evocall.services.LoginTokenService;
import net.selrezo.evocall.services.PlannedSessionService;
import net.selrezo.evocall.services.SendPlannedSessionService;
import net.selrezo.evocall.services.UserListService;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.support.WebSocketHandler;

/**
 * The launcher. Hosts every top-level screen in R.id.content_frame, with a bottom navigation
 * (start, chats, history, user) once logged in. Loads the users, planned sessions and mandant
 * after login, connects the real-time socket and keeps the presence of the users.
 *
 * Extras: "fragmentToShow" = "ChatFragment" (with "chatId" and "chatParticipants", a JSON list
 * of user ids) or "EditProfileFragment" opens that screen on the stored login.
 */
public class MainActivity extends BaseActivity implements SplashFragment.SplashCallback,
        LoginFragment.LoginCallback, ScanFragment.ScanCallback, IntroFragment.IntroCallback,
        StartFragment.StartFragmentCallback, ContactFragment.ContactCallback,
        NotificationFragment.NotificationCallback, PlannedSessionFragment.PlannedSessionCallback,
        ChatFragment.ChatCallback, ChatListFragment.ChatListCallback, HistoryFragment.HistoryCallback,
        UserFragment.UserCallback, FileChooserDialogFragment.FileChooserCallback,
        NewPlannedSessionDialogFragment.NewPlannedSessionCallback,
        SocketCommunication.SocketCommunicationListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Local presence codes written into User.setStatus. toStatus maps the socket's status strings
     * onto them.
     */
    private static final int STATUS_OFFLINE = 0;
    private static final int STATUS_TALKING = 1;
    private static final int STATUS_FREE = 2;

    /**
     * Holds the planned sessions and both badge counters, so they outlive this activity and the
     * fragments can read them.
     */
    private App mApp;
    private Toolbar mToolbar;
    private BottomNavigationView mNavigation;

    /**
     * Replaced whole by each successful fetch. getUserList hands out this same instance, and every
     * launched screen gets it as JSON.
     */
    private List<User> mUsers = new ArrayList<>();
    /** presence from the socket: user id -> status */
    private final Map<String, Integer> mPresence = new HashMap<>();
    /** own socket id */
    private String mSocketId;
    /** the ring dialog of an incoming call */
    private AlertDialog mIncomingCallDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mApp = (App) getApplication();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mNavigation = findViewById(R.id.navigation);
        // Every tab selection, including one made by setSelectedItemId further down, runs
        // showTopLevel and so clears the back stack.
        mNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showTopLevel(item.getItemId());
                return true;
            }
        });
        // a screen left by back shows the navigation again
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Fires only when the stack is empty, that is once the user is back on a top-level
                // screen. The bar then follows the login state.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    showNavigationBar(isLoggedIn());
                }
            }
        });
        // Hidden until the intro reports itself shown or the back stack empties while logged in.
        showNavigationBar(false);
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the screens itself, so adding one
            // again would stack a duplicate.
            return;
        }
        if (!isLoggedIn()) {
            showFragment(new SplashFragment());
            return;
        }
        onLoginReady();
        // An unknown or missing value falls through to the intro, as after a normal login.
        String fragmentToShow = getIntent().getStringExtra(App.FRAGMENT_TO_SHOW);
        if (ChatFragment.class.getSimpleName().equals(fragmentToShow)) {
            // "chatParticipants" is a JSON array of user ids, parsed with Gson into a
            // List<String>.
            List<String> participants = new Gson().fromJson(getIntent().getStringExtra("chatParticipants"),
                    new TypeToken<List<String>>() {
                    }.getType());
            // Selecting the tab runs the listener first, so the chat list becomes the base screen.
            // The chat then goes on top, and back returns to the list.
            mNavigation.setSelectedItemId(R.id.navigation_chats);
            addFragment(ChatFragment.newInstance(getIntent().getStringExtra("chatId"), participants,
                    isMediaServerRegistered(), mSocketId), ChatFragment.class.getSimpleName());
        } else if (EditProfileFragment.class.getSimpleName().equals(fragmentToShow)) {
            mNavigation.setSelectedItemId(R.id.navigation_user);
            addFragment(EditProfileFragment.newInstance(), EditProfileFragment.class.getSimpleName());
        } else {
            showFragment(IntroFragment.newInstance());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SocketCommunication.setSocketCommunicationListener(this);
    }

    @Override
    public void setColors() {
        mToolbar.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        mToolbar.setTitleTextColor(Color.parseColor(mCustomisationManager.getMainColor()));
    }

    private boolean isLoggedIn() {
        return !TextUtils.isEmpty(LoginManager.getInstance(this).getTokenID());
    }

    /** replaces the screen, with an empty back stack */
    private void showFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. Doing it immediately keeps
        // the popped screens from coming back over the new one.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName()).commit();
    }

    /** puts a screen over the current one; back returns */
    private void addFragment(Fragment fragment, String tag) {
        // The tag is also the back-stack name and is what findFragmentByTag looks for in
        // onFileSelected and onSystemMessageReceived.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void showTopLevel(int itemId) {
        if (itemId == R.id.navigation_chats) {
            showFragment(ChatListFragment.newInstance(isMediaServerRegistered(), mSocketId));
        } else if (itemId == R.id.navigation_history) {
            showFragment(HistoryFragment.newInstance());
        } else if (itemId == R.id.navigation_user) {
            showFragment(UserFragment.newInstance());
        } else {
            // Any other id, navigation_start included, shows the start screen.
            showFragment(StartFragment.newInstance());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // login

    @Override
    public void onLoginClicked() {
        showFragment(new LoginFragment());
    }

    @Override
    public void onUserLoggedIn() {
        onLoginReady();
        showFragment(IntroFragment.newInstance());
    }

    @Override
    public void scanQrcode() {
        addFragment(new ScanFragment(), ScanFragment.class.getSimpleName());
    }

    /**
     * A login QR code holds {"type":"SIMPLE_TOKEN","token":...,"host":...} (see BarcodeFragment).
     */
    @Override
    public void onQrCodeScanned(String result) {
        // Removes the scanner first, so any error toast and the later login appear over the screen
        // beneath it.
        getSupportFragmentManager().popBackStack();
        final String token;
        try {
            JSONObject code = new JSONObject(result);
            // A well-formed code of another type takes the same path as broken JSON: a toast and
            // no login request.
            if (!"SIMPLE_TOKEN".equals(code.getString("type"))) {
                throw new JSONException("not a login code");
            }
            token = code.getString("token");
            // The host is stored before the token request is sent, and it stays stored if that
            // request fails.
            LoginManager.getInstance(this).setHost(code.getString("host"));
        } catch (JSONException e) {
            Toast.makeText(this, R.string.msg_error_failed_to_login, Toast.LENGTH_LONG).show();
            return;
        }
        new LoginTokenService(this).login(token, new LoginTokenService.LoginTokenCallback() {
            @Override
            public void onUserLoggedIn(LoginResponse response) {
                LoginManager manager = LoginManager.getInstance(MainActivity.this);
                manager.setDisplayName(response.getDisplayName());
                manager.setTokenID(response.getAuthToken().getId());
                manager.setServerSessionPossible(response.isServerSessionPossible());
                manager.setUserID(response.getId());
                manager.setMandantID(response.getMandant());
                manager.setProfileImageUrl(response.getProfileImageURL());
                manager.setFirstName(response.getFirstName());
                manager.setLastName(response.getLastName());
                manager.setEmail(response.getEmail());
                // A response without a language keeps whatever language was stored before.
                if (response.getLanguage() != null) {
                    manager.setLanguage(response.getLanguage());
                }
                // Qualified because the callback's own onUserLoggedIn(LoginResponse) hides the
                // activity's no-argument method by name.
                MainActivity.this.onUserLoggedIn();
            }

            @Override
            public void onUserLoginError(String error) {
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onIntroShown() {
        // the intro posts this on every resume: only the first one while it is shown counts
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof IntroFragment) {
            // The tab selection triggers showTopLevel, which replaces the intro with the start
            // screen.
            mNavigation.setSelectedItemId(R.id.navigation_start);
            showNavigationBar(true);
        }
    }

    /**
     * With a token stored: connects the socket and loads the users, the planned sessions and the
     * mandant.
     */
    private void onLoginReady() {
        LoginManager loginManager = LoginManager.getInstance(this);
        // The listener is registered before connect, so the first socket events, such as the
        // socket id, reach this activity.
        SocketCommunication.setSocketCommunicationListener(this);
        SocketCommunication.getInstance().connect(loginManager.getHost(), loginManager.getTokenID());
        // The three requests run independently. Their callbacks may come back in any order, and
        // each one broadcasts or stores its own result.
        fetchAllUsers();
        fetchPlannedSessions();
        fetchMandant();
    }

    @Override
    public void onLogout() {
        // Both connections are closed first, and then the stored login, the customisation and the
        // cached data are wiped.
        SocketCommunication.getInstance().disconnect();
        WebSocketHandler.getInstance().disconnect();
        LoginManager.getInstance(this).destroyCurrentSession();
        CustomisationManager.getInstance(this).destroyCurrentSession();
        DataManager.getInstance(this).destroyCurrentSession();
        // In-memory state is reset as well, so a following login does not show the previous
        // account's sessions, badges or presence.
        mApp.setPlannedSessions(new ArrayList<PlannedSession>());
        mApp.setPlannedSessionBadgeCount(0);
        mApp.clearNotifications();
        mUsers = new ArrayList<>();
        mPresence.clear();
        showNavigationBar(false);
        showFragment(new SplashFragment());
    }

    // ---------------------------------------------------------------------------------------------
    // data of the start screen

    private void fetchPlannedSessions() {
        new PlannedSessionService(this).getPlannedSessions(new PlannedSessionService.PlannedSessionCallback() {
            @Override
            public void onPlannedSessionList(List<PlannedSession> plannedSessions) {
                // Stores a copy of the received list. The broadcast tells the screens to read it
                // again through getPlannedSessions.
                mApp.setPlannedSessions(new ArrayList<>(plannedSessions));
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(App.ACTION_PLANNED_SESSION_LIST_CHANGE));
            }

            @Override
            public void onPlannedSessionError(String error) {
                // On an error the previously stored sessions stay as they were.
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchMandant() {
        new GetMandantService(this).getMandant(new GetMandantService.GetMandantCallback() {
            @Override
            public void onMandantInfo(String mandantName) {
            }

            @Override
            public void onMandantLanguage(String lang) {
                // the mandant's language is the app language of users without their own
                LoginManager loginManager = LoginManager.getInstance(MainActivity.this);
                if (TextUtils.isEmpty(loginManager.getLanguage()) && !TextUtils.isEmpty(lang)) {
                    loginManager.setLanguage(lang);
                }
            }

            @Override
            public void onMandantError(String error) {
                Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onMandantCustomisation(String mainClr, String lightClr, String logoUrl) {
                CustomisationManager manager = CustomisationManager.getInstance(MainActivity.this);
                manager.setMainColor(mainClr);
                manager.setBackgroundColor(lightClr);
                manager.setLogoUrl(logoUrl);
                manager.setCustomisationStatus(true);
                // The toolbar is recoloured at once instead of waiting for the next onStart.
                setColors();
            }

            @Override
            public void onNoMandantCustomization() {
            }
        });
    }

    @Override
    public int getPlannedSessionBadgeCount() {
        return mApp.getPlannedSessionBadgeCount();
    }

    @Override
    public void clearPlannedSessionBadgeCount() {
        mApp.setPlannedSessionBadgeCount(0);
    }

    @Override
    public void fetchAllUsers() {
        new UserListService(this).getUserList(LoginManager.getInstance(this).getUserID(), new UserListService.UserListCallback() {
            @Override
            public void onUserListFetched(List<User> userList) {
                // The new list carries only server statuses until broadcastUserListChange lays the
                // socket presence over it.
                mUsers = userList;
                broadcastUserListChange();
            }

            @Override
            public void onUserListError(String msg) {
                // the list's spinner stops with the broadcast
                broadcastUserListChange();
            }
        });
    }

    private void broadcastUserListChange() {
        // Users with no presence entry keep the status the server list gave them. For example,
        // with mPresence holding u1 -> 1, user u1 is shown as talking.
        for (User user : mUsers) {
            if (mPresence.containsKey(user.getId())) {
                user.setStatus(mPresence.get(user.getId()));
            }
        }
        Intent intent = new Intent(App.ACTION_USER_LIST_CHANGE);
        // Receivers also learn whether this device is in a call, as recorded in DataManager.
        intent.putExtra(App.ACTION_LOCAL_USER_TALKING, isLocalUserTalking());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public List<User> getUserList() {
        return mUsers;
    }

    @Override
    public boolean isLocalUserTalking() {
        return DataManager.getInstance(this).isCallActive();
    }

    @Override
    public void showNewInvitationActivity(User user) {
        // Only STATUS_OFFLINE leads to the dialog. A talking or free user goes to the participant
        // picker with purpose invite.
        if (user.getStatus() == STATUS_OFFLINE) {
            // an offline user cannot take part now: a short invitation with a message and a role
            NewPlannedSessionDialogFragment.newInstance(user).show(getSupportFragmentManager(),
                    NewPlannedSessionDialogFragment.class.getSimpleName());
        } else {
            selectParticipants(App.PURPOSE_INVITE, user);
        }
    }

    @Override
    public void onSendPlannedSession(String uid, String message, String type) {
        // The invitation is sent with the current time, and the server-routed flag reflects the
        // media server connection at this moment.
        new SendPlannedSessionService(this).sendInvitation(uid, message, type, isMediaServerRegistered(), new Date(),
                new SendPlannedSessionService.SendPlannedSessionCallback() {
                    @Override
                    public void onPlannedSessionSendSuccess(PlannedSession session) {
                        // Falls back to the chosen type when the server's answer has no role, so
                        // the list can still show one.
                        if (session.getSessionRole() == null) {
                            session.setSessionRole(type);
                        }
                        // Added to the local list with the badge raised, without fetching the list
                        // again.
                        mApp.addPlannedSession(session);
                        mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(App.ACTION_PLANNED_SESSION_LIST_CHANGE));
                        Toast.makeText(MainActivity.this, R.string.lbl_success_invitation, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPlannedSessionError(String msg) {
                        Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public void onStartCall(User user) {
        selectParticipants(App.PURPOSE_CALL, user);
    }

    @Override
    public void startCallWithNotification(Notification notification) {
        // Only the first participant id of the notification is looked up in mUsers.
        selectParticipants(App.PURPOSE_CALL, findUserWithId(mUsers, notification.getParticipants().get(0)));
    }

    /**
     * Calls the other participant of the planned session in the roles it was planned with; the
     * call screen deletes the planned session once connected.
     */
    @Override
    public void startCallWithPlannedSession(PlannedSession plannedSession) {
        String ownUserId = LoginManager.getInstance(this).getUserID();
        User partner = null;
        // Stays expert when the own user id is not among the participants.
        String ownRole = App.ROLE_EXPERT;
        // Every other participant overwrites partner. With more than two, the last one decides,
        // and an id missing from mUsers leaves partner null.
        for (SessionParticipant participant : plannedSession.getTo()) {
            if (participant.getUser().equals(ownUserId)) {
                ownRole = participant.getSessionRole();
            } else {
                partner = findUserWithId(mUsers, participant.getUser());
            }
        }
        // No known partner means nothing happens, and no message is shown.
        if (partner == null) {
            return;
        }
        // Asks for server routing. callIntent falls back to peer-to-peer when the media server
        // connection is down.
        Intent intent = callIntent(true, App.ACTION_TYPE_CALL_START, partner, ownRole);
        intent.putExtra(App.PLANNED_SESSION_ID_PARAM, plannedSession.getId());
        fetchIceServers(intent);
    }

    @Override
    public boolean isMediaServerRegistered() {
        // This connection is only opened in onSocketIdReceived, for users whose login allows
        // server sessions.
        return WebSocketHandler.getInstance().isConnected();
    }

    @Override
    public String getSocketId() {
        return mSocketId;
    }

    @Override
    public List<PlannedSession> getPlannedSessions() {
        return mApp.getPlannedSessions();
    }

    @Override
    public void removePlannedSession(PlannedSession plannedSession) {
        mApp.removePlannedSession(plannedSession);
    }

    @Override
    public void selectParticipants(String purpose) {
        selectParticipants(purpose, null);
    }

    /**
     * Opens the participant picker for a call, an invitation or a chat, with the given user
     * chosen already (may be null).
     */
    private void selectParticipants(String purpose, User user) {
        // The picker gets the user list and the preselected user as JSON, not as shared objects.
        Gson gson = new Gson();
        Intent intent = new Intent(this, SelectParticipantsActivity.class);
        intent.putExtra(App.PURPOSE, purpose);
        intent.putExtra("user_list_param", gson.toJson(mUsers));
        if (user != null) {
            intent.putExtra("user_param", gson.toJson(user));
        }
        // Can be null if the socket has not delivered an id yet.
        intent.putExtra("socket_id_param", mSocketId);
        intent.putExtra("media_server_registered_param", isMediaServerRegistered());
        startActivity(intent);
    }

    @Override
    public void startNewChat() {
        // Passes the same user list, socket id and media server flag as the participant picker.
        Intent intent = new Intent(this, NewChatActivity.class);
        intent.putExtra("user_list_param", new Gson().toJson(mUsers));
        intent.putExtra("socket_id_param", mSocketId);
        intent.putExtra("media_server_registered_param", isMediaServerRegistered());
        startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // chats and history

    @Override
    public void showNavigationBar(boolean visible) {
        mNavigation.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChooseFile() {
        FileChooserDialogFragment.newInstance().show(getSupportFragmentManager(), "show");
    }

    @Override
    public void onFileSelected(File file) {
        // The file only reaches a chat that is still in the fragment manager under its tag.
        // Otherwise the file is dropped without a message.
        ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
        if (chatFragment != null) {
            chatFragment.uploadFile(file);
        }
    }

    @Override
    public void onHistoryItemClicked(SessionHistory historyItem) {
        addFragment(HistoryDetailFragment.newInstance(historyItem), HistoryDetailFragment.class.getSimpleName());
    }

    // ---------------------------------------------------------------------------------------------
    // real-time socket

    @Override
    public void onConnectCompleted() {
    }

    @Override
    public void onSocketIdReceived(String socketId) {
        // Kept for later intents and fragments. Screens created before this moment got null.
        mSocketId = socketId;
        // server-routed calls: the media server knows this device by its socket id
        LoginManager loginManager = LoginManager.getInstance(this);
        if (loginManager.isServerSessionPossible()) {
            // The media server is addressed with this device's socket id, so it can only connect
            // once that id is known.
            WebSocketHandler.getInstance().connect(loginManager.getHost(), socketId);
        }
    }

    @Override
    public void onUserAuthorized() {
    }

    @Override
    public void onUserUnauthorized() {
        Toast.makeText(this, R.string.msg_error_socket_unauthorized, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUserUpdateReceived(JSONArray users) {
    }

    @Override
    public void onUserUpdateFullReceived(JSONArray users) {
        // A full snapshot: every known user starts as offline and the listed users override that.
        // For example, with mUsers u1 and u2 and a snapshot holding only u2 with
        // App.STATUS_TALKING, u1 becomes 0 and u2 becomes 1.
        mPresence.clear();
        for (User user : mUsers) {
            mPresence.put(user.getId(), STATUS_OFFLINE);
        }
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            // Ids not in mUsers are stored too and take effect if a later fetch brings those
            // users.
            mPresence.put(user.optString("userId"), toStatus(user.optString("status")));
        }
        broadcastUserListChange();
    }

    @Override
    public void onUserUpdateIncrementalReceived(JSONObject update) {
        String event = update.optString("evt");
        // "leave" means offline and "join" means free, whatever the status field says. Any other
        // event uses the status field through toStatus.
        int status = "leave".equals(event) ? STATUS_OFFLINE
                : "join".equals(event) ? STATUS_FREE : toStatus(update.optString("status"));
        mPresence.put(update.optString("userId"), status);
        broadcastUserListChange();
    }

    private static int toStatus(String status) {
        // Any value other than App.STATUS_TALKING, including an empty string from optString,
        // counts as free.
        return App.STATUS_TALKING.equals(status) ? STATUS_TALKING : STATUS_FREE;
    }

    @Override
    public void onUserLoggedInMultiReceived(JSONObject message) {
    }

    @Override
    public void onInvitationReceived(JSONObject invitation) {
        // The org.json object is turned into text and parsed again by Gson into the model.
        addInvitation(new Gson().fromJson(invitation.toString(), PlannedSession.class));
    }

    private void addInvitation(PlannedSession session) {
        // A session already held is neither added nor counted twice, but the broadcast and the
        // notification bump still happen.
        if (!mApp.containsPlannedSession(session)) {
            mApp.addPlannedSession(session);
            mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(App.ACTION_PLANNED_SESSION_LIST_CHANGE));
        notificationsChanged();
    }

    @Override
    public void onSystemMessageReceived(JsonObject message) {
        // Dispatches on the topic. Topics not listed below are ignored.
        String topic = message.get("topic").getAsString();
        if (App.TOPIC_INVITATIONS_NEW.equals(topic) || App.TOPIC_PLANNED_SESSION_INVITATIONS_NEW.equals(topic)) {
            addInvitation(new Gson().fromJson(message.get("payload"), PlannedSession.class));
        } else if (App.TOPIC_INVITATIONS_DISMISS.equals(topic) || App.TOPIC_PLANNED_SESSION_INVITATIONS_DISMISS.equals(topic)) {
            JsonObject payload = message.getAsJsonObject("payload");
            // Dismiss payloads carry the id either as invitationId or as id. The first is
            // preferred when both exist.
            String id = payload.has("invitationId") ? payload.get("invitationId").getAsString() : payload.get("id").getAsString();
            // Loops over a copy so that removePlannedSession can change the stored list during the
            // loop.
            for (PlannedSession session : new ArrayList<>(mApp.getPlannedSessions())) {
                if (session.getId().equals(id)) {
                    mApp.removePlannedSession(session);
                    // One badge step less for each removed session.
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() - 1);
                }
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(App.ACTION_PLANNED_SESSION_LIST_CHANGE));
            notificationsChanged();
        } else if (App.TOPIC_NEW_CHAT_MESSAGE.equals(topic)) {
            ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getSimpleName());
            // Only screens currently resumed reload their data.
            if (chatFragment != null && chatFragment.isResumed()) {
                chatFragment.fetchChat();
            }
            ChatListFragment chatListFragment = (ChatListFragment) getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getSimpleName());
            if (chatListFragment != null && chatListFragment.isResumed()) {
                chatListFragment.fetchChatList();
            }
            notificationsChanged();
        } else if (App.TOPIC_CALL_OFFER.equals(topic)) {
            showIncomingCall(message);
        } else if (App.TOPIC_CALL_NOTIFICATION_REMOVE.equals(topic)) {
            // accepted or rejected on another device of the user
            closeIncomingCall();
        } else if (App.TOPIC_CALL_WITHDRAWN.equals(topic) || App.TOPIC_CALL_REJECTED.equals(topic)) {
            // closeIncomingCall runs only for a withdrawn call. The notice appears only if a ring
            // dialog was actually open. A rejection shows nothing here.
            if (App.TOPIC_CALL_WITHDRAWN.equals(topic) && closeIncomingCall()) {
                new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                        .setTitle(R.string.title_attention)
                        .setMessage(R.string.lbl_withdrawn_call)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            // a missed call is a new notification
            notificationsChanged();
        }
    }

    /**
     * The ring dialog of a call.offer from a known user: accept opens the call screen, reject
     * sends call.rejected; either tells the user's other devices to stop ringing.
     */
    private void showIncomingCall(JsonObject message) {
        final User caller = findUserWithId(mUsers, message.get("from").getAsString());
        // Offers from users not in mUsers, for example before the list has loaded, are ignored
        // without a dialog.
        if (caller == null) {
            return;
        }
        JsonObject payload = message.getAsJsonObject("payload");
        final String remoteSocketId = payload.get("socketId").getAsString();
        // A missing sessionType means peer-to-peer, and a missing supportRole means expert.
        final String sessionType = payload.has("sessionType") ? payload.get("sessionType").getAsString() : "p2p";
        final String supportRole = payload.has("supportRole") ? payload.get("supportRole").getAsString() : App.ROLE_EXPERT;
        final String deviceType = payload.get("deviceType").getAsString();
        // Both a missing and a JSON-null sessionId become an empty string, which is then sent with
        // the reject and remove messages.
        final String tempSessionId = payload.has("sessionId") && !payload.get("sessionId").isJsonNull()
                ? payload.get("sessionId").getAsString() : "";
        final String ownUserId = LoginManager.getInstance(this).getUserID();
        // A newer offer replaces a ring dialog that is still open.
        closeIncomingCall();
        mIncomingCallDialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom)
                .setTitle(R.string.title_incoming_call)
                .setMessage(getString(R.string.format_incoming_call, caller.getDisplayName(), deviceType, supportRole))
                .setCancelable(false)
                .setNegativeButton(R.string.lbl_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared so that a later close or withdrawal does not treat the dialog as
                        // still open.
                        mIncomingCallDialog = null;
                        // Server routing only when the offer says "server". A supportRole of
                        // expert keeps expert, and any other value becomes field client.
                        Intent intent = callIntent("server".equals(sessionType), App.ACTION_TYPE_CALL_INCOMING, caller,
                                App.ROLE_EXPERT.equals(supportRole) ? App.ROLE_EXPERT : App.ROLE_FIELD_CLIENT);
                        intent.putExtra(App.REMOTE_SOCKET_ID_PARAM, remoteSocketId);
                        intent.putExtra(App.DEVICE_TYPE_PARAM, deviceType);
                        fetchIceServers(intent);
                        // Sent right after the ICE fetch starts, whatever that fetch later
                        // returns.
                        SocketCommunication.getInstance().sendRemoveNotificationMessage(ownUserId, tempSessionId);
                    }
                })
                .setPositiveButton(R.string.lbl_reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIncomingCallDialog = null;
                        SystemMessage rejected = new SystemMessage();
                        rejected.setTopic(App.TOPIC_CALL_REJECTED);
                        rejected.setTo(caller.getId());
                        rejected.setTempSessionId(tempSessionId);
                        SocketCommunication.getInstance().sendSystemMessage(rejected);
                        SocketCommunication.getInstance().sendRemoveNotificationMessage(ownUserId, tempSessionId);
                    }
                })
                .show();
    }

    /** @return whether a ring dialog was open */
    private boolean closeIncomingCall() {
        // Returns false when no ring dialog is open, and that is what suppresses the withdrawal
        // notice above.
        if (mIncomingCallDialog == null) {
            return false;
        }
        mIncomingCallDialog.dismiss();
        mIncomingCallDialog = null;
        return true;
    }

    /**
     * The intent of a call screen: server-routed when asked for and the media server knows this
     * device, else peer-to-peer.
     */
    private Intent callIntent(boolean serverRouted, String actionType, User remoteUser, String supportRole) {
        // Routing needs both the request and a live media server connection. With serverRouted
        // true but the connection down, P2PCallActivity opens.
        Intent intent = new Intent(this, serverRouted && isMediaServerRegistered() ? ServerCallActivity.class : P2PCallActivity.class);
        intent.putExtra(App.ACTION_TYPE_KEY, actionType);
        intent.putExtra(App.SOCKET_ID_PARAM, mSocketId);
        // The media server socket id extra gets the same own socket id as SOCKET_ID_PARAM.
        intent.putExtra(App.MEDIA_SERVER_SOCKET_ID_PARAM, mSocketId);
        intent.putExtra(App.REMOTE_USER_ID_PARAM, remoteUser.getId());
        intent.putExtra(App.REMOTE_DISPLAY_NAME_PARAM, remoteUser.getDisplayName());
        intent.putExtra(App.SUPPORT_ROLE, supportRole);
        // The call screen receives the whole user list as JSON.
        intent.putExtra(App.USER_LIST_PARAM, new Gson().toJson(mUsers));
        return intent;
    }

    /** one more notification on the badge, and the list reloads */
    private void notificationsChanged() {
        // Each call counts exactly one, including a dismissed invitation or a missed call.
        mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount() + 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(App.ACTION_NOTIFICATION_LIST_CHANGE));
    }

    /**
     * Signalling, feedback, session and disconnect events are left empty in this activity.
     */
    @Override
    public void onSignallingMessageReceived(String from, String type, JSONObject payload) {
    }

    @Override
    public void onFeedbackReceived(Bitmap bitmap) {
    }

    @Override
    public void onSessionDestroy(String sessionId) {
    }

    @Override
    public void onDisconnectEvent() {
    }
}
