// Stand-in (stubs/) for React Native's bridge, which cannot run on this JVM: the members this module calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Extends ContextWrapper directly, where React Native's class extends ReactContext.
 */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
