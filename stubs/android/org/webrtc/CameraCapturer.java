/*
 * Stand-in for the WebRTC library's package-private CameraCapturer, for running on a JVM without
 * the native engine or a camera. Everything camera-side happens on the camera thread (the
 * SurfaceTextureHelper's): startCapture and switchCamera call createCameraSession there, the
 * session's frames go to the CapturerObserver there, and the CameraEventsHandler and
 * CameraSwitchHandler are called there.
 */
package org.webrtc;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

abstract class CameraCapturer implements CameraVideoCapturer {

    private static final CameraEventsHandler NO_EVENTS = new CameraEventsHandler() {
        @Override public void onCameraError(String errorDescription) { }
        @Override public void onCameraDisconnected() { }
        @Override public void onCameraFreezed(String errorDescription) { }
        @Override public void onCameraOpening(String cameraName) { }
        @Override public void onFirstFrameAvailable() { }
        @Override public void onCameraClosed() { }
    };

    private final CameraEnumerator cameraEnumerator;
    private final CameraEventsHandler eventsHandler;
    private final Object stateLock = new Object();

    // Guarded by stateLock.
    private String cameraName;
    private SurfaceTextureHelper surfaceHelper;
    private Context applicationContext;
    private CapturerObserver capturerObserver;
    private boolean captureRequested;
    private CameraSession currentSession;
    private int width;
    private int height;
    private int framerate;
    private boolean firstFrameObserved;

    /**
     * Nothing here watches for stalled frames, so onCameraFreezed is never called, unlike WebRTC,
     * whose capturer reports a camera that stops delivering frames.
     */
    private final CameraSession.Events sessionEvents = new CameraSession.Events() {
        @Override
        public void onCameraOpening() {
            eventsHandler.onCameraOpening(getCameraName());
        }

        @Override
        public void onCameraError(CameraSession session, String error) {
            if (dropSession(session)) {
                eventsHandler.onCameraError(error);
            }
        }

        @Override
        public void onCameraDisconnected(CameraSession session) {
            if (dropSession(session)) {
                eventsHandler.onCameraDisconnected();
            }
        }

        @Override
        public void onCameraClosed(CameraSession session) {
            eventsHandler.onCameraClosed();
        }

        @Override
        public void onFrameCaptured(CameraSession session, VideoFrame frame) {
            boolean first;
            CapturerObserver observer;
            synchronized (stateLock) {
                if (session != currentSession) {
                    return;
                }
                first = !firstFrameObserved;
                firstFrameObserved = true;
                observer = capturerObserver;
            }
            if (first) {
                eventsHandler.onFirstFrameAvailable();
            }
            observer.onFrameCaptured(frame);
        }
    };

    CameraCapturer(String cameraName, CameraEventsHandler eventsHandler,
                   CameraEnumerator cameraEnumerator) {
        this.cameraEnumerator = cameraEnumerator;
        this.eventsHandler = eventsHandler != null ? eventsHandler : NO_EVENTS;
        this.cameraName = cameraName;
        if (indexOf(cameraEnumerator.getDeviceNames(), cameraName) < 0) {
            throw new IllegalArgumentException("Camera name " + cameraName
                    + " does not match any known camera device.");
        }
    }

