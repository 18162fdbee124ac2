/*
 * Binds the seven views of a chat file row to a ChatFragment.ViewHolderFile and clears them again.
 * The constructor looks up each view in source with findRequiredViewAsType, which fails when an id
 * is missing or holds another view type, so each file row layout needs all seven ids. unbind nulls
 * the same fields and may run only once.
 */
package net.selrezo.evocall.fragments.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class ChatFragment$ViewHolderFile_ViewBinding implements Unbinder {
  private ChatFragment.ViewHolderFile target;

  @UiThread
  public ChatFragment$ViewHolderFile_ViewBinding(ChatFragment.ViewHolderFile target, View source) {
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
    ChatFragment.ViewHolderFile target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any second unbind hit the null check above and throw
    // IllegalStateException.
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
