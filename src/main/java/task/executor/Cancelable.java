/*
 * Lets callers cancel a task, optionally interrupting it while it runs.
 */
package task.executor;

public interface Cancelable<V> {
    boolean cancel(boolean mayInterruptIfRunning);
}
