/*
 * Each call builds a new DorlaVexModule on the given context as the list's only element;
 * Host.module relies on that with single().
 */
package com.dorlavex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The package that the React Native host asks for this library's native modules.
 */
class DorlaVexPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(DorlaVexModule(reactContext))
}
