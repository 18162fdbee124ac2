/*
 * Wires NewCallActivity's list view from the inflated layout into its listView field, and sets
 * that field back to null on unbind so the activity no longer holds the view.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Looks up the views of NewCallActivity in its layout and routes its listeners; unbind clears them again.
 */
public class NewCallActivity_ViewBinding implements Unbinder {
  private NewCallActivity target;

  @UiThread
  public NewCallActivity_ViewBinding(NewCallActivity target) {
    // The search starts at the window's decor view, so this finds the list only once
    // setContentView has run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewCallActivity_ViewBinding(final NewCallActivity target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewCallActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}
