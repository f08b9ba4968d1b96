package com.valsalin.framework.web.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: 线程池公共配置
 */
@Component
@ConfigurationProperties(prefix = "valsalin.thread.pool")
@Data
public class CommonPoolConfig {

    /**
     * 核心线程数（最小线程数）
     */
    private int corePoolSize = 20;

    /**
     * 队列容量
     */
    private int queueCapacity = 20;

    /**
     * 最大线程数
     */
    private int maxPoolSize = 50;

    /**
     * 线程池中线程最大空闲时间（超时关闭)秒为单位
     */
    private int keepAliveSeconds = 300;


}
