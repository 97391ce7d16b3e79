/*
 * A caller drives a link in this order: connect with retries, send, wait sendDelay for the payload
 * size, then either keep the link or wait baseDelay and close it.
 */
package app.socket

/**
 * One connection to a printer (LAN, Bluetooth Classic or BLE), as PrintConnectionFactory creates
 * it and PrinterConnectionManager drives it.
 */
interface PrintConnection {
    /** True while the connection can take data. */
    val isReady: Boolean

    /** Opens the connection in up to [retries] attempts, [delayMs] apart; true when it is open. */
    suspend fun connect(retries: Int, delayMs: Long): Boolean

    /**
     * Suspends while the bytes are written; the sendDelay wait starts after it returns.
     */
    suspend fun send(data: ByteArray)

    /** Milliseconds to wait after sending [size] bytes, before the connection is kept or closed. */
    fun sendDelay(size: Int): Long

    /** Milliseconds to wait before closing a connection that is not kept. */
    fun baseDelay(): Long

    fun close()
}
