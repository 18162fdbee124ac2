/*
 * Fills the title text and arrow image fields of an offline section header from its view for
 * ButterKnife.bind, and clears them in unbind. The title is looked up under R.id.tv_name, the same
 * id the row layouts use.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class ContactFragment$OfflineHeaderViewHolder_ViewBinding implements Unbinder {
  private ContactFragment.OfflineHeaderViewHolder target;

  @UiThread
  public ContactFragment$OfflineHeaderViewHolder_ViewBinding(ContactFragment.OfflineHeaderViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if item_section_header_offline has no view with this id or it
    // has another type.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvTitle'", TextView.class);
    target.imgArrow = Utils.findRequiredViewAsType(source, R.id.iv_expand, "field 'imgArrow'", AppCompatImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactFragment.OfflineHeaderViewHolder target = this.target;
    // Only one unbind is allowed; later calls throw because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.imgArrow = null;
  }
}
