/*
 * Binds the six views of one notification row to the fields of a NotificationViewHolder, and later
 * clears them. The constructor looks up each view by id under the row's root view and casts it to
 * the field's type. ButterKnife's Utils throws when an id is missing, and the description string
 * names the field in that error. unbind() must be called at most once.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class NotificationFragment$NotificationViewHolder_ViewBinding implements Unbinder {
  private NotificationFragment.NotificationViewHolder target;

  @UiThread
  public NotificationFragment$NotificationViewHolder_ViewBinding(
      NotificationFragment.NotificationViewHolder target, View source) {
    this.target = target;

    // Each lookup searches only under source, so the ids must exist in the row layout passed in by
    // the holder's constructor.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvType = Utils.findRequiredViewAsType(source, R.id.tv_type, "field 'tvType'", TextView.class);
    target.ivPhone = Utils.findRequiredViewAsType(source, R.id.iv_phone, "field 'ivPhone'", AppCompatImageView.class);
    target.ivChat = Utils.findRequiredViewAsType(source, R.id.iv_chat, "field 'ivChat'", AppCompatImageView.class);
    target.ivDelete = Utils.findRequiredViewAsType(source, R.id.iv_delete, "field 'ivDelete'", AppCompatImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationFragment.NotificationViewHolder target = this.target;
    // The holder reference is cleared before the fields, so a second unbind() fails here instead
    // of nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.tvType = null;
    target.ivPhone = null;
    target.ivChat = null;
    target.ivDelete = null;
  }
}
