package app.executor;

import task.executor.MainThreadExecutor;
import task.executor.TaskExecutor;

public class AppExecutors {
    public static final TaskExecutor MAIN_THREAD = new MainThreadExecutor();

    public static TaskExecutor mainThread() {
        return MAIN_THREAD;
    }
}
