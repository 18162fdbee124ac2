/*
 * Stand-in for the WebRTC library's MediaStreamTrack, for running on a JVM without the native
 * engine. A track keeps its enabled flag; a disabled video track passes no frames to its sinks.
 */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State { LIVE, ENDED }

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile State state = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Returns true, as the library does when the flag could be set. */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }

    void end() {
        state = State.ENDED;
    }

    @Override
    public String toString() {
        return kind + " track " + id + (enabled ? "" : " (disabled)");
    }
}
