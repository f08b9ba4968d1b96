/*
 * Holds one producer's settings as a Lombok data bean: on switch, credentials, server address,
 * instance ID and send timeout, defaulting to enabled and 3000.
 */
package com.valsalin.framework.mq.config.producer;

import lombok.Data;

@Data
public class ChildMqProducerConfig {

    /**
     * 启用
     */
    private boolean enabled = true;

    /**
     * 访问密钥
     */
    private String accessKey;

    /**
     * 保密密钥
     */
    private String secretKey;

    /**
     * 服务器地址
     */
    private String serverAddress;

    /**
     * mqInstanceId mq服务器 实例ID
     */
    private String mqInstanceId;

    /**
     * 发送消息超时时间
     */
    private int sendMessageTimeout = 3000;
}
