/*
 * Shows the details of one past session: its title, its start time with length, and its
 * participant names at the top, and below them a two-tab pager with a media page and a
 * chat-history page. newInstance stores the session as JSON in the fragment arguments. Each
 * onResume parses it into mHistory, fills the header, builds the two child fragments and then
 * attaches a new pager adapter, in that order because each step reads what the step before it set.
 * Names are resolved against the user list of the host activity, which onAttach requires to
 * implement ContactFragment.ContactCallback.
 */
package net.selrezo.evocall.fragments.history;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.fragments.start.ContactFragment;
import net.selrezo.evocall.model.SessionHistory;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.LoginManager;

public class HistoryDetailFragment extends BaseFragment {

    private static final String TAG = "HistoryDetailFragment";
    private static final String PARAM_SESSION_HISTORY = "session_history_param";
    /**
     * Both constants are in seconds; formatDuration divides a length in seconds by them.
     */
    private static final long ONE_MINUTE = 60;
    private static final long ONE_HOUR = 3600;

    /**
     * Child pages in tab order: index 0 is media and index 1 is chat. Tab positions and the pager
     * adapter both index into this list, so the two must stay in the same order.
     */
    private ArrayList<Fragment> mFragments;
    private PagerAdapter mAdapter;
    private CustomisationManager mCustomisatioManager;
    private SessionHistory mHistory;
    /**
     * Set in onAttach. It supplies the user list for name lookups and for the chat page.
     */
    private ContactFragment.ContactCallback mCallback;

    /**
     * Formats only the start time, as day.month.year followed by 24-hour hours and minutes.
     */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    @BindView(R.id.tv_name) TextView tvName;
    @BindView(R.id.tv_date) TextView tvDate;
    @BindView(R.id.tv_participants) TextView tvParticipants;

    @BindView(R.id.viewpager) ViewPager viewPager;
    @BindView(R.id.tab_layout) TabLayout tabLayout;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_detail, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initTab reads mHistory, which initHistoryDetail sets, and initPager's adapter reads
        // mFragments, which initTab fills, so these calls must stay in this order.
        initHistoryDetail();
        initTab();
        initPager();
    }

    @Override
    public void setColors() {
        mCustomisatioManager = CustomisationManager.getInstance(getContext());
        // Color.parseColor throws IllegalArgumentException if the configured main colour string is
        // not in a form it accepts.
        tabLayout.setBackgroundColor(Color.parseColor(mCustomisatioManager.getMainColor()));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity without ContactCallback fails here at attach time, with a message
            // naming it, instead of failing later on a null mCallback.
            mCallback = (ContactFragment.ContactCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactCallback");
        }
    }

    public static HistoryDetailFragment newInstance(SessionHistory history) {
        HistoryDetailFragment f = new HistoryDetailFragment();
        Bundle args = new Bundle();

        // The session travels as a Gson JSON string in the arguments and is parsed back in
        // initHistoryDetail.
        String param = new Gson().toJson(history);
        args.putString(PARAM_SESSION_HISTORY, param);

        f.setArguments(args);
        return f;
    }

    private void initHistoryDetail() {
        String param = getArguments().getString(PARAM_SESSION_HISTORY);
        // Parsed again on every resume, so mHistory is a new object each time.
        mHistory = new Gson().fromJson(param, SessionHistory.class);

        tvName.setText(mHistory.getTitle());

        Date createdDate = mHistory.getCreatedDate();
        Date finishedDate = mHistory.getFinishedDate();

        // The date line needs both ends; if either is null it is cleared instead.
        if (createdDate != null && finishedDate != null) {
            String timeFrom = DATE_FORMAT.format(createdDate);

            // For example, a start 125000 ms before the finish gives the text "<start time> <2 min
            // 5 s in the minutes format>".
            String duration = formatDuration(createdDate.getTime(), finishedDate.getTime());

            String date = timeFrom + " " + duration;
            tvDate.setText(date);
        }
        else {
            tvDate.setText("");
        }

        String participants = formatParticipantsList(mHistory.getParticipants());
        tvParticipants.setText(participants);
    }

    private void initTab() {
        mFragments = new ArrayList<>();

        mFragments.add(MediaFragment.newInstance(mHistory));
        mFragments.add(SessionChatFragment.newInstance(mHistory, mCallback.getUserList()));

        // Tabs are removed first because this runs on every resume and would otherwise add another
        // pair each time.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(R.string.lbl_media));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.lbl_chat_history));

        
        // Selecting a tab moves the pager to the same index; the page listener in initPager
        // mirrors this in the other direction.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initPager() {
        // A new adapter is built on each resume over the fresh mFragments, using the child
        // fragment manager so the pages belong to this fragment.
        mAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Selecting the tab that is already selected only reaches onTabReselected, which
                // does nothing, so the two listeners do not call each other in a loop.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Works in whole seconds, with integer division dropping leftover milliseconds. 3725000 ms is
     * 3725 s, which is over 3600, so it gives 1 h, 2 min, 5 s. Exactly 3600 s is not over the
     * limit, so it takes the minutes format as 60 min 0 s.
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
     * Linear search by id; returns null when the activity's list is null or has no match.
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
     * Joins the names with ", " placed only between entries. A participant missing from the user
     * list is shown only if it is the logged-in user, named from LoginManager; any other such
     * participant is left out. For example, known Ann, then the logged-in user, then an unknown id
     * gives "Ann, <own name>".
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
                // Fallback for a participant who is not in the contact list: it is compared with
                // the logged-in user's id.
                String userId = participant.getId();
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
     * Serves pages straight from mFragments, so the page count equals that list's size.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
