// Stand-in (stubs/) for the sign-in service's client classes that app.signin imports; no sign-in service runs here.
package internal;

public final class Objects {
    private Objects() {}

    public static boolean equal(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static int hashCode(Object... values) {
        return java.util.Arrays.hashCode(values);
    }
}
