/*
 * Stand-in for the WebRTC library's AudioTrack, for running on a JVM without the native engine.
 * No sound is captured or played; the track only keeps its enabled flag.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }
}
