/*
 * Connects a NewChatActivity.ViewHolder to one list row. The constructor looks up the row's name
 * text and phone icon and stores them on the holder. unbind clears both fields again and can
 * succeed only once per binding.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewChatActivity$ViewHolder_ViewBinding implements Unbinder {
  private NewChatActivity.ViewHolder target;

  @UiThread
  public NewChatActivity$ViewHolder_ViewBinding(NewChatActivity.ViewHolder target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.ivPhone = Utils.findRequiredViewAsType(source, R.id.iv_phone, "field 'ivPhone'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewChatActivity.ViewHolder target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.ivPhone = null;
  }
}
