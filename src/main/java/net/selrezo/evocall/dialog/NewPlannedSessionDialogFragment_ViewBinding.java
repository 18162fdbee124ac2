/*
 * Connects the four view fields of NewPlannedSessionDialogFragment to views found by id under a
 * root view, and clears them again. The constructor does the lookups. unbind may run once, and
 * afterwards the fields are null.
 */
package net.selrezo.evocall.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class NewPlannedSessionDialogFragment_ViewBinding implements Unbinder {
  private NewPlannedSessionDialogFragment target;

  @UiThread
  public NewPlannedSessionDialogFragment_ViewBinding(NewPlannedSessionDialogFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view has another type; the quoted
    // text names the field in that error.
    target.tvRole = Utils.findRequiredViewAsType(source, R.id.tv_role, "field 'tvRole'", TextView.class);
    target.rbExpert = Utils.findRequiredViewAsType(source, R.id.rb_expert, "field 'rbExpert'", RadioButton.class);
    target.rbFieldClient = Utils.findRequiredViewAsType(source, R.id.rb_field_client, "field 'rbFieldClient'", RadioButton.class);
    target.etMessage = Utils.findRequiredViewAsType(source, R.id.et_message, "field 'etMessage'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NewPlannedSessionDialogFragment target = this.target;
    // target is nulled on the first unbind, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvRole = null;
    target.rbExpert = null;
    target.rbFieldClient = null;
    target.etMessage = null;
  }
}
