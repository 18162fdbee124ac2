/*
 * Stand-in for the WebRTC library's SdpObserver, for running on a JVM without the native engine.
 * Its methods are called on the PeerConnectionFactory's signaling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
