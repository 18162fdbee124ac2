/*
 * Lists past sessions fetched by SessionHistoryService in a pull-to-refresh list. Each onResume
 * and each swipe starts a fetch. On success the returned list replaces mItems and a new
 * HistoryAdapter is set, whose rows show the title, start time with length, and participant names.
 * On error only the spinner stops and the previous rows stay. Tapping a row hands that session to
 * the host activity through HistoryCallback, and names come from the activity's ContactCallback
 * user list, so onAttach requires the activity to implement both.
 */
package net.selrezo.evocall.fragments.history;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.fragments.start.ContactFragment;
import net.selrezo.evocall.model.SessionHistory;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.SessionHistoryService;

public class HistoryFragment extends BaseFragment {

    private static final long ONE_MINUTE = 60;
    private static final long ONE_HOUR = 3600;

    @BindView(R.id.swiperefresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.listview) ListView listView;

    /**
     * Null until the first successful fetch; the adapter is created only after this is set, so
     * getCount never runs before it.
     */
    private List<SessionHistory> mItems;

    private HistoryAdapter mAdapter;
    private HistoryCallback mHistoryCallback;
    private ContactFragment.ContactCallback mCallback;

    /**
     * Formats the start time shown on each row.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        ButterKnife.bind(this, view);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs the same fetch as onResume, replacing the list wholesale.
                fetchSessionHistory();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mItems directly, because the adapter is built over this
                // same list.
                SessionHistory historyItem = mItems.get(position);
                mHistoryCallback.onHistoryItemClicked(historyItem);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchSessionHistory();
    }

    @Override
    public void setColors() {

    }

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
            mHistoryCallback = (HistoryCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HistoryCallback");
        }
    }

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    private void fetchSessionHistory() {
        // Shows the spinner at once; both callbacks below turn it off, whatever the result.
        swipeRefreshLayout.setRefreshing(true);

        SessionHistoryService service = new SessionHistoryService(getActivity());
        service.getSessionHistory(new SessionHistoryService.SessionHistoryCallback() {
            @Override
            public void onSessionHistoryList(List<SessionHistory> historyItems) {
                swipeRefreshLayout.setRefreshing(false);

                // The list is replaced, not merged, and a new adapter reads it.
                mItems = historyItems;
                mAdapter = new HistoryAdapter();
                listView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSessionHistoryError(String errorMsg) {
                // Errors leave mItems and the adapter untouched, so the old rows stay visible.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Returns null when the activity's list is null or no user has this id.
     */
    private User findUserWithId(String userId) {
        List<User> users = mCallback.getUserList();
        if (users != null) {
            for (User user : users) {
                if (userId.equals(user.getId())) {
                    return user;
                }
            }
        }
        return null;
    }

    /**
     * Length in whole seconds: 3725 s is over 3600 and gives 1 h 2 min 5 s; 3600 s exactly gives
     * 60 min 0 s in the minutes format.
     */
    private String formatDuration(long from, long to) {
        long diffSeconds = (to - from) / 1000;

        if (diffSeconds > ONE_HOUR) {

            long hours = diffSeconds / ONE_HOUR;
            long minutes = (diffSeconds % ONE_HOUR) / ONE_MINUTE;
            long seconds = (diffSeconds % ONE_HOUR) % ONE_MINUTE;

            return String.format(getString(R.string.lbl_format_call_hour), hours, minutes, seconds);
        }
        else {
            long minutes = diffSeconds / ONE_MINUTE;
            long seconds = (diffSeconds % ONE_HOUR) % ONE_MINUTE;

            return String.format(getString(R.string.lbl_format_call_min), minutes, seconds);
        }
    }

    /**
     * Names joined with ", ". A participant not in the user list is kept only if it is the
     * logged-in user.
     */
    private String formatParticipantsList(List<SessionHistory.SessionParticipant> list) {
        StringBuilder participants = new StringBuilder();

        for (SessionHistory.SessionParticipant participant : list) {
            User user = findUserWithId(participant.getId());

            if (user != null) {

                if (participants.length() > 0) {
                    participants.append(", ");
                }

                participants.append(user.getDisplayName());
            }
            else {
                String userId = participant.getId();
                // Compared with the logged-in user's id, so the viewer's own name still appears
                // though not among contacts.
                String myUserId = LoginManager.getInstance(getActivity()).getUserID();

                if (userId.equals(myUserId)) {
                    if (participants.length() > 0) {
                        participants.append(", ");
                    }

                    String name = LoginManager.getInstance(getActivity()).getDisplayName();
                    participants.append(name);
                }
            }
        }

        return participants.toString();
    }

    /**
     * Kept in the row view's tag so a recycled row reuses its looked-up views.
     */
    public class HistoryItemViewHolder {
        @BindView(R.id.tv_name) TextView tvName;
        @BindView(R.id.tv_date) TextView tvDate;
        @BindView(R.id.tv_participants) TextView tvParticipants;

        public HistoryItemViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts the current mItems list, which each successful fetch replaces.
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // New rows are inflated and tagged with a holder; recycled rows arrive with the tag
            // already set.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_session_history, viewGroup, false);
                view.setTag(new HistoryItemViewHolder(view));
            }

            HistoryItemViewHolder holder = (HistoryItemViewHolder) view.getTag();

            SessionHistory historyItem = mItems.get(position);

            holder.tvName.setText(historyItem.getTitle());

            Date createdDate = historyItem.getCreatedDate();
            Date finishedDate = historyItem.getFinishedDate();

            // Every field is rewritten for each position, so a recycled row never keeps text from
            // an earlier session.
            if (createdDate != null && finishedDate != null) {
                String timeFrom = DATE_FORMAT.format(createdDate);

                String duration = formatDuration(createdDate.getTime(), finishedDate.getTime());

                String date = timeFrom + " " + duration;
                holder.tvDate.setText(date);
            }
            else {
                // Cleared explicitly so a recycled row does not show another session's date.
                holder.tvDate.setText("");
            }

            List<SessionHistory.SessionParticipant> participantsList = historyItem.getParticipants();

            String participants = formatParticipantsList(participantsList);
            holder.tvParticipants.setText(participants);

            return view;
        }
    }

    /**
     * The host activity must implement this; onAttach casts to it and the row click calls it with
     * the tapped session.
     */
    public interface HistoryCallback {
        void onHistoryItemClicked(SessionHistory historyItem);
    }
}
