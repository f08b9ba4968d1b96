/*
 * Builds the shared task executor bean from CommonPoolConfig values. Its threads get a fixed name
 * prefix, overflow tasks run on the caller, and every submitted task is wrapped with
 * TTLContextDecorator so the submitter's context reaches pool threads.
 */
package com.valsalin.framework.web.pool;

import com.valsalin.framework.web.config.CommonPoolConfig;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class CommonThreadPool {

    private static final Logger log = LoggerFactory.getLogger(CommonThreadPool.class);

    @Bean(name = "commonPoolTaskExecutor")
    public ThreadPoolTaskExecutor commonPoolTaskExecutor(CommonPoolConfig commonPoolConfig) {
        ThreadPoolTaskExecutor taskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程池大小
        taskExecutor.setCorePoolSize(commonPoolConfig.getCorePoolSize());
        // 线程池缓冲队列 大小
        taskExecutor.setQueueCapacity(commonPoolConfig.getQueueCapacity());
        // 线程池最大数量
        taskExecutor.setMaxPoolSize(commonPoolConfig.getMaxPoolSize());
        // 线程池空闲 线程存活时间
        taskExecutor.setKeepAliveSeconds(commonPoolConfig.getKeepAliveSeconds());
        // 设置 线程池 名字
        taskExecutor.setThreadNamePrefix("valsalin-task-pool-");
        // 线程池 拒绝策略 ThreadPoolExecutor 自带四种拒绝策略
        // CallerRunsPolicy 该策略提供简单的调节机制，不会抛弃任务，也不会抛出异常，而是将线程自己执行
        taskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // 修饰运行主线程内容，放入子线程内（用户名，标签名.....）
        taskExecutor.setTaskDecorator(new TTLContextDecorator());
        taskExecutor.initialize();
        return taskExecutor;
    }

}
