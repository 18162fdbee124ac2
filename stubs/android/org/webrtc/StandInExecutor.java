/*
 * Stand-in for the WebRTC library's internal threads, for running on a JVM without the native
 * engine. Not part of the library's API: a serial executor on a named daemon thread (the
 * library's signaling, camera and render threads) and one shared clock that paces generated
 * video frames.
 */
package org.webrtc;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class StandInExecutor {

    private static final ScheduledThreadPoolExecutor CLOCK =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "webrtc-media-clock");
                t.setDaemon(true);
                return t;
            });

    static {
        CLOCK.setRemoveOnCancelPolicy(true);
    }

    /** A thread that knows which executor it serves, so isCurrent() can tell. */
    private static final class OwnedThread extends Thread {
        final StandInExecutor owner;

        OwnedThread(StandInExecutor owner, Runnable r, String name) {
            super(r, name);
            this.owner = owner;
            setDaemon(true);
        }
    }

    private final ThreadPoolExecutor pool;

    /** Tasks run one at a time, in the order they were posted; the thread ends when idle. */
    StandInExecutor(final String name) {
        pool = new ThreadPoolExecutor(0, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                r -> new OwnedThread(StandInExecutor.this, r, name));
    }

    /** False if the executor was shut down and the task will not run. */
    boolean execute(final Runnable task) {
        try {
            pool.execute(() -> runReporting(task));
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    boolean isCurrent() {
        Thread t = Thread.currentThread();
        return t instanceof OwnedThread && ((OwnedThread) t).owner == this;
    }

    /** Tasks already posted still run; later ones are dropped. */
    void shutdown() {
        pool.shutdown();
    }

    /** Runs task every periodMs on the shared clock thread until the returned future is cancelled. */
    static ScheduledFuture<?> every(long periodMs, final Runnable task) {
        long period = Math.max(1, periodMs);
        return CLOCK.scheduleAtFixedRate(() -> runReporting(task), period, period, TimeUnit.MILLISECONDS);
    }

    /** An exception thrown by a callback is printed and does not stop the thread. */
    static void runReporting(Runnable task) {
        try {
            task.run();
        } catch (Throwable e) {
            System.err.println("org.webrtc stand-in: exception in a callback on thread "
                    + Thread.currentThread().getName());
            e.printStackTrace();
        }
    }
}
