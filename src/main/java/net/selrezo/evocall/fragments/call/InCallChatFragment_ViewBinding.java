/*
 * Binds the in-call chat fragment's list, empty-state label, message field and send button into
 * its fields. The message field gets a text watcher that passes each change to onMessageEntered as
 * an Editable, and the send button gets a debouncing click listener that calls handleButtonClick.
 * unbind() nulls the fields and detaches the watcher and the listener through the views it kept.
 * It may run only once.
 */
package net.selrezo.evocall.fragments.call;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class InCallChatFragment_ViewBinding implements Unbinder {
  private InCallChatFragment target;

  private View etMessageView;

  /**
   * Kept so unbind() can remove this exact watcher instance. removeTextChangedListener only
   * removes the instance it is given.
   */
  private TextWatcher etMessageTextWatcher;

  private View btSendView;

  @UiThread
  public InCallChatFragment_ViewBinding(final InCallChatFragment target, View source) {
    this.target = target;

    View view;
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    target.tvNoChatMessages = Utils.findRequiredViewAsType(source, R.id.tv_no_chat_messages, "field 'tvNoChatMessages'", TextView.class);
    view = Utils.findRequiredView(source, R.id.et_message, "field 'etMessage' and method 'onMessageEntered'");
    target.etMessage = Utils.castView(view, R.id.et_message, "field 'etMessage'", EditText.class);
    etMessageView = view;
    etMessageTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // castParam turns the CharSequence into an Editable and throws, naming onTextChanged and
        // onMessageEntered, if it is not one. onMessageEntered runs on every change, including
        // deletions.
        target.onMessageEntered(Utils.castParam(p0, "onTextChanged", 0, "onMessageEntered", 0, Editable.class));
      }

      // Only onTextChanged forwards anything. The before and after callbacks are left empty.
      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(etMessageTextWatcher);
    view = Utils.findRequiredView(source, R.id.bt_send, "field 'btSend' and method 'handleButtonClick'");
    target.btSend = Utils.castView(view, R.id.bt_send, "field 'btSend'", ImageButton.class);
    btSendView = view;
    // Debouncing means a burst of taps before the listener re-enables on the main thread calls
    // handleButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleButtonClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InCallChatFragment target = this.target;
    // A second unbind() finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are cleared before the watcher and click listener are detached. The watcher must be
    // removed through etMessageView because etMessage is already null by then.
    target.swipeRefreshLayout = null;
    target.listView = null;
    target.tvNoChatMessages = null;
    target.etMessage = null;
    target.btSend = null;

    ((TextView) etMessageView).removeTextChangedListener(etMessageTextWatcher);
    etMessageTextWatcher = null;
    etMessageView = null;

    // Without this, a tap after unbind would still call handleButtonClick on the captured
    // fragment.
    btSendView.setOnClickListener(null);
    btSendView = null;
  }
}
