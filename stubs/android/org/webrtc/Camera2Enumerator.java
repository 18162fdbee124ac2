/*
 * Stand-in for the WebRTC library's Camera2Enumerator, for running on a JVM without the native
 * engine or a camera. It lists the stand-in device's cameras (see StandInCameraSession) by
 * Camera2 id: "0" (back) and "1" (front).
 */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator implements CameraEnumerator {
    private static final String[] CAMERA_IDS = {"0", "1"};

    final Context context;

    public Camera2Enumerator(Context context) {
        this.context = context;
    }

    @Override
    public String[] getDeviceNames() {
        return CAMERA_IDS.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return StandInCameraSession.isFrontFacing(checkedIndexOf(deviceName));
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return !isFrontFacing(deviceName);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(context, deviceName, eventsHandler);
    }

    /** The camera index for a Camera2 id, or -1. */
    static int indexOf(String cameraId) {
        for (int i = 0; i < CAMERA_IDS.length; i++) {
            if (CAMERA_IDS[i].equals(cameraId)) {
                return i;
            }
        }
        return -1;
    }

    private static int checkedIndexOf(String cameraId) {
        int index = indexOf(cameraId);
        if (index < 0) {
            throw new IllegalArgumentException("No such camera: " + cameraId);
        }
        return index;
    }
}
