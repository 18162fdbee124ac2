/*
 * Binds BarcodeFragment's QR image field to the iv_qrcode view of the given root, throwing with
 * the field name if that view is missing or not an ImageView; unbind clears the field and throws
 * if called twice.
 */
package net.selrezo.evocall.fragments.user;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class BarcodeFragment_ViewBinding implements Unbinder {
  private BarcodeFragment target;

  @UiThread
  public BarcodeFragment_ViewBinding(BarcodeFragment target, View source) {
    this.target = target;

    target.ivQrcode = Utils.findRequiredViewAsType(source, R.id.iv_qrcode, "field 'ivQrcode'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BarcodeFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivQrcode = null;
  }
}
