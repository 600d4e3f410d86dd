package com.dalrevex.hybrid.game.debugger.executor;

import java.util.concurrent.ExecutionException;

/**
 * Callable结果的封装
 * @param <V> callable的返回类型
 */
public interface Future<V> {

    /**
     * 取消此task
     *
     * @param mayInterruptIfRunning 当此task已运行，是否可中断
     * @return 是否取消成功
     */
    boolean cancel(boolean mayInterruptIfRunning);

    /**
     * 是否已被取消
     *
     * @return 是否已取消
     */
    boolean isCancelled();

    /**
     * 获取task返回结果
     *
     * @return task结果
     */
    V get() throws ExecutionException, InterruptedException;
}
