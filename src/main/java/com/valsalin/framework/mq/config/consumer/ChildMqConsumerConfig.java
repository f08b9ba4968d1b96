package com.valsalin.framework.mq.config.consumer;

import java.util.List;

import lombok.Data;

/**
 * @desc 子消费者
 *
 */
@Data
public class ChildMqConsumerConfig {
    /** 是否启用消费者 */
    private boolean enabled = true;
    /** MQ访问Key */
    private String accessKey;
    /** MQ访问秘钥 */
    private String secretKey;
    /** MQ服务地址 */
    private String serverAddress;
    /** MQ实例ID */
    private String mqInstanceId;
    /** MQ消费者组ID */
    private String groupId;
    /** 消费者线程数 */
    private int consumeThreadNum = 50;
    /** 消费消息超时时间 */
    private int consumeTimeout = 5;
    /** 是否使用拦截器 */
    private boolean interceptEnabled = true;
    /** 是否使用消费端流量控制 */
    private boolean mqFilterEnabled = true;
    /** 拦截器类名 */
    private String interceptClassName;
    /** 是否为广播消息 */
    private boolean isBroadcastMq = false;
    /** 是否批量消费 */
    private boolean isBatchMqConsume = false;
    /**
     * 消费暂停多长时间(毫秒)
     * */
    private int suspendTimeMills = 1000;
    /**
     *  最大重复消费次数
     *  */
    private int maxReconsumeTimes = 16;

    /**
     * 最大批量消息数
     * */
    private int maxBatchMessageCount = 10;

    /**
     * 接收端缓存消息数
     */
    private int maxCachedMessageAmount = 1000;

    /**
     * 接收端缓存消息大小(Mi)
     */
    private int maxCachedMessageSizeInMib = 512;
    /** MQ监听的TOPIC及TAG配置 */
    private List<MqConsumerListenerConfig> listenerConfigList;
}
