/*
 * Stand-in for the WebRTC library's package-private CameraSession, for running on a JVM without
 * the native engine. Sessions call these on the camera thread.
 */
package org.webrtc;

interface CameraSession {
    enum FailureType { ERROR, DISCONNECTED }

    interface CreateSessionCallback {
        void onDone(CameraSession session);

        void onFailure(FailureType failureType, String error);
    }

    interface Events {
        void onCameraOpening();

        void onCameraError(CameraSession session, String error);

        void onCameraDisconnected(CameraSession session);

        void onCameraClosed(CameraSession session);

        void onFrameCaptured(CameraSession session, VideoFrame frame);
    }

    /** Stops the session; called on the camera thread. */
    void stop();
}
