/*
 * Stand-in for the WebRTC library's DefaultVideoEncoderFactory, for running on a JVM without the
 * native engine. No encoder runs here.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
