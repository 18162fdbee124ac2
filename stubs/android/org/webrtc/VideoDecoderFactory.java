/*
 * Stand-in for the WebRTC library's VideoDecoderFactory, for running on a JVM without the native engine.
 * No codec runs here, so it declares no members; it types the argument of
 * PeerConnectionFactory.Builder.
 */
package org.webrtc;

public interface VideoDecoderFactory {
}
