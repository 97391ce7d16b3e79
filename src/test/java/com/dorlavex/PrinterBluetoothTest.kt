/*
 * Prints and tests over Bluetooth through the module, using Robolectric's shadows. For Classic, it
 * creates the RFCOMM socket in advance and reads what was written from the shadow's output sink.
 * For BLE, a GATT interceptor offers a characteristic and records each write. testConnection is
 * checked for each address kind and for a bad host, a refused port and Bluetooth off, each by
 * error code and step.
 */
package com.dorlavex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.facebook.react.bridge.ReadableMap
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Printing and testing over Bluetooth Classic and BLE, and testing a LAN address. */
@RunWith(RobolectricTestRunner::class)
class PrinterBluetoothTest {
  private val mac = "00:11:22:33:44:55"
  private val adapter = BluetoothAdapter.getDefaultAdapter()
  /**
   * 45 is not a multiple of 20, so the BLE split ends with a 5-byte chunk.
   */
  private val data = ByteArray(45) { it.toByte() }

  @Before
  fun bluetoothOn() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
  }

  private fun print(address: String) = Host.printRaw(Host.module(), address, data, keepAlive = false)

  private fun test(address: String) = Host.call { Host.module().testConnection(address, it) }.value as ReadableMap

  private fun errorOf(result: ReadableMap) = result.getMap("error").let { it.getString("code") + "/" + it.getString("step") }

  @Test
  fun printRawOverBluetoothClassicReachesTheSocket() {
    // The test expects the module to get this same socket for the device and UUID, so its sink
    // holds what was sent.
    val socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
    assertEquals(true, print("bt:$mac").getBoolean("success"))
    val sink = shadowOf(socket).outputStreamSink
    // available() is the count written; all 45 bytes are expected, in order.
    assertArrayEquals(data, ByteArray(sink.available()).also { sink.read(it) })
  }

  @Test
  fun printRawOverBleWritesTwentyByteChunks() {
    val characteristic = BluetoothGattCharacteristic(
      UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    service.addCharacteristic(characteristic)
    val writes = CopyOnWriteArrayList<ByteArray>()
    // The printer: accepts the connection, offers the service and records each write.
    shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor { gatt ->
      val shadow = shadowOf(gatt)
      val client = shadow.gattCallback
      shadow.addDiscoverableService(service)
      shadow.setGattCallback(object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
          client.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = client.onServicesDiscovered(gatt, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
          // c.value is the chunk just written; writes are kept in order.
          writes += c.value
        }
      })
      // Starting the connection makes the connection-state and discovery callbacks reach the
      // module.
      gatt.connect()
    }
    assertEquals(true, print("ble:$mac").getBoolean("success"))
    // 45 bytes split into 20, 20 and 5, and joined back they equal the data.
    assertEquals(listOf(20, 20, 5), writes.map { it.size })
    assertArrayEquals(data, writes.reduce { a, b -> a + b })
  }

  @Test
  fun bleAttemptsThatFindNothingToWriteAreSpaced() {
    // The printer connects but its only characteristic is read-only, so both attempts fail.
    val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    // Read-only, with no write permission, so the service offers nothing to write to.
    service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0))
    shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor { gatt ->
      shadowOf(gatt).addDiscoverableService(service)
      gatt.connect()
    }
    val start = System.currentTimeMillis()
    assertEquals("E1004/connect", errorOf(print("ble:$mac")))
    // At least 500 ms from start to the error shows a delay between the two failed attempts.
    assertTrue(System.currentTimeMillis() - start >= 500)
  }

  /**
   * The listener accepts, so the LAN check is expected to succeed with deviceType "Network
   * Printer".
   */
  @Test
  fun testConnectionChecksEachKind() = Listener().use { printer ->
    assertEquals("Network Printer", test(printer.address).getString("deviceType"))
    shadowOf(adapter.getRemoteDevice(mac)).setName("Kitchen")
    // The Classic result carries the name set on the shadow device.
    assertEquals("Kitchen", test("bt:$mac").getString("deviceName"))
    assertEquals("BLE", test("ble:$mac").getString("deviceType"))
    // A malformed MAC is expected as E5001 at step "connect".
    assertEquals("E5001/connect", errorOf(test("bt:not-a-mac")))
  }

  @Test
  fun testConnectionFailures() {
    // 999 is out of range for an IPv4 octet; E3004 at "connect" is expected.
    assertEquals("E3004/connect", errorOf(test("lan:999.1.1.1")))
    val closedPort = Listener().use { it.address }
    // A closed port is refused: E1003 at step "test", not "connect".
    assertEquals("E1003/test", errorOf(test(closedPort)))
    shadowOf(adapter).setEnabled(false)
    // Bluetooth off gives E2001 at "connect" for both Classic and BLE.
    assertEquals("E2001/connect", errorOf(test("bt:$mac")))
    assertEquals("E2001/connect", errorOf(test("ble:$mac")))
  }
}
