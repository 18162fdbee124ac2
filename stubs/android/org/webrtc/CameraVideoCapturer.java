/*
 * Stand-in for the WebRTC library's CameraVideoCapturer, for running on a JVM without the native
 * engine.
 */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /** Called on the capturer's camera thread. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    /** Called on the capturer's camera thread. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Switches to the next camera the enumerator lists; the handler may be null. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
