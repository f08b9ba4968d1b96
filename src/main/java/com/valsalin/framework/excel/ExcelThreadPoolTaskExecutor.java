/*
 * Thread pool that keeps a task-id-to-runnable map so callers can cancel a task by id. addRunnable
 * records the runnable, and cancelRemainingTask removes it and hands it to the parent's
 * cancelRemainingTask. The map is static, so ids are shared across every instance of this
 * executor.
 */
package com.valsalin.framework.excel;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ExcelThreadPoolTaskExecutor extends ThreadPoolTaskExecutor {

    private static final Logger log = LoggerFactory.getLogger(ExcelThreadPoolTaskExecutor.class);

    /**
     * ConcurrentHashMap rejects null keys, so addRunnable with a null id throws. In
     * cancelRemainingTask, the same failure is caught and logged.
     */
    private static final Map<Long, Runnable> cache = new ConcurrentHashMap<>();

    /**
     * 根据任务ID取消任务
     */
    public void cancelRemainingTask(Long taskId) {
        try {
            // Removing before cancelling makes a repeat call for the same id a no-op.
            Runnable runnable = cache.remove(taskId);
            if (runnable != null) {
                super.cancelRemainingTask(runnable);
                if (log.isDebugEnabled()) {
                    log.debug("ExcelThreadPoolTaskExecutor.cancelRemainingTask.id={},runable={},cache={}", taskId, runnable, JSON.toJSONString(cache));
                }
            }
        } catch (Exception e) {
            log.error("ExcelThreadPoolTaskExecutor.cancelRemainingTask", e);
        }
    }

    /**
     * 添加任务到缓存
     */
    public void addRunnable(Long taskId, Runnable runnable) {
        // A second add with the same id replaces the earlier runnable, so only the latest one can
        // be cancelled.
        cache.put(taskId, runnable);
        if (log.isDebugEnabled()) {
            log.debug("ExcelThreadPoolTaskExecutor.taskId={},addRunnable={}", taskId, runnable);
        }
    }
}
