package com.valsalin.framework.mq;

import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * @desc MQ包自动扫描配置
 *
 */
@Configuration
@ComponentScan
@AutoConfigureOrder(999)
public class MqAutoScanConfiguration {

}
