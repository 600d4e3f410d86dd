/*
 * Static helper with one background HandlerThread, started when the class initializes. post queues
 * runnables on it in order and returns false only for a null runnable.
 */
package app.install;

import android.os.Handler;
import android.os.HandlerThread;

public class ScheduleUtil {
    public static Handler handler;

    static {
        HandlerThread thread = new HandlerThread("Schedule-Thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static boolean post(Runnable runnable) {
        if (runnable == null) {
            return false;
        }
        handler.post(runnable);
        return true;
    }
}
