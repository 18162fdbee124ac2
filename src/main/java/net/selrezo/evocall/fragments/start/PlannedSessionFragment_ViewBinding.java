/*
 * Looks up the fragment's swipe-refresh container, list and empty-list text by id and assigns them
 * to the fragment's fields. unbind nulls those fields again and throws IllegalStateException if it
 * is called a second time.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class PlannedSessionFragment_ViewBinding implements Unbinder {
  private PlannedSessionFragment target;

  @UiThread
  public PlannedSessionFragment_ViewBinding(PlannedSessionFragment target, View source) {
    this.target = target;

    // Throws if a view is missing or has the wrong type, naming the field in the error.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    target.tvNoSessions = Utils.findRequiredViewAsType(source, R.id.tv_no_planned_sessions, "field 'tvNoSessions'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlannedSessionFragment target = this.target;
    // target doubles as the bound flag, so clearing it first makes any later unbind fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.listView = null;
    target.tvNoSessions = null;
  }
}
