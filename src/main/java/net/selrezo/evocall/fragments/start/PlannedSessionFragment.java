/*
 * Lists the planned sessions supplied by the host activity, with per-day date headers,
 * pull-to-refresh, and a delete and a call button on each row. onAttach requires the activity to
 * implement both ContactFragment.ContactCallback and PlannedSessionCallback. fetchPlannedSessions
 * pulls sessions and users from them and installs a fresh SessionAdapter on resume, on refresh and
 * on a session-change broadcast. The adapter reads the fragment's mSessions and mUsers directly,
 * so both lists are state shared between the fragment and its inner classes. Deletion goes through
 * DeletePlannedSessionService and removes the session locally only from its success callbacks.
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
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.model.PlannedSession;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.DeletePlannedSessionService;

/**
 * Fragment showing next planned sessions.
 */
public class PlannedSessionFragment extends BaseFragment {

    /**
     * Log tag used by the delete error callbacks.
     */
    private static final String TAG = PlannedSessionFragment.class.getSimpleName();

    @BindView(R.id.listview)
    ListView listView;

    @BindView(R.id.tv_no_planned_sessions)
    TextView tvNoSessions;

    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;

    private SessionAdapter mAdapter;

    /**
     * Set by fetchPlannedSessions before any adapter exists; SessionAdapter indexes into it for
     * every row.
     */
    private List<PlannedSession> mSessions;
    /**
     * Refreshed on every fetch and on each user-list broadcast; findUserWithId treats null as an
     * empty list.
     */
    private List<User> mUsers;

    private PlannedSessionCallback mPlannedSessionCallback;
    private ContactFragment.ContactCallback mCallback;

    /**
     * Two-digit day and month, four-digit year and 24-hour time, used for the creation date in the
     * row subtitle.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    private final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH:mm");

    /**
     * Unpadded day, abbreviated month name in the default locale, and year; used for date headers
     * on days other than today.
     */
    private final SimpleDateFormat PLANNED_DATE_FORMAT = new SimpleDateFormat("d MMM yyyy");

    /**
     * These three drawables are created and tinted in setColors and stay null until it runs;
     * getView applies the delete and call ones to every row.
     */
    private Drawable mMsgDrawable;
    private Drawable mCallDrawable;
    private Drawable mDeleteDrawable;

