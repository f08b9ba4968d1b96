/*
 * Keeps one static, process-wide list of RocketMQ push consumers: addConsumer appends through
 * getAllConsumers, which creates the list on first use, and shutdownAll later calls shutdown on
 * every consumer registered so far.
 */
package com.valsalin.framework.mq.util;

import cn.hutool.core.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.rocketmq.client.consumer.MQPushConsumer;

/**
 * RocketMQ消费者工具类
 *
 */
public class MqConsumerHelper {

    /**
     * 保存所有注册的consumer
     */
    private static List<MQPushConsumer> allConsumers;

    public static List<MQPushConsumer> getAllConsumers() {
        if (null == allConsumers) {
            allConsumers = new ArrayList<>();
        }
        return allConsumers;
    }

    /**
     * 添加指定consumerBean到allConsumers中
     *
     * @param consumerBean
     */
    public static void addConsumer(MQPushConsumer consumerBean) {
        getAllConsumers().add(consumerBean);
    }

    /**
     * 终止所有consumer
     */
    public static void shutdownAll() {
        // Before any consumer is added the field is still null, and isNotEmpty treats that as
        // empty, so nothing happens.
        if (CollectionUtil.isNotEmpty(allConsumers)) {
            allConsumers.forEach(MQPushConsumer::shutdown);
        }
    }
}
