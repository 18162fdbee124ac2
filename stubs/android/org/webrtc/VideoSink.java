/*
 * Stand-in for the WebRTC library's VideoSink, for running on a JVM without the native engine.
 * onFrame is called on the thread that produces the frame (a capture thread, or the stand-in's
 * media clock thread for remote video).
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
