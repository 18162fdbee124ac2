package org.webrtc;

import android.content.Context;

/**
 * Camera1 session that can drive the torch while it captures, for FlashlightCamera1Capturer.
 * The torch is only available on a camera with a flash (the back camera); it goes off when the
 * session stops.
 */
class FlashlightCamera1Session extends Camera1Session {

    private boolean torchOn;

    static void create(CameraSession.CreateSessionCallback callback, CameraSession.Events events,
                       boolean captureToTexture, Context applicationContext,
                       SurfaceTextureHelper surfaceTextureHelper, int cameraId, int width,
                       int height, int framerate) {
        open(new FlashlightCamera1Session(events, surfaceTextureHelper, cameraId, width, height,
                framerate), callback);
    }

    private FlashlightCamera1Session(CameraSession.Events events,
                                     SurfaceTextureHelper surfaceTextureHelper, int cameraId,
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

    @Override
    synchronized void onStopped() {
        torchOn = false;
    }
}
