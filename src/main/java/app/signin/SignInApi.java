/*
 * Static registry for sign-in: two client keys and two builders are paired into a public API and
 * an internal API, alongside the profile and email scopes.
 */
package app.signin;

import api.Api;
import com.google.android.gms.common.api.Scope;

public abstract class SignInApi {
    public static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
    public static final Api.ClientKey INTERNAL_CLIENT_KEY = new Api.ClientKey();

    /**
     * Keep the builders and keys declared above API and INTERNAL_API: static fields initialize in
     * textual order, so moving them below would pass null into the Api constructors.
     */
    public static final Api.AbstractClientBuilder CLIENT_BUILDER = new SignInClientBuilder();
    static final Api.AbstractClientBuilder FALLBACK_CLIENT_BUILDER = new FallbackClientBuilder();

    // Scopes
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Scope EMAIL_SCOPE = new Scope("email");

    // APIs
    public static final Api API =
            new Api("SignIn.API", SignInApi.CLIENT_BUILDER, SignInApi.CLIENT_KEY);
    /**
     * Uses its own key, so it stays distinct from API.
     */
    public static final Api INTERNAL_API =
            new Api("SignIn.INTERNAL_API", SignInApi.FALLBACK_CLIENT_BUILDER, SignInApi.INTERNAL_CLIENT_KEY);
}
