/*
 * Connects the views of one text message row to the fields of a ViewHolderMessage, and later
 * disconnects them. Four views must be present in the row. tv_name may be absent, and then its
 * field is left null. unbind clears every field and the target, and throws if it is called a
 * second time.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class SessionChatFragment$ViewHolderMessage_ViewBinding implements Unbinder {
  private SessionChatFragment.ViewHolderMessage target;

  @UiThread
  public SessionChatFragment$ViewHolderMessage_ViewBinding(SessionChatFragment.ViewHolderMessage target, View source) {
    this.target = target;

    // This lookup is optional, unlike the others, so a row layout without tv_name yields a null
    // tvName instead of an error; getView sets the name only on rows from other senders.
    target.tvName = Utils.findOptionalViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.dateSeperator = Utils.findRequiredViewAsType(source, R.id.date_seperator_line, "field 'dateSeperator'", LinearLayout.class);
    target.tvDay = Utils.findRequiredViewAsType(source, R.id.tv_day, "field 'tvDay'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SessionChatFragment.ViewHolderMessage target = this.target;
    // A null target means unbind has already run, so the state check makes repeated unbinding fail
    // loudly instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.tvMessage = null;
    target.dateSeperator = null;
    target.tvDay = null;
  }
}
