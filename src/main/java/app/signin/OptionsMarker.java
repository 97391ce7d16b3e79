/*
 * The private constructor leaves null as the only value of this type.
 */
package app.signin;

/**
 * Marks SignInOptions' own constructor; SignInOptions passes null and nothing else creates one.
 */
final class OptionsMarker {
    private OptionsMarker() {}
}
