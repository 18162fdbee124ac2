/*
 * Lets the user pick chat participants from a user list passed in the starting intent, then opens
 * MainActivity on a chat for them. onCreate reads the intent extras, registers a socket listener,
 * fills the participant strip with the own user and an optional preselected user, and sets up the
 * list. Taps on list rows add or remove people in mCollocutors; the strip and the list adapter
 * both redraw from that list, and it holds at most two entries, the own user included. While this
 * screen is shown, the socket listener also handles system messages. Planned session invitations
 * are added to or removed from the App store with badge counts. Incoming call offers raise an
 * accept or reject dialog that either starts a call screen or sends a rejection.
 */
package net.selrezo.evocall;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.fragments.chat.ChatFragment;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.SystemMessage;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.support.WebSocketHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewChatActivity extends BaseActivity {

    @Override
    public void setColors() {
    }

    /**
     * Intent extra keys read by initParams and initListView; the user list and the single user
     * arrive as JSON strings and are parsed with Gson.
     */
    public static final String PARAM_SOCKET_ID = "socket_id_param";
    public static final String PARAM_USER_LIST = "user_list_param";
    public static final String PARAM_USER = "user_param";
    public static final String PARAM_MEDIA_SERVER_REGISTERED = "media_server_registered_param";
    private static final String TAG = "NewChatActivity";

    @BindView(R.id.listview)
    ListView listView;
    @BindView(R.id.ll_container_participants)
    LinearLayout llParticipants;

    private AlertDialog mIncomingCallDialog;
    private App mApp;
    private UserAdapter mAdapter;
    private SocketCommunication mSocketCommunication;
    private String mSocketId;
    private List<User> mUsers;
    /**
     * Selected participants in display order; index 0 is the own user added by
     * initParticipantList, and addUser refuses to grow the list past two entries.
     */
    private ArrayList<User> mCollocutors; 
    private User mUser;
    private Toolbar mToolbar;
    /**
     * Index into mCollocutors, set when a participant avatar in the strip is tapped; it is 0 until
     * then.
     */
    private int mFieldExpert = 0;
    private WebSocketHandler mSocket = WebSocketHandler.getInstance();
    /**
     * acceptCall uses this flag together with a connected socket to choose the server call screen.
     */
    private boolean mMediaServerRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_chat);
        // Binding has to come before initParticipantList and initListView, because they use
        // llParticipants and listView.
        ButterKnife.bind(this);
        mApp = (App)getApplication();
        // initParams must run before initParticipantList, which adds the mUser parsed from the
        // intent here.
        initParams();
        initSocketCommunication();
        initParticipantList();
        setToolBar();
        initListView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls the static setter again on every resume, so mListener is re-registered whenever
        // this screen comes back, not only after onCreate.
        initSocketCommunication();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.new_invitation, menu);
        // The send item's title is replaced in code; tapping it runs createChat via
        // onOptionsItemSelected.
        menu.findItem(R.id.menu_send).setTitle("Start Chat");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //on Back or Cancel click
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_send) {
            createChat();
        }

        // Both handled items still fall through to the superclass, and its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void setToolBar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.title_new_chat);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
        // Tints the close icon set just above with the primary color.
        mToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
    }

    private void createChat() {
        // Each tap generates a new random hex id, so repeated taps open separate chats.
        String chatId = App.createRandomHexString();

        List<String> chatParticipants = new ArrayList<>();
        // Participants whose id is null are left out of the JSON array; the own user built in
        // initParticipantList is given only a display name there.
        for(User user : mCollocutors){
            if(user.getId() != null){
                chatParticipants.add(user.getId());
            }
        }

        Gson gson = new Gson();

        Intent intent = new Intent(NewChatActivity.this, MainActivity.class);
        intent.putExtra("fragmentToShow", ChatFragment.class.getSimpleName());
        intent.putExtra("chatId", chatId);
        intent.putExtra("chatParticipants", gson.toJson(chatParticipants));
        // NEW_TASK together with CLEAR_TASK clears the current task, this screen included, so
        // MainActivity becomes the task root and Back does not return here.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private void initListView() {
        //init selectable users
        Gson gson = new Gson();
        // ListView positions map one to one onto mUsers; the adapter and the click handler both
        // index into it directly.
        mUsers = gson.fromJson(getIntent().getStringExtra(PARAM_USER_LIST), new TypeToken<List<User>>(){}.getType());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row toggles it: a selected user is removed and an unselected one is
                // added. addUser refuses with a dialog once two participants are set, and
                // notifyDataSetChanged then redraws the chat icons.
                if(mCollocutors.contains(mUsers.get(position))) {
                    removeUser(mUsers.get(position));
                } else {
                    addUser(mUsers.get(position));
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        mAdapter = new UserAdapter();
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    private void initParticipantList(){
        mCollocutors = new ArrayList<>();  
        
        // The own user is added first on the empty list, so it sits at index 0 and counts toward
        // the two-participant limit.
        User ownUser = new User();
        ownUser.setDisplayName(LoginManager.getInstance(this).getDisplayName());
        addUser(ownUser);

        // A preselected user from the intent fills the second slot. No one else can then be picked
        // from the list until that user is tapped again and removed.
        if (mUser != null)
            addUser(mUser);

    }

    private void addUser(User user){
        // For example, with the own user and one pick the size is 2, so a third add shows the
        // error dialog and returns without changing the list or the strip.
        if (mCollocutors.size() == 2){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
            builder.setTitle(R.string.title_error);
            builder.setMessage(R.string.lbl_max_participants);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
            return;
        }

        mCollocutors.add(user);
        refreshParticipants();
    }

    private void removeUser(User user){
        // remove matches with User.equals; when nothing matches, the list is unchanged but the
        // strip is still rebuilt.
        mCollocutors.remove(user);
        refreshParticipants();
    }

    private void refreshParticipants(){
        // The whole strip is rebuilt from mCollocutors on each change rather than updating single
        // views.
        llParticipants.removeAllViews();

        for( User user : mCollocutors){
            View v = getLayoutInflater().inflate(R.layout.item_participant, llParticipants, false);
            TextView tvUserName = v.findViewById(R.id.tv_name);
            tvUserName.setText(user.getDisplayName());

            // Captured per row so the avatar click knows its participant; indexOf returns the
            // first entry that is equal to this user.
            final int index = mCollocutors.indexOf(user);

            ImageView iv_user = v.findViewById(R.id.iv_user);
            iv_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the tapped participant's index and rebuilds the strip.
                    mFieldExpert = index;
                    refreshParticipants();
                }
            });

            ImageView ivMicrophone = v.findViewById(R.id.iv_microphone);
            // The microphone indicator is hidden for every participant on this screen.
            ivMicrophone.setVisibility(View.GONE);

            llParticipants.addView(v);
        }
    }

    private void initSocketCommunication() {
        // The listener is set through a static method before the singleton is fetched; that
        // instance is kept for sending messages later.
        SocketCommunication.setSocketCommunicationListener(mListener);
        mSocketCommunication = SocketCommunication.getInstance();
    }

    /**
     * Only onSystemMessageReceived and onInvitationReceived do any work; every other callback is
     * left empty here.
     */
    SocketCommunication.SocketCommunicationListener mListener = new SocketCommunication.SocketCommunicationListener() {

        @Override
        public void onConnectCompleted() {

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
        public void onUserUpdateReceived(JSONArray array) {
         
        }

        @Override
        public void onUserUpdateIncrementalReceived(JSONObject updates) {

        }

        @Override
        public void onUserUpdateFullReceived(JSONArray updates) {

        }

        @Override
        public void onUserLoggedInMultiReceived(JSONObject user) {

        }

        @Override
        public void onSignallingMessageReceived(String from, String type, JSONObject payload) {

        }

        @Override
        public void onSystemMessageReceived(JsonObject object){

            // The topic string picks one of the branches below; any other topic is ignored.
            JsonElement type = object.get("topic");            

            if (type.getAsString().equals("invitations.new") || type.getAsString().equals("plannedSession.invitation.new")){
                JsonObject sessionObject = object.getAsJsonObject("payload");
                Gson gson = new Gson();
                PlannedSession session = gson.fromJson(sessionObject, PlannedSession.class);

                // A repeated invitation, as judged by containsPlannedSession, adds nothing and
                // leaves both badge counters unchanged.
                if (!mApp.containsPlannedSession(session)){
                    mApp.addPlannedSession(session);
                    mApp.setPlannedSessionBadgeCount( mApp.getPlannedSessionBadgeCount()+1);

                    //update notification bar badge
                    mApp.setNotificationBadgeCount(mApp.getNotificationBadgeCount()+1);
                }

            } else if (type.getAsString().equals("invitations.dismiss") || type.getAsString().equals("plannedSession.invitation.dismissed")){
                JsonObject sessionObject = object.getAsJsonObject("payload");
                // A dismiss payload carries the id either as invitationId or, if that key is
                // absent, as id.
                String invitationId = sessionObject.has("invitationId") ? sessionObject.getAsJsonPrimitive("invitationId").getAsString() : sessionObject.getAsJsonPrimitive("id").getAsString();

                PlannedSession session = null;
                // Linear search by id; only the first match is removed, and an unknown id changes
                // nothing.
                for (PlannedSession plannedSession :mApp.getPlannedSessions()){
                    if(plannedSession.getId().equals(invitationId)){
                        session = plannedSession;
                        break;
                    }
                }

                if(session != null){
                    mApp.removePlannedSession(session);
                    // Only the planned session badge goes down here; the notification badge raised
                    // on arrival is not touched.
                    mApp.setPlannedSessionBadgeCount( mApp.getPlannedSessionBadgeCount()-1);
                }

            } else if(type.getAsString().equals("call.offer")) {

                String from = object.getAsJsonPrimitive("from").getAsString(); // ID of sender

                JsonObject ids = object.getAsJsonObject("payload");
                final String remoteSocketId = ids.getAsJsonPrimitive("socketId").getAsString();
                JsonPrimitive sessionTypePrimitive = ids.getAsJsonPrimitive("sessionType");
                // When the payload lacks them, sessionType falls back to p2p and supportRole falls
                // back to expert; deviceType and socketId have no fallback.
                final String sessionType = sessionTypePrimitive != null ? sessionTypePrimitive.getAsString() : "p2p";
                final String supportRole = ids.has("supportRole") ? ids.getAsJsonPrimitive("supportRole").getAsString() : "expert";
                final String deviceType = ids.getAsJsonPrimitive("deviceType").getAsString();

                JsonElement jsonElement = null;
                // Stays an empty string when sessionId is missing or JSON null; that value is then
                // sent with the rejection and notification removal messages.
                String tempSupportSessionId = "";
                if(ids.has("sessionId")){
                    jsonElement = ids.get("sessionId");
                    if(jsonElement != null && !jsonElement.isJsonNull()){
                        tempSupportSessionId = jsonElement.getAsString();
                    }
                }

                final String finalTempSupportSessionId = tempSupportSessionId;
                // An offer from a sender who is not in mUsers is ignored, and no dialog is shown.
                final User remoteUser = findUserWithId(mUsers, from);

                if (remoteUser != null) {
                    // The dialog is built and shown through runOnUiThread, because the view work
                    // must happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            AlertDialog.Builder builder = new AlertDialog.Builder(NewChatActivity.this, R.style.AlertDialogCustom);
                            String message = String.format(getString(R.string.format_incoming_call), remoteUser.getDisplayName(), deviceType, supportRole);
                            builder.setTitle(R.string.title_incoming_call);
                            builder.setMessage(message);
                            // The dialog is not cancelable, so it closes only through its buttons
                            // or through the withdrawn and notification removal topics below.
                            builder.setCancelable(false);
                            // Accept is wired to the negative button and reject to the positive
                            // button.
                            builder.setNegativeButton(R.string.lbl_accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    // isExpert is true only for the exact string expert, which
                                    // includes the fallback used when supportRole was missing.
                                    acceptCall(remoteUser, mSocketId, remoteSocketId, sessionType, supportRole.equals("expert"), deviceType);
                                    // Sent with the own user id, not the caller's, after
                                    // acceptCall has passed the call intent on.
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(NewChatActivity.this).getUserID(), finalTempSupportSessionId);
                                }
                            });

                            builder.setPositiveButton(R.string.lbl_reject, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mIncomingCallDialog = null;
                                    sendCallRejectedMessage(remoteUser.getId(), finalTempSupportSessionId);
                                    //dismiss notification on device of the other logged in user
                                    mSocketCommunication.sendRemoveNotificationMessage(LoginManager.getInstance(NewChatActivity.this).getUserID(), finalTempSupportSessionId);
                                }
                            });

                            // Kept in mIncomingCallDialog so the withdrawn and notification
                            // removal topics can close it later.
                            mIncomingCallDialog = builder.create();
                            mIncomingCallDialog.show();
                        }
                    });
                }
            } else if (type.getAsString().equals("call.withdrawn")) {
                // If no incoming call dialog is open, a withdrawal shows nothing.
                if (mIncomingCallDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A message handled in the meantime may have closed it already.
                            if (mIncomingCallDialog == null) {
                                return;
                            }
                            // cancel closes the dialog without running either button handler, so
                            // no accept, reject or notification message is sent.
                            mIncomingCallDialog.cancel();
                            mIncomingCallDialog = null;
                            AlertDialog.Builder builder = new AlertDialog.Builder(NewChatActivity.this, R.style.AlertDialogCustom);
                            builder.setTitle(R.string.title_attention);
                            builder.setMessage(R.string.lbl_withdrawn_call);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                }
            } else if (type.getAsString().equals("call.notification.remove")){
                //dismiss the incoming call dialog
                if(mIncomingCallDialog != null) {
                    // Unlike the withdrawn case, this closes the dialog on the callback's own
                    // thread and shows no notice.
                    mIncomingCallDialog.dismiss();
                    mIncomingCallDialog = null;
                }
            } 
        }

        @Override
        public void onSessionDestroy(String sessionId){

        }

        @Override
        public void onInvitationReceived(JSONObject invitation) {
            // The invitation is only logged, at error level, and changes no state.
            Log.e(TAG, "onInvitationReceived: " + invitation.toString());
        }

        @Override
        public void onFeedbackReceived(Bitmap feedback) {
        }

        @Override
        public void onSocketIdReceived(String socketId) {

        }
    };

    private void initParams() {
        // Defaults to false when the extra is absent.
        mMediaServerRegistered = getIntent().getBooleanExtra(PARAM_MEDIA_SERVER_REGISTERED, false);
        mSocketId = getIntent().getStringExtra(PARAM_SOCKET_ID);
        Gson gson = new Gson();
        // Gson returns null for a null string, so mUser stays null when no preselected user was
        // passed.
        mUser = gson.fromJson(getIntent().getStringExtra(PARAM_USER), User.class);
    }

    private class UserAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The adapter keeps no copy of the users; it reads mUsers on each call, so changes
            // appear after notifyDataSetChanged.
            return mUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return mUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in their tag; only new rows are inflated
            // and bound.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_new_invitation, parent, false);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            holder.tvName.setText(mUsers.get(position).getDisplayName());
            // Selected users get the active chat icon. Every other row is set to inactive
            // explicitly, because a recycled row may still show the active icon.
            if(mCollocutors.contains(mUsers.get(position)))
                holder.ivPhone.setImageResource(R.drawable.ic_chat);
            else
                holder.ivPhone.setImageResource(R.drawable.ic_chat_inactive);

            return convertView;
        }
    }

    private void acceptCall(User remoteUser, String socketId, String remoteSocketId, String sessionType, boolean isExpert, String deviceType) {
        Intent intent;
        // For example, sessionType server with mMediaServerRegistered true and a connected socket
        // opens ServerCallActivity. Any other combination, including server with a disconnected
        // socket, falls back to P2PCallActivity.
        if (sessionType.equals("server") && mMediaServerRegistered && mSocket.isConnected()){
            intent = new Intent(this, ServerCallActivity.class);
        } else {
            intent = new Intent(this, P2PCallActivity.class);
        }

        intent.putExtra("actionType", "incomingCall");
        intent.putExtra("socketId", socketId);
        // The same socketId value is passed under both keys.
        intent.putExtra("mediaServerSocketId", socketId);
        intent.putExtra("remoteUserId", remoteUser.getId());
        intent.putExtra("remoteDisplayName", remoteUser.getDisplayName());
        intent.putExtra("remoteSocketId", remoteSocketId);
        intent.putExtra("sessionType", sessionType);
        intent.putExtra("supportRole", isExpert ? "expert" : "fieldclient");
        intent.putExtra("deviceType_param", deviceType);
        // The full selectable user list is passed on as JSON, so the call screen gets the same
        // users.
        intent.putExtra(App.USER_LIST_PARAM, new Gson().toJson(mUsers));

        // The intent is not started here; it is handed to fetchIceServers instead.
        fetchIceServers(intent);
    }

    /**
     * Holds a list row's name text and phone icon; ButterKnife fills them from the row view when
     * the holder is created.
     */
    public class ViewHolder{
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.iv_phone)
        ImageView ivPhone;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Builds a call.rejected system message addressed to the caller, carrying the temporary
     * session id, which is empty when the offer had none.
     */
    private void sendCallRejectedMessage(String to, String sessionId) {
        SystemMessage systemMessage = new SystemMessage();
        systemMessage.setTopic("call.rejected");
        systemMessage.setTo(to);
        systemMessage.setTempSessionId(sessionId);

        // Nothing is sent while mSocketCommunication is null; onCreate sets it before any dialog
        // can appear.
        if (mSocketCommunication != null) {
            mSocketCommunication.sendSystemMessage(systemMessage);
        }
    }
}
