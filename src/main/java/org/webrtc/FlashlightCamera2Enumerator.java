/*
 * Camera2 enumerator that produces flashlight-capable capturers, each built with the context given
 * to the constructor.
 */
package org.webrtc;

import android.content.Context;

public class FlashlightCamera2Enumerator extends Camera2Enumerator {
    public FlashlightCamera2Enumerator(Context context) {
        super(context);
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // context is the field inherited from Camera2Enumerator and set by super(context).
        return new FlashlightCamera2Capturer(context, deviceName, eventsHandler);
    }
}
