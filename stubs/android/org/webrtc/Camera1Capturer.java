/*
 * Stand-in for the WebRTC library's Camera1Capturer, for running on a JVM without the native
 * engine or a camera.
 */
package org.webrtc;

import android.content.Context;

public class Camera1Capturer extends CameraCapturer {
    private final boolean captureToTexture;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler,
                           boolean captureToTexture) {
        super(cameraName, eventsHandler, new Camera1Enumerator(captureToTexture));
        this.captureToTexture = captureToTexture;
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                       CameraSession.Events events, Context applicationContext,
                                       SurfaceTextureHelper surfaceTextureHelper, String cameraName,
                                       int width, int height, int framerate) {
        Camera1Session.create(createSessionCallback, events, captureToTexture, applicationContext,
                surfaceTextureHelper, Camera1Enumerator.getCameraIndex(cameraName), width, height,
                framerate);
    }
}
