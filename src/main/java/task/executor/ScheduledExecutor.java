/*
 * Marker subtype of TaskExecutor with no extra methods.
 */
package task.executor;

public interface ScheduledExecutor extends TaskExecutor {
}
