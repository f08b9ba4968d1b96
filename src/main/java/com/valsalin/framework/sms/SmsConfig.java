/*
 * Binds the valsalin.sms properties: the channel code that selects the client, and a map from
 * logical template keys to each template's sign name and provider template code.
 */
package com.valsalin.framework.sms;

import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Data
@Component
@ConfigurationProperties(prefix = "valsalin.sms")
public class SmsConfig {
    /**
     * 短信渠道编码
     * */
    private String channelCode = "ali-cloud";

    /**
     * 短信模板配置Map
     * Key：模板编码
     * Value：模板签名，模板CODE
     * */
    private Map<String, SmsTemplateConfigInfo> smsTemplateConfigMap;
}
