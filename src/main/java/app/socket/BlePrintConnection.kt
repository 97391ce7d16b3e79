/*
 * Opens a Bluetooth LE GATT link to one device address, picks the first characteristic that
 * accepts writes, and sends byte data to it in small packets. connect makes up to the given number
 * of attempts, and each attempt starts with close(). It then waits on the GATT callbacks: a
 * connection starts service discovery, and discovery resumes the waiting coroutine with true only
 * when a writable characteristic is found. The callback path fills the shared fields gatt,
 * writeCharacteristic and connected, close clears them, and isReady reads them, so send works only
 * after a successful connect and before close. Both suspending methods run on the IO dispatcher,
 * and the delay methods return fixed pacing values.
 */
package app.socket

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Low-level BLE connection handler.
 * 
 * Provides:
 * - Connection lifecycle (connect/close)
 * - Data transmission (send)
 */
class BlePrintConnection(
    private val context: Context,
    private val deviceAddress: String
) : PrintConnection {
    
    /**
     * Set by each connect attempt and released and cleared by close; send copies it to a local
     * before writing.
     */
    private var gatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Volatile because the GATT callback thread writes it and isReady reads it on the IO
     * dispatcher; it becomes true only after a writable characteristic is found.
     */
    @Volatile private var connected = false
    
    private val lock = Any()
    
    companion object {
        private val SERVICE_UUIDS = listOf(
            UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
            // 16-bit UUID 0x18F0 expanded with the Bluetooth base UUID
            UUID.fromString("000018F0-0000-1000-8000-00805F9B34FB"),
            UUID.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2")
        )
    }
    
    /**
     * Both checks are needed, because the callback sets connected while close clears gatt.
     */
    override val isReady: Boolean get() = connected && gatt != null
    
    /**
     * Connect to BLE printer.
     * Discovers services and finds writable characteristic.
     */
    override suspend fun connect(retries: Int, delayMs: Long): Boolean = withContext(Dispatchers.IO) {
        Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.connect - START: $deviceAddress with $retries retries")
        
        try {
            // With retries of 3 and delayMs of 500, a device that never offers a writable
            // characteristic costs three attempts and two 500 ms waits before false; retries of 0
            // skips the loop and returns false at once.
            repeat(retries) { attempt ->
                try {
                    // Releases the GATT client left by a previous attempt or call, so each attempt
                    // starts from empty state.
                    close()
                    
                    // The as? cast turns a missing or mismatched service into the not-supported
                    // error instead of a ClassCastException.
                    val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) 
                        as? BluetoothManager ?: throw PrinterException(
                        ErrorCode.BLUETOOTH_NOT_SUPPORTED,
                        "Bluetooth LE not supported on this device"
                    )
                    
                    val bluetoothAdapter = bluetoothManager.adapter
                    if (!bluetoothAdapter.isEnabled) {
                        throw PrinterException.factory.bluetoothDisabled()
                    }
                    
                    // getRemoteDevice rejects a malformed address with IllegalArgumentException,
                    // which the generic catch below logs as a failed attempt.
                    val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
                        ?: throw PrinterException.factory.deviceNotFound("ble:$deviceAddress")
                    
                    // Connect to GATT
                    val connected = suspendCancellableCoroutine<Boolean> { continuation ->
                        gatt = device.connectGatt(context, false, object : BluetoothGattCallback() {
                            // Connecting only starts discovery; the waiting coroutine is resumed
                            // either by the disconnect branch here or by onServicesDiscovered, and
                            // the isActive checks keep a later callback from resuming it a second
                            // time.
                            override fun onConnectionStateChange(
                                gatt: BluetoothGatt?,
                                status: Int,
                                newState: Int
                            ) {
                                if (newState == BluetoothProfile.STATE_CONNECTED) {
                                    Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.onConnectionStateChange - PROCESS: Connected, discovering services")
                                    gatt?.discoverServices()
                                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                    Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.onConnectionStateChange - PROCESS: Disconnected")
                                    // The qualifier targets the class field that isReady reads,
                                    // not the local result being awaited.
                                    this@BlePrintConnection.connected = false
                                    if (continuation.isActive) {
                                        continuation.resume(false) {}
                                    }
                                }
                            }
                            
                            override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                                if (status == BluetoothGatt.GATT_SUCCESS) {
                                    // Find write characteristic
                                    for (service in gatt?.services ?: emptyList()) {
                                        for (characteristic in service.characteristics ?: emptyList()) {
                                            // Services and their characteristics are scanned in
                                            // the order the stack reports them, and the first one
                                            // with either write property is kept; return ends the
                                            // scan so only that one is stored and the coroutine is
                                            // resumed once.
                                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                                                (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                
                                                writeCharacteristic = characteristic
                                                this@BlePrintConnection.connected = true
                                                
                                                Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.onServicesDiscovered - SUCCESS: Found write characteristic: ${characteristic.uuid}")
                                                if (continuation.isActive) {
                                                    continuation.resume(true) {}
                                                }
                                                return
                                            }
                                        }
                                    }
                                    
                                    Log.e("BLEPrintConnection", "[Native:Android] BLEPrintConnection.onServicesDiscovered - ERROR: No write characteristic found")
                                    if (continuation.isActive) {
                                        continuation.resume(false) {}
                                    }
                                } else {
                                    Log.e("BLEPrintConnection", "[Native:Android] BLEPrintConnection.onServicesDiscovered - ERROR: Service discovery failed: $status")
                                    if (continuation.isActive) {
                                        continuation.resume(false) {}
                                    }
                                }
                            }
                        })
                    }
                    
                    // A false result falls through to the wait and the next attempt, whose close()
                    // releases this attempt's GATT client.
                    if (connected) {
                        Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
                        return@withContext true
                    }
                    
                } catch (e: SecurityException) {
                    // Rethrown past the generic catch so that a permission problem stops the
                    // retries and reaches the outer handler.
                    throw e
                } catch (e: Exception) {
                    Log.w("BLEPrintConnection", "[Native:Android] BLEPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")
                }
                // A failed attempt, thrown or not, waits before the next one, never after the last.
                if (attempt < retries - 1) {
                    delay(delayMs)
                }
            }
            
            Log.e("BLEPrintConnection", "[Native:Android] BLEPrintConnection.connect - ERROR: Failed after $retries attempts")
            return@withContext false
            
        } catch (e: SecurityException) {
            Log.e("BLEPrintConnection", "[Native:Android] BLEPrintConnection.connect - ERROR: Security exception: ${e.message}")
            // The SecurityException message is logged, and the exception is replaced by the
            // permission-denied error.
            throw PrinterException.factory.bluetoothPermissionDenied()
        }
    }
    
    /**
     * Send data to BLE printer.
     * Handles packet fragmentation into 20-byte packets.
     */
    override suspend fun send(data: ByteArray): Unit = withContext(Dispatchers.IO) {
        // isReady is false before connect succeeds, after close, and after a disconnect callback.
        if (!isReady) {
            throw IOException("Not connected to BLE printer")
        }
        
        val gatt = this@BlePrintConnection.gatt ?: throw IOException("GATT not available")
        val characteristic = writeCharacteristic ?: throw IOException("Write characteristic not available")
        
        // Fragment data into 20-byte packets
        val mtu = 20
        var offset = 0
        
        // Example: 45 bytes go out as 20, 20 and 5 bytes with two 50 ms pauses; empty data skips
        // the loop and only logs.
        while (offset < data.size) {
            val chunkSize = minOf(mtu, data.size - offset)
            val chunk = data.sliceArray(offset until offset + chunkSize)
            
            // Resumes at once with whether the stack accepted the write request; it does not wait
            // for the write to complete.
            val started = suspendCancellableCoroutine<Boolean> { continuation ->
                characteristic.value = chunk
                val result = gatt.writeCharacteristic(characteristic)
                continuation.resume(result) {}
            }
            
            if (!started) {
                throw PrinterException.factory.sendFailed(getConnectionId(), "Failed to write BLE characteristic")
            }
            
            offset += chunkSize
            
            // Small delay between packets
            if (offset < data.size) {
                delay(50)
            }
        }
        
        Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.send - SUCCESS: Sent ${data.size} bytes to $deviceAddress")
    }
    
    /**
     * Always 50 for BLE.
     */
    override fun baseDelay(): Long {
        // Same 50 ms as the pause send puts between packets.
        return 50L
    }
    
    /**
     * Close BLE connection.
     */
    override fun close() {
        // The finally block clears state even when gatt.close throws, and a null gatt makes the
        // call a no-op, so close can run repeatedly, as connect does at the start of each attempt.
        try {
            gatt?.close()
            Log.d("BLEPrintConnection", "[Native:Android] BLEPrintConnection.close - SUCCESS: Closed connection to $deviceAddress")
        } catch (e: Exception) {
            Log.w("BLEPrintConnection", "[Native:Android] BLEPrintConnection.close - WARN: Error closing: ${e.message}")
        } finally {
            gatt = null
            writeCharacteristic = null
            connected = false
        }
    }
    
    /**
     * Same ble: form that connect uses for the device-not-found error; send passes it to
     * sendFailed.
     */
    fun getConnectionId(): String = "ble:$deviceAddress"

    /**
     * Boundaries: 99 gives 0, 100 gives 50, 999 gives 50, 1000 gives 100.
     */
    override fun sendDelay(size: Int): Long {
        // 0 below 100, 50 below 1000, otherwise 100
        return when {
            size < 100 -> 0L
            size < 1000 -> 50L
            else -> 100L
        }
    }
}
