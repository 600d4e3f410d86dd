package com.dalrevex.hybrid.game.debugger.executor;

import java.util.concurrent.Callable;

/**
 *  多线程执行器
 */
public interface Executor {

    /**
     * 执行runnable异步任务
     */
    void execute(Runnable command);

    /**
     * 执行callable异步任务
     * @return 执行结果的future对象
     */
    <T> Future<T> submit(Callable<T> task);
}
