/*
 * Marker subtype of Executor with no extra methods.
 */
package task.executor;

public interface TaskExecutor extends Executor {
}
