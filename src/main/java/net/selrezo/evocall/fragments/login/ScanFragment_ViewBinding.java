/*
 * Binds ScanFragment's BarcodeView and routes the cancel button to cancel() through a debounced
 * click listener. unbind clears the preview field, detaches the button listener and drops the
 * target, so a second unbind throws.
 */
package net.selrezo.evocall.fragments.login;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.journeyapps.barcodescanner.BarcodeView;

import net.selrezo.evocall.R;

public class ScanFragment_ViewBinding implements Unbinder {
  private ScanFragment target;

  private View btCancelView;

  @UiThread
  public ScanFragment_ViewBinding(final ScanFragment target, View source) {
    this.target = target;

    View view;
    // Requires the barcode id to be a BarcodeView, or binding fails here.
    target.preview = Utils.findRequiredViewAsType(source, R.id.barcode, "field 'preview'", BarcodeView.class);
    view = Utils.findRequiredView(source, R.id.bt_cancel, "method 'cancel'");
    btCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ScanFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.preview = null;

    // Detaching the listener drops the button's reference to the fragment held through target.
    btCancelView.setOnClickListener(null);
    btCancelView = null;
  }
}
