// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
// Marks the methods that JavaScript may call.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Has no isBlockingSynchronousMethod element, unlike React Native's ReactMethod.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {}
