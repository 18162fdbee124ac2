/*
 * Stand-in for the WebRTC library's EglRenderer, for running on a JVM without the native engine.
 * Nothing is drawn. Frames given to onFrame are "rendered" on the renderer's own thread: the
 * renderer events fire, and each frame listener added with addFrameListener is called once, on
 * that thread, with a plain Bitmap of the frame's rotated size times the listener's scale
 * (null for scale 0), and then removed, as the library does.
 */
package org.webrtc;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class EglRenderer implements VideoSink {

    public interface FrameListener {
        void onFrame(Bitmap frame);
    }

    private static final class FrameListenerAndScale {
        final FrameListener listener;
        final float scale;

        FrameListenerAndScale(FrameListener listener, float scale) {
            this.listener = listener;
            this.scale = scale;
        }
    }

    protected final String name;

    private final Object lock = new Object();
    private StandInExecutor renderThread;
    private RendererCommon.RendererEvents rendererEvents;
    private final List<FrameListenerAndScale> frameListeners = new ArrayList<>();
    private VideoFrame pendingFrame;
    private boolean firstFrameRendered;
    private int renderedWidth;
    private int renderedHeight;
    private int renderedRotation;

    public EglRenderer(String name) {
        this.name = name;
    }

    /** Starts the render thread; frames before this (or after release) are dropped. */
    void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (lock) {
            if (renderThread != null) {
                throw new IllegalStateException(name + "Already initialized");
            }
            this.rendererEvents = rendererEvents;
            this.renderThread = new StandInExecutor(name + "EglRenderer");
            this.firstFrameRendered = false;
        }
    }

    public void release() {
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            renderThread.shutdown();
            renderThread = null;
            pendingFrame = null;
            frameListeners.clear();
            rendererEvents = null;
        }
    }

    /**
     * The listener is called on the render thread for the next rendered frame and then removed.
     * scale 0 gives it null instead of a Bitmap.
     */
    public void addFrameListener(FrameListener listener, float scale) {
        synchronized (lock) {
            frameListeners.add(new FrameListenerAndScale(listener, scale));
        }
    }

    /** Must not be called on the render thread (the library forbids it too). */
    public void removeFrameListener(FrameListener listener) {
        synchronized (lock) {
            if (renderThread != null && renderThread.isCurrent()) {
                throw new RuntimeException("removeFrameListener must not be called on the render thread.");
            }
            for (int i = frameListeners.size() - 1; i >= 0; i--) {
                if (frameListeners.get(i).listener == listener) {
                    frameListeners.remove(i);
                }
            }
        }
    }

    /** A frame that arrives while the previous one is still waiting replaces it (dropped frame). */
    @Override
    public void onFrame(VideoFrame frame) {
        synchronized (lock) {
            if (renderThread == null) {
                return;
            }
            boolean renderQueued = pendingFrame != null;
            pendingFrame = frame;
            if (!renderQueued) {
                renderThread.execute(this::renderPendingFrame);
            }
        }
    }

    private void renderPendingFrame() {
        VideoFrame frame;
        RendererCommon.RendererEvents events;
        boolean first;
        boolean sizeChanged;
        List<FrameListenerAndScale> listeners;
        synchronized (lock) {
            frame = pendingFrame;
            pendingFrame = null;
            if (frame == null || renderThread == null) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            sizeChanged = frame.getRotatedWidth() != renderedWidth
                    || frame.getRotatedHeight() != renderedHeight
                    || frame.getRotation() != renderedRotation;
            renderedWidth = frame.getRotatedWidth();
            renderedHeight = frame.getRotatedHeight();
            renderedRotation = frame.getRotation();
            listeners = new ArrayList<>(frameListeners);
            frameListeners.clear();
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (sizeChanged) {
                events.onFrameResolutionChanged(frame.getRotatedWidth(), frame.getRotatedHeight(),
                        frame.getRotation());
            }
        }
        for (FrameListenerAndScale l : listeners) {
            Bitmap bitmap = null;
            if (l.scale > 0) {
                int w = Math.max(1, Math.round(frame.getRotatedWidth() * l.scale));
                int h = Math.max(1, Math.round(frame.getRotatedHeight() * l.scale));
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.DKGRAY);
            }
            l.listener.onFrame(bitmap);
        }
    }
}
