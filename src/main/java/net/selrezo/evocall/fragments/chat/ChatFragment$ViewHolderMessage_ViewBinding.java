/*
 * Binds the five views of a chat text row to a ChatFragment.ViewHolderMessage and clears them on
 * unbind. tv_name is looked up with findOptionalViewAsType, so a layout without it leaves tvName
 * null; the fragment writes tvName only for messages from other users. The other four ids are
 * required and fail the lookup when absent. unbind clears all five fields, and a second call
 * throws because target is already null.
 */
package net.selrezo.evocall.fragments.chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class ChatFragment$ViewHolderMessage_ViewBinding implements Unbinder {
  private ChatFragment.ViewHolderMessage target;

  @UiThread
  public ChatFragment$ViewHolderMessage_ViewBinding(ChatFragment.ViewHolderMessage target,
      View source) {
    this.target = target;

    target.tvName = Utils.findOptionalViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.dateSeperator = Utils.findRequiredViewAsType(source, R.id.date_seperator_line, "field 'dateSeperator'", LinearLayout.class);
    target.tvDay = Utils.findRequiredViewAsType(source, R.id.tv_day, "field 'tvDay'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatFragment.ViewHolderMessage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.tvMessage = null;
    target.dateSeperator = null;
    target.tvDay = null;
  }
}
