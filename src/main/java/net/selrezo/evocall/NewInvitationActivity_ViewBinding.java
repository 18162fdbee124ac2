/*
 * Binds the invitation screen's message field, From and To labels, participant list and date-time
 * picker onto a NewInvitationActivity from its view tree. unbind clears those five fields. Each
 * lookup is required, so the layout must already be inflated by setContentView when binding runs.
 */
package net.selrezo.evocall;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

public class NewInvitationActivity_ViewBinding implements Unbinder {
  private NewInvitationActivity target;

  @UiThread
  public NewInvitationActivity_ViewBinding(NewInvitationActivity target) {
    // With no explicit root, the lookup starts at the window's decor view, which holds the
    // inflated content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewInvitationActivity_ViewBinding(NewInvitationActivity target, View source) {
    this.target = target;

    target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'etMessage'", EditText.class);
    target.tvFrom = Utils.findRequiredViewAsType(source, R.id.tv_from, "field 'tvFrom'", TextView.class);
    target.tvTo = Utils.findRequiredViewAsType(source, R.id.tv_to, "field 'tvTo'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    target.dateAndTimePicker = Utils.findRequiredViewAsType(source, R.id.datetimepicker, "field 'dateAndTimePicker'", SingleDateAndTimePicker.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewInvitationActivity target = this.target;
    // Throws on a second call, since the first call already set the target reference to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etMessage = null;
    target.tvFrom = null;
    target.tvTo = null;
    target.listView = null;
    target.dateAndTimePicker = null;
  }
}
