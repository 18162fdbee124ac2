/*
 * Stand-in for the WebRTC library's RendererCommon, for running on a JVM without the native
 * engine.
 */
package org.webrtc;

public class RendererCommon {

    /** Called on the renderer's own thread. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }
}
