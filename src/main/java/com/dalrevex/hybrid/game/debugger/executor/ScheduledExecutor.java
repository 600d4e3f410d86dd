package com.dalrevex.hybrid.game.debugger.executor;

import java.util.concurrent.TimeUnit;

/**
 * 需要关心时延的多线程执行器
 */

public interface ScheduledExecutor extends DelayedExecutor {

    /**
     * 以固定频率多次执行任务
     * @param command 异步处理的Runnable
     * @param initDelay  初始时延
     * @param delay 周期
     * @param timeUnit 时延单位
     * @return future对象，可取消此异步任务
     */
    Future scheduleAtFixedRate(Runnable command, long initDelay, long delay,
                               TimeUnit timeUnit);

    /**
     * 固定延时执行任务
     * @param command 异步处理的Runnable
     * @param initDelay  初始时延
     * @param delay 延时
     * @param timeUnit 时延单位
     * @return future对象，可取消此异步任务
     */
    Future scheduleWithFixedDelay(Runnable command, long initDelay,
                                  long delay, TimeUnit timeUnit);
}
