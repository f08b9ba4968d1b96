package com.valsalin.framework.mq.config.producer;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * com.valsalin.framework.mq.config.producer.OrderMqProducerConfig 有序的 rocketmq 配置类
 *
 */
@Data
@Configuration
@ConfigurationProperties("valsalin.mq.order.producer")
public class OrderMqProducerConfig extends MqProducerConfig {

}
