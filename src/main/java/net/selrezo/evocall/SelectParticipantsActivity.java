/*
 * Shows a searchable list of users in which participants are ticked, with a strip of the chosen
 * ones above it, and then passes the choice on to an invitation, call or chat screen according to
 * the "purpose" intent extra. The users arrive as JSON in the intent, and in call mode only users
 * with status 2 are listed. A SocketCommunication listener keeps those statuses current and
 * rebuilds the list, shows incoming-call dialogs, and keeps App's planned sessions and badge
 * counts in step with invitation messages. mUsers holds every user, mOnline the subset the adapter
 * shows when set, and mCollocutors the chosen participants, starting with the logged-in user.
 */
package net.selrezo.evocall;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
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

import net.selrezo.evocall.fragments.chat.ChatFragment;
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

public class SelectParticipantsActivity extends BaseActivity implements
        SearchView.OnQueryTextListener {

    private static final String TAG = SelectParticipantsActivity.class.getSimpleName();

    /**
     * Intent extra keys. PARAM_USER_LIST holds a JSON array of User and PARAM_USER one User as
     * JSON. showNextActivity writes the same key strings to the next screen's intent.
     */
    public static final String PARAM_USER_LIST = "user_list_param";
    public static final String PARAM_USER = "user_param";
    public static final String PARAM_SOCKET_ID = "socket_id_param";
    public static final String PARAM_MEDIA_SERVER_REGISTERED = "media_server_registered_param";

    @BindView(R.id.listview)
    ListView listView;
    @BindView(R.id.ll_container_participants)
    LinearLayout llParticipants;
    @BindView(R.id.searchview_participants)
    SearchView searchView;
    @BindView(R.id.tv_no_online_users)
    TextView noParticipants;

    /**
     * A static reference so that finishActivity can close this screen from elsewhere. It stays set
     * until finishActivity clears it or this screen is destroyed.
     */
    private static Activity participantsActivity;

    /**
     * Filled from the intent JSON in initListView. Socket events change the statuses of these
     * objects in place: 2 for free, 1 for talking and 0 after a leave.
     */
    private List<User> mUsers;
    /**
     * When non-null, the adapter shows this list instead of mUsers. It holds the status-2 users in
     * call mode, or the latest filter results once a search has run.
     */
    private List<User> mOnline;
    /**
     * Chosen participants. addUser caps the list at two entries, and initParticipantList puts the
     * logged-in user first.
     */
    private ArrayList<User> mCollocutors;
    private UserAdapter mAdapter;
    private Toolbar mToolbar;
    private int mainColor;
    private User mUser;
    private String mSocketId;
    /**
     * Set to a participant's index when that participant's picture in the strip is tapped.
     */
    private int mFieldExpert = 0;
    private CustomisationManager mCustomisationManager;
    private WebSocketHandler mSocket = WebSocketHandler.getInstance();
    /**
     * The incoming-call dialog while it is open, otherwise null. Both dialog buttons and the
     * remove and withdrawn messages clear it, so later messages can tell whether a dialog is
     * showing.
     */
    private AlertDialog mIncomingCallDialog;
    private boolean mMediaServerRegistered = false;
    private App mApp;

    private SocketCommunication mSocketCommunication;
    /**
     * This listener is registered through the static
     * SocketCommunication.setSocketCommunicationListener, in onCreate and again in onResume.
     */
    SocketCommunication.SocketCommunicationListener mListener = new SocketCommunication.SocketCommunicationListener() {

        @Override
        public void onSocketIdReceived(String socketId) {
        }

        @Override
        public void onUserUpdateReceived(JSONArray jsonArray) {
        }

        @Override
        public void onUserUpdateFullReceived(JSONArray jsonArray) {
            // Each element needs "status" and "userId". Users not in mUsers are skipped. A
            // JSONException skips only that element's status change, and the refresh below is
            // still posted for it.
            for (int i =0; i<jsonArray.length(); i++) {
                try {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String status = jsonObj.getString("status");
                    String userId = jsonObj.getString("userId");
                    User modifiedUser = findUserWithId(mUsers, userId);
                    if (modifiedUser == null)
                        continue;
                    // "free" maps to 2 and "talking" to 1. Any other status leaves the user
                    // unchanged.
                    if (status.equals("free"))
                        modifiedUser.setStatus(2);
                    else if (status.equals("talking"))
                        modifiedUser.setStatus(1);
                } catch (JSONException e) {}

                // Views are rebuilt through runOnUiThread, so the lists are touched only on the UI
                // thread. A refresh is posted once for each processed element.
                SelectParticipantsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // In call mode the online list is rebuilt first. That also drops users who
                        // are no longer free from mCollocutors, so the strip redrawn next matches
                        // the list.
                        if (getIntent().getStringExtra("purpose").equals("purpose.call")) {
                            refreshOnlineList();
                        }

                        refreshParticipants();
                    }
                });
            }
        }

        @Override
        public void onUserUpdateIncrementalReceived(JSONObject jsonObj) {
            // "join" marks the user free (2), "leave" marks them offline (0), and "update" reads
            // "status" with the same mapping as the full update. A missing key or an unknown user
            // leaves every status as it was.
            try {
                String userId = jsonObj.getString("userId");
                String evt  = jsonObj.getString("evt");
                User modifiedUser = findUserWithId(mUsers, userId);
                if (modifiedUser == null)
                    return;
                if (evt.equals("join"))
                    modifiedUser.setStatus(2);
                else if (evt.equals("leave"))
                    modifiedUser.setStatus(0);
                else if (evt.equals("update")) {
                    String status = jsonObj.getString("status");
                    if (status.equals("free"))
                        modifiedUser.setStatus(2);
                    else if (status.equals("talking"))
                        modifiedUser.setStatus(1);
                }
            } catch (JSONException e) {}

            SelectParticipantsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getIntent().getStringExtra("purpose").equals("purpose.call")) {
                        refreshOnlineList();
                    }

                    refreshParticipants();
                }
            });
        }

        @Override
        public void onUserLoggedInMultiReceived(JSONObject jsonObj) {
        }

        @Override
        public void onFeedbackReceived(Bitmap bitmap) {
        }

        @Override
        public void onInvitationReceived(JSONObject jsonObj) {
            Log.e(TAG, "onInvitationReceived: " + jsonObj.toString());
        }

        @Override
        public void onSystemMessageReceived(JsonObject jsonObj) {
            // The topic decides the branch. Two topic names are handled alike for new invitations,
            // and two for dismissed ones.
            JsonElement topic = jsonObj.get("topic");
            if (topic.getAsString().equals("invitations.new") || topic.getAsString().equals("plannedSession.invitation.new")) {
                JsonObject payload = jsonObj.getAsJsonObject("payload");
                PlannedSession plannedSession = new Gson().fromJson(payload, PlannedSession.class);
                // containsPlannedSession stops one invitation from being counted twice, so both
                // badge counts rise by one only for a session not yet stored.
                if (!mApp.containsPlannedSession(plannedSession)) {
                    mApp.addPlannedSession(plannedSession);
                    mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount() + 1);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() + 1);
                }
            } else if (topic.getAsString().equals("invitations.dismiss") || topic.getAsString().equals("plannedSession.invitation.dismissed")) {
                JsonObject payload = jsonObj.getAsJsonObject("payload");
                // The payload carries the id either as "invitationId" or as "id".
                String id;
                if (payload.has("invitationId"))
                    id = payload.getAsJsonPrimitive("invitationId").getAsString();
                else
                    id = payload.getAsJsonPrimitive("id").getAsString();
                PlannedSession plannedSession = null;
                // Linear search of App's planned sessions for the dismissed id. Only the first
                // match is removed.
                for (PlannedSession ps : mApp.getPlannedSessions()) {
                    if (ps.getId().equals(id)) {
                        plannedSession = ps;
                        break;
                    }
                }

                // Only the planned-session badge is lowered here. The general notification badge
                // raised for a new invitation is left as it is.
                if (plannedSession != null) {
                    mApp.removePlannedSession(plannedSession);
                    mApp.setPlannedSessionBadgeCount(mApp.getPlannedSessionBadgeCount() - 1);
                }
            } else if (topic.getAsString().equals("call.offer")) {
                // "from", "payload.socketId" and "payload.deviceType" are read directly.
                // sessionType falls back to "p2p" and supportRole to "expert" when they are
                // absent.
                final String remoteUserId = jsonObj.getAsJsonPrimitive("from").getAsString();
                JsonObject payload = jsonObj.getAsJsonObject("payload");
                final String remoteSocketId = payload.getAsJsonPrimitive("socketId").getAsString();
                final String sessionType;
                JsonPrimitive sessionTypeJson = payload.getAsJsonPrimitive("sessionType");
                if (sessionTypeJson != null) {
                    sessionType = sessionTypeJson.getAsString();
                } else {
                    sessionType = "p2p";
                }

                final String supportRole;
                if (payload.has("supportRole")) {
                    supportRole = payload.getAsJsonPrimitive("supportRole").getAsString();
                } else {
                    supportRole = "expert";
                }

                final String deviceType = payload.getAsJsonPrimitive("deviceType").getAsString();
                JsonElement sessionIdJsonEl;
                String tempSupportSessionId = "";
                // If sessionId is absent or JSON null, the empty string is kept. That value is
                // later sent with the reject and remove-notification messages.
                if (payload.has("sessionId") && (sessionIdJsonEl = payload.get("sessionId")) != null && !sessionIdJsonEl.isJsonNull()) {
                    tempSupportSessionId = sessionIdJsonEl.getAsString();
                }
                final String tempSessionId = tempSupportSessionId;

                // No dialog is shown for an offer from a user who is not in mUsers.
                final User remoteUser = findUserWithId(mUsers, remoteUserId);
                if (remoteUser != null) {
                    SelectParticipantsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Show dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(SelectParticipantsActivity.this, R.style.AlertDialogCustom);
                            String displayName = remoteUser.getDisplayName();
                            final String message = String.format(
                                    getString(R.string.format_incoming_call),
                                    displayName,
                                    deviceType,
                                    supportRole);
                            builder.setTitle(R.string.title_incoming_call);
                            builder.setMessage(message);
                            builder.setCancelable(false);
                            // Accept sits on the negative button and reject on the positive one.
                            // Both clear mIncomingCallDialog first and then ask the server to
                            // remove this user's notification for the session id read above.
                            builder.setNegativeButton(R.string.lbl_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    // supportRole becomes a boolean here, and acceptCall turns it
                                    // back into "expert" or "fieldclient". Any value other than
                                    // "expert" therefore arrives as "fieldclient".
                                    acceptCall(remoteUser, mSocketId, remoteSocketId, sessionType, supportRole.equals("expert"), deviceType);
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(SelectParticipantsActivity.this).getUserID(), tempSessionId);
                                }
                            });
                            builder.setPositiveButton(R.string.lbl_reject, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    sendCallRejectedMessage(remoteUser.getId(), tempSessionId);
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(SelectParticipantsActivity.this).getUserID(), tempSessionId);
                                }
                            });

                            mIncomingCallDialog = builder.create();
                            mIncomingCallDialog.show();
                        }
                    });
                }
            } else if (topic.getAsString().equals("call.notification.remove")) {
                // Closes the open incoming-call dialog and clears the reference so a later
                // withdrawn message finds nothing to replace.
                if (mIncomingCallDialog != null) {
                    mIncomingCallDialog.dismiss();
                    mIncomingCallDialog = null;
                }
            } else if (topic.getAsString().equals("call.withdrawn")) {
                // The null check here only decides whether a task is posted. The task checks again
                // because the dialog can change state before it runs.
                if (mIncomingCallDialog != null) {
                    SelectParticipantsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A message handled in the meantime may have closed it already.
                            if (mIncomingCallDialog == null)
                                return;
                            mIncomingCallDialog.cancel();
                            mIncomingCallDialog = null;
                            // Replaces the cancelled incoming-call dialog with a notice that the
                            // caller withdrew.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SelectParticipantsActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.title_attention);
                            builder.setMessage(R.string.lbl_withdrawn_call);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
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
        public void onConnectCompleted() {
        }

        @Override
        public void onUserAuthorized() {
        }

        @Override
        public void onUserUnauthorized() {
        }

        @Override
        public void onDisconnectEvent() {
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. ButterKnife.bind fills the view fields the later steps use. initParams
        // sets mUser before initParticipantList preselects it. initParticipantList creates
        // mCollocutors before initListView, whose call-mode refresh removes entries from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_invitation_participants);
        ButterKnife.bind(this);
        // Kept so the static finishActivity can close this screen.
        participantsActivity = this;
        mCustomisationManager = CustomisationManager.getInstance(this);
        mApp = (App) getApplication();

        initParams();
        initSocketCommunication();
        initParticipantList();
        setToolBar();
        initListView();
        initSearchView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is a single static registration, so registering again on each resume makes
        // this screen's listener the current one.
        initSocketCommunication();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points at this instance, so destroying an older
        // instance does not erase a newer one's reference.
        if (participantsActivity == this) {
            participantsActivity = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mCustomisationManager = CustomisationManager.getInstance(this);
        // Each item's action view is cast to CustomTextViewActionBar. Its click is routed to
        // onOptionsItemSelected by hand, and it is given the item's title in the main colour.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            if (menuItem != null) {
                menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onOptionsItemSelected(menuItem);
                    }
                });
                CustomTextViewActionBar textView = (CustomTextViewActionBar) menuItem.getActionView();
                textView.setTextColor(Color.parseColor(mCustomisationManager.getMainColor()));
                textView.setText(menuItem.getTitle());
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_invitation_participants, menu);
        return true;
    }

    /**
     * Home closes the screen and menu_send goes through showNextActivity. The superclass is called
     * in both cases.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        } else if (menuItem.getItemId() == R.id.menu_send) {
            showNextActivity();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void setColors() {
        // mainColor tints the placeholder image in loadUserImage.
        mainColor = Color.parseColor(mCustomisationManager.getMainColor());
    }

    private void setToolBar() {
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(Color.parseColor(mCustomisationManager.getBackgroundColor()));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.participants);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation icon exists because home-as-up is enabled just above. It is tinted with
        // the main colour.
        mToolbar.getNavigationIcon().setColorFilter(Color.parseColor(mCustomisationManager.getMainColor()), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setTitleTextColor(Color.parseColor(mCustomisationManager.getMainColor()));
    }

    private void initListView() {
        // Init listView
        mUsers = new Gson().fromJson(getIntent().getStringExtra(PARAM_USER_LIST), new TypeToken<List<User>>() {
        }.getType());
        if (getIntent().getStringExtra("purpose").equals("purpose.call")) {
            refreshOnlineList();
        } else {
            mAdapter = new UserAdapter();
            listView.setEmptyView(noParticipants);
            listView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void initSearchView() {
        // Keeps the keyboard hidden on opening, even though the search field is shown expanded.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(false);
        searchView.setQueryHint(getString(R.string.search_contacts));
    }

    private ColorStateList getCustomColorStateList() {
        // Both the checked and unchecked states map to the main colour, so the checkbox tint does
        // not change with its state.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked},
                new int[]{android.R.attr.state_checked},
        };
        int[] colors = new int[]{
                Color.parseColor(mCustomisationManager.getMainColor()),
                Color.parseColor(mCustomisationManager.getMainColor())
        };
        return new ColorStateList(states, colors);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // An empty query still runs the filter with "", which matches every name in the captured
        // list. mOnline then becomes a full copy of that list rather than null.
        if (TextUtils.isEmpty(s)) {
            mAdapter.getFilter().filter("");
            listView.clearTextFilter();
        } else {
            // setFilterText drives the ListView's own filter text, while the adapter filter
            // changes what is actually listed.
            listView.setFilterText(s);
            mAdapter.getFilter().filter(s);
        }
        return true;
    }

    private class UserAdapter extends BaseAdapter {

        /**
         * The list every query searches. It is set on the first filter run and reset only when
         * refreshOnlineList creates a new adapter.
         */
        List<User> unfilteredList;

        /**
         * getCount and getItem read the same list, so positions stay consistent while mOnline is
         * set.
         */
        @Override
        public int getCount() {
            // Call mode counts the online list, while the other modes count all users until a
            // search puts its results in mOnline. mUsers always keeps every user.
            if (mOnline != null) {
                return mOnline.size();
            }
            return mUsers.size();
        }

        @Override
        public User getItem(int i) {
            if (mOnline != null) {
                return mOnline.get(i);
            }
            return mUsers.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids shift when filtering changes the list.
            return i;
        }

        @Override
        public View getView(final int finalPosition, View view, ViewGroup viewGroup) {
            // Recycled rows already carry their ViewHolder in the tag, so a new row is inflated
            // and bound only once.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_new_invitation_participants, viewGroup, false);
                view.setTag(new SelectParticipantsActivity.ViewHolder(view));
            }
            final SelectParticipantsActivity.ViewHolder vh = (SelectParticipantsActivity.ViewHolder) view.getTag();
            vh.tvName.setText(getItem(finalPosition).getDisplayName());
            // The tick shows whether the row's user is in mCollocutors, not what the recycled
            // checkbox last showed.
            if (mCollocutors.contains(getItem(finalPosition))) {
                vh.cbSelect.setChecked(true);
            } else {
                vh.cbSelect.setChecked(false);
            }
            // The listener is set on every bind so it uses this row's current position. Redrawing
            // afterwards resets the checkbox to match mCollocutors, for example when addUser
            // refuses a third participant.
            vh.cbSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCollocutors.contains(getItem(finalPosition))) {
                        removeUser(getItem(finalPosition));
                    } else {
                        addUser(getItem(finalPosition));
                    }
                    mAdapter.notifyDataSetChanged();
                }
            });

            return view;
        }

        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    final FilterResults results = new FilterResults();
                    final ArrayList<User> filteredList = new ArrayList<>();

                    // The source list is captured on the first filter run. Later results replace
                    // mOnline, yet every query still searches this captured list. For
                    // example, typing "an" and then "a" widens the matches again.
                    if (unfilteredList == null) {
                        if (getIntent().getStringExtra("purpose").equals("purpose.call")) {
                            unfilteredList = mOnline;
                        } else {
                            unfilteredList = mUsers;
                        }
                    }

                    // A null query leaves results.values null. publishResults then sets mOnline to
                    // null, and the adapter falls back to mUsers.
                    if (charSequence != null) {
                        if (unfilteredList != null && unfilteredList.size() > 0) {
                            for (final User user : unfilteredList) {
                                // Case-insensitive substring match. For example, the query "AN"
                                // matches the display name "Joanna".
                                if (user.getDisplayName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                    filteredList.add(user);
                                }
                            }
                        }
                        results.values = filteredList;
                    }
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread under the Filter contract, while performFiltering runs
                    // on a worker thread. It replaces the shown list with the results.
                    mOnline = (ArrayList) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    private void addUser(User user) {
        // Two entries means the logged-in user plus one other. When mUser was passed in, any
        // further tick shows this error instead of adding.
        if (mCollocutors.size() == 2) {
            int resId;
            // Chat mode uses its own limit message, and invite and call share the other.
            if (getIntent().getStringExtra("purpose").equals("purpose.chat")) {
                resId = R.string.lbl_max_participants_chat;
            } else {
                resId = R.string.lbl_max_participants;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(SelectParticipantsActivity.this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.title_error);
            builder.setMessage(resId);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        } else {
            // refreshParticipants redraws the strip, but the list rows are redrawn by the caller.
            mCollocutors.add(user);
            refreshParticipants();
        }
    }

    private void removeUser(User user) {
        mCollocutors.remove(user);
        refreshParticipants();
    }

    private void initParticipantList() {
        mCollocutors = new ArrayList<>();
        // The logged-in user's entry is built only from LoginManager's name and image URL, and no
        // id is set here. createChat adds only entries whose id is non-null.
        User user = new User();
        user.setDisplayName(LoginManager.getInstance(this).getDisplayName());
        user.setProfileImageURL(LoginManager.getInstance(this).getProfileImageUrl());
        addUser(user);
        // A user passed in through PARAM_USER starts out chosen.
        if (mUser != null) {
            addUser(mUser);
        }
    }

    private void refreshParticipants() {
        // The strip is rebuilt from scratch on each call, so every participant view is recreated.
        llParticipants.removeAllViews();
        for (final User user : mCollocutors) {
            View participant = getLayoutInflater().inflate(R.layout.item_participant, llParticipants, false);
            TextView tvName = participant.findViewById(R.id.tv_name);
            tvName.setText(user.getDisplayName());
            // indexOf returns the first matching entry, and that index is stored in mFieldExpert
            // when the picture is tapped. Tapping also redraws the strip.
            final int index = mCollocutors.indexOf(user);
            ImageView ivUser = participant.findViewById(R.id.iv_user);
            ivUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFieldExpert = index;
                    refreshParticipants();
                }
            });
            loadUserImage(ivUser, user);
            ImageView ivMicrophone = participant.findViewById(R.id.iv_microphone);
            // The microphone icon from the shared item layout is hidden here.
            ivMicrophone.setVisibility(View.GONE);
            llParticipants.addView(participant);
        }
    }

    private void refreshOnlineList() {
        // Rebuilds the online list from mUsers: users with status 2 are kept, and all others are
        // also removed from the chosen participants.
        mOnline = new ArrayList<>();
        for (User user : mUsers) {
            if (user.getStatus() == 2) {
                mOnline.add(user);
            } else {
                mCollocutors.remove(user);
            }
        }
        // A new adapter starts with no captured filter list, so the next search captures this new
        // mOnline.
        mAdapter = new UserAdapter();
        listView.setEmptyView(noParticipants);
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void loadUserImage(final ImageView iv, User user) {
        String picture = user.getProfileImageURL();
        // With no image URL, the layout's own image stays.
        if (picture != null) {
            // The profile path is relative, so it is joined to the login host with "/".
            String URL = LoginManager.getInstance(this).getHost() + "/" + picture;
            Drawable drawable = getResources().getDrawable(R.drawable.ic_account);
            drawable.setTint(mainColor);
            Picasso.get()
                    .load(URL)
                    .placeholder(drawable)
                    .into(iv, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                        }
                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "onError:", e);
                        }
                    });
        }
    }

    public class ViewHolder {

        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.cb_select)
        CheckBox cbSelect;

        public ViewHolder(View view) {
            // Binding must come first because cbSelect is used on the next line.
            ButterKnife.bind(this, view);
            cbSelect.setButtonTintList(getCustomColorStateList());
        }

    }

    private void initSocketCommunication() {
        // The listener is static in SocketCommunication, so this call replaces whatever listener
        // was registered before.
        SocketCommunication.setSocketCommunicationListener(mListener);
        mSocketCommunication = SocketCommunication.getInstance();
    }

    private void initParams() {
        // Defaults to false when the extra is absent, which makes acceptCall choose
        // P2PCallActivity.
        mMediaServerRegistered = getIntent().getBooleanExtra(PARAM_MEDIA_SERVER_REGISTERED, false);
        mSocketId = getIntent().getStringExtra(PARAM_SOCKET_ID);
        mUser = new Gson().fromJson(getIntent().getStringExtra(PARAM_USER), User.class);
    }

    private void acceptCall(User user, String socketId, String remoteSocketId, String sessionType, boolean isExpert, String deviceType) {
        final Intent intent;
        // The server call screen opens only when the offer's sessionType is "server", the media
        // server is registered and the socket is connected. Every other case opens
        // P2PCallActivity.
        if (sessionType.equals("server") && mMediaServerRegistered && mSocket.isConnected()) {
            intent = new Intent(this, ServerCallActivity.class);
        }
        else {
            intent = new Intent(this, P2PCallActivity.class);
        }
        intent.putExtra("actionType", "incomingCall");
        intent.putExtra("socketId", socketId);
        // The same socket id is passed under both keys.
        intent.putExtra("mediaServerSocketId", socketId);
        intent.putExtra("remoteUserId", user.getId());
        intent.putExtra("remoteDisplayName", user.getDisplayName());
        intent.putExtra("remoteSocketId", remoteSocketId);
        intent.putExtra("sessionType", sessionType);
        intent.putExtra("supportRole", isExpert ? "expert" : "fieldclient");
        intent.putExtra("deviceType_param", deviceType);
        intent.putExtra(App.USER_LIST_PARAM, new Gson().toJson(mUsers));
        // The prepared intent is handed to fetchIceServers instead of being started here.
        fetchIceServers(intent);
    }

    private void sendCallRejectedMessage(String to, String tempSessionId) {
        SystemMessage message = new SystemMessage();
        message.setTopic("call.rejected");
        message.setTo(to);
        message.setTempSessionId(tempSessionId);
        // Without a SocketCommunication instance, no rejection is sent.
        if (mSocketCommunication != null) {
            mSocketCommunication.sendSystemMessage(message);
        }
    }

    public void showNextActivity() {
        // A size of one means only the logged-in user is chosen, so there is no one to invite,
        // call or chat with.
        if (mCollocutors.size() == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.title_missing_collocutors);
            builder.setMessage(R.string.lbl_missing_collocutors);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        } else {
            Gson gson = new Gson();
            final String user = gson.toJson(mUser);
            final String userList = gson.toJson(mUsers);
            final String collocutors = gson.toJson(mCollocutors);
            String purpose = getIntent().getStringExtra("purpose");
            Intent intent = null;
            // Invite and call open their screen with the extras below. Chat builds its own intent
            // in createChat and leaves intent null here, and an unknown purpose does nothing.
            if (purpose.equals("purpose.invite")) {
                intent = new Intent(this, NewInvitationActivity.class);
            } else if (purpose.equals("purpose.call")) {
                intent = new Intent(this, NewCallActivity.class);
            } else if (purpose.equals("purpose.chat")) {
                createChat();
            }
            if (intent != null) {
                intent.putExtra(PARAM_USER_LIST, userList);
                intent.putExtra("collocutors_param", collocutors);
                intent.putExtra("media_server_registered_param", mMediaServerRegistered);
                intent.putExtra("socket_id_param", mSocketId);
                intent.putExtra("user_param", user);
                startActivity(intent);
            }
        }
    }

    private void createChat() {
        // Each chat gets a new random id. Participants are passed as a JSON array of user ids.
        final String chatId = App.createRandomHexString();
        final List<String> users = new ArrayList<>();
        for(User user: mCollocutors) {
            String id = user.getId();
            if (id != null)
                users.add(id);
        }

        Gson gson = new Gson();
        final String userArrayString = gson.toJson(users);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("fragmentToShow", ChatFragment.class.getSimpleName());
        intent.putExtra("chatId", chatId);
        intent.putExtra("chatParticipants", userArrayString);
        startActivity(intent);
    }

    /**
     * Closes the current instance from anywhere and clears the static reference. When no instance
     * is registered, it does nothing.
     */
    public static void finishActivity() {
        if (participantsActivity != null) {
            participantsActivity.finish();
            participantsActivity = null;
        }
    }
}
