/*
 * Fills the single title field of an online section header from its view for ButterKnife.bind, and
 * clears it again in unbind.
 */
package net.selrezo.evocall.fragments.start;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

public class ContactFragment$OnlineHeaderViewHolder_ViewBinding implements Unbinder {
  private ContactFragment.OnlineHeaderViewHolder target;

  @UiThread
  public ContactFragment$OnlineHeaderViewHolder_ViewBinding(ContactFragment.OnlineHeaderViewHolder target,
      View source) {
    this.target = target;

    // Throws if item_section_header has no TextView with id tv_name.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactFragment.OnlineHeaderViewHolder target = this.target;
    // Null marks bindings already cleared, so calling unbind twice throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
  }
}
