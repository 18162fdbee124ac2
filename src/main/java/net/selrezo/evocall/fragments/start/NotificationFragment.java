/*
 * Shows the user's notifications (missed calls, chat messages, session invitations and expiring
 * files) in a pull-to-refresh list, and each row can offer call, chat and delete actions.
 * Notifications come from NotificationService and are stored in the notification list held by App,
 * and the adapter reads that list directly. Contacts come from the host activity through
 * ContactCallback, and chats come from ChatListService. onAttach must run first to set both
 * callbacks, and onCreateView binds the views and sets mApp. After that, onResume registers two
 * local broadcast receivers and starts fetching, and onPause unregisters them. Deleting a row or
 * marking it read re-fetches the whole list, on success and on error alike.
 */
package net.selrezo.evocall.fragments.start;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selrezo.evocall.App;
import net.selrezo.evocall.MainActivity;
import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.fragments.chat.ChatFragment;
import net.selrezo.evocall.model.ChatOverview;
import net.selrezo.evocall.model.Notification;
import net.selrezo.evocall.model.NotificationInvitation;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.ChatListService;
import net.selrezo.evocall.services.DeleteMissedCallService;
import net.selrezo.evocall.services.NotificationReadService;
import net.selrezo.evocall.services.NotificationService;

public class NotificationFragment extends BaseFragment {

	@BindView(R.id.listview)
	ListView listView;

	@BindView(R.id.swiperefresh)
	SwipeRefreshLayout swipeRefreshLayout;

	@BindView(R.id.tv_no_notifications)
	TextView tvNoNotifications;

    /**
     * The host activity, cast in onAttach; it supplies the contact list and whether the local user
     * is already talking.
     */
    private ContactFragment.ContactCallback mCallback;
    /**
     * Also the host activity; it starts calls and provides the media-server state and socket id
     * that ChatFragment needs.
     */
    private NotificationCallback mNotificationCallback;

    private CustomisationManager mCustomisationManager;

    /**
     * Holds the notification list shown by the adapter; it is set in onCreateView and read on
     * every getCount and getView call.
     */
    private App mApp;
    /**
     * Stays null until the first successful fetch, which is why mUserChangeReceiver checks it
     * before use.
     */
    private NotificationAdapter mAdapter;

    /**
     * mUsers is a snapshot of the contact list, re-read on each fetch and on each user-list
     * broadcast. mCollocutors is rebuilt for each new chat.
     */
    private List<User> mUsers, mCollocutors;
    /**
     * Stays null until ChatListService answers; findChatByUser treats null as "no existing chat".
     */
    private List<ChatOverview> mChats;

    /**
     * Day.month.year with 24-hour time; used only from getView for the created and expiration
     * times.
     */
    final private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    /**
     * These are created and tinted in setColors, and they remain null until it has run.
     */
    private Drawable mMsgDrawable, mCallDrawable, mDeleteDrawable;

