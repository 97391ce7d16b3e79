// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
// Maps and arrays are backed by Java collections; a missing key or index throws, as on the bridge.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    private static final class JavaMap implements WritableMap {
        private final Map<String, Object> values = new LinkedHashMap<>();

        private Object get(String name) {
            if (!values.containsKey(name)) throw new NoSuchElementException("No such key: " + name);
            return values.get(name);
        }

        @Override public boolean hasKey(String name) { return values.containsKey(name); }
        @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
        @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }
        @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
        @Override public String getString(String name) { return (String) get(name); }
        @Override public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
        @Override public ReadableMap getMap(String name) { return (ReadableMap) get(name); }
        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Override public void putInt(String key, int value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putString(String key, String value) { values.put(key, value); }
        /**
         * Stores the given array or map by reference, so later writes to it show up here and it
         * can be put again; React Native's native maps instead consume an array or map put into
         * them, and using it afterwards throws.
         */
        @Override public void putArray(String key, ReadableArray value) { values.put(key, value); }
        @Override public void putMap(String key, ReadableMap value) { values.put(key, value); }
        @Override public String toString() { return values.toString(); }
    }

    private static final class JavaArray implements WritableArray {
        private final List<Object> values = new ArrayList<>();

        @Override public int size() { return values.size(); }
        @Override public int getInt(int index) { return ((Number) values.get(index)).intValue(); }
        @Override public ReadableMap getMap(int index) { return (ReadableMap) values.get(index); }
        @Override public void pushInt(int value) { values.add(value); }
        /**
         * Keeps the map by reference, as JavaMap.putMap does.
         */
        @Override public void pushMap(ReadableMap map) { values.add(map); }
        @Override public String toString() { return values.toString(); }
    }
}
