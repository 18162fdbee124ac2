/*
 * Connects CallFragment's call-screen fields and click handlers to views found by id under a root
 * view, and removes them again. For each clickable icon, the constructor finds the view, casts it
 * into the fragment's field, keeps its own reference and attaches a debouncing listener. That
 * listener calls the matching fragment method. Display-only views are just cast into fields.
 * unbind clears the fragment's fields first, then detaches the listeners using the references the
 * binding kept.
 */
package net.selrezo.evocall.fragments.call;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.selrezo.evocall.R;

import org.webrtc.SurfaceViewRenderer;

public class CallFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind uses it to detect a repeated call.
   */
  private CallFragment target;

  /**
   * Own references to each clickable view, because the fragment's fields are already null when
   * unbind detaches the listeners.
   */
  private View ivSnapshotView;
  private View ivSnapshotHDView;
  private View ivRecordView;
  private View ivFlashPeerView;
  private View ivCameraSwitchView;
  private View ivFlashView;
  private View ivStreamingView;

  @UiThread
  public CallFragment_ViewBinding(final CallFragment target, View source) {
    this.target = target;

    target.surfaceRenderer = Utils.findRequiredViewAsType(source, R.id.glview, "field 'surfaceRenderer'", SurfaceViewRenderer.class);
    target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
    // Two steps instead of findRequiredViewAsType, because the untyped view is also stored and
    // given a listener.
    View ivSnapshotView = Utils.findRequiredView(source, R.id.iv_snapshot, "field 'ivSnapshot' and method 'snapshot'");
    target.ivSnapshot = Utils.castView(ivSnapshotView, R.id.iv_snapshot, "field 'ivSnapshot'", AppCompatImageView.class);
    this.ivSnapshotView = ivSnapshotView;
    // DebouncingOnClickListener drops clicks that come too quickly after one another, so a quick
    // double tap leads to a single snapshot() call.
    ivSnapshotView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // target is the final constructor parameter captured by the listener, not this.target, so
        // clicks still reach the fragment after this.target is nulled.
        target.snapshot();
      }
    });
    View ivSnapshotHDView = Utils.findRequiredView(source, R.id.iv_snapshot_hd, "field 'ivSnapshotHD' and method 'snapshotHD'");
    target.ivSnapshotHD = Utils.castView(ivSnapshotHDView, R.id.iv_snapshot_hd, "field 'ivSnapshotHD'", AppCompatImageView.class);
    this.ivSnapshotHDView = ivSnapshotHDView;
    ivSnapshotHDView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.snapshotHD();
      }
    });
    // Progress indicator with no click handler, so only its field is bound.
    target.pbSnapshotHD = Utils.findRequiredViewAsType(source, R.id.pb_snapshot_hd, "field 'pbSnapshotHD'", ProgressBar.class);
    View ivRecordView = Utils.findRequiredView(source, R.id.iv_record, "field 'ivRecord' and method 'record'");
    target.ivRecord = Utils.castView(ivRecordView, R.id.iv_record, "field 'ivRecord'", AppCompatImageView.class);
    this.ivRecordView = ivRecordView;
    ivRecordView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.record();
      }
    });
    View ivFlashPeerView = Utils.findRequiredView(source, R.id.iv_flash_peer, "field 'ivFlashPeer' and method 'flashPeer'");
    target.ivFlashPeer = Utils.castView(ivFlashPeerView, R.id.iv_flash_peer, "field 'ivFlashPeer'", AppCompatImageView.class);
    this.ivFlashPeerView = ivFlashPeerView;
    ivFlashPeerView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.flashPeer();
      }
    });
    // Status icon bound for display only; no listener.
    target.ivRecordStatus = Utils.findRequiredViewAsType(source, R.id.iv_record_status, "field 'ivRecordStatus'", AppCompatImageView.class);
    View ivCameraSwitchView = Utils.findRequiredView(source, R.id.iv_camera_switch, "field 'ivCameraSwitch' and method 'cameraSwitch'");
    target.ivCameraSwitch = Utils.castView(ivCameraSwitchView, R.id.iv_camera_switch, "field 'ivCameraSwitch'", AppCompatImageView.class);
    this.ivCameraSwitchView = ivCameraSwitchView;
    ivCameraSwitchView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cameraSwitch();
      }
    });
    View ivFlashView = Utils.findRequiredView(source, R.id.iv_flash, "field 'ivFlash' and method 'flash'");
    target.ivFlash = Utils.castView(ivFlashView, R.id.iv_flash, "field 'ivFlash'", AppCompatImageView.class);
    this.ivFlashView = ivFlashView;
    ivFlashView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.flash();
      }
    });
    View ivStreamingView = Utils.findRequiredView(source, R.id.iv_streaming, "field 'ivStreaming' and method 'startStopStreaming'");
    target.ivStreaming = Utils.castView(ivStreamingView, R.id.iv_streaming, "field 'ivStreaming'", AppCompatImageView.class);
    this.ivStreamingView = ivStreamingView;
    ivStreamingView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // One handler serves both starting and stopping the stream; the fragment decides which.
        target.startStopStreaming();
      }
    });
    // The last three views are display or layout containers and get no listeners.
    target.ivMice = Utils.findRequiredViewAsType(source, R.id.iv_mice, "field 'ivMice'", AppCompatImageView.class);
    target.rlGlview = Utils.findRequiredViewAsType(source, R.id.rl_glview, "field 'rlGlview'", RelativeLayout.class);
    target.rlContainerAction = Utils.findRequiredViewAsType(source, R.id.rl_container_action, "field 'rlContainerAction'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CallFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so a second unbind call fails at the check above.
    this.target = null;

    target.surfaceRenderer = null;
    target.tvStatus = null;
    target.ivSnapshot = null;
    target.ivSnapshotHD = null;
    target.pbSnapshotHD = null;
    target.ivRecord = null;
    target.ivFlashPeer = null;
    target.ivRecordStatus = null;
    target.ivCameraSwitch = null;
    target.ivFlash = null;
    target.ivStreaming = null;
    target.ivMice = null;
    target.rlGlview = null;
    target.rlContainerAction = null;

    // Removing each listener ends the view's hold on the listener, which holds the fragment; each
    // reference is then dropped.
    ivSnapshotView.setOnClickListener(null);
    ivSnapshotView = null;
    ivSnapshotHDView.setOnClickListener(null);
    ivSnapshotHDView = null;
    ivRecordView.setOnClickListener(null);
    ivRecordView = null;
    ivFlashPeerView.setOnClickListener(null);
    ivFlashPeerView = null;
    ivCameraSwitchView.setOnClickListener(null);
    ivCameraSwitchView = null;
    ivFlashView.setOnClickListener(null);
    ivFlashView = null;
    ivStreamingView.setOnClickListener(null);
    ivStreamingView = null;
  }
}
