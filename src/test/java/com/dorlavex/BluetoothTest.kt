/*
 * Drives scanBluetoothDevices and stopScanDevices through Host against Robolectric's shadow
 * adapter. Bonded devices are set on the shadow. A found device arrives as an ACTION_FOUND
 * broadcast. Permissions are granted and the adapter switched on before each test; one test turns
 * it off to check the rejection.
 */
package com.dorlavex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Listing Bluetooth devices and stopping the scan, with Robolectric's adapter as the phone's. */
@RunWith(RobolectricTestRunner::class)
class BluetoothTest {
  private val adapter = BluetoothAdapter.getDefaultAdapter()

  /**
   * The shadow sets the name and type that the scan reads for the listed name and the bt:/ble:
   * prefix.
   */
  private fun device(mac: String, name: String, type: Int) = adapter.getRemoteDevice(mac).also {
    shadowOf(it).setName(name)
    shadowOf(it).setType(type)
  }

  /**
   * Each entry is "name=address", so one string checks the name, the prefix and the MAC.
   */
  private fun addresses(answer: Host.Answer): List<String> {
    val devices = (answer.value as ReadableMap).getArray("devices")
    return (0 until devices.size()).map { devices.getMap(it).getString("name") + "=" + devices.getMap(it).getString("address") }
  }

  @Before
  fun bluetoothOn() {
    shadowOf(RuntimeEnvironment.getApplication())
      .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    shadowOf(adapter).setEnabled(true)
  }

  @Test
  fun scanListsPairedAndFoundDevicesThenStops() {
    shadowOf(adapter).setBondedDevices(setOf(
      device("00:11:22:33:44:55", "Classic", BluetoothDevice.DEVICE_TYPE_CLASSIC),
      device("66:77:88:99:AA:BB", "Low Energy", BluetoothDevice.DEVICE_TYPE_LE)))
    val module = Host.module()
    // Sorted because the bonded set's order is not fixed.
    assertEquals(listOf("Classic=bt:00:11:22:33:44:55", "Low Energy=ble:66:77:88:99:AA:BB").sorted(),
      addresses(Host.call { module.scanBluetoothDevices(it) }).sorted())
    // The first scan is expected to have started discovery.
    assertEquals(true, adapter.isDiscovering)

    val found = device("CC:DD:EE:FF:00:11", "Found", BluetoothDevice.DEVICE_TYPE_DUAL)
    RuntimeEnvironment.getApplication()
      .sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
    // The receiver runs on the main looper, so the looper is idled before the next scan can see
    // the device.
    shadowOf(Looper.getMainLooper()).idle()
    val listed = addresses(Host.call { module.scanBluetoothDevices(it) })
    // Bonded devices come first, so the found dual-mode device is last and carries bt:.
    assertEquals(3, listed.size)
    assertEquals("Found=bt:CC:DD:EE:FF:00:11", listed.last())

    // stopScanDevices is expected to resolve true and cancel discovery.
    assertEquals(true, Host.call { module.stopScanDevices(it) }.value)
    assertEquals(false, adapter.isDiscovering)
  }

  @Test
  fun scanRejectsWhenBluetoothIsOff() {
    shadowOf(adapter).setEnabled(false)
    // With Bluetooth off, the module is expected to reject with SCAN_ERROR rather than resolve.
    assertEquals("SCAN_ERROR", Host.call { Host.module().scanBluetoothDevices(it) }.rejectCode)
  }
}
