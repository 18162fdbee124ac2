/*
 * Shows three child fragments (ContactFragment, NotificationFragment, PlannedSessionFragment) as
 * pages under a tab row, and keeps tab and page selection in step in both directions. The
 * notification and planned-session tab labels carry a count in brackets. The notification count is
 * read from the App and the planned-session count from the host activity. Both are reset and
 * redrawn when those tabs are opened or when a planned-session change broadcast arrives. While
 * resumed, the fragment also listens for user-list broadcasts to show or hide a banner while the
 * local user is talking. The host activity must implement both callback interfaces, and onAttach
 * checks this before onCreateView builds the tabs.
 */
package net.selrezo.evocall.fragments.start;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import net.selrezo.evocall.App;
import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.prefs.CustomisationManager;

public class StartFragment extends BaseFragment {

    private static final String TAG = StartFragment.class.getSimpleName();

    /**
     * Set from the host activity in onAttach; it supplies and clears the planned-session count
     * shown on tab 2.
     */
    private StartFragmentCallback mCallback;
    /**
     * The same activity object as mCallback, seen as ContactFragment.ContactCallback; it is only
     * asked whether the local user is talking when the fragment resumes.
     */
    private ContactFragment.ContactCallback mContactCallback;

    private App mApp;

    /**
     * Filled once in initTab in tab order (0 contact, 1 notification, 2 planned session). The
     * adapter serves pages straight from this list, so its indexes must match the tab indexes.
     */
    private ArrayList<Fragment> mFragments;
    private PagerAdapter mAdapter;

    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;
    @BindView(R.id.banner_active_call)
    RelativeLayout redBanner;

    private CustomisationManager mCustomisationManager;

    /**
     * Implemented by the host activity, which owns the planned-session count; the fragment reads
     * it to build tab 2's label and clears it when that tab is opened.
     */
    public interface StartFragmentCallback {
        int getPlannedSessionBadgeCount();

