/*
 * Checks whether a printer address can be reached and returns a sealed success-or-failure result,
 * which can then be turned into a React Native map. testPrinter reads the address prefix and hands
 * the rest to the LAN, Bluetooth Classic or BLE check; each check runs on the IO dispatcher. LAN
 * and Bluetooth Classic open a real socket and close it again. BLE only checks the address format
 * and the adapter state. Each expected exception is mapped to its own PrinterException factory, so
 * callers get a Failed result rather than a thrown error.
 */
package printer.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import app.socket.ErrorCode
import app.socket.MessageType
import app.socket.PrinterException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@SuppressLint("MissingPermission")
class ConnectionTester(private val context: Context) {

  companion object {
    /**
     * Serial Port Profile UUID, which the RFCOMM socket in testBluetoothCoroutine uses to reach
     * the printer's serial service.
     */
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
  }

  /**
   * Test connection result.
   */
  sealed class ConnectionResult {
    /**
     * deviceName may be null; toWritableMap then leaves the "deviceName" key out instead of
     * writing null.
     */
    data class Success(
      val deviceName: String?,
      val deviceType: String
    ) : ConnectionResult()

    data class Failed(val error: PrinterException) : ConnectionResult()
  }

  /**
   * Test connection to printer.
   *
   * @param address Printer address in format: lan:ip:port, bt:xx:xx:xx:xx:xx:xx, or ble:xx:xx:xx:xx:xx:xx
   * @param timeoutMs Connection timeout in milliseconds
   * @return ConnectionResult with success status and device info
   */
  suspend fun testPrinter(
    address: String,
    timeoutMs: Long = 5000L
  ): ConnectionResult = withContext(Dispatchers.IO) {
    try {
      Log.d("ConnectionTester", "[Native:Android] ConnectionTester.testPrinter - START: $address")

      val parts = address.split(":", limit = 2)
      if (parts.size != 2) {
        return@withContext ConnectionResult.Failed(
          PrinterException.invalidAddress(address)
        )
      }

      val connectionType = parts[0]
      val identifier = parts[1]

      // The prefix match is case-sensitive, so "LAN:..." falls through to the invalid-address
      // branch.
      return@withContext when (connectionType) {
        "lan" -> testLanCoroutine(identifier, timeoutMs)
        "bt" -> testBluetoothCoroutine(identifier, timeoutMs)
        "ble" -> testBleCoroutine(identifier, timeoutMs)
        else -> ConnectionResult.Failed(
          PrinterException.invalidAddress(address)
        )
      }
    } catch (e: Exception) {
      Log.e("ConnectionTester", "[Native:Android] ConnectionTester.testPrinter - ERROR: ${e.message}", e)
      return@withContext ConnectionResult.Failed(
        PrinterException.fromThrowable(e, address, MessageType.TEST)
      )
    }
  }

