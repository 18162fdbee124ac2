/*
 * Stand-in for the WebRTC library's RtpSender, for running on a JVM without the native engine.
 * What PeerConnection.addTrack returns.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpSender {
    private final String id;
    private final MediaStreamTrack track;
    private final List<String> streamIds;

    RtpSender(String id, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.track = track;
        this.streamIds = Collections.unmodifiableList(new ArrayList<>(streamIds));
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public List<String> getStreamIds() {
        return streamIds;
    }
}
