/*
 * Stand-in for the WebRTC library's AudioSource, for running on a JVM without the native engine.
 * There is no microphone behind it.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    /** Nothing to release here. */
    public void dispose() {
    }
}
