/*
 * Stand-in for the WebRTC library's SurfaceTextureHelper, for running on a JVM without the native
 * engine. There is no texture: what is kept is the named thread that a capturer runs its camera
 * and delivers its frames on.
 */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;
    final StandInExecutor thread;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
        this.thread = new StandInExecutor(threadName);
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        thread.shutdown();
    }

    @Override
    public String toString() {
        return "SurfaceTextureHelper(" + threadName + ")";
    }
}
