/*
 * Camera1 enumerator whose capturers support the flashlight and always capture to texture.
 */
package org.webrtc;

public class FlashlightCamera1Enumerator extends Camera1Enumerator {

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new FlashlightCamera1Capturer(deviceName, eventsHandler, true);
    }
}
