package com.valsalin.framework.mq.impl.tencent.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Bound from properties under "valsalin.mq.tencent"; instanceEndpoint keeps the tdmq default unless
 * a property overrides it.
 */
@Data
@Configuration
@ConfigurationProperties("valsalin.mq.tencent")
public class TencentRocketMqSdkConfig {

    /**
     * secretId and secretKey form the credential pair for the cloud API calls.
     */
    private String secretId;

    private String secretKey;
    /**
     * 实例所属地域，示例: ap-beijing
     */
    private String instanceRegion;
    /**
     * 可以以 www.tencentcloudapi.com 方式访问，可以获取当前地域 服务列表; 如需指定服务列表可以通过{service}.tencentcloudapi.com 的方式访问
     * 比如获取 tdmq 服务列表访问 tdmq.tencentcloudapi.com
     */
    private String instanceEndpoint = "tdmq.tencentcloudapi.com";

    /**
     * 集群 id
     */
    private String environmentId;
}
