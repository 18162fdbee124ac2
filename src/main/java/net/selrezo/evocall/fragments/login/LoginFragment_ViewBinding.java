/*
 * Wires LoginFragment's two inputs and two text views, and routes the login and QR buttons to
 * login() and qrcode() through click listeners. The button views are kept so unbind can remove
 * their listeners; unbind also nulls the bound fields and the target, and throws if called twice.
 */
package net.selrezo.evocall.fragments.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class LoginFragment_ViewBinding implements Unbinder {
  private LoginFragment target;

  /**
   * Kept only so unbind can detach the listener from this button.
   */
  private View btLoginView;

  private View btQrcodeView;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.etUsername = Utils.findRequiredViewAsType(source, R.id.et_username, "field 'etUsername'", EditText.class);
    target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
    target.tvError = Utils.findRequiredViewAsType(source, R.id.tv_error, "field 'tvError'", TextView.class);
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.bt_login, "method 'login'");
    btLoginView = view;
    // DebouncingOnClickListener drops a repeated click that arrives before it re-enables, so a
    // double tap starts only one login request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_qrcode, "method 'qrcode'");
    btQrcodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.qrcode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etUsername = null;
    target.etPassword = null;
    target.tvError = null;
    target.tvVersion = null;

    // Removing the listener breaks the reference from the button back to the fragment that the
    // listener holds through target.
    btLoginView.setOnClickListener(null);
    btLoginView = null;
    btQrcodeView.setOnClickListener(null);
    btQrcodeView = null;
  }
}
