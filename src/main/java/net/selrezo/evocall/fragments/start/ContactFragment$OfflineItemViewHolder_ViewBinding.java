/*
 * Fills the mail icon and name fields of an offline user row from its view for ButterKnife.bind,
 * and clears them in unbind. Both lookups are required, so item_user_offline must contain iv_mail
 * and tv_name with matching types.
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

public class ContactFragment$OfflineItemViewHolder_ViewBinding implements Unbinder {
  private ContactFragment.OfflineItemViewHolder target;

  @UiThread
  public ContactFragment$OfflineItemViewHolder_ViewBinding(ContactFragment.OfflineItemViewHolder target,
      View source) {
    this.target = target;

    // A missing id or a view of another type throws here, when the row's view holder is created.
    target.ivMail = Utils.findRequiredViewAsType(source, R.id.iv_mail, "field 'ivMail'", AppCompatImageView.class);
    target.tvItem = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvItem'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ContactFragment.OfflineItemViewHolder target = this.target;
    // A null target means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivMail = null;
    target.tvItem = null;
  }
}
