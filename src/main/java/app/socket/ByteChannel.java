package app.socket;

import kotlin.coroutines.Continuation;

public interface ByteChannel {
    /**
     * send and connect suspend: they take a Continuation and return Object.
     */
    Object send(byte[] data, Continuation continuation);

    Object connect(int retries, long delayMs, Continuation continuation);

    void close();

    boolean isReady();

    long baseDelay();

    long sendDelay(int size);
}
