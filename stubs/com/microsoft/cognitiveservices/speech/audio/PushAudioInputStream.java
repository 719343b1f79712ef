// Stand-in for the Microsoft Speech SDK (client-sdk 1.43.0): the called members only; the work is done locally.
package com.microsoft.cognitiveservices.speech.audio;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushAudioInputStream extends AudioInputStream {
    private static final byte[] END = new byte[0];
    final AudioStreamFormat format;
    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    private byte[] pending;
    private int pendingPos;

    private PushAudioInputStream(AudioStreamFormat format) {
        this.format = format;
    }

    public static PushAudioInputStream create(AudioStreamFormat format) {
        return new PushAudioInputStream(format);
    }

    public void write(byte[] dataBuffer) {
        if (!closed && dataBuffer != null && dataBuffer.length > 0) queue.add(dataBuffer.clone());
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            queue.add(END);
        }
    }

    /**
     * Waits up to waitMs for data: the count of bytes copied, 0 when none came in time, -1 once
     * the stream is closed and drained.
     */
    int read(byte[] buf, long waitMs) throws InterruptedException {
        if (pending == null) {
            byte[] next = queue.poll(waitMs, TimeUnit.MILLISECONDS);
            if (next == null) return 0;
            if (next == END) {
                queue.add(END);
                return -1;
            }
            pending = next;
            pendingPos = 0;
        }
        int n = Math.min(buf.length, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, buf, 0, n);
        pendingPos += n;
        if (pendingPos == pending.length) pending = null;
        return n;
    }
}
