/*
 * Stand-in for the WebRTC library's org.webrtc.voiceengine.WebRtcAudioUtils, for running on a JVM
 * without the native engine. It keeps the echo-canceller choice; no audio runs here.
 */
package org.webrtc.voiceengine;

import android.media.audiofx.AcousticEchoCanceler;

public final class WebRtcAudioUtils {
    private static boolean useWebRtcBasedAcousticEchoCanceler;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return useWebRtcBasedAcousticEchoCanceler;
    }

    /** Whether the platform offers an acoustic echo canceler. */
    public static boolean isAcousticEchoCancelerSupported() {
        return AcousticEchoCanceler.isAvailable();
    }
}
