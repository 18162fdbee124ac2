/*
 * Stand-in for the WebRTC library's Camera1Enumerator, for running on a JVM without the native
 * engine or a camera. It lists the stand-in device's cameras (see StandInCameraSession) with
 * Camera1-style names, e.g. "Camera 0, Facing back, Orientation 90".
 */
package org.webrtc;

public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator() {
        this(true);
    }

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        String[] names = new String[StandInCameraSession.CAMERA_COUNT];
        for (int i = 0; i < names.length; i++) {
            names[i] = getDeviceName(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return StandInCameraSession.isFrontFacing(getCameraIndex(deviceName));
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return !isFrontFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }

    static String getDeviceName(int index) {
        boolean front = StandInCameraSession.isFrontFacing(index);
        return "Camera " + index + ", Facing " + (front ? "front" : "back")
                + ", Orientation " + (front ? 270 : 90);
    }

    /** The index of the camera with this name; IllegalArgumentException if there is none. */
    static int getCameraIndex(String deviceName) {
        for (int i = 0; i < StandInCameraSession.CAMERA_COUNT; i++) {
            if (getDeviceName(i).equals(deviceName)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }
}
