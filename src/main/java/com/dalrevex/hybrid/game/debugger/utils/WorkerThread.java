/*
 * Queues runnables on a single background HandlerThread that is started when the class loads. All
 * tasks therefore run one at a time on that thread, in posting order or at their due time.
 */
package com.dalrevex.hybrid.game.debugger.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class WorkerThread {
    /**
     * Shared by every caller; its looper is never quit here, so the thread stays alive.
     */
    private static Handler sScheduleHandler;

    private static final String TAG = "WorkerThread";

    static {
        final HandlerThread thread = new HandlerThread("Schedule-Thread");
        thread.start();
        sScheduleHandler = new Handler(thread.getLooper());
    }

    public static boolean run(Runnable runnable) {
        if (runnable == null) {
            return false;
        }

        sScheduleHandler.post(runnable);
        return true;
    }

    public static boolean runDelay(Runnable runnable, long delay) {
        // A null runnable or negative delay is rejected and logged, while a zero delay is
        // accepted.
        if (runnable == null || delay < 0) {
            Log.i(TAG, "Failed to execute delay task, delay = " + delay);
            return false;
        }

        sScheduleHandler.postDelayed(runnable, delay);
        return true;
    }
}
