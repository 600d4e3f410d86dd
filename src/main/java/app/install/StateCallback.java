/*
 * Callback with a readiness signal and a separate boolean result.
 */
package app.install;

public interface StateCallback {
    void onReady();
    void onResult(boolean state);
}
