/*
 * Stand-in for the WebRTC library's RtpReceiver, for running on a JVM without the native engine.
 * What PeerConnection.Observer.onAddTrack is given.
 */
package org.webrtc;

public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