    /**
     * Receiver listing for updates on planned sessions
     */
    private BroadcastReceiver mPlannedSessionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The refresh is posted through the activity's UI thread because fetchPlannedSessions
            // touches the list and refresh views.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchPlannedSessions();
                }
            });
        }
    };

    /**
     * Reloads only the users and redraws the existing rows, so names and call icons update without
     * fetching the sessions again.
     */
    private BroadcastReceiver mUserChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mUsers = mCallback.getUserList();
            // mAdapter is created only by fetchPlannedSessions, so the check covers a broadcast
            // that arrives before the first fetch.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_planned_session, container, false);
        // Must run before the listener below is set, since it fills swipeRefreshLayout, listView
        // and tvNoSessions.
        ButterKnife.bind(this, view);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload reads straight from the callbacks, and fetchPlannedSessions then
                // stops the refresh spinner.
                fetchPlannedSessions();
            }
        });

        return view;
    }

    @Override
    public void setColors() {

        // parseColor throws IllegalArgumentException if the configured main color string cannot be
        // parsed.
        int mainColor = Color.parseColor(mCustomisationManager.getMainColor());

        mCallDrawable = getResources().getDrawable(R.drawable.ic_call);
        mCallDrawable.setTint(mainColor);

        mMsgDrawable = getResources().getDrawable(R.drawable.ic_message);
        mMsgDrawable.setTint(mainColor);

        mDeleteDrawable = getResources().getDrawable(R.drawable.ic_delete);
        mDeleteDrawable.setTint(mainColor);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fetching before registering the receivers makes the list current each time the fragment
        // returns to the foreground.
        fetchPlannedSessions();

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPlannedSessionChangeReceiver,
                new IntentFilter("net.selrezo.evocall.PLANNED_SESSION_CHANGE_EVENT"));

        // Both receivers are registered here and unregistered in onPause, so registrations stay
        // paired across resume and pause cycles.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangeReceiver,
                new IntentFilter("net.selrezo.evocall.USERLIST_CHANGE_EVENT"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister since the activity is no longer visible
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPlannedSessionChangeReceiver);
        // Must use the same LocalBroadcastManager instance and receiver objects that onResume
        // registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangeReceiver);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails attachment right away with a message naming the activity, since the fragment
            // cannot show users or sessions without both callbacks.
            mCallback = (ContactFragment.ContactCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ContactCallback");
        }

        try {
            mPlannedSessionCallback = (PlannedSessionCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlannedSessionCallback");
        }
    }

    /**
     * Fetches planned sessions and users from the callbacks and rebinds the list
     */
    private void fetchPlannedSessions() {
        mSessions = mPlannedSessionCallback.getPlannedSessions();
        mUsers = mCallback.getUserList();
        // Stops the spinner started by a swipe; it has no effect when no refresh is showing.
        swipeRefreshLayout.setRefreshing(false);

        // A new adapter is installed on every fetch, and the list shows tvNoSessions as its empty
        // view whenever the adapter count is zero.
        mAdapter = new SessionAdapter();
        listView.setEmptyView(tvNoSessions);
        listView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Triggers deletion of plannedSession and its invitation
     *
     * @param session PlannedSession to delete
     */
    private void deletePlannedSession(final PlannedSession session) {
        // Issues two independent requests for the same session id back to back, one deleting the
        // session and one its invitation.
        DeletePlannedSessionService deleteService = new DeletePlannedSessionService(getActivity());
        deleteService.deletePlannedSession(session.getId(), new DeletePlannedSessionService.DeletePlannedSessionCallback() {
            @Override
            public void onPlannedSessionDeleted() {
                // Each success path removes the session from the activity and from mSessions and
                // redraws. If both requests succeed this runs twice, and the second List.remove
                // finds nothing and returns false.
                mPlannedSessionCallback.removePlannedSession(session);
                mSessions.remove(session);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPlannedSessionError(String message) {
                // A failure is only logged, so the row stays visible.
                Log.e(TAG, "onPlannedSessionError");
            }
        });

        deleteService.deleteInvitation(session.getId(), new DeletePlannedSessionService.DeletePlannedSessionCallback() {
            @Override
            public void onPlannedSessionDeleted() {
                mPlannedSessionCallback.removePlannedSession(session);
                mSessions.remove(session);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPlannedSessionError(String message) {
                Log.e(TAG, "onPlannedSessionError");
            }
        });
    }

    /**
     * Creates a new instance of this fragment
     *
     * @return new instance
     */
    public static PlannedSessionFragment newInstance() {
        return new PlannedSessionFragment();
    }

    /**
     * Adapter for session data
     */
    public class SessionAdapter extends BaseAdapter {

        /**
         * Relies on mSessions being non-null, which fetchPlannedSessions guarantees before it
         * creates the adapter.
         */
        @Override
        public int getCount() {
            return mSessions.size();
        }

        @Override
        public Object getItem(int i) {
            return mSessions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when a session above is deleted.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A holder is created only for a newly inflated row and kept in its tag. Recycled rows
            // reuse it, which is why every branch below sets each field again.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_planned_session, viewGroup, false);
                view.setTag(new SessionViewHolder(view));
            }

            final SessionViewHolder holder = (SessionViewHolder) view.getTag();
            final PlannedSession session = mSessions.get(i);
            User user = null;

            // Format string that receives a display name and the formatted creation date as its
            // two arguments.
            String info = getString(R.string.lbl_session_created);

            holder.tvMessage.setText(session.getMessage());

            // do we know the user?
            user = findUserWithId(session.getFrom());
            if (user != null) {
                holder.tvName.setText(user.getDisplayName());
                holder.tvDateCreated.setText(String.format(Locale.getDefault(), info, user.getDisplayName(), DATE_FORMAT.format(session.getCreatedDate())));
            } else {
                // session.getFrom() must be non-null, since equals is called on it both here and
                // in findUserWithId.
                if (session.getFrom().equals(LoginManager.getInstance(getActivity()).getUserID())) {
                    user = getOtherUser(session);
                    if (user != null) {
                        holder.tvName.setText(user.getDisplayName());
                        holder.tvDateCreated.setText(String.format(Locale.getDefault(), info, user.getDisplayName(), DATE_FORMAT.format(session.getCreatedDate())));
                    } else {
                        holder.tvName.setText(R.string.lbl_unknown_user);
                        holder.tvDateCreated.setText(String.format(Locale.getDefault(), info, getString(R.string.lbl_unknown_user), DATE_FORMAT.format(session.getCreatedDate())));
                    }
                } else {
                    holder.tvName.setText(R.string.lbl_unknown_user);
                    holder.tvDateCreated.setText(String.format(Locale.getDefault(), info, getString(R.string.lbl_unknown_user), DATE_FORMAT.format(session.getCreatedDate())));
                }
            }

            Date plannedSessionDate = session.getPlannedDate();

            if (needToShowDateHeader(i)) {
                holder.rlDate.setVisibility(View.VISIBLE);
                // isToday compares against the current day in the device's default time zone.
                if (DateUtils.isToday(plannedSessionDate.getTime())) {
                    holder.tvDate.setText(R.string.lbl_today);
                } else {
                    holder.tvDate.setText(PLANNED_DATE_FORMAT.format(plannedSessionDate));
                }
            } else {
                holder.rlDate.setVisibility(View.GONE);
            }

            // For a session planned at 09:30 with an empty title, the title becomes "09:30 - "
            // followed by the unnamed-session label.
            String sessionTitle = session.getTitle();
            String title;

            if (TextUtils.isEmpty(sessionTitle)) {
                sessionTitle = getString(R.string.lbl_unnamed_session);
            }
            title = HOUR_FORMAT.format(plannedSessionDate);
            title = String.format(Locale.getDefault(), "%1$s - %2$s", title, sessionTitle);

            holder.tvTitle.setText(title);

            holder.ivDelete.setImageDrawable(mDeleteDrawable);
            // The listener is replaced on every bind, so a recycled row always deletes the session
            // it currently shows.
            holder.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePlannedSession(session);
                }
            });

            // user can be the sender, the other participant, a user built from login data, or
            // null, and both helpers handle null.
            setCallIconVisibility(holder, user);
            setCallIconEnabled(holder, user);

            holder.ivPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlannedSessionCallback.startCallWithPlannedSession(session);
                }

            });

            return view;
        }

        /**
         * Checks if date header for session on index needs to be displayed, i.e. whether
         * the previous session has a different planned day.
         *
         * @param index index of session
         * @return true if date header shall be displayed, false otherwise
         */
        private boolean needToShowDateHeader(int index) {
            // A header appears whenever the previous row's planned day differs. Rows for days 10,
            // 10 and 11 get headers at positions 0 and 2, and the first row always gets one.
            if (index == 0) {
                return true;
            } else {
                PlannedSession prevSession = (PlannedSession) getItem(index - 1);
                PlannedSession session = (PlannedSession) getItem(index);
                Calendar prevCal = Calendar.getInstance();
                Calendar currCal = Calendar.getInstance();

                prevCal.setTime(prevSession.getPlannedDate());
                currCal.setTime(session.getPlannedDate());

                // Comparing YEAR as well keeps the same day-of-year number in two different years
                // from counting as the same day.
                return !(prevCal.get(Calendar.DAY_OF_YEAR) == currCal.get(Calendar.DAY_OF_YEAR)
                        && prevCal.get(Calendar.YEAR) == currCal.get(Calendar.YEAR));
            }
        }

        /**
         * Return user who has planned session with local user
         *
         * @param session planned session
         * @return found user
         */
        private User getOtherUser(final PlannedSession session) {
            User user;

            // Takes the user of the second entry in the "to" list, so that list needs at least two
            // entries. The result is null when that user is not in mUsers.
            if (session.getTo() != null) {
                user = findUserWithId(session.getTo().get(1).getUser());
            } else {
                // no "to" field, so determine name via local user data
                user = new User();
                user.setId(LoginManager.getInstance(getActivity()).getUserID());
                user.setDisplayName(LoginManager.getInstance(getActivity()).getDisplayName());
            }

            return user;
        }

        /**
         * Sets whether the phone image of provided holder is shown, depending on the user's status
         */
        private void setCallIconVisibility(SessionViewHolder holder, User user) {
            if (user != null) {
                // A status of 0 hides the call icon, and every other status shows it.
                holder.ivPhone.setVisibility(user.getStatus() != 0 ? View.VISIBLE : View.GONE);
            } else {
                holder.ivPhone.setVisibility(View.GONE);
            }
        }

        /**
         * Sets whether the call icon shall be enabled or not and what images shall be displayed when enabled or disabled.
         */
        private void setCallIconEnabled(SessionViewHolder holder, User user) {
            if (user == null) {
                // A null user is replaced by a fresh User so that getStatus can be called below.
                user = new User();

            }

            // The icon is disabled and shows the talking image while the local user is in a call
            // or the other user's status is 1.
            if ((mCallback.isLocalUserTalking() || user.getStatus() == 1)) {
                holder.ivPhone.setEnabled(false);
                holder.ivPhone.setImageResource(R.drawable.ic_call_talking);
            } else {
                holder.ivPhone.setEnabled(true);
                holder.ivPhone.setImageDrawable(mCallDrawable);
            }
        }
    }

    /**
     * Represents the items in the xml file attached to a session
     */
    public class SessionViewHolder {

        @BindView(R.id.tv_name)
        TextView tvName;

        @BindView(R.id.tv_message)
        TextView tvMessage;

        @BindView(R.id.tv_date)
        TextView tvDate;

        @BindView(R.id.tv_title)
        TextView tvTitle;

        @BindView(R.id.tv_date_created)
        TextView tvDateCreated;

        @BindView(R.id.iv_phone)
        AppCompatImageView ivPhone;

        @BindView(R.id.iv_delete)
        AppCompatImageView ivDelete;

        @BindView(R.id.rl_date)
        RelativeLayout rlDate;

        public SessionViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Callback for actions on planned sessions
     */
    public interface PlannedSessionCallback {
        /**
         * Starts a call with the session partner
         *
         * @param plannedSession to start call with
         */
        void startCallWithPlannedSession(PlannedSession plannedSession);

        /**
         * Returns currently loaded planned sessions.
         */
        List<PlannedSession> getPlannedSessions();

        /**
         * Removes a planned session
         *
         * @param plannedSession to be removed
         */
        void removePlannedSession(PlannedSession plannedSession);

    }

    /**
     * Finds user with matching id in user list
     *
     * @param userId id of user
     * @return found user; null if none was found
     */
    private User findUserWithId(String userId) {
        // Linear scan that returns the first user whose id matches. It returns null when mUsers is
        // null or nothing matches, and userId must be non-null.
        if (mUsers != null) {
            for (User user : mUsers) {
                if (userId.equals(user.getId())) {
                    return user;
                }
            }
        }

        return null;
    }
}
