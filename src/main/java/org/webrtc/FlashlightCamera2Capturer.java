/*
 * Extends the Camera2 capturer so that the sessions it creates are FlashlightCamera2Session
 * instances, and keeps the latest one for flashlight and zoom control. createCameraSession wraps
 * the caller's callback. On success it stores the session and then forwards it; on failure it only
 * forwards. Both toggleFlashlight and setZoom dereference the stored session, so they must wait
 * until a session has been created.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class FlashlightCamera2Capturer extends Camera2Capturer {

    /**
     * Replaced on each successful creation and null until the first one.
     */
    private FlashlightCamera2Session cameraSession;
    private CameraManager cameraManager;
    public FlashlightCamera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(context, cameraName, eventsHandler);
        // The CameraManager is fetched once here and reused for every session this capturer
        // creates.
        this.cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    protected void createCameraSession(final CameraSession.CreateSessionCallback createSessionCallback, final CameraSession.Events events, Context applicationContext, SurfaceTextureHelper surfaceTextureHelper, String cameraName, int width, int height, int framerate) {
        CameraSession.CreateSessionCallback flashlightSessionCallback = new CameraSession.CreateSessionCallback() {
            @Override
            public void onDone(CameraSession session) {
                // Stored before the caller is notified, so the controls below work as soon as the
                // caller learns the session exists.
                FlashlightCamera2Capturer.this.cameraSession = (FlashlightCamera2Session)session;
                createSessionCallback.onDone(session);
            }

            @Override
            public void onFailure(CameraSession.FailureType failureType, String error) {
                createSessionCallback.onFailure(failureType, error);
            }
        };

        FlashlightCamera2Session.create(flashlightSessionCallback, events, applicationContext, this.cameraManager, surfaceTextureHelper, cameraName, width, height, framerate);
    }

    public boolean toggleFlashlight() {
        return cameraSession.toggleFlashlight();
    }
    /**
     * The zoom value is passed through unchanged. Like toggleFlashlight, this needs an existing
     * session.
     */
    public void setZoom(int zoom){
        cameraSession.setZoom(zoom);
    }
}
