package com.valsalin.framework.mq.initial;

import lombok.Data;

/**
 * 消费者订阅：TOPIC及TAG表达式
 */
@Data
public class Subscription {

    /**
     * 订阅的TOPIC
     */
    private String topic;

    /**
     * 订阅的TAG表达式
     */
    private String expression;
}
