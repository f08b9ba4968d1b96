package com.valsalin.framework.ocr.impl.aliyun;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 阿里云OCR配置
 */
@Component
@ConfigurationProperties(prefix = "valsalin.framework.ocr.aliyun")
@Data
public class AliyunOcrConfig {
    /**
     * OCR访问服务密钥Id
     */
    private String ocrSecretId;

    /**
     * OCR访问服务密钥Key
     */
    private String ocrSecretKey;

    /**
     * OCR访问服务地址
     */
    private String ocrEndpoint = "ocr-api.cn-hangzhou.aliyuncs.com";


}
