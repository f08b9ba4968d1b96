package com.valsalin.framework.excel.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description ExcelConfig
 *
 */
@Data
@Component
@ConfigurationProperties(prefix = "valsalin.dynamic.excel")
public class DynamicExcelConfig {

    /**
     * Bound from valsalin.dynamic.excel.*; the defaults give a fixed pool of 20 threads with 20
     * queue slots.
     */
    private int corePoolSize = 20;
    private int queueCapacity = 20;
    private int maxPoolSize = 20;
    private int keepAliveSeconds = 300;
}
