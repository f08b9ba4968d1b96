package com.valsalin.framework.mq.config.consumer;

import lombok.Data;

/**
 * @desc MQ监听的TOPIC及TAG配置
 *
 *
 */
@Data
public class MqConsumerListenerConfig {
    /** 监听者类名 */
    private String listenerClassName;

    /** 监听的TOPIC */
    private String topic;

    /** 监听的TAG表达式 */
    private String tagExpression;
}
