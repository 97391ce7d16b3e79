// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushInt(int value);

    void pushMap(ReadableMap map);
}
