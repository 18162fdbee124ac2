/*
 * Lists the users supplied by the hosting activity in a swipe-to-refresh list with two sections.
 * Users with status 1 or 2 go in the online section; all others go in the offline section, which
 * can be collapsed. The activity provides data and actions through ContactCallback. A swipe calls
 * fetchAllUsers, and each broadcast on the user-list change action rebuilds the whole adapter from
 * getUserList and stops the refresh spinner. The receiver is registered in onResume and removed in
 * onPause. Row icons are tinted with the main color from CustomisationManager and start a call or
 * an invitation for their user.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.ArrayList;
import java.util.List;

import net.selrezo.evocall.R;
import net.selrezo.evocall.fragments.BaseFragment;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;

public class ContactFragment extends BaseFragment
{

    private static final String TAG = ContactFragment.class.getSimpleName();

    /**
     * Fetched in onCreateView; every row bind reads its main color, so rows can only be bound once
     * the view has been created.
     */
    private CustomisationManager mCustomisationManager;
    private ContactCallback mCallback;

    /**
     * Replaced by a new adapter on each setupList call; the offline header's click handler
     * notifies whichever adapter is current when the click happens.
     */
    private SectionedRecyclerViewAdapter mAdapter;
    /**
     * Set from the broadcast extra only when that extra is present; broadcasts without it leave
     * the previous value.
     */
    boolean localUserTalking = false;

    @BindView(R.id.recyclerview)
    RecyclerView recyclerView;
    @BindView(R.id.swiperefresh)
    SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        ButterKnife.bind(this, view);

        // The refresh only asks the activity to reload. The spinner is turned off only in
        // onReceive, so it keeps spinning until a list-change broadcast arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                mCallback.fetchAllUsers();
            }
        });

        mCustomisationManager = CustomisationManager.getInstance(getContext());

        return view;
    }

    @Override
    public void setColors()
    {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Rethrown with the activity's name so a host without ContactCallback fails at attach
            // time, not on the first refresh or row tap.
            mCallback = (ContactFragment.ContactCallback) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement ContactCallback");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Listens only while resumed; setupList then rebuilds from the activity's current list, so
        // changes made while paused show up on return.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangeReceiver, new IntentFilter("net.selrezo.evocall.USERLIST_CHANGE_EVENT"));
        setupList();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Registered again, and the list rebuilt, on the next resume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangeReceiver);
    }

    @Override
    public void onDestroy()
    {
        // The receiver was usually already removed in onPause; LocalBroadcastManager does nothing
        // for a receiver that is not registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangeReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mUserChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra is optional; without it, localUserTalking keeps its last value.
            if (intent.hasExtra("net.selrezo.evocall.USERLIST_LOCAL_USER_TALKING"))
            {
                localUserTalking = intent.getBooleanExtra("net.selrezo.evocall.USERLIST_LOCAL_USER_TALKING", false);
            }
            // Every broadcast rebuilds both sections, which also collapses the offline section
            // again, because a new OfflineSection starts with expanded false.
            setupList();
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    private void setupList()
    {
        // A new adapter each time, so no section state such as the offline expansion carries over
        // from the previous build.
        mAdapter = new SectionedRecyclerViewAdapter();
        List<User> userList = mCallback.getUserList();
        List<User> online = new ArrayList<>();
        List<User> offline = new ArrayList<>();
        for (User u : userList)
        {
            // status 2 = online, status 1 = talking; everything else counts as offline
            if (u.getStatus() == 2 || u.getStatus() == 1)
            {
                // While the local user is talking, every online user is listed with status 1, so
                // each row shows the talking icon and a disabled phone button. For example, a user
                // with status 2 appears as a copy with status 1.
                if (mCallback.isLocalUserTalking())
                {
                    // A copy is changed instead of u, so the activity's list keeps each user's
                    // real status for the next rebuild.
                    User current = new User();
                    current.setStatus(1);
                    current.setId(u.getId());
                    current.setDisplayName(u.getDisplayName());
                    current.setFirstName(u.getFirstName());
                    current.setLastName(u.getLastName());
                    current.setMandant(u.getMandant());
                    current.setUsername(u.getUsername());
                    online.add(current);
                    continue;
                }
                online.add(u);
            } else
            {
                // Any status other than 1 or 2, for example 0 or 3, lands here.
                offline.add(u);
            }
        }
        // The online section is added first, so it appears above the offline section.
        OnlineSection onlineSection = new OnlineSection(getString(R.string.lbl_online), online);
        mAdapter.addSection(onlineSection);

        OfflineSection offlineSection = new OfflineSection(getString(R.string.lbl_offline), offline);
        mAdapter.addSection(offlineSection);

        // Both the layout manager and the adapter are replaced on every rebuild.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Takes no arguments and puts nothing in a bundle; all data comes later through
     * ContactCallback.
     */
    public static ContactFragment newInstance()
    {
        return new ContactFragment();
    }

    /**
     * Contract the hosting activity must implement; onAttach enforces it, and the list, refresh,
     * call and invitation actions all go through it.
     */
    public interface ContactCallback
    {
        void fetchAllUsers();

        List<User> getUserList();

        boolean isLocalUserTalking();

        void showNewInvitationActivity(User user);

        void onStartCall(User user);
    }

    //----------------------------------------------------------------------------------------------
    //-------------------------------------- Adapter -----------------------------------------------
    //----------------------------------------------------------------------------------------------

    private class OnlineSection extends StatelessSection
    {
        /**
         * Set once from setupList; a list change creates a new section rather than changing this
         * one.
         */
        String title;
        List<User> list;

        OnlineSection(String title, List<User> list)
        {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.item_user)
                    .headerResourceId(R.layout.item_section_header)
                    .build());
            this.title = title;
            this.list = list;
        }

        @Override
        public int getContentItemsTotal()
        {
            // All online users are always shown; this section has no collapsed state.
            return list.size();
        } // number of items of this section

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view)
        {
            return new OnlineItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            OnlineItemViewHolder itemHolder = (OnlineItemViewHolder) holder;
            // position counts within this section, so it indexes list directly, with no header
            // offset.
            final User user = list.get(position);

            itemHolder.tvItem.setText(user.getDisplayName());

            // Status 1 marks a user who is already talking, or any online user while the local
            // user talks, so calling is disabled.
            if (user.getStatus() == 1)
            {
                itemHolder.ivPhone.setEnabled(false);
                itemHolder.ivPhone.setImageResource(R.drawable.ic_call_talking);
            }
            else
            {
                itemHolder.ivPhone.setEnabled(true);
                Drawable phoneDrawable = getResources().getDrawable(R.drawable.ic_call);
                // getMainColor has to return a string that Color.parseColor accepts, such as
                // "#RRGGBB"; otherwise parseColor throws IllegalArgumentException while the row is
                // bound.
                phoneDrawable.setTint(Color.parseColor(mCustomisationManager.getMainColor()));
                itemHolder.ivPhone.setImageDrawable(phoneDrawable);
            }

            // The listener is set in both states; for talking users, setEnabled(false) above keeps
            // the click from firing.
            itemHolder.ivPhone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallback.onStartCall(user);
                }
            });

            // The mail action is offered to every online user, whatever their status.
            Drawable mailDrawable = getResources().getDrawable(R.drawable.ic_mail);
            mailDrawable.setTint(Color.parseColor(mCustomisationManager.getMainColor()));
            itemHolder.ivMail.setImageDrawable(mailDrawable);
            itemHolder.ivMail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallback.showNewInvitationActivity(user);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new OnlineHeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder)
        {
            OnlineHeaderViewHolder headerHolder = (OnlineHeaderViewHolder) holder;
            // Shows the title passed in from setupList.
            headerHolder.tvTitle.setText(title);
        }
    }

    /**
     * Inner class so it can be created inside the sections. Its fields are filled by
     * ButterKnife.bind in the constructor and read by OnlineSection.onBindItemViewHolder.
     */
    public class OnlineItemViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.tv_name)
        TextView tvItem;
        @BindView(R.id.iv_phone)
        AppCompatImageView ivPhone;
        @BindView(R.id.iv_mail)
        AppCompatImageView ivMail;

        OnlineItemViewHolder(View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }


    /**
     * Built from item_section_header; only the section title is bound.
     */
    public class OnlineHeaderViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.tv_name)
        TextView tvTitle;

        OnlineHeaderViewHolder(View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    private class OfflineSection extends StatelessSection
    {
        String title;
        List<User> list;
        /**
         * Starts collapsed and lives only as long as this section object, so each setupList
         * collapses the offline list again.
         */
        boolean expanded = false;

        OfflineSection(String title, List<User> list)
        {
            super(SectionParameters.builder()
                    .itemResourceId(R.layout.item_user_offline)
                    .headerResourceId(R.layout.item_section_header_offline)
                    .build());

            this.title = title;
            this.list = list;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Returning 0 while collapsed leaves only the header visible. For example, 5 offline
            // users give 1 row collapsed and 6 rows expanded.
            return expanded ? list.size() : 0;
        } // number of items of this section

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view)
        {
            return new OfflineItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            OfflineItemViewHolder itemHolder = (OfflineItemViewHolder) holder;
            // Reached only while expanded, since no items are reported otherwise, so position is
            // always below list.size().
            final User user = list.get(position);

            itemHolder.tvItem.setText(user.getDisplayName());

            Drawable mailDrawable = getResources().getDrawable(R.drawable.ic_mail);
            // Same color rule as the online rows: getMainColor must be a string Color.parseColor
            // can read.
            mailDrawable.setTint(Color.parseColor(mCustomisationManager.getMainColor()));
            itemHolder.ivMail.setImageDrawable(mailDrawable);
            itemHolder.ivMail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallback.showNewInvitationActivity(user);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new OfflineHeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder)
        {
            final OfflineHeaderViewHolder headerHolder = (OfflineHeaderViewHolder) holder;

            headerHolder.tvTitle.setText(title);
            // The whole header row toggles the section, not just the arrow.
            headerHolder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Toggles the state first, so the arrow and the item count below both reflect
                    // the new state.
                    expanded = !expanded;
                    headerHolder.imgArrow.setImageResource(expanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_right);
                    // A full refresh makes the adapter ask getContentItemsTotal again, which adds
                    // or removes the offline rows.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Built from item_user_offline; it has no phone icon because offline users can only be invited
     * by mail.
     */
    public class OfflineItemViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.tv_name)
        TextView tvItem;
        @BindView(R.id.iv_mail)
        AppCompatImageView ivMail;

        OfflineItemViewHolder(View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * imgArrow is changed only by the header click handler in
     * OfflineSection.onBindHeaderViewHolder.
     */
    public class OfflineHeaderViewHolder extends RecyclerView.ViewHolder
    {
        @BindView(R.id.tv_name)
        TextView tvTitle;
        @BindView(R.id.iv_expand)
        AppCompatImageView imgArrow;

        OfflineHeaderViewHolder(View itemView)
        {
            super(itemView);

            ButterKnife.bind(this, itemView);

        }
    }
}
