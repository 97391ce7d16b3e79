// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
// The host asks each package for its native modules.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/**
 * Declares only createNativeModules; React Native's ReactPackage also declares createViewManagers.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
