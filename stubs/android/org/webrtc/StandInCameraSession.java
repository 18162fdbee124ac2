/*
 * Stand-in for the camera device behind the WebRTC library's camera sessions, for running on a
 * JVM without the native engine or a camera. Not part of the library's API. The stand-in device
 * has two cameras: index 0 (Camera2 id "0") faces back and has a flash, index 1 (id "1") faces
 * front. An open session delivers frames of the requested size at the requested rate on the
 * camera thread (the SurfaceTextureHelper's) until stop().
 */
package org.webrtc;

import java.util.concurrent.ScheduledFuture;

class StandInCameraSession implements CameraSession {
    static final int CAMERA_COUNT = 2;

    static boolean isFrontFacing(int index) {
        return index == 1;
    }

    static boolean hasFlash(int index) {
        return !isFrontFacing(index);
    }

    private final Events events;
    private final SurfaceTextureHelper surfaceTextureHelper;
    private final int cameraIndex;
    private final int width;
    private final int height;
    private final int framerate;
    private volatile boolean running;
    private ScheduledFuture<?> ticker;

    StandInCameraSession(Events events, SurfaceTextureHelper surfaceTextureHelper, int cameraIndex,
                         int width, int height, int framerate) {
        this.events = events;
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.cameraIndex = cameraIndex;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /**
     * Opens the stand-in camera and reports the session through callback. Called on the camera
     * thread (CameraCapturer calls createCameraSession there); opening is immediate.
     */
    static void open(StandInCameraSession session, CreateSessionCallback callback) {
        if (session.cameraIndex < 0 || session.cameraIndex >= CAMERA_COUNT) {
            callback.onFailure(FailureType.ERROR, "No camera with index " + session.cameraIndex);
            return;
        }
        if (session.width <= 0 || session.height <= 0 || session.framerate <= 0) {
            callback.onFailure(FailureType.ERROR, "Unsupported capture format " + session.width
                    + "x" + session.height + "@" + session.framerate);
            return;
        }
        session.events.onCameraOpening();
        session.running = true;
        callback.onDone(session);
        session.startFrames();
    }

    private void startFrames() {
        ticker = StandInExecutor.every(1000L / framerate, () ->
                surfaceTextureHelper.thread.execute(() -> {
                    if (running) {
                        events.onFrameCaptured(this,
                                new VideoFrame(width, height, 0, System.nanoTime()));
                    }
                }));
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (ticker != null) {
            ticker.cancel(false);
        }
        onStopped();
        events.onCameraClosed(this);
    }

    /** Hook for sessions that switch hardware off (the torch) when the camera closes. */
    void onStopped() {
    }

    boolean isRunning() {
        return running;
    }

    int getCameraIndex() {
        return cameraIndex;
    }

    boolean isFrontFacing() {
        return isFrontFacing(cameraIndex);
    }

    boolean hasFlash() {
        return hasFlash(cameraIndex);
    }
}
