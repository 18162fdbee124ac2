/*
 * Connects a file-row holder to its inflated row view and later lets it go. The constructor looks
 * up seven child views by id and stores each one, cast to its type, in a field of the holder.
 * unbind() then sets those fields back to null. Every lookup is required, so a row layout missing
 * any of these ids fails when the binding is built instead of leaving a field null.
 */
package net.selrezo.evocall.fragments.call;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class InCallChatFragment$ViewHolderFile_ViewBinding implements Unbinder {
  private InCallChatFragment.ViewHolderFile target;

  @UiThread
  public InCallChatFragment$ViewHolderFile_ViewBinding(InCallChatFragment.ViewHolderFile target,
      View source) {
    // The holder is kept only so that unbind() can reach its fields again.
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.ivFile = Utils.findRequiredViewAsType(source, R.id.iv_file, "field 'ivFile'", ImageView.class);
    target.dateSeperator = Utils.findRequiredViewAsType(source, R.id.date_seperator_line, "field 'dateSeperator'", LinearLayout.class);
    target.tvDay = Utils.findRequiredViewAsType(source, R.id.tv_day, "field 'tvDay'", TextView.class);
    target.tvFileName = Utils.findRequiredViewAsType(source, R.id.tv_file_name, "field 'tvFileName'", TextView.class);
    target.tvFileSize = Utils.findRequiredViewAsType(source, R.id.tv_file_size, "field 'tvFileSize'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InCallChatFragment.ViewHolderFile target = this.target;
    // A binding can be released once; a second unbind() finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is detached before the fields are cleared, so this object holds no reference to the
    // holder afterwards.
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.ivFile = null;
    target.dateSeperator = null;
    target.tvDay = null;
    target.tvFileName = null;
    target.tvFileSize = null;
  }
}
