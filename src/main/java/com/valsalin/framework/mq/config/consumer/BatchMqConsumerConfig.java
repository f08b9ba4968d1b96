package com.valsalin.framework.mq.config.consumer;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * @desc 批量MQ消费者配置
 *
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "valsalin.mq.batch.consumer")
public class BatchMqConsumerConfig extends MqConsumerConfig {

}