    /** Opens a session on the stand-in device; called on the camera thread. */
    protected abstract void createCameraSession(
            CameraSession.CreateSessionCallback createSessionCallback, CameraSession.Events events,
            Context applicationContext, SurfaceTextureHelper surfaceTextureHelper,
            String cameraName, int width, int height, int framerate);

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        if (surfaceTextureHelper == null || capturerObserver == null) {
            throw new IllegalArgumentException("surfaceTextureHelper and capturerObserver must not be null");
        }
        synchronized (stateLock) {
            this.surfaceHelper = surfaceTextureHelper;
            this.applicationContext = applicationContext;
            this.capturerObserver = capturerObserver;
        }
    }

    /** Does nothing while capture is already running. */
    @Override
    public void startCapture(int width, int height, int framerate) {
        SurfaceTextureHelper helper;
        synchronized (stateLock) {
            if (capturerObserver == null) {
                throw new IllegalStateException("CameraCapturer must be initialized before calling startCapture.");
            }
            if (captureRequested) {
                return;
            }
            captureRequested = true;
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            helper = surfaceHelper;
        }
        helper.thread.execute(() -> openSession(null));
    }

    @Override
    public void stopCapture() throws InterruptedException {
        SurfaceTextureHelper helper;
        synchronized (stateLock) {
            if (!captureRequested) {
                return;
            }
            captureRequested = false;
            helper = surfaceHelper;
        }
        final Runnable stop = () -> {
            CameraSession session;
            CapturerObserver observer;
            synchronized (stateLock) {
                session = currentSession;
                currentSession = null;
                observer = capturerObserver;
            }
            if (session != null) {
                session.stop();
            }
            observer.onCapturerStopped();
        };
        if (helper.thread.isCurrent()) {
            stop.run();
            return;
        }
        final CountDownLatch stopped = new CountDownLatch(1);
        boolean posted = helper.thread.execute(() -> {
            try {
                stop.run();
            } finally {
                stopped.countDown();
            }
        });
        if (posted) {
            stopped.await();
        } else {
            stop.run();
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void switchCamera(final CameraSwitchHandler switchEventsHandler) {
        SurfaceTextureHelper helper;
        synchronized (stateLock) {
            helper = surfaceHelper;
        }
        if (helper == null || !helper.thread.execute(() -> switchOnCameraThread(switchEventsHandler))) {
            reportSwitchError(switchEventsHandler, "Camera is not initialized.");
        }
    }

    /**
     * No switch-in-progress state is kept, so a second switch is not rejected as in WebRTC; it
     * queues on the camera thread and runs after the first.
     */
    private void switchOnCameraThread(CameraSwitchHandler handler) {
        String[] names = cameraEnumerator.getDeviceNames();
        if (names.length < 2) {
            reportSwitchError(handler, "No camera to switch to.");
            return;
        }
        CameraSession old;
        synchronized (stateLock) {
            if (!captureRequested || currentSession == null) {
                old = null;
            } else {
                int index = indexOf(names, cameraName);
                cameraName = names[(index + 1) % names.length];
                old = currentSession;
                currentSession = null;
            }
        }
        if (old == null) {
            reportSwitchError(handler, "Camera is not running.");
            return;
        }
        old.stop();
        openSession(handler);
    }

    /** On the camera thread; switchHandler is null for startCapture. */
    private void openSession(final CameraSwitchHandler switchHandler) {
        final String name;
        int w;
        int h;
        int fps;
        Context context;
        SurfaceTextureHelper helper;
        synchronized (stateLock) {
            if (!captureRequested || currentSession != null) {
                return;
            }
            name = cameraName;
            w = width;
            h = height;
            fps = framerate;
            context = applicationContext;
            helper = surfaceHelper;
            firstFrameObserved = false;
        }
        createCameraSession(new CameraSession.CreateSessionCallback() {
            @Override
            public void onDone(CameraSession session) {
                boolean keep;
                CapturerObserver observer;
                synchronized (stateLock) {
                    keep = captureRequested && currentSession == null;
                    if (keep) {
                        currentSession = session;
                    }
                    observer = capturerObserver;
                }
                if (!keep) {
                    session.stop();
                    return;
                }
                if (switchHandler != null) {
                    switchHandler.onCameraSwitchDone(cameraEnumerator.isFrontFacing(name));
                } else {
                    observer.onCapturerStarted(true);
                }
            }

            // WebRTC retries a failed open a few times before giving up; here the first failure
            // ends capture, reporting onCapturerStarted(false) at once.
            @Override
            public void onFailure(CameraSession.FailureType failureType, String error) {
                CapturerObserver observer;
                synchronized (stateLock) {
                    captureRequested = false;
                    observer = capturerObserver;
                }
                if (switchHandler != null) {
                    switchHandler.onCameraSwitchError(error);
                }
                observer.onCapturerStarted(false);
                if (failureType == CameraSession.FailureType.DISCONNECTED) {
                    eventsHandler.onCameraDisconnected();
                } else {
                    eventsHandler.onCameraError(error);
                }
            }
        }, sessionEvents, context, helper, name, w, h, fps);
    }

    /** True if session was the running one; it is stopped and capture ends. */
    private boolean dropSession(CameraSession session) {
        synchronized (stateLock) {
            if (session != currentSession) {
                return false;
            }
            currentSession = null;
            captureRequested = false;
        }
        session.stop();
        return true;
    }

    private String getCameraName() {
        synchronized (stateLock) {
            return cameraName;
        }
    }

    private static void reportSwitchError(CameraSwitchHandler handler, String error) {
        if (handler != null) {
            handler.onCameraSwitchError(error);
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
