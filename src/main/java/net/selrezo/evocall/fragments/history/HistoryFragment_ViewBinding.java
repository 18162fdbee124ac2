/*
 * Sets the swipe-refresh layout and list view fields of a HistoryFragment from a view tree, and
 * unbind sets both back to null. It is made with the fragment's inflated root view. Only the first
 * unbind call works; a second one throws IllegalStateException.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

/**
 * Looks up the views of HistoryFragment in its layout and routes its listeners; unbind clears them again.
 */
public class HistoryFragment_ViewBinding implements Unbinder {
  /**
   * A null value here marks that unbind has already run.
   */
  private HistoryFragment target;

  @UiThread
  public HistoryFragment_ViewBinding(final HistoryFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the tree or the view has a different
    // type; the quoted text names the field in that error.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryFragment target = this.target;
    // Guards against a second unbind, since the target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.listView = null;
  }
}
