package app.socket

import android.content.Context

/**
 * Factory to create the appropriate connection based on address
 *
 * Supported formats:
 * - "lan:192.168.1.100:9100" or "lan:192.168.1.100" (default port)
 * - "ble:AA:BB:CC:DD:EE:FF" (BLE printer MAC address)
 * - "bt:AA:BB:CC:DD:EE:FF"  (Bluetooth Classic MAC address)
 */
object PrintConnectionFactory {

    /**
     * Create a connection based on address string
     *
     * @param address Connection address in format "type:address"
     * @param context Android context (required for BLE)
     * @return PrintConnection implementation
     * @throws PrinterException if address format is invalid
     */
    @Throws(PrinterException::class)
    fun createConnection(address: String, context: Context? = null): PrintConnection {
        // limit = 2 keeps the colons of a MAC or host:port inside value. For example,
        // "bt:AA:BB:CC:DD:EE:FF" gives type "bt" and value "AA:BB:CC:DD:EE:FF". An address with no
        // colon fails here.
        val parts = address.split(":", limit = 2)
        if (parts.size != 2) {
            throw PrinterException.invalidAddress(address)
        }

        val type = parts[0]
        val value = parts[1]

        // Type matching is case-sensitive, so "LAN:..." is rejected.
        return when (type) {
            "lan" -> {
                val hostPort = value.split(":")
                val host = hostPort[0]
                val port = hostPort.getOrNull(1)?.toIntOrNull() ?: 9100
                LanPrintConnection(host, port)
            }
            "ble" -> {
                // Only BLE needs a context; it is ignored for lan and bt.
                if (context == null) {
                    throw PrinterException(
                        ErrorCode.BLUETOOTH_NOT_SUPPORTED,
                        "Context required for BLE connection",
                        MessageType.CONNECT
                    )
                }
                BlePrintConnection(context, value)
            }
            "bt" -> {
                BluetoothPrintConnection(value)
            }
            else -> throw PrinterException.invalidAddress(address)
        }
    }

}
