/*
 * Binds StartFragment's pager, tab row and banner fields to views in the given root by id, and
 * unbind clears those fields again. Utils.findRequiredViewAsType throws if a view is missing or of
 * the wrong type, and names the field in its message.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import net.selrezo.evocall.R;

public class StartFragment_ViewBinding implements Unbinder {
  private StartFragment target;

  @UiThread
  public StartFragment_ViewBinding(StartFragment target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.redBanner = Utils.findRequiredViewAsType(source, R.id.banner_active_call, "field 'redBanner'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StartFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.redBanner = null;
  }
}
