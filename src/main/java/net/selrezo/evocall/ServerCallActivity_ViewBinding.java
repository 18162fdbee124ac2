/*
 * Binds ServerCallActivity's view pager and tab layout into its fields when built. The binding
 * holds the activity only until unbind, which nulls both view fields and then refuses to run
 * again.
 */
package net.selrezo.evocall;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import net.selrezo.evocall.views.CustomViewPager;

/**
 * Looks up the views of ServerCallActivity in its layout and routes its listeners; unbind clears them again.
 */
public class ServerCallActivity_ViewBinding implements Unbinder {
  private ServerCallActivity target;

  @UiThread
  public ServerCallActivity_ViewBinding(ServerCallActivity target) {
    // The lookup root is the decor view, so the activity must have called setContentView before
    // this.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ServerCallActivity_ViewBinding(final ServerCallActivity target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", CustomViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target before the fields means a repeated unbind hits the check above instead of
    // clearing twice.
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
  }
}
