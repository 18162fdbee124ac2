/*
 * Fills and clears the view fields of HistoryDetailFragment.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import net.selrezo.evocall.R;

/**
 * The constructor looks up each view in the given root by id and stores it, typed, into the
 * fragment's fields. unbind drops the fragment reference and nulls those fields.
 */
public class HistoryDetailFragment_ViewBinding implements Unbinder {
  private HistoryDetailFragment target;

  @UiThread
  public HistoryDetailFragment_ViewBinding(HistoryDetailFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails if the layout has no view with this id or the view is of
    // another type; the quoted field name is used in that error.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvParticipants = Utils.findRequiredViewAsType(source, R.id.tv_participants, "field 'tvParticipants'", TextView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryDetailFragment target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Released first, so the binding no longer holds the fragment even before the view fields are
    // nulled.
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.tvParticipants = null;
    target.viewPager = null;
    target.tabLayout = null;
  }
}