  /**
   * Test LAN printer connection.
   */
  private suspend fun testLanCoroutine(
    address: String,
    timeoutMs: Long
  ): ConnectionResult = withContext(Dispatchers.IO) {
    try {
      val hostPort = address.split(":")
      val host = hostPort[0]
      val port = hostPort.getOrNull(1)?.toIntOrNull() ?: 9100

      // Validate IP
      if (!isValidIpv4(host)) {
        return@withContext ConnectionResult.Failed(
          PrinterException.invalidHost(host)
        )
      }

      // Validate port
      if (port !in 1..65535) {
        return@withContext ConnectionResult.Failed(
          PrinterException.invalidAddress("lan:$address")
        )
      }

      // connect() blocks without suspending, so its own timeout argument is what usually ends a
      // stalled attempt, with a SocketTimeoutException. withTimeout is a second bound that is only
      // checked once the block returns.
      withTimeout(timeoutMs) {
        Socket().use { socket ->
          socket.soTimeout = timeoutMs.toInt()
          socket.tcpNoDelay = true
          socket.reuseAddress = true

          socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())

          // use{} closes the socket on every path, so a successful test leaves no connection open.
          if (socket.isConnected) {
            Log.d("ConnectionTester", "[Native:Android] ConnectionTester.testLAN - SUCCESS: $host:$port")
            return@withTimeout ConnectionResult.Success(
              deviceName = "$host:$port",
              deviceType = "Network Printer"
            )
          } else {
            throw Exception("Failed to establish connection")
          }
        }
      }
    } catch (e: UnknownHostException) {
      ConnectionResult.Failed(
        PrinterException.invalidHost(address)
      )
    } catch (e: SocketTimeoutException) {
      ConnectionResult.Failed(
        PrinterException.connectionTimeout("lan:$address", timeoutMs.toInt(), MessageType.TEST)
      )
    } catch (e: ConnectException) {
      // Refused and other connect failures are told apart only by the exception message text.
      if (e.message?.contains("refused", ignoreCase = true) == true) {
        ConnectionResult.Failed(
          PrinterException.connectionRefused("lan:$address", MessageType.TEST)
        )
      } else {
        ConnectionResult.Failed(
          PrinterException.connectionFailed("lan:$address", e.message, MessageType.TEST)
        )
      }
    } catch (e: TimeoutCancellationException) {
      ConnectionResult.Failed(
        PrinterException.connectionTimeout("lan:$address", timeoutMs.toInt(), MessageType.TEST)
      )
    } catch (e: Exception) {
      ConnectionResult.Failed(
        PrinterException.fromThrowable(e, "lan:$address", MessageType.TEST)
      )
    }
  }

  /**
   * Test Bluetooth Classic printer connection.
   */
  private suspend fun testBluetoothCoroutine(
    address: String,
    timeoutMs: Long
  ): ConnectionResult = withContext(Dispatchers.IO) {
    try {
      // Validate MAC address
      if (!isValidMacAddress(address)) {
        return@withContext ConnectionResult.Failed(
          PrinterException.invalidAddress("bt:$address")
        )
      }

      // getDefaultAdapter returns null on hardware without Bluetooth.
      val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        ?: return@withContext ConnectionResult.Failed(
          PrinterException(
            errorCode = ErrorCode.BLUETOOTH_NOT_SUPPORTED,
            message = "Bluetooth not supported on this device",
            step = MessageType.TEST
          )
        )

      if (!bluetoothAdapter.isEnabled) {
        return@withContext ConnectionResult.Failed(
          PrinterException.bluetoothDisabled()
        )
      }

      val device = try {
        bluetoothAdapter.getRemoteDevice(address)
      } catch (e: IllegalArgumentException) {
        return@withContext ConnectionResult.Failed(
          PrinterException.invalidAddress("bt:$address")
        )
      }

      // socket is shared with the watchdog coroutine, which reads it to close whatever has been
      // created so far.
      var socket: BluetoothSocket? = null
      // Closes the socket at the timeout, which makes the blocking connect() below throw.
      val watchdog = launch { delay(timeoutMs); socket?.close() }

      try {
        withTimeout(timeoutMs) {
          // An ongoing discovery scan slows RFCOMM connections on Android, so it is stopped before
          // connecting.
          bluetoothAdapter.cancelDiscovery()

          socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
          // connect() blocks with no suspension point, so the timeout is only observed after it
          // returns or throws; the watchdog's close makes it throw.
          socket?.connect()

          if (socket?.isConnected == true) {
            Log.d("ConnectionTester", "[Native:Android] ConnectionTester.testBluetooth - SUCCESS: ${device.name}")
            // The connection is only a probe, so it is closed right after it succeeds.
            socket?.close()
            return@withTimeout ConnectionResult.Success(
              deviceName = device.name ?: "Unknown Printer",
              deviceType = "Bluetooth Classic"
            )
          } else {
            throw Exception("Failed to establish connection")
          }
        }
      } catch (e: Exception) {
        // Closes a socket that was half-opened or stopped by the timeout, then rethrows so the
        // outer handlers choose the error type.
        socket?.close()
        throw e
      } finally {
        watchdog.cancel()
      }
    } catch (e: SecurityException) {
      ConnectionResult.Failed(
        PrinterException.bluetoothPermissionDenied()
      )
    } catch (e: TimeoutCancellationException) {
      ConnectionResult.Failed(
        PrinterException.connectionTimeout("bt:$address", timeoutMs.toInt(), MessageType.TEST)
      )
    } catch (e: Exception) {
      ConnectionResult.Failed(
        PrinterException.fromThrowable(e, "bt:$address", MessageType.TEST)
      )
    }
  }

  /**
   * Test BLE printer connection.
   */
  private suspend fun testBleCoroutine(
    address: String,
    timeoutMs: Long
  ): ConnectionResult = withContext(Dispatchers.IO) {
    try {
      // Validate address format (MAC or UUID)
      val isValidMacAddress = isValidMacAddress(address)
      // UUID addresses are accepted besides MACs; UUID.fromString throws IllegalArgumentException
      // on a malformed string, which is read here as "not a UUID".
      val isValidUuid = try {
        UUID.fromString(address)
        true
      } catch (e: IllegalArgumentException) {
        false
      }

      if (!isValidMacAddress && !isValidUuid) {
        return@withContext ConnectionResult.Failed(
          PrinterException.invalidAddress("ble:$address")
        )
      }

      val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        ?: return@withContext ConnectionResult.Failed(
          PrinterException(
            errorCode = ErrorCode.BLUETOOTH_NOT_SUPPORTED,
            message = "Bluetooth not supported on this device",
            step = MessageType.TEST
          )
        )

      if (!bluetoothAdapter.isEnabled) {
        return@withContext ConnectionResult.Failed(
          PrinterException.bluetoothDisabled()
        )
      }

      // No GATT connection is made: a valid address is assumed to be available
      Log.d("ConnectionTester", "[Native:Android] ConnectionTester.testBLE - PROCESS: BLE address valid, assuming available: $address")

      // Success only means the address is well formed and Bluetooth is on; the device itself is
      // never contacted.
      return@withContext ConnectionResult.Success(
        deviceName = "BLE Printer",
        deviceType = "BLE"
      )
    } catch (e: Exception) {
      Log.e("ConnectionTester", "[Native:Android] ConnectionTester.testBLE - ERROR: ${e.message}", e)
      ConnectionResult.Failed(
        PrinterException.fromThrowable(e, "ble:$address", MessageType.TEST)
      )
    }
  }

  /**
   * Validate IPv4 address.
   */
  private fun isValidIpv4(ip: String): Boolean {
    val parts = ip.split(".")
    if (parts.size != 4) return false

    return parts.all { part ->
      val num = part.toIntOrNull()
      num != null && num in 0..255
    }
  }

  /**
   * Validate MAC address format.
   */
  private fun isValidMacAddress(mac: String): Boolean {
    // Each separator is matched on its own, so mixed forms such as "AA-BB:CC-DD:EE-FF" also match.
    val macPattern = Regex("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")
    return macPattern.matches(mac)
  }

  /**
   * Convert ConnectionResult to WritableMap for React Native.
   */
  fun toWritableMap(result: ConnectionResult): WritableMap {
    val map = Arguments.createMap()

    // Both branches always write the "success" boolean, so JS can branch on it before reading the
    // other keys.
    when (result) {
      is ConnectionResult.Success -> {
        map.putBoolean("success", true)
        result.deviceName?.let { map.putString("deviceName", it) }
        map.putString("deviceType", result.deviceType)
      }
      is ConnectionResult.Failed -> {
        map.putBoolean("success", false)
        // The error is nested as its own map built by PrinterException.toWritableMap, not
        // flattened into the top level.
        map.putMap("error", result.error.toWritableMap())
      }
    }

    return map
  }
}
