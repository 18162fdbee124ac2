/*
 * Wires NewChatActivity's list view and participants container from the inflated layout into its
 * fields. Unbind nulls both and marks the binding as spent, so a second unbind throws.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Looks up the views of NewChatActivity in its layout and routes its listeners; unbind clears them again.
 */
public class NewChatActivity_ViewBinding implements Unbinder {
  private NewChatActivity target;

  @UiThread
  public NewChatActivity_ViewBinding(NewChatActivity target) {
    // The decor view is the search root, so call this after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewChatActivity_ViewBinding(final NewChatActivity target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    // As with the list, a missing view or a view of another type makes Butter Knife throw here
    // instead of leaving the field null.
    target.llParticipants = Utils.findRequiredViewAsType(source, R.id.ll_container_participants, "field 'llParticipants'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewChatActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.llParticipants = null;
  }
}
