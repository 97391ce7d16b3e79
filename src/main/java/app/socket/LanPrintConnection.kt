/*
 * Sends raw bytes to a printer over a TCP socket to host and port. connect builds a new Socket for
 * each attempt with a 5 second connect timeout, and stores it in the shared field only once it is
 * connected; send and isReady read that field and close clears it. An unknown host, or a
 * ConnectException whose message lacks "refused", ends connect at once with a PrinterException.
 * Timeouts and refusals are retried and thrown only on the last attempt, while other IOExceptions
 * are retried with a delay and end with false.
 */
package app.socket

import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * TCP/IP network connection to printer
 *
 * @param host IP address or hostname (e.g., "192.168.1.100")
 * @param port TCP port (typically 9100 for raw printing)
 */
class LanPrintConnection(
    private val host: String,
    private val port: Int
) : PrintConnection {

    /**
     * Holds a socket only after its connect succeeded. It is null before that, after close, and at
     * the start of each attempt.
     */
    private var socket: Socket? = null

    // Delays calculated from payload size
    override fun sendDelay(size: Int): Long {
        // With the 230 divisor, 36000 bytes gives 100, then 100000/230=434, then 434*1.2=520ms.
        // 4096 bytes gives 47, then 56, which is raised to the 100 floor.
        return when {
            size < 512 -> 0L                                    // No delay for small payloads
            size < 2048 -> 20L                                  // 20ms for medium payloads
            // Scales with payload size, clamped to 100..3000ms
            else -> ((size / 360 * 1000 / 230).toLong() * 1.2).toLong()
                .coerceAtLeast(100)
                .coerceAtMost(3000)
        }
    }

    fun getDescription(): String = "lan:$host:$port"

    /**
     * isClosed is checked as well because a java.net.Socket keeps reporting isConnected true after
     * it has been closed.
     */
    override val isReady: Boolean
        get() = socket?.isConnected == true && socket?.isClosed == false

    override suspend fun connect(retries: Int, delayMs: Long): Boolean {
        return withContext(Dispatchers.IO) {
            Log.d("LANPrintConnection", "[Native:Android] LANPrintConnection.connect - START: $host:$port with $retries retries")
            repeat(retries) { attempt ->
                try {
                    // Close existing socket if any
                    socket?.close()
                    socket = null

                    // soTimeout limits only blocking reads; the writes in send are not bounded by
                    // it.
                    val newSocket = Socket().apply {
                        // 5 second read timeout
                        soTimeout = 5000
                        // Disable Nagle's algorithm for lower latency
                        tcpNoDelay = true
                        // Set reuse address to avoid "address already in use"
                        reuseAddress = true
                    }

                    val address = InetSocketAddress(host, port)
                    // Blocks for up to 5000ms, and a timeout surfaces as the
                    // SocketTimeoutException caught below.
                    newSocket.connect(address, 5000) // 5 second timeout

                    if (newSocket.isConnected) {
                        // Assigned only here, so a socket whose connect threw is never stored in
                        // the field.
                        socket = newSocket
                        Log.d("LANPrintConnection", "[Native:Android] LANPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
                        return@withContext true
                    }
                } catch (e: UnknownHostException) {
                    // No retry, since an unresolvable name fails the same way on every attempt.
                    Log.e("LANPrintConnection", "Unknown host: $host")
                    throw PrinterException.invalidIpAddress("$host:$port")
                } catch (e: SocketTimeoutException) {
                    // These specific catches must come before IOException because both exception
                    // types extend it. Timeouts retry at once without delayMs: with retries=3,
                    // attempts 1 and 2 only log and attempt 3 throws.
                    Log.w("LANPrintConnection", "Connection timeout on attempt ${attempt + 1}")
                    if (attempt == retries - 1) {
                        throw PrinterException.connectionTimeout(getDescription(), 5000)
                    }
                } catch (e: ConnectException) {
                    Log.w("LANPrintConnection", "Connection refused on attempt ${attempt + 1}: ${e.message}")
                    // Only a message containing "refused" counts as a refusal and is retried. Any
                    // other ConnectException, including one with no message, is treated as
                    // unreachable and ends connect.
                    if (e.message?.contains("refused", ignoreCase = true) == true) {
                        if (attempt == retries - 1) {
                            throw PrinterException.connectionRefused(getDescription())
                        }
                    } else {
                        throw PrinterException.networkUnreachable(host)
                    }
                } catch (e: IOException) {
                    Log.w("LANPrintConnection", "[Native:Android] LANPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")
                    // Only this generic branch waits between attempts, and it does not wait after
                    // the last one.
                    if (attempt < retries - 1) {
                        delay(delayMs)
                    }
                }
            }
            Log.e("LANPrintConnection", "[Native:Android] LANPrintConnection.connect - ERROR: Failed after $retries attempts")
            false
        }
    }

    override suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            // This check sits outside the try, so calling send while not connected throws a plain
            // IOException, not a send-failed PrinterException.
            if (!isReady) {
                throw IOException("Not connected to printer")
            }

            try {
                val outputStream = socket?.outputStream ?: throw IOException("Output stream not available")
                outputStream.write(data)
                outputStream.flush()
                Log.d("LANPrintConnection", "[Native:Android] LANPrintConnection.send - SUCCESS: ${data.size} bytes to $host:$port")
            } catch (e: IOException) {
                // Drops the socket, so isReady turns false after a failed write and connect must
                // run again.
                close()
                throw PrinterException.sendFailed(getDescription(), e.message)
            }
        }
    }

    /**
     * No fixed pause for LAN, against 100ms for BluetoothPrintConnection.
     */
    override fun baseDelay(): Long {
        return 0
    }

    override fun close() {
        try {
            socket?.close()
            Log.d("LANPrintConnection", "[Native:Android] LANPrintConnection.close - SUCCESS: Connection closed to $host:$port")
        } catch (e: Exception) {
            Log.w("LANPrintConnection", "[Native:Android] LANPrintConnection.close - WARN: Error closing socket: ${e.message}")
        } finally {
            // Cleared in finally even if close throws, so repeated close calls do nothing.
            socket = null
        }
    }
}
