package com.valsalin.framework.sms.wwtl.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * wwtl 短信配置
 */
@Component
@ConfigurationProperties(prefix = "valsalin.sms.wwtl")
@RefreshScope
@Data
public class WwtlSmsProperties {

    /**
     * 短信 请求参数的加密key
     */
    private String encryptKey;
    /**
     * 密码
     */
    private String password;
    /**
     * 短信 wwtl 短信请求 路径
     */
    private String tepReqUrl;
    /**
     * accountId
     */
    private String accountId;

    /**
     * 短信请求路径
     */
    private String tepSmsReqUrl;

    /**
     * 语音通知
     */
    private String yyReqUrl;

    /**
     * productId
     */
    private Integer productId;


    /**
     * 是不是测试环境
     */
    private boolean debug;

}