        void clearPlannedSessionBadgeCount();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mApp must be set before initTab, because buildCustomView reads the notification count
        // from it. initTab runs before initPager so the tabs already exist when page-change events
        // start selecting them.
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);
        ButterKnife.bind(this, rootView);
        mApp = (App) getActivity().getApplication();
        initTab();
        initPager();
        return rootView;
    }

    @Override
    public void setColors() {
        // Both colors arrive as strings from CustomisationManager, and Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        mCustomisationManager = CustomisationManager.getInstance(getContext());
        int mainColor = Color.parseColor(mCustomisationManager.getMainColor());
        int backgroundColor = Color.parseColor(mCustomisationManager.getBackgroundColor());

        tabLayout.setSelectedTabIndicatorColor(mainColor);
        tabLayout.setBackgroundColor(backgroundColor);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are live only between onResume and onPause, so a talking-state broadcast sent
        // while paused is missed. The banner is therefore resynced below from the contact
        // callback.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPlannedSessionListReceiver, new IntentFilter("net.selrezo.evocall.PLANNED_SESSION_CHANGE_EVENT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangeReceiver, new IntentFilter("net.selrezo.evocall.USERLIST_CHANGE_EVENT"));
        setRedBannerVisibility(mContactCallback.isLocalUserTalking());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPlannedSessionListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangeReceiver);
    }

    @Override
    public void onDestroy() {
        // Repeats the removals done in onPause before handing off to the superclass.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPlannedSessionListReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangeReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts sit in one try, so a host that lacks either interface ends here with a
        // ClassCastException.
        try {
            mCallback = (StartFragmentCallback) activity;
            mContactCallback = (ContactFragment.ContactCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement StartFragmentCallback");
        }
    }

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    /**
     * Pages come from mFragments by index and are managed by the child fragment manager passed in
     * initPager; getCount is the list size, which is 3 after initTab.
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

    /**
     * Reacts to a planned-session change according to the open tab. On tab 0 both bracketed counts
     * are redrawn. On tab 1 the notification count is first zeroed in the App, since that list is
     * on screen, and then both labels are redrawn. On tab 2 only the planned-session count is
     * cleared through the activity, and any other position does nothing.
     */
    private BroadcastReceiver mPlannedSessionListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (tabLayout.getSelectedTabPosition() == 0) {
                setPlannedSessionBadge();
                setNotificationSessionBadge();
            } else if (tabLayout.getSelectedTabPosition() == 1) {
                mApp.setNotificationBadgeCount(0);
                setPlannedSessionBadge();
                setNotificationSessionBadge();
            } else if (tabLayout.getSelectedTabPosition() == 2) {
                mCallback.clearPlannedSessionBadgeCount();
            }
        }
    };

    /**
     * Holds the talking flag from the most recent user-list broadcast that carried one; starts
     * false.
     */
    boolean localUserTalking = false;

    private BroadcastReceiver mUserChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra leaves the banner as it is, so the false default
            // below is never used for a missing extra.
            if (intent.hasExtra("net.selrezo.evocall.USERLIST_LOCAL_USER_TALKING")) {
                localUserTalking = intent.getBooleanExtra("net.selrezo.evocall.USERLIST_LOCAL_USER_TALKING", false);
                setRedBannerVisibility(localUserTalking);
            }
        }
    };

    private void initTab() {
        mFragments = new ArrayList<>();
        mFragments.add(ContactFragment.newInstance());
        mFragments.add(NotificationFragment.newInstance());
        mFragments.add(PlannedSessionFragment.newInstance());

        // Tabs are added in the same order as mFragments. Each custom view holds the tv_name text
        // view that setNotificationSessionBadge and setPlannedSessionBadge later look up by tab
        // index.
        tabLayout.addTab(tabLayout.newTab().setCustomView(buildCustomView(0)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(buildCustomView(1)));
        tabLayout.addTab(tabLayout.newTab().setCustomView(buildCustomView(2)));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Opening tab 2 clears the planned-session count and opening tab 1 zeroes the
                // notification count, each redrawing its own label; tab 0 changes no count. The
                // pager then moves to the tab's page.
                if (tab.getPosition() == 2) {
                    mCallback.clearPlannedSessionBadgeCount();
                    setPlannedSessionBadge();
                } else if (tab.getPosition() == 1) {
                    mApp.setNotificationBadgeCount(0);
                    setNotificationSessionBadge();
                }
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
        mAdapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(mAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping selects the matching tab, which runs onTabSelected above, so counts are
                // cleared the same way whether the user taps or swipes. That in turn asks the
                // pager for the page it is already on.
                tabLayout.getTabAt(position).select();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Builds one tab's label view: the label string, followed by " (n)" when its count is nonzero.
     * For example, with a notification count of 3, position 1 gives the notification label plus "
     * (3)", and with 0 it gives the plain label. Tab 0 has no count, and any other position gives
     * an empty label.
     */
    public View buildCustomView(int pos) {
        String title = "";
        switch (pos) {
            case 0:
                title = getString(R.string.lbl_tab_contact);
                break;
            case 1:
                title = getString(R.string.lbl_tab_notification);
                int notificationSessionCount = mApp.getNotificationBadgeCount();
                if (notificationSessionCount != 0)
                    title = String.format("%s (%d)", title, notificationSessionCount);
                break;
            case 2:
                int plannedSessionCount = mCallback.getPlannedSessionBadgeCount();
                title = getString(R.string.lbl_tab_planned_session);
                if (plannedSessionCount != 0)
                    title = String.format("%s (%d)", title, plannedSessionCount);
                break;
        }

        // Inflated with no parent; the tab takes it as its custom view when the tab is added.
        View customView = getLayoutInflater().inflate(R.layout.custom_tab, null);

        TextView tvTabName = customView.findViewById(R.id.tv_name);
        tvTabName.setText(title);

        return customView;
    }

    public void setPlannedSessionBadge() {
        int plannedSessionCount = mCallback.getPlannedSessionBadgeCount();
        // Relies on initTab having installed a custom view with tv_name on tab 2; it uses the same
        // formatting rule as buildCustomView.
        TextView tvTabName = tabLayout.getTabAt(2).getCustomView().findViewById(R.id.tv_name);
        if (plannedSessionCount == 0)
            tvTabName.setText(getString(R.string.lbl_tab_planned_session));
        else
            tvTabName.setText(String.format("%s (%d)", getString(R.string.lbl_tab_planned_session), plannedSessionCount));
    }

    public void setNotificationSessionBadge() {
        int notificationCount = mApp.getNotificationBadgeCount();
        // Works like setPlannedSessionBadge, but for tab 1 and the count kept in the App.
        TextView tvTabName = tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tv_name);
        if (notificationCount == 0)
            tvTabName.setText(getString(R.string.lbl_tab_notification));
        else
            tvTabName.setText(String.format("%s (%d)", getString(R.string.lbl_tab_notification), notificationCount));
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden banner takes no space in the layout.
     */
    private void setRedBannerVisibility(boolean show) {
        if (show) {
            redBanner.setVisibility(View.VISIBLE);
        } else {
            redBanner.setVisibility(View.GONE);
        }
    }

}
