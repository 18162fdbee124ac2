/*
 * Looks up each view of one planned-session list row by id and stores it into the matching field
 * of a SessionViewHolder, then sets those fields back to null on unbind. The constructor runs on
 * the UI thread with the inflated row as source. unbind works only once, because it drops the
 * target reference before clearing the fields.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class PlannedSessionFragment$SessionViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder until unbind, and doubles as the flag that tells whether the bindings
   * are still live.
   */
  private PlannedSessionFragment.SessionViewHolder target;

  @UiThread
  public PlannedSessionFragment$SessionViewHolder_ViewBinding(PlannedSessionFragment.SessionViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the row or the view has another
    // type, and the quoted field name goes into that error message.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.ivPhone = Utils.findRequiredViewAsType(source, R.id.iv_phone, "field 'ivPhone'", AppCompatImageView.class);
    target.ivDelete = Utils.findRequiredViewAsType(source, R.id.iv_delete, "field 'ivDelete'", AppCompatImageView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvDateCreated = Utils.findRequiredViewAsType(source, R.id.tv_date_created, "field 'tvDateCreated'", TextView.class);
    target.rlDate = Utils.findRequiredViewAsType(source, R.id.rl_date, "field 'rlDate'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlannedSessionFragment.SessionViewHolder target = this.target;
    // A second unbind finds target already null and fails fast instead of silently clearing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field releases the row views held by the holder.
    target.tvName = null;
    target.tvMessage = null;
    target.tvDate = null;
    target.ivPhone = null;
    target.ivDelete = null;
    target.tvTitle = null;
    target.tvDateCreated = null;
    target.rlDate = null;
  }
}
