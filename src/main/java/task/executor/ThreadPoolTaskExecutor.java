/*
 * Thread pool that grows toward its maximum thread count before it queues work. Its queue refuses
 * tasks while no thread is idle, which pushes the pool to add threads, and tasks rejected at the
 * maximum are queued anyway.
 */
package task.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolTaskExecutor implements Executor {
    public ThreadPoolExecutor executor;
    public final TaskQueue<Runnable> queue;
    public final RejectedExecutionHandler rejectionHandler;

    public ThreadPoolTaskExecutor(int coreThreadCount, int maxThreadCount, long keepAliveTime, ThreadFactory factory) {
        this.queue = new TaskQueue<>();
        // Once the pool is at its maximum size, rejected tasks are queued instead of dropped.
        this.rejectionHandler = new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                ThreadPoolTaskExecutor.this.queue.forceOffer(r);
            }
        };

        // keepAliveTime is read as milliseconds.
        this.executor = new ThreadPoolExecutor(coreThreadCount, maxThreadCount, keepAliveTime,
                TimeUnit.MILLISECONDS, this.queue, factory, this.rejectionHandler);
    }

    @Override
    public void execute(Runnable runnable) {
        this.executor.execute(runnable);
    }

    public class TaskQueue<E> extends LinkedBlockingQueue<E> {
        // Refuses tasks while every thread is busy, so the pool starts new threads first.
        @Override
        public boolean offer(E e) {
            // Example: with core 2, max 4 and 2 busy threads, 2 < 2 fails, so a third thread
            // starts. With 4 busy threads the offer fails again, the pool cannot grow, and the
            // rejection handler queues the task.
            return ThreadPoolTaskExecutor.this.executor.getActiveCount() < ThreadPoolTaskExecutor.this.executor.getPoolSize() ? super.offer(e) : false;
        }

        public void forceOffer(E e) {
            super.offer(e);
        }
    }
}
