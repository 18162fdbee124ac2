/*
 * Sets the RecyclerView and SwipeRefreshLayout fields of a ContactFragment from its inflated view
 * tree, and unbind sets both back to null. The constructor needs both ids to be present. Only the
 * first unbind call works; a second one throws IllegalStateException.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

/**
 * Looks up the views of ContactFragment in its layout and routes its listeners; unbind clears them again.
 */
public class ContactFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null means it is already unbound.
   */
  private ContactFragment target;

  @UiThread
  public ContactFragment_ViewBinding(final ContactFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, so a layout change
    // surfaces at bind time.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactFragment target = this.target;
    // Only the first unbind succeeds; a later one throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
