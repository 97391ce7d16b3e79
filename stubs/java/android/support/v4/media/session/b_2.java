// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
// Called with a builder's options before it builds; it does nothing here.
package android.support.v4.media.session;

public final class b_2 {
    private b_2() {}

    public static void a(Object value) {}
}
