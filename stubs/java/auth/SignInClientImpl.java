// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
// The client holds what it was built from; resolve and disconnect reach no service.
package auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import api.GoogleApiClient;
import app.signin.SignInClient;
import internal.ClientSettings;

public class SignInClientImpl implements SignInClient {
    private final ClientSettings clientSettings;
    private final Bundle options;
    private boolean connected;

    public SignInClientImpl(Context context, Looper looper, boolean requireSignIn, ClientSettings clientSettings,
            Bundle options, GoogleApiClient.ConnectionCallbacks connectedListener,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        this.clientSettings = clientSettings;
        this.options = options;
        this.connected = true;
    }

    /** The options a client takes from its settings: the account it signs in. */
    public static Bundle createOptions(ClientSettings clientSettings) {
        Bundle options = new Bundle();
        if (clientSettings != null) options.putString("accountName", clientSettings.getAccountName());
        return options;
    }

    @Override
    public void resolve(SignInRequest request) {
        if (!connected) throw new IllegalStateException("Client is disconnected");
    }

    @Override
    public void disconnect() {
        connected = false;
    }
}
