/*
 * Extends the Camera1 capturer so that the sessions it creates are FlashlightCamera1Session
 * instances, and keeps a reference to the latest one. createCameraSession wraps the caller's
 * callback. On success it records the session and then forwards it; on failure it forwards the
 * failure unchanged. toggleFlashlight relies on that stored session, so it can be used only after
 * onDone has run, and before then cameraSession is null.
 */
package org.webrtc;

import android.content.Context;

public class FlashlightCamera1Capturer extends Camera1Capturer {

    private FlashlightCamera1Session cameraSession;
    /**
     * Kept here because each new session is created with this flag again.
     */
    private boolean captureToTexture;
    public FlashlightCamera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        super(cameraName, eventsHandler, captureToTexture);
        this.captureToTexture = captureToTexture;
    }

    @Override
    protected void createCameraSession(final CameraSession.CreateSessionCallback createSessionCallback, final CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height, int framerate) {
        CameraSession.CreateSessionCallback flashlightSessionCallback = new CameraSession.CreateSessionCallback() {
            @Override
            public void onDone(CameraSession session) {
                // Stored before forwarding, so that the session is reachable through
                // toggleFlashlight by the time the caller is told it is ready.
                FlashlightCamera1Capturer.this.cameraSession = (FlashlightCamera1Session)session;
                createSessionCallback.onDone(session);
            }

            @Override
            public void onFailure(CameraSession.FailureType failureType, String error) {
                createSessionCallback.onFailure(failureType, error);
            }
        };
        // The camera name is turned into a Camera1 index, because sessions are created by index.
        FlashlightCamera1Session.create(flashlightSessionCallback, events, this.captureToTexture, applicationContext, surfaceTextureHelper, Camera1Enumerator.getCameraIndex(cameraName), width, height, framerate);
    }

    public boolean toggleFlashlight() {
        return cameraSession.toggleFlashlight();
    }
}
