/*
 * Callback contract with one method for success and one for failure.
 */
package app.callback;

public interface ResultListener {
    void onSuccess();
    void onFailure();
}
