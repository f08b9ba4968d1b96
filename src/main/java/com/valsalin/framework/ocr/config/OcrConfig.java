package com.valsalin.framework.ocr.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * OCR-配置
 */
@Component
@ConfigurationProperties(prefix = "valsalin.framework.ocr")
@Data
public class OcrConfig {

    /**
     * 是否开启,默认开启
     */
    private boolean ocrEnabled = true;


    /**
     * 默认为阿里云识别
     */
    private String ocrClientType = "aliyun";

}
