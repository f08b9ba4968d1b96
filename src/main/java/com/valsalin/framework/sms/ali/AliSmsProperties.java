package com.valsalin.framework.sms.ali;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 阿里云短信配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.sms.ali")
public class AliSmsProperties {

    /**
     * AccessKey ID
     */
    private String accessKeyId;

    /**
     * AccessKey Secret
     */
    private String accessKeySecret;

    /**
     * 默认短信签名
     */
    private String defaultSignName;

    /**
     * 访问的域名
     */
    private String endpoint = "dysmsapi.aliyuncs.com";
}
