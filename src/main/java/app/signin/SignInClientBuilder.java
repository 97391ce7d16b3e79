/*
 * Builds the client for the public sign-in API from the context, looper, settings and connection
 * callbacks given by the caller, returning a SignInClientImpl.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;
import api.Api;
import api.GoogleApiClient;
import auth.SignInClientImpl;
import internal.ClientSettings;

final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context,
                                     Looper looper,
                                     ClientSettings clientSettings,
                                     Object apiOptions,
                                     GoogleApiClient.ConnectionCallbacks connectedListener,
                                     GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        // A non-null apiOptions of any other type fails here with ClassCastException, while null
        // passes the cast.
        SignInOptions signInOptions = (SignInOptions) apiOptions;
        // The options given to the client come from createOptions over clientSettings.
        return new SignInClientImpl(context, looper, true, clientSettings,
                SignInClientImpl.createOptions(clientSettings), connectedListener, connectionFailedListener);
    }
}
