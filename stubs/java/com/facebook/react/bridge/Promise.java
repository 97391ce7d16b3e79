// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
// The caller (the host, or a test) implements it to receive a method's answer.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    /**
     * React Native's Promise also has other reject overloads, such as reject(code, message).
     */
    void reject(String code, String message, Throwable throwable);
}
