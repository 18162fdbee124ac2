/*
 * Stand-in for the WebRTC library's CapturerObserver, for running on a JVM without the native
 * engine. A capturer calls it on its capture thread.
 */
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
