/*
 * Shows the user's chats in a ListView that reads the field mChats. fetchChatList replaces that
 * list with each server result, on every resume and on swipe-to-refresh, and then tells the
 * adapter to redraw. Row titles come from looking up each participant id in the host's user list,
 * which is reached through the ContactCallback stored in onAttach. Tapping a row replaces the
 * content frame with a ChatFragment, built from that chat and the two arguments given to
 * newInstance. The menu actions go to the host through ChatListCallback. setColors and
 * fetchChatList use views that are set in onCreateView, so they need that method to have run
 * first.
 */
package net.selrezo.evocall.fragments.chat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.App;
import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.fragments.start.ContactFragment;
import net.selrezo.evocall.model.ChatOverview;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.services.ChatListService;
import net.selrezo.evocall.views.CustomTextViewActionBar;

/**
 * The user's chats: the other user's name, the last message and the unread count. A row opens
 * the chat; the menu starts a new chat, an invitation or a call.
 */
public class ChatListFragment extends BaseFragment {

    /**
     * Keys of the fragment arguments: newInstance stores both values, and the row click reads them
     * back to hand them on to ChatFragment.
     */
    private static final String PARAM_MEDIA_SERVER_REGISTERED = "media_server_registered_param";
    private static final String PARAM_SOCKET_ID = "socket_id_param";

    /**
     * Both callbacks are the host activity, cast in onAttach; this one only supplies the user list
     * that getNames resolves participant ids against.
     */
    private ContactFragment.ContactCallback mCallback;
    private ChatListCallback mChatListCallback;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private TextView tvNoChats;

    /**
     * Each fetch swaps in a whole new list rather than filling this one, and the adapter reads the
     * field on every call, so it sees the new list after notifyDataSetChanged. The list starts
     * empty, so the empty view shows until the first result arrives.
     */
    private List<ChatOverview> mChats = new ArrayList<>();
    private ChatListAdapter mAdapter;

    /**
     * The values go into the fragment arguments, which Android keeps when it recreates the
     * fragment, rather than into fields.
     */
    public static Fragment newInstance(boolean isMediaServerRegistered, String socketId) {
        Fragment fragment = new ChatListFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(PARAM_MEDIA_SERVER_REGISTERED, isMediaServerRegistered);
        bundle.putString(PARAM_SOCKET_ID, socketId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swiperefresh);
        listView = view.findViewById(R.id.listview);
        tvNoChats = view.findViewById(R.id.tv_no_chats);
        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        mAdapter = new ChatListAdapter();
        listView.setAdapter(mAdapter);
        // ListView shows tvNoChats in place of the list whenever the adapter count is 0, for
        // example before the first fetch or when the server returns no chats.
        listView.setEmptyView(tvNoChats);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position indexes mChats directly, the same list the adapter drew from.
                // Adding the transaction to the back stack lets Back return to this list, and
                // onResume then reloads it.
                ChatOverview chat = mChats.get(position);
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, ChatFragment.newInstance(chat.getId(), chat.getParticipants(),
                                getArguments().getBoolean(PARAM_MEDIA_SERVER_REGISTERED),
                                getArguments().getString(PARAM_SOCKET_ID)), ChatFragment.class.getSimpleName())
                        .addToBackStack(ChatFragment.class.getSimpleName())
                        .commit();
            }
        });
        // Both callbacks of fetchChatList stop the refresh spinner, so a failed load does not
        // leave it spinning.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchChatList();
            }
        });
        return view;
    }

    @Override
    public void setColors() {
        // The main color is a string that Color.parseColor turns into an int; a string it cannot
        // parse makes it throw IllegalArgumentException.
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor(mCustomisationManager.getMainColor()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including a return from a ChatFragment through the back stack,
        // so counts and last messages are fetched again.
        fetchChatList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks either interface gets a ClassCastException whose message names
            // both interfaces.
            mCallback = (ContactFragment.ContactCallback) activity;
            mChatListCallback = (ChatListCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContactCallback and ChatListCallback");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu. The two removed items come from the
        // shared chat menu but only apply inside a single chat.
        menu.clear();
        inflater.inflate(R.menu.menu_chat, menu);
        menu.removeItem(R.id.menu_item_delete_chat);
        menu.removeItem(R.id.menu_item_clear_chat);
        int mainColor = Color.parseColor(mCustomisationManager.getMainColor());
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            // Each remaining item must have a CustomTextViewActionBar action view, or the cast
            // throws. A click on an action view does not reach onOptionsItemSelected by itself, so
            // the listener forwards it.
            CustomTextViewActionBar actionView = (CustomTextViewActionBar) menuItem.getActionView();
            actionView.setTextColor(mainColor);
            actionView.setText(menuItem.getTitle());
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(menuItem);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids other than these three do nothing here and go only to the superclass.
        if (item.getItemId() == R.id.menu_item_new_message) {
            mChatListCallback.startNewChat();
        } else if (item.getItemId() == R.id.menu_invite) {
            mChatListCallback.selectParticipants(App.PURPOSE_INVITE);
        } else if (item.getItemId() == R.id.menu_call) {
            mChatListCallback.selectParticipants(App.PURPOSE_CALL);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the chats from the server.
     */
    public void fetchChatList() {
        // The result comes back through the callback. On error mChats is left as it was, so the
        // old rows stay on screen.
        new ChatListService(getActivity()).loadChats(new ChatListService.ChatListCallback() {
            @Override
            public void onChatsRetrieved(List<ChatOverview> chats) {
                mChats = chats;
                mAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onChatsError() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * @return the display names of the chat's participants (the server leaves out the own user)
     */
    private String getNames(ChatOverview chat) {
        // Builds a comma-separated list of names. For example, participants ["a","b"], where only
        // "a" is in the user list with the name Ann, give "Ann, " followed by the lbl_unknown_user
        // text. The inner loop does not stop at a match, so if the user list holds the same id
        // twice, the later user's name wins.
        StringBuilder names = new StringBuilder();
        for (String id : chat.getParticipants()) {
            String name = getString(R.string.lbl_unknown_user);
            for (User user : mCallback.getUserList()) {
                if (id.equals(user.getId())) {
                    name = user.getDisplayName();
                }
            }
            // The separator is added only once a name is already present, so there is no leading
            // comma.
            names.append(names.length() > 0 ? ", " : "").append(name);
        }
        return names.toString();
    }

    /**
     * Implemented by the host: starts the pickers of the menu.
     */
    public interface ChatListCallback {
        void startNewChat();

        void selectParticipants(String purpose);
    }

    /**
     * Works on the outer mChats field, so it always shows the list from the latest fetch; the item
     * id is just the position.
     */
    private class ChatListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mChats.size();
        }

        @Override
        public Object getItem(int position) {
            return mChats.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused, and every field is set again below, so values from an
            // earlier chat do not remain.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_chat_overview, parent, false);
            }
            ChatOverview chat = mChats.get(position);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(getNames(chat));
            // A chat without a latest message shows an empty message line.
            ChatOverview.LastMessage last = chat.getLatestMessage();
            ((TextView) convertView.findViewById(R.id.tv_message)).setText(last == null ? "" : last.getText());
            TextView tvUnread = convertView.findViewById(R.id.tv_unread);
            tvUnread.setText(String.valueOf(chat.getUnreadMessages()));
            // The unread badge is hidden when the count is 0 and shown for any positive count.
            tvUnread.setVisibility(chat.getUnreadMessages() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
