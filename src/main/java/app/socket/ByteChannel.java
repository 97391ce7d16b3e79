package app.socket;

import kotlin.coroutines.Continuation;

public interface ByteChannel {
    /**
     * Both write methods suspend: they take a Continuation and return Object.
     */
    Object writeBytes(byte[] bytes, Continuation continuation);

    Object writeChunk(int pos, long length, Continuation continuation);

    void close();

    boolean isReady();

    long position();

    long readAt(int pos);
}
