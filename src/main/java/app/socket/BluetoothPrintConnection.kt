/*
 * Sends raw bytes to a printer over a Bluetooth Classic RFCOMM socket opened to the SPP service
 * UUID on the given MAC address. connect, send and close all share the one socket field, and send
 * only works after connect has left a connected socket there. connect tries up to retries times on
 * the IO dispatcher. After the first IOException only, it also tries an insecure socket obtained
 * by reflection, and a SecurityException ends it at once. sendDelay and baseDelay only compute
 * pause lengths, and nothing here waits on them.
 */
package app.socket

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Bluetooth Classic connection (RFCOMM/SPP)
 *
 * @param macAddress Bluetooth MAC address (e.g., "00:11:22:33:44:55")
 */
class BluetoothPrintConnection(private val macAddress: String) : PrintConnection {

    /**
     * Null or the socket from the latest connect attempt, which may be unconnected if that attempt
     * failed; close sets it back to null.
     */
    private var socket: BluetoothSocket? = null

    /**
     * Integer division truncates before the 1.2 factor. 4096 bytes gives 4096/360=11, then
     * 11*1000/100=110, then 110*1.2=132, which is raised to the 200 floor. 36000 bytes gives 100,
     * then 1000, then 1200ms.
     */
    override fun sendDelay(size: Int): Long {
        return when {
            size < 512 -> 0L      // No delay for small payloads
            size < 2048 -> 35L    // 35ms for medium payloads
            // Scales with payload size, clamped to 200..5000ms
            else -> ((size / 360 * 1000 / 100).toLong() * 1.2).toLong()
                .coerceAtLeast(200)
                .coerceAtMost(5000)
        }
    }

    /**
     * Same bt:value form that PrintConnectionFactory parses; it is used in the send-failed error.
     */
    fun getDescription(): String = "bt:$macAddress"

    override val isReady: Boolean
        get() = socket?.isConnected == true

    /**
     * With retries of zero or less, the loop never runs and false is returned. If connect returns
     * but isConnected is still false, the next attempt starts with no delay, because only the
     * IOException path waits.
     */
    override suspend fun connect(retries: Int, delayMs: Long): Boolean {
        return withContext(Dispatchers.IO) {
            Log.d("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.connect - START: $macAddress with $retries retries")
            repeat(retries) { attempt ->
                try {
                    // Close existing socket if any
                    socket?.close()
                    socket = null

                    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                        ?: throw PrinterException(ErrorCode.BLUETOOTH_NOT_SUPPORTED, "Bluetooth not supported")

                    if (!bluetoothAdapter.isEnabled) {
                        throw PrinterException.bluetoothDisabled()
                    }

                    val device = bluetoothAdapter.getRemoteDevice(macAddress)

                    // Cancel discovery before connecting
                    bluetoothAdapter.cancelDiscovery()

                    // SPP UUID for serial port profile
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    // BluetoothSocket.connect blocks until the link is up or throws IOException,
                    // which is why the whole method runs on Dispatchers.IO.
                    socket?.connect()

                    if (socket?.isConnected == true) {
                        Log.d("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
                        return@withContext true
                    }
                } catch (e: SecurityException) {
                    Log.e("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.connect - ERROR: Security exception: ${e.message}")
                    // Permission failures are not retried; this exception leaves the loop
                    // immediately.
                    throw PrinterException.bluetoothPermissionDenied()
                } catch (e: IOException) {
                    Log.w("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")
                    // On the first failure, fall back to an insecure RFCOMM socket via reflection
                    if (attempt == 0) {
                        // Only attempt 0 gets this extra try. Its failure is logged and swallowed,
                        // so the normal delay and the next attempt still follow.
                        try {
                            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
                            val method = device.javaClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID::class.java)
                            socket?.close()
                            // Reflection reaches the insecure socket factory on the device object.
                            // The secure socket from this attempt is closed first, so only one is
                            // left open.
                            socket = method.invoke(device, SPP_UUID) as BluetoothSocket
                            socket?.connect()
                            if (socket?.isConnected == true) {
                                Log.d("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.connect - SUCCESS: Connected with fallback method")
                                return@withContext true
                            }
                        } catch (e2: Exception) {
                            Log.w("BluetoothPrintConn", "Fallback also failed: ${e2.message}")
                        }
                    }
                    // No wait after the final attempt, so false comes back without an extra delay.
                    if (attempt < retries - 1) {
                        delay(delayMs)
                    }
                }
            }
            Log.e("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.connect - ERROR: Failed after $retries attempts")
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
                val startTime = System.currentTimeMillis()
                outputStream.write(data)
                outputStream.flush()
                val elapsed = System.currentTimeMillis() - startTime
                Log.d("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.send - SUCCESS: ${data.size} bytes to $macAddress in ${elapsed}ms")
            } catch (e: IOException) {
                // Any write or flush failure drops the socket, so isReady turns false and connect
                // must be called again.
                close()
                throw PrinterException.sendFailed(getDescription(), e.message)
            }
        }
    }

    /**
     * Fixed 100ms, against 0 for LanPrintConnection.
     */
    override fun baseDelay(): Long {
        return 100
    }

    override fun close() {
        try {
            socket?.close()
            Log.d("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.close - SUCCESS: Connection closed to $macAddress")
        } catch (e: Exception) {
            Log.w("BluetoothPrintConn", "[Native:Android] BluetoothPrintConnection.close - WARN: Error closing socket: ${e.message}")
        } finally {
            // Runs in finally so the field is cleared even if close throws, and a second close
            // then does nothing.
            socket = null
        }
    }

    companion object {
        // Standard UUID for Serial Port Profile (SPP)
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
