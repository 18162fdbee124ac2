/*
 * Wires ChatFragment's list, message field, send button, empty-chat text and swipe-refresh layout
 * into its fields. It also routes two events back into the fragment: taps on the send button go to
 * handleButtonClick, and each text change in the message field goes to onMessageEntered. The
 * binding keeps its own references to the two views with listeners, so unbind can detach those
 * listeners after the fragment's fields are nulled.
 */
package net.selrezo.evocall.fragments.chat;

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

/**
 * Looks up the views of ChatFragment in its layout and routes its listeners; unbind clears them again.
 */
public class ChatFragment_ViewBinding implements Unbinder {
  private ChatFragment target;

  private View viewbtsend;

  private View viewetmessage;

  private TextWatcher viewetmessageTextWatcher;

  @UiThread
  public ChatFragment_ViewBinding(final ChatFragment target, View source) {
    this.target = target;

    View view;
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    // Fetched as a plain View first and cast separately, so the same reference can be kept for
    // attaching and later removing the text watcher.
    view = Utils.findRequiredView(source, R.id.et_message, "field 'etMessage'");
    target.etMessage = Utils.castView(view, R.id.et_message, "field 'etMessage'", EditText.class);
    viewetmessage = view;
    view = Utils.findRequiredView(source, R.id.bt_send, "field 'btSend'");
    target.btSend = Utils.castView(view, R.id.bt_send, "field 'btSend'", ImageButton.class);
    viewbtsend = view;
    target.tvNoMessages = Utils.findRequiredViewAsType(source, R.id.tv_no_chat_messages, "field 'tvNoMessages'", TextView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // The debouncing listener ignores further clicks until the main thread has processed the first
    // one, so a quick double tap calls handleButtonClick once.
    viewbtsend.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.handleButtonClick();
      }
    });
    viewetmessageTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // The changed text arrives as a CharSequence; castParam casts it to Editable and throws if
        // it is some other type.
        target.onMessageEntered(Utils.castParam(p0, "onTextChanged", 0, "onMessageEntered", 0, Editable.class));
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) viewetmessage).addTextChangedListener(viewetmessageTextWatcher);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChatFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
    target.etMessage = null;
    target.btSend = null;
    target.tvNoMessages = null;
    target.swipeRefreshLayout = null;

    // Detaching both listeners stops input on the still-live views from reaching the fragment
    // after unbind.
    viewbtsend.setOnClickListener(null);
    viewbtsend = null;
    ((TextView) viewetmessage).removeTextChangedListener(viewetmessageTextWatcher);
    viewetmessageTextWatcher = null;
    viewetmessage = null;
  }
}
