/*
 * Runs tasks on the Android main thread: inline when the caller is already there, otherwise posted
 * to a handler shared by all instances, so the task runs later.
 */
package task.executor;

import android.os.Handler;
import android.os.Looper;

public class MainThreadExecutor implements TaskExecutor {
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {
    }

    @Override
    public void execute(Runnable runnable) {
        boolean mainThread = Looper.myLooper() == Looper.getMainLooper();
        if (mainThread) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }

    }
}
