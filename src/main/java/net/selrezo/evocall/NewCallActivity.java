/*
 * Lets the user choose who streams in a new call from a list of collocutors, then starts that
 * call, and answers socket events that arrive while the list is open. Users and collocutors arrive
 * as JSON intent extras. OnlineAdapter draws mCollocutors and marks the row whose index is held in
 * mFieldExpert. The call menu item builds an intent for a server or peer-to-peer call screen and
 * hands it to fetchIceServers. mListener updates statuses in mUsers and redraws the list, tracks
 * planned-session invitations and badge counts in App, and shows an accept/reject dialog for
 * incoming offers, which later messages can close.
 */
package net.selrezo.evocall;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SystemMessage;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.support.WebSocketHandler;
import net.selrezo.evocall.views.CustomTextViewActionBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCallActivity extends BaseActivity {
    private final static String TAG = NewCallActivity.class.getSimpleName();

    /**
     * Intent extra keys read by initParams and initListView; the user list extra holds a JSON
     * array of User objects.
     */
    public static final String PARAM_USER_LIST = "user_list_param";
    public static final String PARAM_SOCKET_ID = "socket_id_param";
    public static final String PARAM_MEDIA_SERVER_REGISTERED = "media_server_registered_param";

    private App mApp;
    private String mSocketId;
    /**
     * Row index of the collocutor marked as streaming. It starts at the first row and changes on
     * each row tap; startCall sends the expert role only when it equals 1.
     */
    private int mFieldExpert = 0;
    /**
     * mUsers is the full user list from the intent, whose statuses the socket events update;
     * mCollocutors backs the rows and is narrowed by refreshList.
     */
    private List<User> mUsers, mOnline, mCollocutors;
    private OnlineAdapter mAdapter;
    private Toolbar mToolbar;
    private SocketCommunication mSocketCommunication;
    /**
     * Together with a connected socket, decides whether calls go through ServerCallActivity or
     * P2PCallActivity.
     */
    private boolean mMediaServerRegistered = false;
    private WebSocketHandler mSocket = WebSocketHandler.getInstance();
    /**
     * Non-null only while an incoming-call dialog is on screen; both dialog buttons and the
     * withdrawn and removal topics clear it.
     */
    private AlertDialog mIncomingCallDialog;
    private Intent mIntent;
    /**
     * Stream-icon tint, set in setColors and read by each new ViewHolder.
     */
    private int mainColor;
    private static final int PERMISSIONS_REQUEST_CAMERA_MICROPHONE = 1;

    @BindView(R.id.listview)
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_call);
        // Binding fills listView first, and initListView needs it.
        ButterKnife.bind(this);

        mApp = (App) getApplication();
        // Must run before any call intent is built, because buildIntent and acceptCall read the
        // socket id and the media-server flag set here.
        initParams();
        initSocketCommunication();
        setToolBar();
        initParticipants();
        initListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets mListener again on each resume, not only at creation, so this activity's listener
        // is the registered one whenever it returns to the front.
        initSocketCommunication();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_call, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mCustomisationManager = CustomisationManager.getInstance(this);
        // Each item with an action view gets a click handler that forwards to
        // onOptionsItemSelected, because a custom action view takes the click itself instead of
        // the menu. Every such view is cast to CustomTextViewActionBar, given the main color and
        // shown with the item title.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem != null) {
                View view = menuItem.getActionView();
                if (view != null) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onOptionsItemSelected(menuItem);
                        }
                    });
                    CustomTextViewActionBar tv = (CustomTextViewActionBar) menuItem.getActionView();
                    tv.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));
                    tv.setText(menuItem.getTitle());
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_call) {
            startCall();
        }
        // super still runs after finish or startCall, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setColors() {
        mainColor = Color.parseColor(mCustomisationManager.getMainColor());
    }

    /**
     * Calls the collocutor in the second row; with a single row there is nobody to call, so a
     * notice is shown instead. Example: rows [A, B] with B tapped give mFieldExpert 1, so B is
     * called and the intent carries supportRole expert; with A tapped it carries fieldclient.
     */
    private void startCall() {
        if (mCollocutors.size() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.title_missing_collocutors);
            builder.setMessage(R.string.lbl_missing_participants);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
            return;
        }

        Intent intent = buildIntent(mFieldExpert == 1, mCollocutors.get(1));
        fetchIceServers(intent);
        SelectParticipantsActivity.finishActivity();
    }

    private void initParams() {
        // A missing media-server extra counts as false, so calls fall back to peer-to-peer.
        mMediaServerRegistered = getIntent().getBooleanExtra(PARAM_MEDIA_SERVER_REGISTERED, false);
        mSocketId = getIntent().getStringExtra(PARAM_SOCKET_ID);
    }

    private void setToolBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.title_new_call);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up icon is set by setDisplayHomeAsUpEnabled, so the tint has to come after that
        // call.
        mToolbar.getNavigationIcon().setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setTitleTextColor(Color.parseColor(mCustomisationManager.getMainColor()));
    }

    /**
     * Chooses ServerCallActivity only when the media server is registered and the socket is
     * connected, otherwise P2PCallActivity. The same socket id goes out as both socketId and
     * mediaServerSocketId, and the whole user list is sent as JSON.
     */
    private Intent buildIntent(boolean isFieldExpert, User collocutor) {
        Intent intent;
        if (mMediaServerRegistered && mSocket.isConnected()) {
            intent = new Intent(this, ServerCallActivity.class);
        } else {
            intent = new Intent(this, P2PCallActivity.class);
        }
        intent.putExtra("actionType", "startCall");
        intent.putExtra("socketId", mSocketId);
        intent.putExtra("remoteUserId", collocutor.getId());
        intent.putExtra("remoteDisplayName", collocutor.getDisplayName());
        intent.putExtra("supportRole", (isFieldExpert ? "expert" : "fieldclient"));
        intent.putExtra("mediaServerSocketId", mSocketId);
        intent.putExtra(App.USER_LIST_PARAM, new Gson().toJson(mUsers));
        return intent;
    }

    private void initSocketCommunication() {
        SocketCommunication.setSocketCommunicationListener(mListener);
        mSocketCommunication = SocketCommunication.getInstance();
    }

    /**
     * Deserializes users and collocutors from the extras with Gson, then installs a row-tap
     * handler. mUsers must be set before refreshList, which iterates it.
     */
    private void initListView() {
        Gson gson = new Gson();
        mUsers = gson.fromJson(getIntent().getStringExtra(PARAM_USER_LIST), new TypeToken<List<User>>() {
        }.getType());
        mCollocutors = gson.fromJson(getIntent().getStringExtra("collocutors_param"), new TypeToken<List<User>>() {
        }.getType());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position becomes the streaming row. Only getView reads it, so a
                // redraw is enough to move the marker.
                mFieldExpert = position;
                mAdapter.notifyDataSetChanged();
            }
        });

        refreshList();
    }

    /**
     * Adds an entry for the local user, named from LoginManager, unless an equal User is already
     * present; the contains check relies on User.equals.
     */
    private void initParticipants() {
        if (mCollocutors == null) {
            mCollocutors = new ArrayList<>();
        }
        User me = new User();
        me.setDisplayName(LoginManager.getInstance(this).getDisplayName());
        if (!mCollocutors.contains(me))
            mCollocutors.add(me);
    }

    /**
     * Status codes set by mListener are 2 free, 1 talking and 0 left. This step only removes rows,
     * so a user who becomes free again is not added back, and a new adapter is installed on each
     * call.
     */
    private void refreshList() {
        // drop collocutors whose status is not "free" (2)
        for (User user : mUsers) {
            // Removal matches mUsers entries against mCollocutors through User equality, so a
            // collocutor with no entry in mUsers stays in the list.
            if (user.getStatus() != 2) {
                mCollocutors.remove(user);
            }
        }

        mAdapter = new OnlineAdapter();
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the intent for answering an offer. The server screen is used only when the offer's
     * sessionType is server and the same media-server conditions as in buildIntent hold, so a p2p
     * offer always goes peer-to-peer. Unlike buildIntent, it also passes the caller's socket id
     * and the session type.
     */
    private void acceptCall(User remoteUser, String socketId, String remoteSocketId, String sessionType, boolean isExpert) {
        Intent intent;
        if (sessionType.equals("server") && mMediaServerRegistered && mSocket.isConnected()) {
            intent = new Intent(NewCallActivity.this, ServerCallActivity.class);
        } else {
            intent = new Intent(NewCallActivity.this, P2PCallActivity.class);
        }
        intent.putExtra("actionType", "incomingCall");
        intent.putExtra("socketId", socketId);
        intent.putExtra("mediaServerSocketId", socketId);
        intent.putExtra("remoteUserId", remoteUser.getId());
        intent.putExtra("remoteDisplayName", remoteUser.getDisplayName());
        intent.putExtra("remoteSocketId", remoteSocketId);
        intent.putExtra("sessionType", sessionType);
        intent.putExtra("supportRole", (isExpert ? "expert" : "fieldclient"));
        intent.putExtra(App.USER_LIST_PARAM, new Gson().toJson(mUsers));

        fetchIceServers(intent);
    }

    /**
     * Tells the caller the offer was declined, keyed by the temporary session id from the offer.
     * Nothing is sent if the socket helper was never obtained.
     */
    private void sendCallRejectedMessage(String toUserId, String tempSessionId) {
        SystemMessage m = new SystemMessage();
        m.setTopic("call.rejected");
        m.setTo(toUserId);
        m.setTempSessionId(tempSessionId);
        if (mSocketCommunication != null) {
            mSocketCommunication.sendSystemMessage(m);
        }
    }

    @Override
    public void launchIntent(Intent intent) {
        // Finishing before starting the call screen removes this screen, so it does not stay
        // beneath the call.
        finish();
        startActivity(intent);
    }

    /**
     * Adapter over mCollocutors. Item ids are row positions, and each row reads the shared
     * mFieldExpert to decide whether it shows the stream marker.
     */
    private class OnlineAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCollocutors.size();
        }

        @Override
        public Object getItem(int position) {
            return mCollocutors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row view gets a ViewHolder stored as its tag and recycled rows reuse it, so
            // the view lookups and the icon tint happen once per row view.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_new_invitation, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.tvName.setText(mCollocutors.get(position).getDisplayName());
            // Icon and label visibility are set in both branches so that a recycled row drops an
            // earlier marker.
            if (mFieldExpert == position) {
                holder.tvStream.setVisibility(View.VISIBLE);
                holder.ivStream.setVisibility(View.VISIBLE);
            } else {
                holder.tvStream.setVisibility(View.GONE);
                holder.ivStream.setVisibility(View.GONE);
            }

            loadUserImage(holder.ivUser, mCollocutors.get(position));

            return convertView;
        }

        private void loadUserImage(final ImageView ivUser, User user) {
            String filePath = user.getProfileImageURL();
            if (filePath != null) {
                // The profile image path is relative and is joined to the login host with "/". A
                // null path shows the default icon.
                String url = LoginManager.getInstance(NewCallActivity.this).getHost() + "/" + filePath;
                Picasso.get()
                        .load(url)
                        .into(ivUser, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                                // A failed image load is only logged.
                                Log.e(TAG, "onError:", e);
                            }
                        });
            } else {
                // A recycled row must not keep, or still receive, another user's picture.
                Picasso.get().cancelRequest(ivUser);
                ivUser.setImageResource(R.drawable.ic_account);
            }
        }
    }

    /**
     * Row views of one item_new_invitation row, found by ButterKnife. The stream icon is tinted
     * with mainColor as it stands when the row view is created.
     */
    public class ViewHolder {
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.iv_phone)
        ImageView ivStream;
        @BindView(R.id.iv_user)
        ImageView ivUser;
        @BindView(R.id.tv_start_stream)
        TextView tvStream;

        public ViewHolder(View itemView) {
            ButterKnife.bind(this, itemView);
            ivStream.getDrawable().setTint(mainColor);
        }
    }

    /**
     * Socket callbacks for this screen, with unused events left empty. The status and call
     * handlers post their UI work with runOnUiThread.
     */
    SocketCommunication.SocketCommunicationListener mListener = new SocketCommunication.SocketCommunicationListener() {
        @Override
        public void onSocketIdReceived(String socketId) {
        }

        @Override
        public void onUserLoggedInMultiReceived(JSONObject results) {
        }

        @Override
        public void onUserUpdateReceived(JSONArray data) {
        }

        // Applies a full status snapshot: free maps to 2 and talking to 1, other statuses leave
        // the user unchanged, and unknown user ids are skipped. A malformed entry is dropped
        // silently.
        @Override
        public void onUserUpdateFullReceived(JSONArray users) {
            for (int i = 0; i < users.length(); i++) {
                try {
                    JSONObject user = users.getJSONObject(i);
                    String status = user.getString("status");
                    String userId = user.getString("userId");
                    User u = findUserWithId(mUsers, userId);
                    if (u == null) {
                        // if the user is not yet in the list for any reason, ignore it
                        continue;
                    }
                    if (status.equals("free")) {
                        u.setStatus(2);
                    } else if (status.equals("talking")) {
                        u.setStatus(1);
                    }
                } catch (JSONException e) {
                }

                // The redraw is posted once per entry rather than once per array, and an entry
                // skipped as unknown posts none.
                NewCallActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshList();
                    }
                });
            }
        }

        @Override
        public void onUserUpdateIncrementalReceived(JSONObject result) {
            // Handles a change for one user: join sets 2, leave sets 0, and update maps its status
            // as in the full update. An unknown user returns before any redraw, while a parse
            // error still leads to one.
            try {
                // in this case, a specific user is passed (not as with user.update.full which gives you a list of users)
                String userId = result.getString("userId");
                String evt = result.getString("evt");
                User u = findUserWithId(mUsers, userId);
                if (u == null) {
                    // if the user is not yet in the list for any reason, ignore it
                    return;
                }
                if (evt.equals("join")) {
                    u.setStatus(2);
                } else if (evt.equals("leave")) {
                    u.setStatus(0);
                } else if (evt.equals("update")) {
                    String status = result.getString("status");
                    if (status.equals("free")) {
                        u.setStatus(2);
                    } else if (status.equals("talking")) {
                        u.setStatus(1);
                    }
                }
            } catch (JSONException e) {
            }

            NewCallActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    refreshList();
                }
            });
        }

        @Override
        public void onSignallingMessageReceived(String from, String topic, JSONObject data) {
        }

        @Override
        public void onInvitationReceived(JSONObject results) {
            Log.e(TAG, "onInvitationReceived: " + results.toString());
        }

        @Override
        public void onFeedbackReceived(Bitmap bitmap) {
        }

        @Override
        public void onDisconnectEvent() {
        }

        @Override
        public void onUserAuthorized() {
        }

        @Override
        public void onUserUnauthorized() {
        }

        @Override
        public void onConnectCompleted() {
        }

        @Override
        public void onSessionDestroy(String sessionId) {
            Log.e(TAG, "onSessionDestroy");
        }

        @Override
        public void onSystemMessageReceived(JsonObject message) {
            // Dispatches on the topic string; each invitation event is recognised under two topic
            // names.
            JsonElement jsonTopic = message.get("topic");

            if (jsonTopic.getAsString().equals("invitations.new") || jsonTopic.getAsString().equals("plannedSession.invitation.new")) {
                JsonObject payload = message.getAsJsonObject("payload");
                PlannedSession plannedSession = new Gson().fromJson(payload, PlannedSession.class);
                // A planned session App already holds is not added again, so a repeated message
                // does not raise the badges twice. A new session raises both the notification
                // count and the planned-session count by one.
                if (!mApp.containsPlannedSession(plannedSession)) {
                    mApp.addPlannedSession(plannedSession);
                    mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount() + 1);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                }

            } else if (jsonTopic.getAsString().equals("invitations.dismiss") || jsonTopic.getAsString().equals("plannedSession.invitation.dismissed")) {
                String id = null;
                JsonObject payload = message.getAsJsonObject("payload");
                // The id comes from invitationId when present, otherwise from id.
                if (payload.has("invitationId")) {
                    id = payload.getAsJsonPrimitive("invitationId").getAsString();
                } else {
                    id = payload.getAsJsonPrimitive("id").getAsString();
                }

                PlannedSession plannedSession = null;
                for (PlannedSession planned : mApp.getPlannedSessions()) {
                    if (planned.getId().equals(id)) {
                        plannedSession = planned;
                        break;
                    }
                }

                // Only the planned-session badge is lowered here; the notification count raised on
                // arrival is left as it is. An unknown id changes nothing.
                if (plannedSession != null) {
                    mApp.removePlannedSession(plannedSession);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() - 1);
                }


            } else if (jsonTopic.getAsString().equals("call.offer")) {
                String from = message.getAsJsonPrimitive("from").getAsString();
                JsonObject payload = message.getAsJsonObject("payload");
                final String remoteSocketId = payload.getAsJsonPrimitive("socketId").getAsString();
                JsonPrimitive sessionTypePrimitive = payload.getAsJsonPrimitive("sessionType");
                // An offer without sessionType is treated as p2p, while supportRole and deviceType
                // must be present.
                final String sessionType = (sessionTypePrimitive != null ? sessionTypePrimitive.getAsString() : "p2p");
                final String supportRole = payload.getAsJsonPrimitive("supportRole").getAsString();
                final String deviceType = payload.getAsJsonPrimitive("deviceType").getAsString();
                String tempSupportSessionId = "";
                // sessionId may be absent or JSON null, and both cases leave the temporary id
                // empty.
                if (payload.has("sessionId")) {
                    JsonElement idJson = payload.get("sessionId");
                    if (idJson != null && !idJson.isJsonNull()) {
                        tempSupportSessionId = idJson.getAsString();
                    }
                }

                // The dialog handlers capture this value, so it needs a final copy.
                final String finalTempSupportSessionId = tempSupportSessionId;

                // Offers from users not in mUsers are ignored, with no reply.
                final User remoteUser = findUserWithId(mUsers, from);
                if (remoteUser != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewCallActivity.this, R.style.AlertDialogCustom);
                            String msg = String.format(getString(R.string.format_incoming_call), remoteUser.getDisplayName(), deviceType, supportRole);
                            builder.setTitle(R.string.title_incoming_call);
                            builder.setMessage(msg);
                            // Back presses and outside taps cannot dismiss the dialog, so the user
                            // must choose. Accept sits on the negative button and Reject on the
                            // positive one.
                            builder.setCancelable(false);
                            builder.setNegativeButton(R.string.lbl_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    // accept call
                                    acceptCall(remoteUser, mSocketId, remoteSocketId, sessionType, supportRole.equals("expert"));
                                    // Both choices ask the server to remove the call notification,
                                    // using this user's id and the temporary session id.
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(NewCallActivity.this).getUserID(), finalTempSupportSessionId);
                                }
                            });
                            builder.setPositiveButton(R.string.lbl_reject, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    sendCallRejectedMessage(remoteUser.getId(), finalTempSupportSessionId);
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(NewCallActivity.this).getUserID(), finalTempSupportSessionId);
                                }
                            });
                            mIncomingCallDialog = builder.create();
                            mIncomingCallDialog.show();
                        }
                    });
                }
            } else if (jsonTopic.getAsString().equals("call.withdrawn")) {
                // A withdrawal with no offer dialog open is ignored; otherwise the offer dialog is
                // replaced by a notice.
                if (mIncomingCallDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A message handled in the meantime may have closed it already.
                            if (mIncomingCallDialog == null) {
                                return;
                            }
                            mIncomingCallDialog.cancel();
                            mIncomingCallDialog = null;
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewCallActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.title_attention);
                            builder.setMessage(R.string.lbl_withdrawn_call);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                }
            } else if (jsonTopic.getAsString().equals("call.notification.remove")) {
                // The offer dialog closes here without any notice, unlike the withdrawn case.
                if (mIncomingCallDialog != null) {
                    // As in the withdrawn case, the dialog reference is cleared; this runs on the
                    // callback's own thread.
                    mIncomingCallDialog.dismiss();
                    mIncomingCallDialog = null;
                }
            }
        }
    };
}
