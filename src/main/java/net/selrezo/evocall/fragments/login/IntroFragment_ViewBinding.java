/*
 * Sets the version and user name TextView fields of an IntroFragment from a view tree, and unbind
 * sets them back to null. Only the first unbind call works; a second one throws
 * IllegalStateException.
 */
package net.selrezo.evocall.fragments.login;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

/**
 * Looks up the views of IntroFragment in its layout and routes its listeners; unbind clears them again.
 */
public class IntroFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private IntroFragment target;

  @UiThread
  public IntroFragment_ViewBinding(final IntroFragment target, View source) {
    this.target = target;

    // Throws if either id is missing or is not a TextView; the quoted text names the field in the
    // error.
    target.tvVersion = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
    target.tvUserName = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tvUserName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IntroFragment target = this.target;
    // A second unbind throws here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvVersion = null;
    target.tvUserName = null;
  }
}
