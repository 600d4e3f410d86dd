/*
 * Runs each task at once on a scheduled thread pool with a fixed core thread count.
 */
package task.executor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class ScheduledThreadExecutor implements ScheduledExecutor {
    public ScheduledThreadPoolExecutor scheduler;

    /**
     * AbortPolicy makes execute throw RejectedExecutionException when the pool refuses a task, for
     * example after shutdown.
     */
    public ScheduledThreadExecutor(int corePoolSize, ThreadFactory factory) {
        this.scheduler = new ScheduledThreadPoolExecutor(corePoolSize, factory,
                new ThreadPoolExecutor.AbortPolicy());
    }

    @Override
    public void execute(Runnable runnable) {
        this.scheduler.execute(runnable);
    }
}
