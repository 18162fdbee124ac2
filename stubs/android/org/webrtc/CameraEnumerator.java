/*
 * Stand-in for the WebRTC library's CameraEnumerator, for running on a JVM without the native
 * engine.
 */
package org.webrtc;

public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    boolean isBackFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName,
                                       CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
