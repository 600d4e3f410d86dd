/*
 * Receives the one app that a user picked from a list.
 */
package app;

import app.info.AppInfo;

public interface ResultCallback {
    void onResult(AppInfo app);
}
