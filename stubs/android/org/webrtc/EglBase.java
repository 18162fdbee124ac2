/*
 * Stand-in for the WebRTC library's EglBase, for running on a JVM without the native engine.
 * There is no EGL here: the context is only a token that renderers and helpers are given.
 */
package org.webrtc;

public class EglBase {

    public interface Context {
    }

    private final Context context = new Context() {
    };

    EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
