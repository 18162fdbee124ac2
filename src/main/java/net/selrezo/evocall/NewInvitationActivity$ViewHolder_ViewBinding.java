/*
 * Finds the four views of an invitation list row inside a given row view and stores them on a
 * NewInvitationActivity.ViewHolder. Utils.findRequiredViewAsType fails when an id is absent or has
 * the wrong type. unbind later clears the same four fields and refuses a second call.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewInvitationActivity$ViewHolder_ViewBinding implements Unbinder {
  private NewInvitationActivity.ViewHolder target;

  @UiThread
  public NewInvitationActivity$ViewHolder_ViewBinding(NewInvitationActivity.ViewHolder target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvStream = Utils.findRequiredViewAsType(source, R.id.tv_start_stream, "field 'tvStream'", TextView.class);
    target.ivStream = Utils.findRequiredViewAsType(source, R.id.iv_phone, "field 'ivStream'", ImageView.class);
    target.ivUser = Utils.findRequiredViewAsType(source, R.id.iv_user, "field 'ivUser'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewInvitationActivity.ViewHolder target = this.target;
    // A null target means unbind already ran. The stored reference is cleared before the fields,
    // so a repeated call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvStream = null;
    target.ivStream = null;
    target.ivUser = null;
  }
}
