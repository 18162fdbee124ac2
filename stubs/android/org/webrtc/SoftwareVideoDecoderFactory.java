/*
 * Stand-in for the WebRTC library's SoftwareVideoDecoderFactory, for running on a JVM without the
 * native engine. No decoder runs here.
 */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    public SoftwareVideoDecoderFactory() {
    }
}
