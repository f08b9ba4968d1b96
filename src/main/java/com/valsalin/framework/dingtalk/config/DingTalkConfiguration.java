package com.valsalin.framework.dingtalk.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under the valsalin.dingtalk prefix; any key left unset stays null, except the three
 * address settings, which default to DingTalk's own hosts.
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.dingtalk")
public class DingTalkConfiguration {
    /**
     * 应用的唯一标识key
     */
    private String appKey;

    /**
     * 应用的密钥
     */
    private String appSecret;

    private String robotGroupAccessToken;

    private String oapiBaseUrl = "https://oapi.dingtalk.com";

    private String apiEndpoint = "api.dingtalk.com";

    private String apiProtocol = "https";
}
