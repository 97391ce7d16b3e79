/*
 * Sign-in client that can resolve a request and disconnect.
 */
package app.signin;

import api.Api;
import auth.SignInRequest;

public interface SignInClient extends Api.Client {
    void resolve(SignInRequest request);
    void disconnect();
}
