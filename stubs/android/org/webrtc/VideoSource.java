/*
 * Stand-in for the WebRTC library's VideoSource, for running on a JVM without the native engine.
 * Frames handed to its capturer observer go on to every video track made from it.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed) {
                return;
            }
            for (VideoTrack track : tracks) {
                track.deliverFrame(frame);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }
}
