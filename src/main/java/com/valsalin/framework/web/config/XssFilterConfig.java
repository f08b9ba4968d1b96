package com.valsalin.framework.web.config;

import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * @description: 是否启动xssFilter
 */
@Component
@ConfigurationProperties(prefix = "valsalin.framework.web.xss")
@Data
public class XssFilterConfig {

    /**
     * 是否启动xss_filter功能
     */
    private boolean enabled = false;

    /**
     * 需要忽略的url列表
     */
    private List<String> ignoreUrlList;

}
