/*
 * Wires four views of SelectParticipantsActivity into its fields when constructed: the list, the
 * participants container, the search field and the no-online-users text. Unbind nulls all four so
 * the activity drops its view references.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Looks up the views of SelectParticipantsActivity in its layout and routes its listeners; unbind clears them again.
 */
public class SelectParticipantsActivity_ViewBinding implements Unbinder {
  private SelectParticipantsActivity target;

  @UiThread
  public SelectParticipantsActivity_ViewBinding(SelectParticipantsActivity target) {
    // Searching from the decor view means this must run after the activity has set its content
    // view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectParticipantsActivity_ViewBinding(final SelectParticipantsActivity target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    target.llParticipants = Utils.findRequiredViewAsType(source, R.id.ll_container_participants, "field 'llParticipants'", LinearLayout.class);
    // The type is checked too: the searchview_participants view must be the platform
    // android.widget.SearchView, not the AndroidX one, or this throws.
    target.searchView = Utils.findRequiredViewAsType(source, R.id.searchview_participants, "field 'searchView'", SearchView.class);
    target.noParticipants = Utils.findRequiredViewAsType(source, R.id.tv_no_online_users, "field 'noParticipants'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectParticipantsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a second unbind throws at the check above.
    this.target = null;

    target.listView = null;
    target.llParticipants = null;
    target.searchView = null;
    target.noParticipants = null;
  }
}
