package com.valsalin.framework.mq.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * MQ公共配置，生产者/消费者未配置时使用
 */
@Data
@Configuration
@ConfigurationProperties("valsalin.mq")
public class MqConfig {

    /**
     * MQ访问Key
     */
    private String accessKey;

    /**
     * MQ访问秘钥
     */
    private String secretKey;

    /**
     * MQ服务地址
     */
    private String serverAddress;
}
