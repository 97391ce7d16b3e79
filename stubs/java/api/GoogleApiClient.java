// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
package api;

public final class GoogleApiClient {
    private GoogleApiClient() {}

    public interface ConnectionCallbacks {}

    public interface OnConnectionFailedListener {}
}
