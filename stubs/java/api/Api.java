// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
package api;

import android.content.Context;
import android.os.Looper;
import internal.ClientSettings;

public final class Api {
    private final String name;
    private final AbstractClientBuilder clientBuilder;
    private final ClientKey clientKey;

    /**
     * Stores the arguments without the null checks that the Play services Api constructor makes on
     * the builder and key.
     */
    public Api(String name, AbstractClientBuilder clientBuilder, ClientKey clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }

    public interface ApiOptions {}

    public interface Client {}

    public static final class ClientKey {}

    public abstract static class AbstractClientBuilder {
        public abstract Client buildClient(Context context, Looper looper, ClientSettings clientSettings,
                Object apiOptions, GoogleApiClient.ConnectionCallbacks connectedListener,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener);
    }
}
