/*
 * Adapts a Future to Cancelable by passing cancel straight to it and returning the Future's own
 * result.
 */
package task.executor;

import java.util.concurrent.Future;

public class FutureWrapper<V> implements Cancelable<V> {
    public Future<V> future;

    public FutureWrapper(Future<V> future) {
        this.future = future;
    }

    @Override
    public boolean cancel(boolean isMayInterruptIfRunning) {
        return this.future.cancel(isMayInterruptIfRunning);
    }
}
