package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

/**
 * Camera2 session that can drive the torch and the zoom while it captures, for
 * FlashlightCamera2Capturer. The torch is only available on a camera with a flash (the back
 * camera); it goes off when the session stops, so a camera switch starts with the light off.
 * Runs on the camera thread like every camera session, except toggleFlashlight and setZoom,
 * which the capturer calls from the UI thread.
 */
class FlashlightCamera2Session extends Camera2Session {

    private boolean torchOn;
    private int zoom;

    static void create(CameraSession.CreateSessionCallback callback, CameraSession.Events events,
                       Context applicationContext, CameraManager cameraManager,
                       SurfaceTextureHelper surfaceTextureHelper, String cameraId, int width,
                       int height, int framerate) {
        open(new FlashlightCamera2Session(events, surfaceTextureHelper, cameraId, width, height,
                framerate), callback);
    }

    private FlashlightCamera2Session(CameraSession.Events events,
                                     SurfaceTextureHelper surfaceTextureHelper, String cameraId,
                                     int width, int height, int framerate) {
        super(events, surfaceTextureHelper, cameraId, width, height, framerate);
    }

    /**
     * Switches the torch on or off and returns the new state. Without a flash, or once the
     * session has stopped, the light stays off and false is returned.
     */
    synchronized boolean toggleFlashlight() {
        if (!hasFlash() || !isRunning()) {
            torchOn = false;
            return false;
        }
        torchOn = !torchOn;
        return torchOn;
    }

    /** Sets the zoom level; negative values count as 0 (no zoom). */
    synchronized void setZoom(int zoom) {
        this.zoom = Math.max(0, zoom);
    }

    @Override
    synchronized void onStopped() {
        torchOn = false;
    }
}
