package com.valsalin.framework.mq.config.consumer;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.context.annotation.Configuration;

/**
 * @desc 消费者配置
 *
 */
@Data
@Configuration
public class MqConsumerConfig {
    /** 是否启动消费者 */
    private boolean enabled = true;

    /**
     * 已消费标识持久时间。默认两天，单位毫秒
     */
    private long consumedRedisTimeout = 2 * 24 * 60 * 60 * 1000L;

    /**
     * 消费中标识持久时间。默认30分钟，单位毫秒
     */
    private long consumingRedisTimeout = 30 * 60 * 1000L;

    /** MQ消费者配置列表 */
    private Map<String, ChildMqConsumerConfig> configList = new HashMap<>();

}
