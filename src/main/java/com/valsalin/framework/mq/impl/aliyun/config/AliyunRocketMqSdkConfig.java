package com.valsalin.framework.mq.impl.aliyun.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from properties under "valsalin.mq.aliyun"; regionId is the ONS endpoint host[:port].
 */
@Data
@Configuration
@ConfigurationProperties("valsalin.mq.aliyun")
public class AliyunRocketMqSdkConfig {

    /**
     * ONS 访问的域名
     */
    private String regionId = "ons.cn-hangzhou.aliyuncs.com";
}
