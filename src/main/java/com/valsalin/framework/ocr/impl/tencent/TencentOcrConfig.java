package com.valsalin.framework.ocr.impl.tencent;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from properties under "valsalin.framework.ocr.tencent"; endpoint and region keep these
 * defaults when unset.
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.framework.ocr.tencent")
public class TencentOcrConfig {

    /**
     * Secret Id
     */
    private String ocrSecretId;
    /**
     * Secret Key
     */
    private String ocrSecretKey;
    /**
     * 访问域名  默认：ocr.tencentcloudapi.com
     */
    private String ocrEndpoint = "ocr.tencentcloudapi.com";
    /**
     * 地区，默认：ap-shanghai
     */
    private String ocrRegion = "ap-shanghai";
}
