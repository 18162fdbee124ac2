/*
 * Connects MediaFragment.ViewHolderMedia to its item view: the constructor stores the looked-up
 * AppCompatImageView in the holder, and unbind drops both that field and the target, so unbind
 * works only once per binding.
 */
package net.selrezo.evocall.fragments.history;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class MediaFragment$ViewHolderMedia_ViewBinding implements Unbinder {
  private MediaFragment.ViewHolderMedia target;

  @UiThread
  public MediaFragment$ViewHolderMedia_ViewBinding(MediaFragment.ViewHolderMedia target,
      View source) {
    this.target = target;

    // The id must resolve to an AppCompatImageView in the given item view, or binding fails here.
    target.ivMedia = Utils.findRequiredViewAsType(source, R.id.iv_media, "field 'ivMedia'", AppCompatImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaFragment.ViewHolderMedia target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivMedia = null;
  }
}
