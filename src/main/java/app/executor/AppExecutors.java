/*
 * Holds the app's two shared executors as static singletons, both created when the class loads.
 * One runs tasks on the main thread. The other is a thread pool, reached through io(), for
 * background work.
 */
package app.executor;

import task.executor.Executor;
import task.executor.MainThreadExecutor;
import task.executor.TaskExecutor;
import task.executor.ThreadPoolTaskExecutor;

import java.util.concurrent.Executors;

public class AppExecutors {
    public static final TaskExecutor MAIN_THREAD = new MainThreadExecutor();
    public static final Executor IO = new ThreadPoolTaskExecutor(1, 4, 30000L, Executors.defaultThreadFactory());

    public static TaskExecutor mainThread() {
        return MAIN_THREAD;
    }

    /**
     * For disk and package-manager work off the main thread.
     */
    public static Executor io() {
        return IO;
    }
}
