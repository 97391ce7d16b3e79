package app.socket

/**
 * Standardized error codes for all printer operations
 */
enum class ErrorCode(val code: String) {
  // Connection Errors (E1xxx)
  DEVICE_NOT_FOUND("E1001"),
  CONNECTION_TIMEOUT("E1002"),
  CONNECTION_REFUSED("E1003"),
  CONNECTION_FAILED("E1004"),

  // Bluetooth Errors (E2xxx)
  BLUETOOTH_DISABLED("E2001"),
  BLUETOOTH_NOT_PAIRED("E2002"),
  BLUETOOTH_PERMISSION("E2003"),
  BLUETOOTH_NOT_SUPPORTED("E2004"),

  // Network Errors (E3xxx)
  NETWORK_UNREACHABLE("E3001"),
  INVALID_IP_ADDRESS("E3002"),
  PORT_UNAVAILABLE("E3003"),
  INVALID_HOST("E3004"),

  // Print Errors (E4xxx)
  SEND_FAILED("E4001"),
  PRINTER_OFFLINE("E4002"),
  PAPER_OUT("E4003"),
  COVER_OPEN("E4004"),
  PRINT_HEAD_ERROR("E4005"),

  // Invalid Data (E5xxx)
  INVALID_ADDRESS("E5001"),
  INVALID_DATA("E5002"),
  ENCODING_ERROR("E5003"),
  IMAGE_DECODE_ERROR("E5004"),

  // System Errors (E9xxx)
  NO_PRINTERS("E9001"),
  NO_DOCUMENTS("E9002"),
  NATIVE_MODULE_ERROR("E9003"),
  /**
   * fromThrowable falls back to this code for any error it cannot classify. The leading digit
   * groups codes by area, and the string, not the enum name, is sent as "code".
   */
  UNKNOWN_ERROR("E9999");
}
