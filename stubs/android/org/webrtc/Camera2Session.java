/*
 * Stand-in for the WebRTC library's package-private Camera2Session, for running on a JVM without
 * the native engine or a camera: a session on the stand-in device (see StandInCameraSession).
 */
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraManager;

class Camera2Session extends StandInCameraSession {

    static void create(CreateSessionCallback callback, Events events, Context applicationContext,
                       CameraManager cameraManager, SurfaceTextureHelper surfaceTextureHelper,
                       String cameraId, int width, int height, int framerate) {
        open(new Camera2Session(events, surfaceTextureHelper, cameraId, width, height, framerate),
                callback);
    }

    Camera2Session(Events events, SurfaceTextureHelper surfaceTextureHelper, String cameraId,
                   int width, int height, int framerate) {
        super(events, surfaceTextureHelper, Camera2Enumerator.indexOf(cameraId), width, height,
                framerate);
    }
}