    /**
     * Contact statuses drive the call button, so the snapshot is refreshed here. Setting the
     * adapter again rebuilds every visible row with the new data.
     */
    private BroadcastReceiver mUserChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUsers = mCallback.getUserList();
            if (mAdapter != null) {
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchNotifications();
        }
    };

    /**
     * Turns on the spinner, reloads notifications into App, then installs a fresh adapter and
     * chains fetchChatList. On error only the spinner stops, and the previously loaded rows stay.
     */
    public void fetchNotifications() {
        swipeRefreshLayout.setRefreshing(true);
        new NotificationService(getActivity()).getNotifications(new NotificationService.NotificationCallback() {
            public void onNotificationList(List<Notification> notifications) {
                // The list is cleared first so that notifications removed on the server disappear.
                // The containsNotification check then skips entries that App already reports as
                // present.
                mApp.clearNotifications();
                for (Notification notification : notifications) {
                    if (!mApp.containsNotification(notification)) {
                        mApp.addNotification(notification);
                    }
                }
                swipeRefreshLayout.setRefreshing(false);
                mUsers = mCallback.getUserList();
                mAdapter = new NotificationAdapter();
                // The ListView shows tvNoNotifications whenever the adapter's count is 0.
                listView.setEmptyView(tvNoNotifications);
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // The chat list is refreshed after every notification fetch so the chat button can
                // find an existing conversation.
                fetchChatList();
            }

            public void onNotificationListError(String errMsg) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * On success the result is only stored in mChats; the spinner is touched only on error.
     */
    public void fetchChatList() {
        new ChatListService(getActivity()).loadChats(new ChatListService.ChatListCallback() {
            public void onChatsRetrieved(List<ChatOverview> chats) {
                mChats = chats;
            }
            public void onChatsError() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Parses the configured main colour string with Color.parseColor, which throws for an
     * unrecognised format. That colour then tints the call, message and delete icons used by every
     * row.
     */
    @Override
    public void setColors() {
        int mainColor = Color.parseColor(mCustomisationManager.getMainColor());

        mCallDrawable = getResources().getDrawable(R.drawable.ic_call);
        mCallDrawable.setTint(mainColor);

        mMsgDrawable = getResources().getDrawable(R.drawable.ic_message);
        mMsgDrawable.setTint(mainColor);

        mDeleteDrawable = getResources().getDrawable(R.drawable.ic_delete);
        mDeleteDrawable.setTint(mainColor);
    }

    static public NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    /**
     * Created once for each inflated row and kept in the row's tag, so recycled rows skip the view
     * lookups.
     */
    public class NotificationViewHolder {
        @BindView(R.id.tv_name)
        TextView tvName;

        @BindView(R.id.tv_date)
        TextView tvDate;

        @BindView(R.id.tv_type)
        TextView tvType;

        @BindView(R.id.iv_phone)
        AppCompatImageView ivPhone;

        @BindView(R.id.iv_chat)
        AppCompatImageView ivChat;

        @BindView(R.id.iv_delete)
        AppCompatImageView ivDelete;

        public NotificationViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    /**
     * When visible, the chat and delete icons are always shown. The phone icon is shown only for a
     * known contact whose status is not 0, and for a null contact its visibility is left
     * unchanged. When not visible, all three icons are hidden.
     */
    private void setIconVisibility(NotificationViewHolder holder, boolean visible, User contact) {
        if (visible) {
			if (contact != null) {
				// status 0: contact is offline
				holder.ivPhone.setVisibility(contact.getStatus() != 0 ? View.VISIBLE : View.GONE);
			}
			holder.ivChat.setVisibility(View.VISIBLE);
            holder.ivDelete.setVisibility(View.VISIBLE);
        } else {
            holder.ivPhone.setVisibility(View.GONE);
            holder.ivChat.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
        }
    }

    /**
     * A null contact is replaced by a new User so that getStatus can be called. The button is
     * disabled with the talking icon if the local user is in a call or the contact has status 1.
     * Otherwise it is enabled with the tinted call icon.
     */
    private void setCallIconEnabled(NotificationViewHolder holder, User contact) {
        if (contact == null) {
            contact = new User();
        }
        // status 1: contact is in a call
        if (mCallback.isLocalUserTalking() || contact.getStatus() == 1) {
            holder.ivPhone.setEnabled(false);
            holder.ivPhone.setImageResource(R.drawable.ic_call_talking);
        }
        else {
            holder.ivPhone.setEnabled(true);
            holder.ivPhone.setImageDrawable(mCallDrawable);
        }
    }

	/**
	 * The host activity must implement this interface; onAttach enforces it.
	 */
	public interface NotificationCallback {
		void startCallWithNotification(Notification notification);

        boolean isMediaServerRegistered();

        String getSocketId();
    }

	/**
	 * Has no data of its own: the count and items always mirror App's list at the moment they are
	 * asked for.
	 */
	private class NotificationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mApp.getNotifications().size();
		}

		@Override
		public Object getItem(int position) {
			return mApp.getNotifications().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids are not tied to a notification across
			// refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a row only when there is no recycled view to reuse. The holder is created
			// once and stored in the tag for later reuse.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.item_notification, parent, false);
				NotificationViewHolder holder = new NotificationViewHolder(convertView);
				convertView.setTag(holder);
			}
            NotificationViewHolder holder = (NotificationViewHolder) convertView.getTag();

            final User user;
			final Notification notification = mApp.getNotifications().get(position);

            // Invitations carry participant objects, and the other types carry plain id strings.
            // In both cases the first participant supplies the name, and the list must not be
            // empty.
            if (notification instanceof NotificationInvitation) {
                String userId = ((NotificationInvitation) notification).getParticipantsList().get(0).getUser();
                user = findUserWithId(userId);
            }
            else {
                user = findUserWithId(notification.getParticipants().get(0));
           }

            if (user != null) {
                holder.tvName.setText(user.getDisplayName());
            }
            else {
                holder.tvName.setText(R.string.lbl_unknown_user);
            }

			// The type sets the label and the visible actions. For example, "chat" shows delete
			// and chat but hides phone, and "invite" shows only delete. A type not listed here
			// sets neither.
			if ("call".equals(notification.getType())) {
				holder.tvType.setText(R.string.lbl_missed_call);
                setIconVisibility(holder, true, user);
			} else if ("chat".equals(notification.getType())) {
                holder.tvType.setText(R.string.lbl_new_chat_message);
                holder.ivDelete.setVisibility(View.VISIBLE);
                holder.ivPhone.setVisibility(View.GONE);
                holder.ivChat.setVisibility(View.VISIBLE);
            }
            else if ("invite".equals(notification.getType())) {
			    holder.tvType.setText(R.string.lbl_new_session_invitation);
                holder.ivDelete.setVisibility(View.VISIBLE);
                holder.ivPhone.setVisibility(View.GONE);
                holder.ivChat.setVisibility(View.GONE);
            }
			else if ("expiringFile".equals(notification.getType())) {
                // files expire one day after the notification was created
                Date expirationDate = new Date(notification.getCreatedDate().getTime() + 24*60*60*1000);
                String expirationTime = DATE_FORMAT.format(expirationDate);
                String expiringFilesText = getString(R.string.lbl_files_expiring, expirationTime);
                holder.tvType.setText(expiringFilesText);
                // Expiring-file rows show no call, chat or delete action.
                setIconVisibility(holder, false, user);
            }

            Date createdDate = notification.getCreatedDate();
			if (createdDate != null) {
				String createdAt = DATE_FORMAT.format(createdDate);
				holder.tvDate.setText(createdAt);
			}

            holder.ivDelete.setImageDrawable(mDeleteDrawable);
            // Listeners are replaced on every bind, so a recycled row acts on its current
            // notification. Missed calls are deleted on the server, while other types are marked
            // read.
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (notification.getType().equals("call")) {
                        deleteMissedCall(notification);
                    }
                    else {
                        setNotificationRead(notification);
                    }
                }
            });

            // This runs for every type, including rows where the phone icon is hidden.
            setCallIconEnabled(holder, user);
            holder.ivPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    mNotificationCallback.startCallWithNotification(notification);
				}
			});

            holder.ivChat.setImageDrawable(mMsgDrawable);
            holder.ivChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing happens for an unknown user. An existing chat opens in ChatFragment
                    // on top of content_frame, and the back stack entry lets Back return to this
                    // list. Without an existing chat, createChat starts a new one.
                    // commitAllowingStateLoss lets the transaction go through even after the
                    // activity has saved its state.
                    if (user != null) {
                        ChatOverview chat = findChatByUser(user);
                        if (chat != null) {
                            List<String> participants = chat.getParticipants();
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .add(R.id.content_frame, ChatFragment.newInstance(
                                            chat.getId(), participants,
                                            mNotificationCallback.isMediaServerRegistered(), mNotificationCallback.getSocketId()),
                                            ChatFragment.class.getSimpleName())
                                    .addToBackStack(ChatFragment.class.getSimpleName())
                                    .commitAllowingStateLoss();
                        } else {
                            createChat(user);
                        }
                    }
                }
            });

            return convertView;
		}
	}

    /**
     * Does a linear search by id and returns null if contacts are not loaded or nothing matches.
     * userId must be non-null because equals is called on it.
     */
    private User findUserWithId(String userId) {
        if (mUsers != null) {
            for (User user : mUsers) {
                if (userId.equals(user.getId())) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first chat, in list order, whose participant ids include the user's id.
     */
    private ChatOverview findChatByUser(User user) {
        if (mChats != null) {
            for (ChatOverview chat : mChats) {
                for (String id : chat.getParticipants()) {
                    if (id.equals(user.getId())) {
                        return chat;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Participants are taken from mCollocutors, and any user whose id is null is skipped. The new
     * chat then opens by restarting MainActivity with the fragment name, a random chat id and the
     * participants as a JSON array.
     */
    private void createChat(User collocutor) {
        initChatCollocutors(collocutor);

        String chatId = App.createRandomHexString();
        List<String> participants = new ArrayList<>();
        for (User user : mCollocutors) {
            if (user.getId() != null) {
                participants.add(user.getId());
            }
        }
        Gson gson = new Gson();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("fragmentToShow", ChatFragment.class.getSimpleName());
        intent.putExtra("chatId", chatId);
        intent.putExtra("chatParticipants", gson.toJson(participants));
        // CLEAR_TASK together with NEW_TASK finishes the activities in the existing task,
        // including this fragment's host, before MainActivity starts.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The local user comes first and is built only from the stored display name and profile image
     * URL; the collocutor follows.
     */
    private void initChatCollocutors(User collocutor) {
        mCollocutors = new ArrayList<>();
        User localUser = new User();
        localUser.setDisplayName(LoginManager.getInstance(getActivity()).getDisplayName());
        localUser.setProfileImageURL(LoginManager.getInstance(getActivity()).getProfileImageUrl());
        mCollocutors.add(localUser);
        mCollocutors.add(collocutor);
    }

    /**
     * The list is re-fetched on success and on failure, so the rows reflect the server's state
     * either way.
     */
    private void deleteMissedCall(Notification notification) {
        DeleteMissedCallService service = new DeleteMissedCallService(getActivity());
        service.deleteMissedCall(notification.getId(), new DeleteMissedCallService.DeleteMissedCallCallback() {
            @Override
            public void onMissedCallDeleted() {
                fetchNotifications();
            }

            @Override
            public void onMissedCallError(String errMsg) {
                fetchNotifications();
            }
        });
    }

    /**
     * As with deleteMissedCall, both outcomes trigger a full re-fetch.
     */
    private void setNotificationRead(Notification notification) {
        NotificationReadService service = new NotificationReadService(getActivity());
        service.markNotificationRead(notification, new NotificationReadService.NotificationReadCallback() {
            @Override
            public void onNotificationMarkedRead() {
                fetchNotifications();
            }

            @Override
            public void onNotificationMarkedReadError(String errMsg) {
                fetchNotifications();
            }
        });
    }

    /**
     * Binds the layout's views and sets mApp. Every fetch path needs both of these, so this must
     * run before onResume starts the first fetch.
     */
    @Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_notification, container, false);
		ButterKnife.bind(this, v);

        mCustomisationManager = CustomisationManager.getInstance(getContext());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                fetchNotifications();
            }
        });

        mApp = (App) getActivity().getApplication();
		return v;
	}

    /**
     * The receivers are active only while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mNotificationReceiver, new IntentFilter("net.selrezo.evocall.NOTIFICATION_CHANGE_EVENT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangeReceiver, new IntentFilter("net.selrezo.evocall.USERLIST_CHANGE_EVENT"));
        fetchNotifications();
        fetchChatList();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangeReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mNotificationReceiver);
    }

    /**
     * Fails immediately with a descriptive ClassCastException if the host activity does not
     * implement both callback interfaces.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (ContactFragment.ContactCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactCallback");
        }
        try {
            mNotificationCallback = (NotificationCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NotificationCallback");
        }
    }
}
