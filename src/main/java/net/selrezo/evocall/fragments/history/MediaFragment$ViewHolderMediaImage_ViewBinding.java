/*
 * Connects MediaFragment.ViewHolderMediaImage to its item view for ButterKnife: the constructor
 * looks up the image view and stores it in the holder, and unbind clears that field and the stored
 * target, so a second unbind throws.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class MediaFragment$ViewHolderMediaImage_ViewBinding implements Unbinder {
  private MediaFragment.ViewHolderMediaImage target;

  @UiThread
  public MediaFragment$ViewHolderMediaImage_ViewBinding(MediaFragment.ViewHolderMediaImage target,
      View source) {
    this.target = target;

    // Fails at once if the view with this id is missing or is not an ImageView.
    target.ivMediaImage = Utils.findRequiredViewAsType(source, R.id.iv_media_image, "field 'ivMediaImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaFragment.ViewHolderMediaImage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivMediaImage = null;
  }
}
