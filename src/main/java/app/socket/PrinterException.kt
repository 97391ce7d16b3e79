/*
 * Wraps printer failures in an exception that carries an ErrorCode, the operation step, a retry
 * flag and an optional user hint. The companion factories build each common case with fixed text,
 * step and retry values. fromThrowable sorts any Java throwable into one of those factories, first
 * by exception type and then by keywords in its message. toWritableMap then flattens the result
 * into a React Native map whose keys the JavaScript side reads.
 */
package app.socket

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Custom exception class for printer-related errors
 * Provides structured error information compatible with React Native
 */
class PrinterException(
  private val errorCode: ErrorCode,
  override val message: String,
  private val step: MessageType = MessageType.UNKNOWN,
  private val retryable: Boolean = false,
  private val suggestion: String? = null
) : Exception(message) {

  /**
   * Factory for creating common exception types
   */
  companion object factory {
    fun bluetoothDisabled() = PrinterException(
      ErrorCode.BLUETOOTH_DISABLED,
      "Bluetooth is disabled on device",
      MessageType.CONNECT,
      retryable = false,
      suggestion = "Please enable Bluetooth in device settings"
    )

    fun bluetoothNotPaired(address: String) = PrinterException(
      ErrorCode.BLUETOOTH_NOT_PAIRED,
      "Device not paired: $address",
      MessageType.CONNECT,
      retryable = false,
      suggestion = "Pair the printer in Bluetooth settings first"
    )

    fun bluetoothPermissionDenied() = PrinterException(
      ErrorCode.BLUETOOTH_PERMISSION,
      "Missing Bluetooth permission",
      MessageType.CONNECT,
      retryable = false,
      suggestion = "Grant Bluetooth permission in app settings"
    )

    fun deviceNotFound(address: String, step: MessageType = MessageType.CONNECT) =
      PrinterException(
        ErrorCode.DEVICE_NOT_FOUND,
        "Device not found: $address",
        step,
        retryable = false,
        suggestion = "Check if printer is turned on and in range"
      )

    /**
     * The timeout value appears only in the message text. For example, 5000 and "X" give
     * "Connection timeout after 5000ms: X".
     */
    fun connectionTimeout(address: String, timeoutMs: Int, step: MessageType = MessageType.CONNECT) =
      PrinterException(
        ErrorCode.CONNECTION_TIMEOUT,
        "Connection timeout after ${timeoutMs}ms: $address",
        step,
        retryable = true,
        suggestion = "Check if printer is ready and try again"
      )

    fun connectionRefused(address: String, step: MessageType = MessageType.CONNECT) =
      PrinterException(
        ErrorCode.CONNECTION_REFUSED,
        "Connection refused: $address",
        step,
        retryable = true,
        suggestion = "Ensure printer is ready to accept connections"
      )

    /**
     * The cause is appended with " - " only when it is non-null. For example, "X" and "reset" give
     * "Connection failed: X - reset", while a null cause gives "Connection failed: X". No
     * suggestion is set, so the map has no suggestion key.
     */
    fun connectionFailed(address: String, cause: String?, step: MessageType) =
      PrinterException(
        ErrorCode.CONNECTION_FAILED,
        "Connection failed: $address${cause?.let { " - $it" } ?: ""}",
        step,
        retryable = true
      )

    fun networkUnreachable(host: String) = PrinterException(
      ErrorCode.NETWORK_UNREACHABLE,
      "Network unreachable: $host",
      MessageType.CONNECT,
      retryable = true,
      suggestion = "Check network connection and try again"
    )

    fun invalidIpAddress(ip: String) = PrinterException(
      ErrorCode.INVALID_IP_ADDRESS,
      "Invalid IP address: $ip",
      MessageType.CONNECT,
      retryable = false,
      suggestion = "Verify the IP address format (e.g., 192.168.1.100)"
    )

    fun invalidHost(host: String) = PrinterException(
      ErrorCode.INVALID_HOST,
      "Invalid host: $host",
      MessageType.CONNECT,
      retryable = false,
      suggestion = "Use the printer's IPv4 address (e.g., 192.168.1.100)"
    )

    /**
     * This uses a ": " separator instead, and the step is always SEND no matter where the failure
     * was seen.
     */
    fun sendFailed(address: String, cause: String?) = PrinterException(
      ErrorCode.SEND_FAILED,
      "Failed to send data to $address${cause?.let { ": $it" } ?: ""}",
      MessageType.SEND,
      retryable = true
    )

    fun invalidAddress(address: String) = PrinterException(
      ErrorCode.INVALID_ADDRESS,
      "Invalid address format: $address. Use bt:MAC, lan:IP:PORT, or ble:UUID",
      MessageType.CONNECT,
      retryable = false
    )

    /**
     * The fixed text is used when the error is null or its message is null.
     */
    fun unknownError(error: Throwable?) = PrinterException(
      ErrorCode.UNKNOWN_ERROR,
      error?.message ?: "Unknown error occurred",
      MessageType.UNKNOWN,
      retryable = false
    )

    /**
     * Convert common Java exceptions to PrinterException
     */
    fun fromThrowable(error: Throwable, address: String? = null, step: MessageType = MessageType.UNKNOWN): PrinterException {
      // Falling back to toString() gives the keyword checks below some text to search even when
      // getMessage() is null.
      val message = error.message ?: error.toString()
      // Factories that need an address get "unknown" when the caller passed none.
      val addr = address ?: "unknown"

      // Branches are tried in order and the first match wins, so the order decides the category.
      // For example, an UnknownHostException becomes invalidIpAddress even if its message says
      // "not found". A message with "not found" is classed as deviceNotFound even if it also says
      // "timeout". A ConnectException without "refused" falls through to the message checks. Only
      // the timeout, refused, not-found and connection-failed branches pass the caller's step
      // along. The timeout branches always report 10000 ms, not the real timeout.
      return when {
        // Bluetooth permission
        error is SecurityException && message.contains("BLUETOOTH", ignoreCase = true) ->
          bluetoothPermissionDenied()

        // Bluetooth disabled
        message.contains("Bluetooth is disabled", ignoreCase = true) ||
        message.contains("Bluetooth not enabled", ignoreCase = true) ->
          bluetoothDisabled()

        // Bluetooth not paired
        message.contains("not paired", ignoreCase = true) ->
          bluetoothNotPaired(addr)

        // Invalid IP
        error is UnknownHostException ->
          invalidIpAddress(addr)

        // Connection timeout
        error is SocketTimeoutException ->
          connectionTimeout(addr, 10000, step)

        // Connection refused
        (error is ConnectException && message.contains("refused", ignoreCase = true)) ->
          connectionRefused(addr, step)

        // Network unreachable
        message.contains("Network unreachable", ignoreCase = true) ->
          networkUnreachable(addr)

        // Device not found
        message.contains("Device not found", ignoreCase = true) ||
        message.contains("not found", ignoreCase = true) ->
          deviceNotFound(addr, step)

        // Connection timeout (by message)
        message.contains("timeout", ignoreCase = true) ->
          connectionTimeout(addr, 10000, step)

        // Connection failed (generic)
        message.contains("Connection failed", ignoreCase = true) ->
          connectionFailed(addr, error.message, step)

        // Send failed
        message.contains("Failed to send", ignoreCase = true) ->
          sendFailed(addr, error.message)

        // Default
        else -> unknownError(error)
      }
    }
  }

  /**
   * Convert to React Native WritableMap
   */
  fun toWritableMap(): WritableMap {
    // The keys are code, message, step, retryable and suggestion. Step is the enum name in
    // lowercase, so MessageType.CONNECT becomes "connect".
    val map: WritableMap = Arguments.createMap()
    map.putString("code", errorCode.code)
    map.putString("message", message)
    map.putString("step", step.name.lowercase())
    map.putBoolean("retryable", retryable)
    // When the suggestion is null, the key is left out entirely rather than stored as null.
    suggestion?.let { map.putString("suggestion", it) }
    return map
  }
}
