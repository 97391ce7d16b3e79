// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
package com.facebook.react.bridge;

/**
 * Implements NativeModule directly, where React Native's class extends BaseJavaModule.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** Called by the host when it tears the module down. */
    public void onCatalystInstanceDestroy() {}
}
