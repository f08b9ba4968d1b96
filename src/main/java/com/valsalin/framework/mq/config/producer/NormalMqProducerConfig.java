package com.valsalin.framework.mq.config.producer;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * com.valsalin.framework.mq.config.producer.NormalMqProducerConfig 常规 rocketmq 生产者配置类
 *
 */
@Data
@Configuration
@ConfigurationProperties("valsalin.mq.normal.producer")
public class NormalMqProducerConfig extends MqProducerConfig {

}
