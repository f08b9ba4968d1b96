/*
 * Builds the dedicated worker pool for Excel work and registers it as the bean
 * "dynamicAsyncExcelPoolTaskExecutor". The pool sizes and keep-alive come from DynamicExcelConfig,
 * threads are named "excel-" plus a counter, and the pool is initialized before the bean is
 * returned.
 */
package com.valsalin.framework.excel.config;

import com.valsalin.framework.excel.ContextCopyingDecorator;
import com.valsalin.framework.excel.ExcelThreadPoolTaskExecutor;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description ExcelThreadPool
 *
 */
@Configuration
public class DynamicThreadPoolConfig {
    /**
     * excel专用线程池
     */
    @Bean(name = "dynamicAsyncExcelPoolTaskExecutor")
    public ExcelThreadPoolTaskExecutor asyncThreadPoolTaskExecutor(DynamicExcelConfig dynamicExcelConfig) {
        ExcelThreadPoolTaskExecutor taskExecutor = new ExcelThreadPoolTaskExecutor();
        taskExecutor.setCorePoolSize(dynamicExcelConfig.getCorePoolSize());
        taskExecutor.setQueueCapacity(dynamicExcelConfig.getQueueCapacity());
        taskExecutor.setMaxPoolSize(dynamicExcelConfig.getMaxPoolSize());
        taskExecutor.setKeepAliveSeconds(dynamicExcelConfig.getKeepAliveSeconds());
        taskExecutor.setThreadNamePrefix("excel-");
        // When all threads are busy and the queue is full, a new task is refused with
        // RejectedExecutionException instead of running on the caller; with the default settings
        // (20 threads, 20 slots), the 41st task that is in flight at the same time is refused.
        taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // Every submitted task is wrapped by a decorator that is given this same executor.
        taskExecutor.setTaskDecorator(new ContextCopyingDecorator(taskExecutor));
        // Creates the underlying pool from the values set above, so any setter called after this
        // line would not change it.
        taskExecutor.initialize();
        return taskExecutor;
    }

}
