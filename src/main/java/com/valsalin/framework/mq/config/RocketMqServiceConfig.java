package com.valsalin.framework.mq.config;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from the valsalin.mq prefix. An unset or unmatched type selects the Aliyun implementation.
 */
@Configuration
@ConfigurationProperties("valsalin.mq")
@Data
@EqualsAndHashCode
public class RocketMqServiceConfig {

    /**
     * 根据MQ的类型获取不同的实现
     */
    private String rocketMqType;

}
