package com.valsalin.framework.mq.config.consumer;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * @desc 普通MQ消费者配置
 *
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "valsalin.mq.normal.consumer")
public class NormalMqConsumerConfig extends MqConsumerConfig {

}
