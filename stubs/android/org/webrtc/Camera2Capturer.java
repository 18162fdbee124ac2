/*
 * Stand-in for the WebRTC library's Camera2Capturer, for running on a JVM without the native
 * engine or a camera.
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

public class Camera2Capturer extends CameraCapturer {
    private final Context context;
    private CameraManager cameraManager;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
        super(cameraName, eventsHandler, new Camera2Enumerator(context));
        this.context = context;
    }

    @Override
    protected void createCameraSession(CameraSession.CreateSessionCallback createSessionCallback,
                                       CameraSession.Events events, Context applicationContext,
                                       SurfaceTextureHelper surfaceTextureHelper, String cameraName,
                                       int width, int height, int framerate) {
        if (cameraManager == null) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
        Camera2Session.create(createSessionCallback, events, applicationContext, cameraManager,
                surfaceTextureHelper, cameraName, width, height, framerate);
    }
}
