/*
 * Calls the connection and error classes directly, with no socket opened. Connections are only
 * constructed and asked for their description or delay. Exceptions are compared by the code string
 * in their writable map. Robolectric supplies the Application that a BLE connection is built with.
 */
package app.socket

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that printing rests on: address parsing, error mapping and the wait after a send. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  /**
   * Gives the code of a thrown PrinterException, or "none" when the block returns; any other
   * exception propagates and fails the test.
   */
  private fun code(block: () -> Unit): String = try {
    block()
    "none"
  } catch (e: PrinterException) {
    e.toWritableMap().getString("code")
  }

  @Test
  fun factoryParsesAddresses() {
    // A LAN address without a port is expected to get 9100; an explicit port is kept.
    assertEquals("lan:10.0.0.5:9100", (PrintConnectionFactory.createConnection("lan:10.0.0.5") as LanPrintConnection).getDescription())
    assertEquals("lan:10.0.0.5:9200", (PrintConnectionFactory.createConnection("lan:10.0.0.5:9200") as LanPrintConnection).getDescription())
    assertEquals("bt:AA:BB:CC:DD:EE:FF", (PrintConnectionFactory.createConnection("bt:AA:BB:CC:DD:EE:FF") as BluetoothPrintConnection).getDescription())
    val ble = PrintConnectionFactory.createConnection("ble:AA:BB:CC:DD:EE:FF", RuntimeEnvironment.getApplication())
    assertEquals("ble:AA:BB:CC:DD:EE:FF", (ble as BlePrintConnection).getConnectionId())
    // Without a Context, a BLE address is expected to throw E2004 instead of building a
    // connection.
    assertEquals("E2004", code { PrintConnectionFactory.createConnection("ble:AA:BB:CC:DD:EE:FF") })
    // Prefixes are case-sensitive, and a prefix with no target is also E5001.
    assertEquals("E5001", code { PrintConnectionFactory.createConnection("LAN:10.0.0.5") })
    assertEquals("E5001", code { PrintConnectionFactory.createConnection("lan") })
  }

  @Test
  fun fromThrowableMapsErrorsInOrder() {
    // The first matching rule wins, and the same exception type can map by its message. A
    // ConnectException saying refused gives E1003, but one saying unreachable gives E3001.
    // SocketTimeoutException and a "read timeout" message both give E1002. An IOException with no
    // message falls through to E9999.
    val cases = listOf(
      SecurityException("Need BLUETOOTH_CONNECT") to "E2003",
      IOException("Bluetooth is disabled") to "E2001",
      IOException("Device not paired") to "E2002",
      UnknownHostException("printer.local") to "E3002",
      SocketTimeoutException("connect timed out") to "E1002",
      ConnectException("Connection refused") to "E1003",
      ConnectException("Network unreachable") to "E3001",
      IOException("Device not found") to "E1001",
      IOException("read timeout") to "E1002",
      IOException("Connection failed") to "E1004",
      IOException("Failed to send") to "E4001",
      IOException() to "E9999",
    )
    for ((error, expected) in cases) {
      // Labels a failing case with the exception's class and message.
      assertEquals(error.toString(), expected, PrinterException.fromThrowable(error, "lan:h").toWritableMap().getString("code"))
    }
  }

  @Test
  fun toWritableMapCarriesStepRetryableAndSuggestionWhenGiven() {
    // A refused connection during a test is expected to carry step "test", to be retryable and to
    // include a suggestion.
    val refused = PrinterException.connectionRefused("lan:h", MessageType.TEST).toWritableMap()
    assertEquals("Connection refused: lan:h", refused.getString("message"))
    assertEquals("test", refused.getString("step"))
    assertTrue(refused.getBoolean("retryable"))
    assertTrue(refused.hasKey("suggestion"))
    // With a null cause no suggestion key is written at all.
    val failed = PrinterException.connectionFailed("bt:AA", null, MessageType.SEND).toWritableMap()
    assertEquals("Connection failed: bt:AA", failed.getString("message"))
    assertFalse(failed.hasKey("suggestion"))
  }

  @Test
  fun sendDelayGrowsWithPayloadWithinBounds() {
    val lan = LanPrintConnection("h", 9100)
    // LAN waits nothing below 512 bytes, 20 ms from 512 to 2047, 100 ms at 2048, and reaches its
    // 3000 ms bound by 207000 bytes.
    assertEquals(listOf(0L, 20L, 20L, 100L, 3000L), listOf(511, 512, 2047, 2048, 207000).map(lan::sendDelay))
    val bt = BluetoothPrintConnection("AA:BB:CC:DD:EE:FF")
    // Classic also starts at 512 bytes but waits longer at each size, reaching 5000 ms by 150120
    // bytes.
    assertEquals(listOf(0L, 35L, 200L, 204L, 5000L), listOf(511, 512, 2048, 6120, 150120).map(bt::sendDelay))
    val ble = BlePrintConnection(RuntimeEnvironment.getApplication(), "AA:BB:CC:DD:EE:FF")
    // BLE starts waiting at 100 bytes, with 50 ms up to 999 and 100 ms at 1000.
    assertEquals(listOf(0L, 50L, 50L, 100L), listOf(99, 100, 999, 1000).map(ble::sendDelay))
  }
}
