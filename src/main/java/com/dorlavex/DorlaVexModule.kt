/*
 * Bridges Bluetooth printer work to React Native JavaScript: scanning, connection testing,
 * raw-byte and image printing, and disconnecting. Three helpers are built once per module
 * instance: a discovery object, a connection tester and a connection manager. Each exported method
 * reads optional settings with defaults and hands the work to one helper. Print and test calls run
 * in a module-wide coroutine scope and report failure by resolving the promise with a
 * success=false map. Disconnect and scan calls run inline on the calling thread and reject on
 * error. Teardown shuts the connection manager down, then cancels the scope.
 */
package com.dorlavex

import android.util.Log
import app.socket.PrinterConnectionManager
import printer.connection.ConnectionTester
import bluetooth.BluetoothDiscovery
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@ReactModule(name = DorlaVexModule.NAME)
class DorlaVexModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * JavaScript finds the module by this string, and both the annotation and getName read this
     * one constant.
     */
    const val NAME = "DorlaVex"
    private const val TAG = "DorlaVex"
  }

  override fun getName() = NAME

  private val bluetoothDiscovery = BluetoothDiscovery(reactContext)
  private val connectionTester = ConnectionTester(reactContext)
  private val connectionManager = PrinterConnectionManager(reactContext)
  // Per-module scope, cancelled when the host tears down the catalyst instance.
  private val moduleScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

  /**
   * Any print or test coroutine still suspended when the scope is cancelled may never settle its
   * promise.
   */
  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    Log.d(TAG, "[Native:Android] onCatalystInstanceDestroy: Cleaning up")
    connectionManager.shutdown()
    moduleScope.cancel()
  }

  // --- Printing Methods ---

  @ReactMethod
  fun printImage(address: String, imagePath: String, options: ReadableMap?, promise: Promise) {
    Log.d(TAG, "[Native:Android] printImage START: addr=$address, path=$imagePath")
    
    // Without a widthPx option, width falls back to 384 px.
    val widthPx = if (options?.hasKey("widthPx") == true) options.getInt("widthPx") else 384
    // Stays null when absent, so the connection manager receives no paper width rather than a
    // default.
    val paperWidthMm = if (options?.hasKey("paperWidthMm") == true) options.getInt("paperWidthMm") else null
    // The hasKey check comes first because getBoolean on a missing key throws, so an absent key
    // simply means false.
    val keepAlive = options?.hasKey("keepAlive") == true && options.getBoolean("keepAlive")
    // Read as Int and widened to Long; an absent key gives 10000.
    val timeout = if (options?.hasKey("timeout") == true) options.getInt("timeout").toLong() else 10000L
    val isCutPaper = options?.hasKey("isCutPaper") == true && options.getBoolean("isCutPaper")
    val marginMm = if (options?.hasKey("marginMm") == true) options.getDouble("marginMm") else 0.0
    val alignNum = if (options?.hasKey("alignNum") == true) options.getInt("alignNum") else 0
    
    // The coroutine starts on the main dispatcher, and each promise is settled inside
    // withContext(Dispatchers.Main).
    moduleScope.launch {
      try {
        val result = connectionManager.printImage(
          address, imagePath, widthPx, paperWidthMm, keepAlive, timeout,
          isCutPaper, marginMm, alignNum
        )
        Log.d(TAG, "[Native:Android] printImage SUCCESS")
        withContext(Dispatchers.Main) {
          promise.resolve(result.toWritableMap())
        }
      } catch (e: Exception) {
        Log.e(TAG, "[Native:Android] printImage ERROR: ${e.message}", e)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", false)
          map.putString("error", e.message ?: "Print image failed")
          promise.resolve(map)
        }
      }
    }
  }

  @ReactMethod
  fun printRaw(address: String, data: ReadableArray, options: ReadableMap?, promise: Promise) {
    Log.d(TAG, "[Native:Android] printRaw START: addr=$address, size=${data.size()}b")
    
    // Convert React Native Array (numbers) to ByteArray
    val bytes = ByteArray(data.size())
    // toByte keeps only the low 8 bits: 255 becomes -1, which is the same 0xFF byte, while 256
    // wraps to 0.
    for (i in 0 until data.size()) {
      bytes[i] = data.getInt(i).toByte()
    }

    // Same option defaults as printImage: keepAlive false and timeout 10000.
    val keepAlive = options?.hasKey("keepAlive") == true && options.getBoolean("keepAlive")
    val timeout = if (options?.hasKey("timeout") == true) options.getInt("timeout").toLong() else 10000L

    moduleScope.launch {
      try {
        val result = connectionManager.printRaw(address, bytes, keepAlive, timeout)
        Log.d(TAG, "[Native:Android] printRaw SUCCESS")
        withContext(Dispatchers.Main) {
          promise.resolve(result.toWritableMap())
        }
      } catch (e: Exception) {
        Log.e(TAG, "[Native:Android] printRaw ERROR: ${e.message}", e)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", false)
          map.putString("error", e.message ?: "Print failed")
          promise.resolve(map)
        }
      }
    }
  }

  @ReactMethod
  fun disconnect(address: String?, promise: Promise) {
    // "all" appears only in the log; an empty string is logged as-is and not as "all".
    val target = address ?: "all"
    try {
      Log.d(TAG, "[Native:Android] disconnect: $target")
      // takeIf maps "" to null, so null and an empty address reach the manager the same way.
      connectionManager.disconnect(address?.takeIf { it.isNotEmpty() })
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "[Native:Android] disconnect ERROR: ${e.message}", e)
      promise.reject("DISCONNECT_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun scanBluetoothDevices(promise: Promise) {
    try {
      Log.d(TAG, "[Native:Android] scanBluetoothDevices START")
      // Runs synchronously on the bridge thread, and its map is passed to JavaScript unchanged.
      val map = bluetoothDiscovery.scan()
      val devices = map.getArray("devices")
      // A map without a "devices" array logs 0 devices but still resolves.
      Log.d(TAG, "[Native:Android] scanBluetoothDevices SUCCESS: ${devices?.size() ?: 0} devices found")
      promise.resolve(map)
    } catch (e: Exception) {
      Log.e(TAG, "[Native:Android] scanBluetoothDevices ERROR: ${e.message}", e)
      promise.reject("SCAN_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun stopScanDevices(promise: Promise) {
    try {
      Log.d(TAG, "[Native:Android] stopScanDevices")
      // Errors from stopping the scan reject with STOP_SCAN_ERROR.
      bluetoothDiscovery.stopScan()
      promise.resolve(true)
    } catch (e: Exception) {
      Log.e(TAG, "[Native:Android] stopScanDevices ERROR: ${e.message}", e)
      promise.reject("STOP_SCAN_ERROR", e.message, e)
    }
  }

  @ReactMethod
  fun testConnection(address: String, promise: Promise) {
    Log.d(TAG, "[Native:Android] testConnection START: addr=$address")
    moduleScope.launch {
      try {
        val result = connectionTester.testPrinter(address)
        // The tester builds the JavaScript map itself, so its field names come from
        // ConnectionTester and not from this module.
        val map = connectionTester.toWritableMap(result)
        withContext(Dispatchers.Main) {
          promise.resolve(map)
        }
      } catch (e: Exception) {
        Log.e(TAG, "[Native:Android] testConnection ERROR: ${e.message}", e)
        withContext(Dispatchers.Main) {
          val map = Arguments.createMap()
          map.putBoolean("success", false)
          // Unlike the print paths, no fallback text is supplied, so error can be null.
          map.putString("error", e.message)
          promise.resolve(map)
        }
      }
    }
  }
}
