/*
 * Lets the signed-in user schedule a planned session with one participant, and answers live socket
 * events while the screen is open. Start-up reads a socket id, a media-server flag, a user and two
 * JSON user lists from the intent. It then fills a list whose tapped row picks the support role, a
 * date-time picker and the From and To labels. The send menu item posts the invitation through
 * SendPlannedSessionService and, on success, stores the session in App and broadcasts a change
 * event. A socket listener, set in onCreate and onResume, keeps App's sessions and badges in step
 * and shows incoming-call dialogs.
 */
package net.selrezo.evocall;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SystemMessage;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.SendPlannedSessionService;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.support.WebSocketHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewInvitationActivity extends BaseActivity {

    private final static String TAG = NewInvitationActivity.class.getSimpleName();

    @BindView(R.id.et_message)
    EditText etMessage;

    @BindView(R.id.tv_from)
    TextView tvFrom;

    @BindView(R.id.tv_to)
    TextView tvTo;

    @BindView(R.id.listview)
    ListView listView;

    @BindView(R.id.datetimepicker)
    SingleDateAndTimePicker dateAndTimePicker;

    private UserAdapter mAdapter;

    private List<User> mUsers;
    /**
     * Position of the tapped row in the participant list. Position 0, the first row, sends the
     * role fieldclient and any other position sends expert; the adapter shows the stream label and
     * icon only on this row.
     */
    private int mFieldExpert = 0;
    /**
     * Participants parsed from the intent. sendInvitation needs at least two entries and invites
     * the one at index 1.
     */
    private ArrayList<User> mCollocutors;

    /**
     * Socket connection variables
     */
    private SocketCommunication mSocketCommunication;
    /**
     * Used only in acceptCall, where a server call also needs this socket to report itself
     * connected.
     */
    private WebSocketHandler mSocket = WebSocketHandler.getInstance();
    /**
     * Read from the intent. It is sent with the invitation and, together with a server session
     * type and a connected socket, selects the server call screen.
     */
    private boolean mMediaServerRegistered = false;
    /**
     * Own socket id taken from the intent, passed to the call screen as both socketId and
     * mediaServerSocketId.
     */
    private String mSocketId;
    private User mUser;
    /**
     * The incoming-call dialog while it is shown, null otherwise. Withdrawal and removal messages
     * use this to tell whether there is anything to close.
     */
    private AlertDialog mIncomingCallDialog;
    private Toolbar mToolbar;

    private App mApp;

    /**
     * Intent extra keys. The two lists and the user are JSON strings parsed with Gson, the
     * media-server flag is a boolean and the socket id is a string.
     */
    public static final String PARAM_USER_LIST = "user_list_param";
    public static final String PARAM_COLLOCUTORS = "collocutors_param";
    public static final String PARAM_MEDIA_SERVER_REGISTERED = "media_server_registered_param";
    public static final String PARAM_SOCKET_ID = "socket_id_param";
    public static final String PARAM_USER = "user_param";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_invitation);
        ButterKnife.bind(this);

        mApp = (App) getApplication();

        // Order matters here. initParams fills mCollocutors before initParticipantList adds to it,
        // and initListView runs before initLayout, which reads the resulting list to build the To
        // label.
        initParams();
        initSocketCommunication();
        initParticipantList();
        setToolBar();
        initListView();
        initLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets this activity's listener again each time the screen comes back to the front, since
        // the listener is handed over through a static setter on SocketCommunication.
        initSocketCommunication();
    }

    @Override
    public void setColors() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_invitation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. Send starts the asynchronous invitation and leaves the screen
        // open until the user confirms the result dialog.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_send) {
            sendInvitation();
        }

        return super.onOptionsItemSelected(item);
    }

    private void setToolBar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setTitle(R.string.title_new_invitation);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tints the up arrow in the primary colour, applied with SRC_ATOP over the icon's own
        // pixels.
        mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
    }

    private void sendInvitation() {
        // A single entry means only the local user is listed, so there is nobody to invite and a
        // notice is shown instead.
        if (mCollocutors.size() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.title_missing_collocutors);
            builder.setMessage(R.string.lbl_missing_collocutors);

            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        } else {
            // Example: with rows [local user, other user], tapping the second row sets
            // mFieldExpert to 1 and the role sent is expert. Keeping the default 0 sends
            // fieldclient.
            final String supportRole = mFieldExpert == 0 ? "fieldclient" : "expert";
            Date date = dateAndTimePicker.getDate();

            SendPlannedSessionService service = new SendPlannedSessionService(this);
            // Only the participant at index 1 is invited. The message text, role, media-server
            // flag and the picker's date go with the request, and the outcome arrives in the
            // callback.
            service.sendInvitation(mCollocutors.get(1).getId(), etMessage.getText().toString(), supportRole,
                    mMediaServerRegistered, date, new SendPlannedSessionService.SendPlannedSessionCallback() {
                        @Override
                        public void onPlannedSessionSendSuccess(PlannedSession plannedSession) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewInvitationActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.title_success);
                            builder.setMessage(R.string.lbl_success_invitation);
                            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes the participant selection screen as well as this one,
                                    // so the user returns past both.
                                    SelectParticipantsActivity.finishActivity();
                                    NewInvitationActivity.this.finish();
                                }
                            });
                            builder.show();

                            // Counts the new session on the planned-session badge before storing
                            // it. A role missing from the returned session is filled with the role
                            // that was sent.
                            mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                            if (plannedSession.getSessionRole() == null) {
                                plannedSession.setSessionRole(supportRole);
                            }
                            mApp.addPlannedSession(plannedSession);

                            // Local broadcast, so other screens in this process can refresh their
                            // planned-session views.
                            Intent intent = new Intent("net.selrezo.evocall.PLANNED_SESSION_CHANGE_EVENT");
                            LocalBroadcastManager.getInstance(NewInvitationActivity.this).sendBroadcast(intent);
                        }

                        @Override
                        public void onPlannedSessionError(String error) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewInvitationActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.title_error);
                            builder.setMessage(error);
                            builder.setNegativeButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
        }
    }

    private void initListView() {
        Gson gson = new Gson();
        // The full user list is used to look up callers on call.offer and is passed on to the call
        // screen.
        mUsers = gson.fromJson(getIntent().getStringExtra(PARAM_USER_LIST),  new TypeToken<List<User>>() { }.getType());
        // Runs after initParticipantList and reassigns mCollocutors from the same extra. The
        // adapter and initLayout therefore use this freshly parsed list.
        mCollocutors = gson.fromJson(getIntent().getStringExtra(PARAM_COLLOCUTORS),  new TypeToken<List<User>>() { }.getType());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the tapped position and redraws, so the stream marker moves to that row.
                mFieldExpert = i;
                mAdapter.notifyDataSetChanged();
            }
        });

        mAdapter = new UserAdapter();
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void initLayout() {
        Date date = new Date();
        date.setTime(System.currentTimeMillis());

        // The picker starts at the current time and moves in one-minute steps.
        dateAndTimePicker.setDefaultDate(date);
        dateAndTimePicker.setStepMinutes(1);

        tvFrom.setText(getString(R.string.lbl_from, LoginManager.getInstance(this).getDisplayName()));

        StringBuilder sb = new StringBuilder();
        for (User user: mCollocutors) {
            // Skips entries without an id and the signed-in user. For example, [local user, A, B]
            // with ids gives the text "A, B", joined with a comma and a space.
            if (user.getId() != null && !user.getId().equals(LoginManager.getInstance(this).getUserID())) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(user.getDisplayName());
            }
        }

        String sName = getString(R.string.lbl_to, sb.toString());
        Spannable spannable = new SpannableString(sName);
        // Colours the formatted string from character index 4 to its end, so the first four
        // characters keep the default text colour.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                4, sName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTo.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    private void initParticipantList() {
        // Gson yields null when the extra is missing, so an empty list is started instead.
        if (mCollocutors == null) {
            mCollocutors = new ArrayList<>();
        }

        // Entry for the signed-in user holding only the display name. Whether it counts as already
        // present depends on User.equals.
        User u = new User();
        u.setDisplayName(LoginManager.getInstance(this).getDisplayName());

        if (!mCollocutors.contains(u)) {
            mCollocutors.add(u);
        }

        // mUser comes from PARAM_USER and is appended without a duplicate check.
        if (mUser != null) {
            mCollocutors.add(mUser);
        }
    }

    private void addUser(User user) {
        // Caps the list at two entries, the local user and one invitee, and shows an error instead
        // of adding a third.
        if (mCollocutors.size() == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.title_error);
            builder.setMessage(R.string.lbl_max_participants);

            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        } else {
            mCollocutors.add(user);
        }
    }

    /**
     * Renders mCollocutors directly, so any change to that list or to mFieldExpert needs
     * notifyDataSetChanged before it shows.
     */
    private class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCollocutors.size();
        }

        @Override
        public Object getItem(int i) {
            return mCollocutors.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, since rows carry no stable id of their own.
            return i;
        }

        @Override
        public View getView(final int i, View v, ViewGroup viewGroup) {
            // Inflates and binds a row only when none is recycled. Recycled rows reuse the
            // ViewHolder stored in their tag.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.item_new_invitation, viewGroup, false);
                v.setTag(new ViewHolder(v));
            }

            final ViewHolder holder = (ViewHolder) v.getTag();
            holder.tvName.setText(mCollocutors.get(i).getDisplayName());

            // Both visibilities are set on every call, because a recycled row may still show the
            // marker from its previous position.
            if (mFieldExpert == i) {
                holder.tvStream.setVisibility(View.VISIBLE);
                holder.ivStream.setVisibility(View.VISIBLE);
            } else {
                holder.tvStream.setVisibility(View.GONE);
                holder.ivStream.setVisibility(View.GONE);
            }

            loadUserImage(holder.ivUser, mCollocutors.get(i));

            return v;
        }

        private void loadUserImage(ImageView view, User user) {
            // Entries without a profile image path show the default icon.
            if (user.getProfileImageURL() != null) {
                // Joins the server host and the relative image path with a slash.
                String url = LoginManager.getInstance(NewInvitationActivity.this).
                        getHost() + "/" + user.getProfileImageURL();

                Picasso.get().load(url).into(view, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        // Load failures are only logged.
                        Log.e(TAG, "onError:", e);
                    }
                });
            } else {
                // A recycled row must not keep, or still receive, another user's picture.
                Picasso.get().cancelRequest(view);
                view.setImageResource(R.drawable.ic_account);
            }
        }
    }

    public class ViewHolder {
        @BindView(R.id.tv_name)
        TextView tvName;

        @BindView(R.id.tv_start_stream)
        TextView tvStream;

        @BindView(R.id.iv_phone)
        ImageView ivStream;

        @BindView(R.id.iv_user)
        ImageView ivUser;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * When initializing an SocketCommunication object, the SocketCommunicationListener is set,
     * where are the System Messages from the webSocket server handled.
     */
    private void initSocketCommunication() {
        SocketCommunication.setSocketCommunicationListener(mListener);
        mSocketCommunication = SocketCommunication.getInstance();
    }

    /**
     * SocketCommunicationListener is a listener, that always receives messages from the webSocket server.
     * Here are handled all event
     */
    SocketCommunication.SocketCommunicationListener mListener = new SocketCommunication.SocketCommunicationListener() {
        @Override
        public void onConnectCompleted() {
        }

        @Override
        public void onDisconnectEvent() {
        }

        @Override
        public void onSystemMessageReceived(JsonObject jsonObject) {
            // Each invitation event is accepted under two topic names, and each branch compares
            // the topic string in turn.
            JsonElement element = jsonObject.get("topic");

            if (element.getAsString().equals("invitations.new") ||
                    element.getAsString().equals("plannedSession.invitation.new")) {

                JsonObject payload = jsonObject.getAsJsonObject("payload");

                PlannedSession session = new Gson().fromJson(payload, PlannedSession.class);

                // Ignores sessions App already holds, so a repeated message raises neither the
                // planned-session badge nor the notification badge twice.
                if (!mApp.containsPlannedSession(session)) {
                    mApp.addPlannedSession(session);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                    mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount() + 1);
                }
            } else if (element.getAsString().equals("invitations.dismiss") ||
                    element.getAsString().equals("plannedSession.invitation.dismissed")) {
                JsonObject payload = jsonObject.getAsJsonObject("payload");

                String sId;
                // The session id comes from invitationId when present, otherwise from id.
                if (payload.has("invitationId")) {
                    sId = payload.getAsJsonPrimitive("invitationId").getAsString();
                } else {
                    sId = payload.getAsJsonPrimitive("id").getAsString();
                }

                PlannedSession plannedSession = null;
                // Linear search for the first stored session with that id. An unknown id leaves
                // both the sessions and the badge unchanged.
                for (PlannedSession session: mApp.getPlannedSessions()) {
                    if (session.getId().equals(sId)) {
                        plannedSession = session;
                        break;
                    }
                }

                if (plannedSession != null) {
                    mApp.removePlannedSession(plannedSession);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() - 1);
                }
            } else if (element.getAsString().equals("call.offer")) {
                final String remoteUserId = jsonObject.getAsJsonPrimitive("from").getAsString();
                JsonObject payload = jsonObject.getAsJsonObject("payload");
                final String remoteSocketId = payload.getAsJsonPrimitive("socketId").getAsString();
                JsonPrimitive primitive = payload.getAsJsonPrimitive("sessionType");
                // Missing optional fields fall back to defaults: session type p2p and support role
                // expert.
                final String sessionType = primitive != null ? primitive.getAsString() : "p2p";
                final String supportRole = payload.has("supportRole") ? payload.getAsJsonPrimitive("supportRole").getAsString() : "expert";
                final String deviceType = payload.getAsJsonPrimitive("deviceType").getAsString();

                final String tempSupportSessionId;
                // A missing or JSON-null sessionId becomes an empty string, which is later sent
                // with the removal and rejection messages.
                if (payload.has("sessionId")) {
                    JsonElement sessionId = payload.get("sessionId");
                    tempSupportSessionId = sessionId != null && !sessionId.isJsonNull() ? sessionId.getAsString() : "";
                } else {
                    tempSupportSessionId = "";
                }

                // Offers from callers not in the intent's user list are ignored, and no dialog
                // appears.
                final User remoteUser = findUserWithId(mUsers, remoteUserId);
                if (remoteUser != null) {
                    // Dialog work is posted to the UI thread with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewInvitationActivity.this, R.style.AlertDialogCustom);
                            String format = getString(R.string.format_incoming_call);
                            String message = String.format(format, remoteUser.getDisplayName(), deviceType, supportRole);

                            builder.setTitle(R.string.title_incoming_call);
                            builder.setMessage(message);
                            // Not cancelable, so the call can only be answered through a button or
                            // closed by a withdrawal or removal message.
                            builder.setCancelable(false);

                            // Accept sits on the negative button and reject on the positive one.
                            // Both clear the dialog field, then ask the server to remove the call
                            // notification for the signed-in user.
                            builder.setNegativeButton(R.string.lbl_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    // Passes the own socket id read from the intent.
                                    acceptCall(remoteUser, mSocketId, remoteSocketId, sessionType, supportRole.equals("expert"), deviceType);
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(NewInvitationActivity.this).getUserID(), tempSupportSessionId);
                                }
                            });

                            builder.setPositiveButton(R.string.lbl_reject, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    sendCallRejectedMessage(remoteUser.getId(), tempSupportSessionId);
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(NewInvitationActivity.this).getUserID(), tempSupportSessionId);
                                }
                            });

                            mIncomingCallDialog = builder.create();
                            mIncomingCallDialog.show();
                        }
                    });
                }
            } else if (element.getAsString().equals("call.withdrawn")) {
                // Checked again inside the runnable, because a button press on the UI thread may
                // clear the field before the runnable runs.
                if (mIncomingCallDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mIncomingCallDialog == null) {
                                return;
                            }
                            mIncomingCallDialog.cancel();
                            mIncomingCallDialog = null;

                            AlertDialog.Builder builder = new AlertDialog.Builder(NewInvitationActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.title_attention);
                            builder.setMessage(R.string.lbl_withdrawn_call);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                }
            } else if (element.getAsString().equals("call.notification.remove")) {
                // Closes the dialog without showing the withdrawal notice.
                if (mIncomingCallDialog != null) {
                    mIncomingCallDialog.dismiss();
                    mIncomingCallDialog = null;
                }
            }
        }

        @Override
        public void onSignallingMessageReceived(String from, String type, JSONObject payload) {

        }

        @Override
        public void onSessionDestroy(String sessionId) {
            Log.e(TAG, "onSessionDestroy");
        }

        @Override
        public void onSocketIdReceived(String socketId) {
        }

        @Override
        public void onFeedbackReceived(Bitmap bitmap) {
        }

        @Override
        public void onInvitationReceived(JSONObject jsonObject) {
            Log.e(TAG, "onInvitationReceived: " + jsonObject.toString());
        }

        @Override
        public void onUserAuthorized() {}

        @Override
        public void onUserUnauthorized() {}

        @Override
        public void onUserLoggedInMultiReceived(JSONObject jsonObject) {}

        @Override
        public void onUserUpdateReceived(JSONArray jsonUserArray) {}

        @Override
        public void onUserUpdateFullReceived(JSONArray jsonUserArray) {}

        @Override
        public void onUserUpdateIncrementalReceived(JSONObject jsonObject) {}
    };

    private void initParams() {
        Intent intent = getIntent();
        mMediaServerRegistered = intent.getBooleanExtra(PARAM_MEDIA_SERVER_REGISTERED, false);
        mSocketId = intent.getStringExtra(PARAM_SOCKET_ID);

        Gson gson = new Gson();

        mUser = gson.fromJson(intent.getStringExtra(PARAM_USER), User.class);

        mCollocutors = gson.fromJson(intent.getStringExtra(PARAM_COLLOCUTORS),  new TypeToken<List<User>>(){}.getType());
    }

    private void acceptCall(User remoteUser, String socketId, String remoteSocketId, String sessionType, boolean isExpert, String deviceType) {
        Intent intent;
        // A server call needs all three: a server session type, a registered media server and a
        // connected socket. Otherwise, for example a server session with an unregistered media
        // server, the peer-to-peer screen is used.
        if (sessionType.equals("server") && mMediaServerRegistered && mSocket.isConnected()) {
            intent = new Intent(this, ServerCallActivity.class);
        } else {
            intent = new Intent(this, P2PCallActivity.class);
        }

        intent.putExtra("actionType", "incomingCall");
        intent.putExtra("socketId", socketId);
        // Both socket extras carry the same own socket id.
        intent.putExtra("mediaServerSocketId", socketId);
        intent.putExtra("remoteUserId", remoteUser.getId());
        intent.putExtra("remoteDisplayName", remoteUser.getDisplayName());
        intent.putExtra("remoteSocketId", remoteSocketId);
        intent.putExtra("sessionType", sessionType);
        // Maps the flag back to a role string, so any role other than expert, for example
        // observer, reaches the call screen as fieldclient.
        intent.putExtra("supportRole", isExpert ? "expert" : "fieldclient");
        intent.putExtra("deviceType_param", deviceType);
        intent.putExtra(App.USER_LIST_PARAM, new Gson().toJson(mUsers));
        // The intent is not started here but handed to fetchIceServers.
        fetchIceServers(intent);
    }

    private void sendCallRejectedMessage(String fromUserId, String tempSessionId) {
        SystemMessage msgRejected = new SystemMessage();
        msgRejected.setTopic("call.rejected");
        msgRejected.setTo(fromUserId);
        msgRejected.setTempSessionId(tempSessionId);

        // Sending is skipped when no SocketCommunication instance has been obtained.
        if (mSocketCommunication != null) {
            mSocketCommunication.sendSystemMessage(msgRejected);
        }
    }
}
