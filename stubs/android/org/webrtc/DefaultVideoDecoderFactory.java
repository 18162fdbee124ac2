/*
 * Stand-in for the WebRTC library's DefaultVideoDecoderFactory, for running on a JVM without the
 * native engine. No decoder runs here.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
