// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
package com.google.android.gms.common.api;

/**
 * Has no equals or hashCode, so two scopes with the same URI are unequal; the Play services Scope
 * compares them by URI.
 */
public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
