/*
 * Connects the views of one file row in a chat list to the fields of a ViewHolderFile, and later
 * disconnects them. The constructor looks up each of the seven ids in the row view passed in and
 * stores the view in the matching holder field. unbind clears those fields and the stored target,
 * so a second unbind on the same object throws.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class SessionChatFragment$ViewHolderFile_ViewBinding implements Unbinder {
  private SessionChatFragment.ViewHolderFile target;

  @UiThread
  public SessionChatFragment$ViewHolderFile_ViewBinding(SessionChatFragment.ViewHolderFile target, View source) {
    this.target = target;

    // Each lookup is required: if an id is missing from the row, or its view is not of the given
    // class, construction fails with an exception that names the field.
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
    SessionChatFragment.ViewHolderFile target = this.target;
    // The target is cleared before the fields, so unbind succeeds only once; a second call finds
    // null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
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
