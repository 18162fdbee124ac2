/*
 * Stand-in for the WebRTC library's DataChannel, for running on a JVM without the native engine.
 *
 * A channel is CONNECTING until its PeerConnection is connected (both descriptions set), then
 * OPEN. Two PeerConnections in this JVM that took each other's SDP as remote description are
 * linked: each channel one side made with createDataChannel gets a twin on the other side, handed
 * over by Observer.onDataChannel (a negotiated channel is paired with the other side's negotiated
 * channel of the same id instead), and send() on one delivers a copy of the bytes to the other's
 * Observer.onMessage. Messages sent while OPEN but before the link are kept and delivered once it
 * is made; messages that arrive before an observer is registered are kept for it. Observer
 * callbacks run on the owning PeerConnectionFactory's signaling thread, in the order sent.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    /** Guards every channel's link, state and queues, and the links between PeerConnections. */
    static final Object LOCK = new Object();

    private final PeerConnection owner;
    private final String label;
    private final int id;
    final boolean negotiated;
    /** Made here by createDataChannel (not handed over from the other side). */
    final boolean local;

    // Guarded by LOCK.
    private State state;
    private Observer observer;
    private DataChannel remote;
    private boolean disposed;
    private final List<Buffer> unsent = new ArrayList<>();
    private final List<Buffer> unread = new ArrayList<>();

    DataChannel(PeerConnection owner, String label, int id, boolean negotiated, boolean local,
                State state) {
        this.owner = owner;
        this.label = label;
        this.id = id;
        this.negotiated = negotiated;
        this.local = local;
        this.state = state;
    }

    /** Messages that arrived before this are delivered to it now. */
    public void registerObserver(Observer observer) {
        synchronized (LOCK) {
            this.observer = observer;
            for (Buffer b : unread) {
                postMessage(observer, b);
            }
            unread.clear();
        }
    }

    public void unregisterObserver() {
        synchronized (LOCK) {
            observer = null;
        }
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        synchronized (LOCK) {
            return state;
        }
    }

    /** Nothing is ever buffered on a wire here. */
    public long bufferedAmount() {
        return 0;
    }

    /** False unless the channel is OPEN. The buffer's remaining bytes are copied; its position is kept. */
    public boolean send(Buffer buffer) {
        ByteBuffer src = buffer.data.duplicate();
        byte[] bytes = new byte[src.remaining()];
        src.get(bytes);
        synchronized (LOCK) {
            if (disposed || state != State.OPEN) {
                return false;
            }
            Buffer copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
            if (remote != null) {
                remote.receive(copy);
            } else {
                unsent.add(copy);
            }
            return true;
        }
    }

    /** Closes this channel and its twin on the other side. */
    public void close() {
        synchronized (LOCK) {
            DataChannel twin = remote;
            remote = null;
            setState(State.CLOSED);
            if (twin != null) {
                twin.remote = null;
                twin.setState(State.CLOSED);
            }
        }
    }

    public void dispose() {
        close();
        synchronized (LOCK) {
            disposed = true;
            observer = null;
        }
    }

    // ---- Stand-in internals, all called with LOCK held. ----

    void open() {
        if (state == State.CONNECTING) {
            setState(State.OPEN);
        }
    }

    void setState(State newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        final Observer o = observer;
        if (o != null) {
            owner.post(o::onStateChange);
        }
    }

    boolean isLinked() {
        return remote != null;
    }

    /** Joins two channels and hands each the messages the other kept for it. */
    static void link(DataChannel a, DataChannel b) {
        a.remote = b;
        b.remote = a;
        a.flushUnsent();
        b.flushUnsent();
    }

    private void flushUnsent() {
        for (Buffer b : unsent) {
            remote.receive(b);
        }
        unsent.clear();
    }

    private void receive(Buffer buffer) {
        if (disposed || state == State.CLOSED) {
            return;
        }
        if (observer == null) {
            unread.add(buffer);
        } else {
            postMessage(observer, buffer);
        }
    }

    private void postMessage(final Observer o, Buffer buffer) {
        byte[] bytes = buffer.data.array();
        // The library hands out a direct buffer; the receiver reads it from position 0.
        ByteBuffer direct = ByteBuffer.allocateDirect(bytes.length);
        direct.put(bytes);
        direct.position(0);
        final Buffer delivered = new Buffer(direct, buffer.binary);
        owner.post(() -> o.onMessage(delivered));
    }
}
