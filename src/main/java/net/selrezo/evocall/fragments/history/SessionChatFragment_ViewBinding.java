/*
 * Binds SessionChatFragment's swipe-refresh container, message list and no-messages text to views
 * in its layout; unbind clears those three fields and the target once, and throws on a repeat
 * call.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class SessionChatFragment_ViewBinding implements Unbinder {
  private SessionChatFragment target;

  @UiThread
  public SessionChatFragment_ViewBinding(SessionChatFragment target, View source) {
    this.target = target;

    // Each id must exist with the named class; otherwise construction fails here and the fields
    // after it stay unset.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    target.tvNoMessages = Utils.findRequiredViewAsType(source, R.id.tv_no_chat_messages, "field 'tvNoMessages'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SessionChatFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the check above.
    this.target = null;

    target.swipeRefreshLayout = null;
    target.listView = null;
    target.tvNoMessages = null;
  }
}
