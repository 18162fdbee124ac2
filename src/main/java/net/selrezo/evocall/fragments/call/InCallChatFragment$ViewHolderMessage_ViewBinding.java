/*
 * Fills a message-row holder's view fields from its row view and clears them again in unbind().
 * Unlike the file-row binding, tv_name is looked up as optional here. A message layout without a
 * name view therefore leaves tvName null instead of failing. The other four views are required and
 * throw if absent.
 */
package net.selrezo.evocall.fragments.call;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class InCallChatFragment$ViewHolderMessage_ViewBinding implements Unbinder {
  private InCallChatFragment.ViewHolderMessage target;

  @UiThread
  public InCallChatFragment$ViewHolderMessage_ViewBinding(InCallChatFragment.ViewHolderMessage target,
      View source) {
    this.target = target;

    // getView writes tvName only for rows from other users, so the user's own message layout can
    // work without this view.
    target.tvName = Utils.findOptionalViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.tv_message, "field 'tvMessage'", TextView.class);
    target.dateSeperator = Utils.findRequiredViewAsType(source, R.id.date_seperator_line, "field 'dateSeperator'", LinearLayout.class);
    target.tvDay = Utils.findRequiredViewAsType(source, R.id.tv_day, "field 'tvDay'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InCallChatFragment.ViewHolderMessage target = this.target;
    // Calling unbind() a second time throws, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvDate = null;
    target.tvMessage = null;
    target.dateSeperator = null;
    target.tvDay = null;
  }
}
