// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
package internal;

/** The account that a client is built for. */
public final class ClientSettings {
    private final String accountName;

    public ClientSettings(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
