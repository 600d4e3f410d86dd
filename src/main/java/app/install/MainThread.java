/*
 * Holds one Handler bound to the main looper, for posting work to the UI thread.
 */
package app.install;

import android.os.Handler;
import android.os.Looper;

public class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());
}
