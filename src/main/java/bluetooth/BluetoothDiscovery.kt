/*
 * Builds the list from two sources: the adapter's bonded devices and a map that a broadcast
 * receiver fills from ACTION_FOUND. scan registers that receiver once, starts discovery if it is
 * not running and returns what is known at that moment. A device found during a call therefore
 * appears only on a later scan. stopScan unregisters the receiver, so the next scan registers a
 * new one; found devices are kept between scans.
 */
package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.socket.ErrorCode
import app.socket.PrinterException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Lists the Bluetooth devices that the adapter is paired with and those that discovery has found,
 * each with an address in the form that printRaw and testConnection take.
 */
@SuppressLint("MissingPermission")
class BluetoothDiscovery(private val context: Context) {

  /**
   * Concurrent because the receiver writes it while scan may read it on another thread.
   */
  private val found = ConcurrentHashMap<String, BluetoothDevice>()
  private var receiver: BroadcastReceiver? = null

  /**
   * Returns {devices: [{name, address}]} and starts discovery; devices that discovery reports are
   * listed by the next scan.
   */
  fun scan(): WritableMap {
    val adapter = BluetoothAdapter.getDefaultAdapter()
      ?: throw PrinterException(ErrorCode.BLUETOOTH_NOT_SUPPORTED, "Bluetooth not supported on this device")
    if (!adapter.isEnabled) {
      throw PrinterException.bluetoothDisabled()
    }

    // A second scan reuses the registered receiver rather than registering another.
    if (receiver == null) {
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
          device?.let { found[it.address] = it }
        }
      }
      context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
    }
    if (!adapter.isDiscovering) {
      adapter.startDiscovery()
    }

    // Bonded devices go in first and win on a shared address; found ones are appended after them,
    // keeping insertion order.
    val devices = LinkedHashMap<String, BluetoothDevice>()
    adapter.bondedDevices?.forEach { devices[it.address] = it }
    found.values.forEach { devices.putIfAbsent(it.address, it) }

    val list = Arguments.createArray()
    for (device in devices.values) {
      // Dual-mode and unknown-type devices get bt:, so only LE-only devices are reached over BLE.
      val prefix = if (device.type == BluetoothDevice.DEVICE_TYPE_LE) "ble:" else "bt:"
      val item = Arguments.createMap()
      item.putString("name", device.name ?: "Unknown")
      item.putString("address", prefix + device.address)
      list.pushMap(item)
    }
    val result = Arguments.createMap()
    result.putArray("devices", list)
    return result
  }

  /** Cancels discovery and stops listening for found devices. */
  fun stopScan() {
    BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
    receiver?.let {
      context.unregisterReceiver(it)
      receiver = null
    }
  }
}
