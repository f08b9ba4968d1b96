/*
 * Registers the asyncTaskExecExecutor Spring bean, a bounded thread pool whose tasks are each
 * wrapped by ContextDecorator before running.
 */
package com.valsalin.framework.async.task.config;

import com.valsalin.framework.web.pool.ContextDecorator;

import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class TaskThreadPoolConfig {


    @Bean("asyncTaskExecExecutor")
    public ThreadPoolTaskExecutor asyncTaskExecExecutor() {
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        threadPoolTaskExecutor.setCorePoolSize(10);
        // Idle threads above the core ten end after 10 seconds.
        threadPoolTaskExecutor.setKeepAliveSeconds(10);
        threadPoolTaskExecutor.setMaxPoolSize(50);
        // Extra threads start only once 10 tasks are queued; with 50 busy and 10 queued, new
        // submissions are rejected.
        threadPoolTaskExecutor.setQueueCapacity(10);
        threadPoolTaskExecutor.setThreadNamePrefix("async-task-");
        threadPoolTaskExecutor.setTaskDecorator(new ContextDecorator());
        return threadPoolTaskExecutor;
    }
}
