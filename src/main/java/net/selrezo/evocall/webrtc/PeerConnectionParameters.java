/*
 * Holds one call's media settings as values fixed at construction, except the
 * hardware-acceleration flag, which its setter can change later. Readers get the video flag, frame
 * size, frame rate and acceleration flag through getters, and toString prints every field on one
 * line.
 */
package net.selrezo.evocall.webrtc;

/**
 * Media settings of one call, given to WebRTCHandler. The call screens build it with
 * videoCallEnabled = "this device publishes its camera" (only the field client does).
 */
public class PeerConnectionParameters {

    private final boolean videoCallEnabled;
    private final boolean loopback;
    private final int videoWidth;
    private final int videoHeight;
    private final int videoFps;
    private final int videoMaxBitrate;
    private final String videoCodec;
    /**
     * Not final, unlike the other fields, because setVideoCodecHwAcceleration may change it after
     * the object is built.
     */
    private boolean videoCodecHwAcceleration;
    private final int audioStartBitrate;
    private final String audioCodec;
    private final boolean cpuOveruseDetection;

    public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, int videoWidth,
                                    int videoHeight, int videoFps, int videoMaxBitrate,
                                    String videoCodec, boolean videoCodecHwAcceleration,
                                    int audioStartBitrate, String audioCodec,
                                    boolean cpuOveruseDetection) {
        this.videoCallEnabled = videoCallEnabled;
        this.loopback = loopback;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoMaxBitrate = videoMaxBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.cpuOveruseDetection = cpuOveruseDetection;
    }

    /**
     * @return whether this device captures and sends camera video
     */
    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFps() {
        return videoFps;
    }

    public boolean isVideoCodecHwAcceleration() {
        return videoCodecHwAcceleration;
    }

    /**
     * Turns hardware video coding off for devices whose codecs misbehave.
     */
    public void setVideoCodecHwAcceleration(boolean videoCodecHwAcceleration) {
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
    }

    @Override
    public String toString() {
        // Size and rate are joined compactly: width 1280, height 720 and fps 30 print as
        // "1280x720@30"; the audio codec and its start bitrate print the same way as
        // "codec@bitrate".
        return "PeerConnectionParameters{video=" + videoCallEnabled + ", loopback=" + loopback
                + ", " + videoWidth + "x" + videoHeight + "@" + videoFps + ", maxBitrate="
                + videoMaxBitrate + ", " + videoCodec + ", hw=" + videoCodecHwAcceleration
                + ", audio=" + audioCodec + "@" + audioStartBitrate + ", cpuOveruse="
                + cpuOveruseDetection + "}";
    }
}
