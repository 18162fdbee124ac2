/*
 * Connects SplashFragment's two button fields to views in its inflated layout and sends their
 * clicks to startLogin and gdpr. The constructor looks up each view, failing if the id is missing
 * or the view has the wrong type, then sets the click listeners. unbind undoes all of this and may
 * be called only once.
 */
package net.selrezo.evocall.fragments.login;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class SplashFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null as the sign that the bindings are
   * already cleared.
   */
  private SplashFragment target;

  /**
   * Kept so that unbind can still remove the listener after the fragment's button fields have been
   * cleared.
   */
  private View btLoginView;

  private View btGDPRView;

  @UiThread
  public SplashFragment_ViewBinding(final SplashFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.bt_login, "field 'btLogin' and method 'startLogin'");
    target.btLogin = Utils.castView(view, R.id.bt_login, "field 'btLogin'", Button.class);
    btLoginView = view;
    // The debouncing listener filters rapid repeat taps, so a double tap does not call startLogin
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startLogin();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_gdpr, "field 'btGDPR' and method 'gdpr'");
    target.btGDPR = Utils.castView(view, R.id.bt_gdpr, "field 'btGDPR'", Button.class);
    btGDPRView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.gdpr();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashFragment target = this.target;
    // A second unbind throws instead of running again and clearing the listeners of views it no
    // longer holds.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btLogin = null;
    target.btGDPR = null;

    btLoginView.setOnClickListener(null);
    btLoginView = null;
    btGDPRView.setOnClickListener(null);
    btGDPRView = null;
  }
}
