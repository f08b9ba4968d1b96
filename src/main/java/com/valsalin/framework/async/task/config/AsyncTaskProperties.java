package com.valsalin.framework.async.task.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Fields bind from keys under valsalin.task.async; timeOut falls back to 5 when it is not
 * configured.
 */
@Configuration
@ConfigurationProperties("valsalin.task.async")
@Data
public class AsyncTaskProperties {

    /**
     * 超时时间
     */
    private int timeOut = 5;

    /**
     * 表序列名称
     */
    private String tableSequenceKey;


}
