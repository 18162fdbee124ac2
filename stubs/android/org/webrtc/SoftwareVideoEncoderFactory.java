/*
 * Stand-in for the WebRTC library's SoftwareVideoEncoderFactory, for running on a JVM without the
 * native engine. No encoder runs here.
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    public SoftwareVideoEncoderFactory() {
    }
}
