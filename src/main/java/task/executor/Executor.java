/*
 * Minimal contract for running a Runnable on whatever thread the implementation chooses.
 */
package task.executor;

public interface Executor {
    void execute(Runnable runnable);
}
