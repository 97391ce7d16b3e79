/*
 * A Robolectric test used as a runnable example. It reads the target from system properties and
 * calls testConnection, printRaw, printImage when an image is given, scan, stop scan and
 * disconnect through Host, in that order. It prints each resolved value or rejection code. With no
 * assertions it passes whatever the printer answers, unless a promise stays unsettled past Host's
 * 20 s limit.
 */
package example

import android.bluetooth.BluetoothAdapter
import com.dorlavex.Host
import com.facebook.react.bridge.Arguments
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, run by the README's command: takes the module from DorlaVexPackage and calls it
 * as JavaScript would, for -Daddress (and -Dimage to print an image file), printing each answer.
 */
@RunWith(RobolectricTestRunner::class)
class DorlaVexExample {
  private fun show(method: String, answer: Host.Answer) =
    println("$method -> ${answer.rejectCode?.let { "rejected $it" } ?: answer.value}")

  @Test
  fun run() {
    // Without -Daddress the example targets a LAN printer on localhost port 9100.
    val address = System.getProperty("address", "lan:127.0.0.1:9100")
    val image = System.getProperty("image")
    // The phone's Bluetooth is on.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val module = Host.module()
    val options = Arguments.createMap().apply {
      putBoolean("keepAlive", false)
      putInt("timeout", 5000)
    }
    // Bytes are pushed as signed ints without masking; every byte here is below 128, so none comes
    // out negative.
    val text = Arguments.createArray()
    // ESC @ (initialise), "Hello from DorlaVex", three line feeds
    (byteArrayOf(0x1B, 0x40) + "Hello from DorlaVex\n\n\n".toByteArray()).forEach { text.pushInt(it.toInt()) }

    show("testConnection", Host.call { module.testConnection(address, it) })
    show("printRaw", Host.call { module.printRaw(address, text, options, it) })
    if (image != null) {
      val imageOptions = Arguments.createMap().apply {
        putInt("widthPx", 384)
        putInt("paperWidthMm", 58)
        putBoolean("keepAlive", false)
        putInt("timeout", 5000)
        putBoolean("isCutPaper", true)
        putDouble("marginMm", 0.0)
        // 58 mm is 464 dots, leaving 80 free dots beside the 384-dot image for alignNum to place
        // it.
        putInt("alignNum", 1)
      }
      show("printImage", Host.call { module.printImage(address, image, imageOptions, it) })
    }
    show("scanBluetoothDevices", Host.call { module.scanBluetoothDevices(it) })
    show("stopScanDevices", Host.call { module.stopScanDevices(it) })
    show("disconnect", Host.call { module.disconnect(address, it) })
  }
}
