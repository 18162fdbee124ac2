package net.selrezo.evocall.support;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A 12 byte id in the MongoDB ObjectId layout: 4 bytes seconds, 5 random bytes, 3 bytes counter.
 * The server accepts ids made here (e.g. for new chats).
 */
public class ObjectId {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());
    private static final byte[] PROCESS_BYTES = new byte[5];

    static {
        RANDOM.nextBytes(PROCESS_BYTES);
    }

    private final byte[] bytes = new byte[12];

    public ObjectId() {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int counter = COUNTER.getAndIncrement();
        bytes[0] = (byte) (seconds >> 24);
        bytes[1] = (byte) (seconds >> 16);
        bytes[2] = (byte) (seconds >> 8);
        bytes[3] = (byte) seconds;
        System.arraycopy(PROCESS_BYTES, 0, bytes, 4, 5);
        bytes[9] = (byte) (counter >> 16);
        bytes[10] = (byte) (counter >> 8);
        bytes[11] = (byte) counter;
    }

    /**
     * @return the 24 lower-case hex digits of this id
     */
    public String toHexString() {
        StringBuilder sb = new StringBuilder(24);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
