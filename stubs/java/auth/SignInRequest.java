// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
package auth;

public final class SignInRequest {}
