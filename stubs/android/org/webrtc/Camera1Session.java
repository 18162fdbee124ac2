/*
 * Stand-in for the WebRTC library's package-private Camera1Session, for running on a JVM without
 * the native engine or a camera: a session on the stand-in device (see StandInCameraSession).
 */
package org.webrtc;

import android.content.Context;

class Camera1Session extends StandInCameraSession {

    static void create(CreateSessionCallback callback, Events events, boolean captureToTexture,
                       Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
                       int cameraId, int width, int height, int framerate) {
        open(new Camera1Session(events, surfaceTextureHelper, cameraId, width, height, framerate),
                callback);
    }

    Camera1Session(Events events, SurfaceTextureHelper surfaceTextureHelper, int cameraId,
                   int width, int height, int framerate) {
        super(events, surfaceTextureHelper, cameraId, width, height, framerate);
    }
}
