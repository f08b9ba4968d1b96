package com.valsalin.framework.feishu.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: FeiShu配置信息
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.feishu")
public class FeiShuConfiguration {

    /**
     * 应用ID
     */
    private String appId;

    /**
     * 应用密钥
     */
    private String appSecret;

    /**
     * 超时时间，默认120秒
     */
    private Long timeOut = 120L;

    /**
     * SleepTime时间间隔，控制飞书调用频次限定，默认100毫秒
     */
    private Long sleepTime = 100L;

    /**
     * 飞书开放平台地址
     */
    private String openBaseUrl = "https://open.feishu.cn";
}
