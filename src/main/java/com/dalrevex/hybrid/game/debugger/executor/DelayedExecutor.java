package com.dalrevex.hybrid.game.debugger.executor;

/**
 * 支持延时执行的多线程执行器
 */
public interface DelayedExecutor extends Executor {

    /**
     * 延时执行任务
     * @param command 异步处理的Runnable
     * @param delayInMills 时延
     * @return future对象，可取消此异步任务
     */
    Future executeWithDelay(Runnable command, long delayInMills);

}
