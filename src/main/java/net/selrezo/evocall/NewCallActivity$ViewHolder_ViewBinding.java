/*
 * Finds the four row views of a NewCallActivity.ViewHolder inside a given row view and stores them
 * in the holder's fields, then clears those fields on unbind. A missing or wrongly typed view
 * fails while the binding is being constructed.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NewCallActivity$ViewHolder_ViewBinding implements Unbinder {
  private NewCallActivity.ViewHolder target;

  @UiThread
  public NewCallActivity$ViewHolder_ViewBinding(NewCallActivity.ViewHolder target, View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.ivStream = Utils.findRequiredViewAsType(source, R.id.iv_phone, "field 'ivStream'", ImageView.class);
    target.ivUser = Utils.findRequiredViewAsType(source, R.id.iv_user, "field 'ivUser'", ImageView.class);
    target.tvStream = Utils.findRequiredViewAsType(source, R.id.tv_start_stream, "field 'tvStream'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewCallActivity.ViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.ivStream = null;
    target.ivUser = null;
    target.tvStream = null;
  }
}
