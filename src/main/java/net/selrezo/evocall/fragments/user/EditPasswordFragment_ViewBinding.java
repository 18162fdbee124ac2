/*
 * Connects EditPasswordFragment's fields to views in the given root. It routes clicks on the three
 * eye icons to the toggle methods and clicks on the save button to changePassword. Each clickable
 * view is kept in its own field so unbind can remove its listener, while the three text fields are
 * only looked up. Lookups throw, naming the field and method in the message, if a view is missing
 * or has the wrong type.
 */
package net.selrezo.evocall.fragments.user;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class EditPasswordFragment_ViewBinding implements Unbinder {
  private EditPasswordFragment target;

  /**
   * Kept only so unbind can detach the click listener set on this view; the next three fields play
   * the same role for their views.
   */
  private View oldPasswordVisibilityView;

  private View newPasswordVisibilityView;

  private View repeatPasswordVisibilityView;

  private View changePasswordView;

  @UiThread
  public EditPasswordFragment_ViewBinding(final EditPasswordFragment target, View source) {
    this.target = target;

    View view;
    // The view is found once, then cast for the field and reused for the listener, so the field
    // and the click target are the same view.
    view = Utils.findRequiredView(source, R.id.iv_old_password, "field 'ivOldPassword' and method 'toggleOldPasswordVisibility'");
    target.ivOldPassword = Utils.castView(view, R.id.iv_old_password, "field 'ivOldPassword'", ImageView.class);
    oldPasswordVisibilityView = view;
    // DebouncingOnClickListener ignores further clicks on any such listener until the re-enable it
    // posts to the view has run, so a quick double tap calls the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleOldPasswordVisibility();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_new_password, "field 'ivNewPassword' and method 'toggleNewPasswordVisibility'");
    target.ivNewPassword = Utils.castView(view, R.id.iv_new_password, "field 'ivNewPassword'", ImageView.class);
    newPasswordVisibilityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleNewPasswordVisibility();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_repeat_password, "field 'ivRepeatPassword' and method 'toggleRepeatPasswordVisibility'");
    target.ivRepeatPassword = Utils.castView(view, R.id.iv_repeat_password, "field 'ivRepeatPassword'", ImageView.class);
    repeatPasswordVisibilityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleRepeatPasswordVisibility();
      }
    });
    // These text fields have no click handler, so no view needs to be kept for them.
    target.etOldPassword = Utils.findRequiredViewAsType(source, R.id.et_old_password, "field 'etOldPassword'", EditText.class);
    target.etNewPassword = Utils.findRequiredViewAsType(source, R.id.et_new_password, "field 'etNewPassword'", EditText.class);
    target.etRepeatPassword = Utils.findRequiredViewAsType(source, R.id.et_repeat_password, "field 'etRepeatPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.bt_save, "field 'btSave' and method 'changePassword'");
    target.btSave = Utils.castView(view, R.id.bt_save, "field 'btSave'", Button.class);
    changePasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePassword();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditPasswordFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Setting target to null first makes a second unbind throw instead of repeating the work.
    this.target = null;

    target.ivOldPassword = null;
    target.ivNewPassword = null;
    target.ivRepeatPassword = null;
    target.etOldPassword = null;
    target.etNewPassword = null;
    target.etRepeatPassword = null;
    target.btSave = null;

    // Removing the listeners drops the views' references to the fragment, which each anonymous
    // listener holds through target.
    oldPasswordVisibilityView.setOnClickListener(null);
    oldPasswordVisibilityView = null;
    newPasswordVisibilityView.setOnClickListener(null);
    newPasswordVisibilityView = null;
    repeatPasswordVisibilityView.setOnClickListener(null);
    repeatPasswordVisibilityView = null;
    changePasswordView.setOnClickListener(null);
    changePasswordView = null;
  }
}
