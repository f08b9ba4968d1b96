package com.valsalin.framework.mq.config.consumer;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Binds properties under valsalin.mq.order.consumer onto the inherited consumer settings.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "valsalin.mq.order.consumer")
public class OrderMqConsumerConfig extends MqConsumerConfig {
}
