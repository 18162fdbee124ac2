/*
 * Fills the phone icon, mail icon and name fields of an online user row from its view for
 * ButterKnife.bind, and clears them in unbind. All three lookups are required, so the item_user
 * layout must contain iv_phone, iv_mail and tv_name.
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

public class ContactFragment$OnlineItemViewHolder_ViewBinding implements Unbinder {
  private ContactFragment.OnlineItemViewHolder target;

  @UiThread
  public ContactFragment$OnlineItemViewHolder_ViewBinding(ContactFragment.OnlineItemViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is not an AppCompatImageView,
    // so a wrong layout fails when the holder is built.
    target.ivPhone = Utils.findRequiredViewAsType(source, R.id.iv_phone, "field 'ivPhone'", AppCompatImageView.class);
    target.ivMail = Utils.findRequiredViewAsType(source, R.id.iv_mail, "field 'ivMail'", AppCompatImageView.class);
    target.tvItem = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvItem'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactFragment.OnlineItemViewHolder target = this.target;
    // unbind may run only once; after this, target stays null and a repeat call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPhone = null;
    target.ivMail = null;
    target.tvItem = null;
  }
}
