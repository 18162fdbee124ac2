/*
 * Fills and clears the three text fields of one HistoryFragment list row holder.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

/**
 * The constructor looks each view up by id in the row view and stores it typed into the holder.
 * unbind nulls the fields and drops the holder reference.
 */
public class HistoryFragment$HistoryItemViewHolder_ViewBinding implements Unbinder {
  private HistoryFragment.HistoryItemViewHolder target;

  @UiThread
  public HistoryFragment$HistoryItemViewHolder_ViewBinding(HistoryFragment.HistoryItemViewHolder target,
      View source) {
    this.target = target;

    // Fails if the row layout lacks this id or the view has another type; the quoted field name is
    // used in that error.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvParticipants = Utils.findRequiredViewAsType(source, R.id.tv_participants, "field 'tvParticipants'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HistoryFragment.HistoryItemViewHolder target = this.target;
    // Calling unbind twice throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.tvParticipants = null;
  }
}
