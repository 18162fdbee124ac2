/*
 * Stand-in for the WebRTC library's VideoCapturer, for running on a JVM without the native engine.
 */
package org.webrtc;

import android.content.Context;

public interface VideoCapturer {
    /** Must be called once before startCapture. */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    /** Returns once capture has stopped. */
    void stopCapture() throws InterruptedException;

    void dispose();
}
