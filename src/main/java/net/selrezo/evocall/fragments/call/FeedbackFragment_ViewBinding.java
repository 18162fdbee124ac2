/*
 * Binds the feedback fragment's layout views into the fragment's fields and wires fourteen icon
 * views to the fragment's action methods, such as send, cancel and the drawing tools. The
 * constructor finds every view by id from the source view and casts it to the field's type, then
 * attaches a debouncing click listener that calls the matching method on the target. unbind()
 * reverses this: it drops the target, nulls every field on it, and detaches the listeners through
 * the views it kept. The constructor must run first, and unbind may run only once.
 */
package net.selrezo.evocall.fragments.call;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jsibbold.zoomage.ZoomageView;

import net.selrezo.evocall.R;
import net.selrezo.evocall.views.AnnotationView;

/**
 * One instance serves one fragment view; it is handed to the fragment as an Unbinder so that it
 * can later be released with unbind().
 */
public class FeedbackFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind() runs. unbind() also uses it as its guard, so a null
   * here means the bindings were already cleared.
   */
  private FeedbackFragment target;

  /**
   * The iv...View fields keep each clickable view so unbind can detach the listener it was
   * given. The target's own fields are nulled before that step, so they cannot be used for it.
   */
  private View ivSendView;

  private View ivCancelView;

  private View ivUploadView;

  private View ivDownloadView;

  private View ivFreehandView;

  private View ivRectangleView;

  private View ivEllipseView;

  private View ivArrowView;

  private View ivTextView;

  private View ivPaletteView;

  private View ivWidthView;

  private View ivMoveView;

  private View ivRemoveView;

  private View ivRemoveAllView;

  /**
   * If a required id is missing or has the wrong class, the Utils lookups throw partway through.
   * Fields and listeners bound before that point then stay set on the target.
   */
  @UiThread
  public FeedbackFragment_ViewBinding(final FeedbackFragment target, View source) {
    this.target = target;

    View view;
    // The description string is only used in the exception message when the view is not found or
    // cannot be cast to the requested class.
    target.tvFeedback = Utils.findRequiredViewAsType(source, R.id.tv_feedback, "field 'tvFeedback'", TextView.class);
    target.ivFeedback = Utils.findRequiredViewAsType(source, R.id.iv_feedback, "field 'ivFeedback'", AnnotationView.class);
    target.ivFeedbackFieldClient = Utils.findRequiredViewAsType(source, R.id.iv_feedback_field_client, "field 'ivFeedbackFieldClient'", ZoomageView.class);
    // These four views get no listener, so unbind() only has to null their fields on the target.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", HorizontalScrollView.class);
    // The found view is held in view before casting. The same instance then goes into ivSend and
    // ivSendView and receives the listener.
    view = Utils.findRequiredView(source, R.id.iv_send, "field 'ivSend' and method 'send'");
    target.ivSend = Utils.castView(view, R.id.iv_send, "field 'ivSend'", AppCompatImageView.class);
    ivSendView = view;
    // DebouncingOnClickListener drops repeated clicks that arrive before it re-enables itself on
    // the main thread. A quick double tap on send therefore calls target.send() once, not twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The anonymous listener captures the final target parameter rather than this.target.
        // After unbind it still points at the fragment, which is why unbind() also removes the
        // listeners.
        target.send();
      }
    });
    // Each of the remaining icons repeats the send pattern: find, cast into the fragment field,
    // keep the raw view, then attach a listener that calls one method with no arguments.
    view = Utils.findRequiredView(source, R.id.iv_cancel, "field 'ivCancel' and method 'cancel'");
    target.ivCancel = Utils.castView(view, R.id.iv_cancel, "field 'ivCancel'", AppCompatImageView.class);
    ivCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancel();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_upload, "field 'ivUpload' and method 'upload'");
    target.ivUpload = Utils.castView(view, R.id.iv_upload, "field 'ivUpload'", AppCompatImageView.class);
    ivUploadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.upload();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_download, "field 'ivDownload' and method 'download'");
    target.ivDownload = Utils.castView(view, R.id.iv_download, "field 'ivDownload'", AppCompatImageView.class);
    ivDownloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.download();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_freehand, "field 'ivFreehand' and method 'freehand'");
    target.ivFreehand = Utils.castView(view, R.id.iv_freehand, "field 'ivFreehand'", AppCompatImageView.class);
    ivFreehandView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.freehand();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_rectangle, "field 'ivRectangle' and method 'rectangle'");
    target.ivRectangle = Utils.castView(view, R.id.iv_rectangle, "field 'ivRectangle'", AppCompatImageView.class);
    ivRectangleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.rectangle();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_ellipse, "field 'ivEllipse' and method 'ellipse'");
    target.ivEllipse = Utils.castView(view, R.id.iv_ellipse, "field 'ivEllipse'", AppCompatImageView.class);
    ivEllipseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ellipse();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_arrow, "field 'ivArrow' and method 'arrow'");
    target.ivArrow = Utils.castView(view, R.id.iv_arrow, "field 'ivArrow'", AppCompatImageView.class);
    ivArrowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.arrow();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_text, "field 'ivText' and method 'text'");
    target.ivText = Utils.castView(view, R.id.iv_text, "field 'ivText'", AppCompatImageView.class);
    ivTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.text();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_palette, "field 'ivPalette' and method 'palette'");
    target.ivPalette = Utils.castView(view, R.id.iv_palette, "field 'ivPalette'", AppCompatImageView.class);
    ivPaletteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.palette();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_width, "field 'ivWidth' and method 'width'");
    target.ivWidth = Utils.castView(view, R.id.iv_width, "field 'ivWidth'", AppCompatImageView.class);
    ivWidthView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.width();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_move, "field 'ivMove' and method 'move'");
    target.ivMove = Utils.castView(view, R.id.iv_move, "field 'ivMove'", AppCompatImageView.class);
    ivMoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.move();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_remove, "field 'ivRemove' and method 'remove'");
    target.ivRemove = Utils.castView(view, R.id.iv_remove, "field 'ivRemove'", AppCompatImageView.class);
    ivRemoveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remove();
      }
    });
    // The last clickable icon. After this, all fourteen iv...View fields are non-null, which is
    // what unbind() relies on when it calls setOnClickListener(null) without null checks.
    view = Utils.findRequiredView(source, R.id.iv_remove_all, "field 'ivRemoveAll' and method 'removeAll'");
    target.ivRemoveAll = Utils.castView(view, R.id.iv_remove_all, "field 'ivRemoveAll'", AppCompatImageView.class);
    ivRemoveAllView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.removeAll();
      }
    });
    // The text labels get no listener. Only the icon views above react to clicks, and only they
    // need an iv...View field.
    target.tvSend = Utils.findRequiredViewAsType(source, R.id.tv_send, "field 'tvSend'", TextView.class);
    target.tvCancel = Utils.findRequiredViewAsType(source, R.id.tv_cancel, "field 'tvCancel'", TextView.class);
    target.tvUpload = Utils.findRequiredViewAsType(source, R.id.tv_upload, "field 'tvUpload'", TextView.class);
    target.tvDownload = Utils.findRequiredViewAsType(source, R.id.tv_download, "field 'tvDownload'", TextView.class);
    target.tvFreehand = Utils.findRequiredViewAsType(source, R.id.tv_freehand, "field 'tvFreehand'", TextView.class);
    target.tvRectangle = Utils.findRequiredViewAsType(source, R.id.tv_rectangle, "field 'tvRectangle'", TextView.class);
    target.tvEllipse = Utils.findRequiredViewAsType(source, R.id.tv_ellipse, "field 'tvEllipse'", TextView.class);
    target.tvArrow = Utils.findRequiredViewAsType(source, R.id.tv_arrow, "field 'tvArrow'", TextView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tv_text, "field 'tvText'", TextView.class);
    target.tvPalette = Utils.findRequiredViewAsType(source, R.id.tv_palette, "field 'tvPalette'", TextView.class);
    target.tvWidth = Utils.findRequiredViewAsType(source, R.id.tv_width, "field 'tvWidth'", TextView.class);
    target.tvMove = Utils.findRequiredViewAsType(source, R.id.tv_move, "field 'tvMove'", TextView.class);
    target.tvRemove = Utils.findRequiredViewAsType(source, R.id.tv_remove, "field 'tvRemove'", TextView.class);
    target.tvRemoveAll = Utils.findRequiredViewAsType(source, R.id.tv_remove_all, "field 'tvRemoveAll'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedbackFragment target = this.target;
    // A second call finds target already null and throws instead of silently repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this.target first means any later unbind() call fails at the guard, even if one of
    // the steps below throws.
    this.target = null;

    // Every field set in the constructor is nulled here. A field added to the constructor without
    // a matching line here would keep its view after the fragment's view is gone.
    target.tvFeedback = null;
    target.ivFeedback = null;
    target.ivFeedbackFieldClient = null;
    target.scrollView = null;
    target.ivSend = null;
    target.ivCancel = null;
    target.ivUpload = null;
    target.ivDownload = null;
    target.ivFreehand = null;
    target.ivRectangle = null;
    target.ivEllipse = null;
    target.ivArrow = null;
    target.ivText = null;
    target.ivPalette = null;
    target.ivWidth = null;
    target.ivMove = null;
    target.ivRemove = null;
    target.ivRemoveAll = null;
    target.tvSend = null;
    target.tvCancel = null;
    target.tvUpload = null;
    target.tvDownload = null;
    target.tvFreehand = null;
    target.tvRectangle = null;
    target.tvEllipse = null;
    target.tvArrow = null;
    target.tvText = null;
    target.tvPalette = null;
    target.tvWidth = null;
    target.tvMove = null;
    target.tvRemove = null;
    target.tvRemoveAll = null;

    // Listeners are detached through the kept views, because the matching target fields such as
    // ivSend were nulled above. Without this, a click on a view that is still alive would reach
    // the fragment.
    ivSendView.setOnClickListener(null);
    ivSendView = null;
    ivCancelView.setOnClickListener(null);
    ivCancelView = null;
    ivUploadView.setOnClickListener(null);
    ivUploadView = null;
    ivDownloadView.setOnClickListener(null);
    ivDownloadView = null;
    ivFreehandView.setOnClickListener(null);
    ivFreehandView = null;
    ivRectangleView.setOnClickListener(null);
    ivRectangleView = null;
    ivEllipseView.setOnClickListener(null);
    ivEllipseView = null;
    ivArrowView.setOnClickListener(null);
    ivArrowView = null;
    ivTextView.setOnClickListener(null);
    ivTextView = null;
    ivPaletteView.setOnClickListener(null);
    ivPaletteView = null;
    ivWidthView.setOnClickListener(null);
    ivWidthView = null;
    ivMoveView.setOnClickListener(null);
    ivMoveView = null;
    ivRemoveView.setOnClickListener(null);
    ivRemoveView = null;
    ivRemoveAllView.setOnClickListener(null);
    // After this line the binding holds no views or target, so it holds no views on behalf of the
    // fragment.
    ivRemoveAllView = null;
  }
}
