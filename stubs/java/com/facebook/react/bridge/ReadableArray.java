// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
package com.facebook.react.bridge;

public interface ReadableArray {
    int size();

    int getInt(int index);

    ReadableMap getMap(int index);
}
