/*
 * Client builder that SignInApi registers for its internal API entry, next to the primary builder;
 * its buildClient hands the options to a helper and then ends by throwing, so it never returns a
 * client.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;
import api.Api;
import api.GoogleApiClient;
import internal.ClientSettings;

final class FallbackClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context,
                                     Looper looper,
                                     ClientSettings clientSettings,
                                     Object apiOptions,
                                     GoogleApiClient.ConnectionCallbacks connectedListener,
                                     GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        android.support.v4.media.session.b_2.a(apiOptions);
        throw null;
    }
}
